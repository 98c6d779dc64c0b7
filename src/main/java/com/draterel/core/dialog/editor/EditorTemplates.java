package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.RepeatRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Reusable dialogue patterns: single blocks that can be inserted into a dialogue, and
 * starting kits for a new dialogue.
 *
 * Everything here only builds node structures (plus fresh IDs); persistence stays with
 * the callers. Text is always a {@code {lang -> string}} map with German and English entries.
 */
public final class EditorTemplates {

    /** Keys of the insertable block templates. */
    public static final List<String> NODE_KEYS = List.of("text", "greet", "yesno", "shop", "quest", "ask");

    /** Starting kits for a new dialogue; "empty" stays plain. */
    public static final List<String> DIALOG_KEYS = List.of("empty", "merchant", "questgiver");

    /**
     * A built pattern: the first instantiated node ({@code first} is where an insertion
     * wires up), the exits ({@code exits} link on to the old successor) and all new nodes.
     */
    public record Built(String first, List<String> exits, List<DialogNode> nodes) {
    }

    private EditorTemplates() {
    }

    /** The node type shown for a template key. */
    public static String letterKey(String key) {
        // Only "yesno", "shop" and "quest" are CHOICE and "ask" is INPUT; "text", "greet" and any
        // unknown key give TEXT.
        return switch (key) {
            case "yesno", "shop", "quest" -> "CHOICE";
            case "ask" -> "INPUT";
            default -> "TEXT";
        };
    }

    /** Instantiates one template with fresh, non-colliding node IDs. */
    public static Built build(String key, DialogTree tree, Supplier<String> actionIds) {
        // Seeded with every existing ID, so the new IDs avoid the tree's nodes; uid also adds each
        // new ID, so nodes within one template never collide either.
        List<String> taken = new ArrayList<>();
        for (DialogNode n : EditorOps.nodes(tree)) taken.add(n.nodeId);
        return build(key, taken, actionIds);
    }

    /**
     * The taken list is mutated: every generated ID is appended, so several builds sharing one
     * list never hand out the same ID twice.
     */
    static Built build(String key, List<String> taken, Supplier<String> actionIds) {
        switch (key) {
            case "greet" -> {
                String id = uid("begruessung", taken);
                return new Built(id, List.of(id),
                        List.of(text(id, t("Hallo, {player}! Schön, dich zu sehen.", "Hello, {player}! Good to see you."))));
            }
            // All three nodes count as exits; the two answer nodes are bare TEXT nodes that the
            // author fills in later.
            case "yesno" -> {
                String id = uid("frage", taken);
                String yesId = uid("frage_ja", taken);
                String noId = uid("frage_nein", taken);
                DialogNode question = choiceNode(id, t("Was meinst du?", "What do you think?"));
                question.choices.add(choice(t("Ja.", "Yes."), yesId, null));
                question.choices.add(choice(t("Nein.", "No."), noId, null));
                return new Built(id, List.of(id, yesId, noId),
                        List.of(question, EditorOps.newNode(yesId, "TEXT"), EditorOps.newNode(noId, "TEXT")));
            }
            // Both choices have no next node; actionIds is called once per build, so each inserted
            // shop gets its own action ID.
            case "shop" -> {
                String id = uid("shop_angebot", taken);
                DialogNode question = choiceNode(id, t("Möchtest du dir meine Waren ansehen?", "Would you like to see my wares?"));
                question.choices.add(choice(t("Zeig mir deine Waren.", "Show me your wares."), null,
                        macro(new DialogAction(actionIds.get(), "open_shop", "", RepeatRule.ALWAYS.id()))));
                question.choices.add(choice(t("Nein danke.", "No, thanks."), null, null));
                return new Built(id, List.of(id), List.of(question));
            }
            // The condition has an empty value. Only "Tell me more." leads on, to the thanks node;
            // "Not now." has no next node.
            case "quest" -> {
                String id = uid("quest_angebot", taken);
                String nextId = uid("quest_angenommen", taken);
                DialogNode question = choiceNode(id, t("Ich hätte eine Aufgabe für dich.", "I have a task for you."));
                DialogCondition cond = new DialogCondition();
                cond.type = "quest_available";
                cond.value = "";
                question.condition = cond;
                question.choices.add(choice(t("Erzähl mir mehr.", "Tell me more."), nextId,
                        macro(new DialogAction(actionIds.get(), "start_quest", "", RepeatRule.ONCE.id()))));
                question.choices.add(choice(t("Nicht jetzt.", "Not now."), null, null));
                DialogNode thanks = text(nextId, t(
                        "Danke! Komm zurück, wenn es erledigt ist.", "Thank you! Come back when it is done."));
                return new Built(id, List.of(id, nextId), List.of(question, thanks));
            }
            // The ask node already points at the thanks node, so only the thanks node is listed as
            // an exit.
            case "ask" -> {
                String id = uid("name_fragen", taken);
                String nextId = uid("name_danke", taken);
                DialogNode ask = text(id, t("Wie heißt du?", "What is your name?"));
                ask.type = "INPUT";
                ask.inputPlaceholderI18n = t("Dein Name", "Your name");
                ask.next = nextId;
                DialogNode thanks = text(nextId, t(
                        "Freut mich, {input:" + id + "}!", "Nice to meet you, {input:" + id + "}!"));
                return new Built(id, List.of(nextId), List.of(ask, thanks));
            }
            default -> {
                // Unknown keys, including "text", land here. The first candidate is one past the
                // node count, e.g. 4 taken IDs try knoten_5 first and count up while taken.
                int suffix = taken.size() + 1;
                while (taken.contains("knoten_" + suffix)) suffix++;
                String knotId = "knoten_" + suffix;
                taken.add(knotId);
                return new Built(knotId, List.of(knotId), List.of(EditorOps.newNode(knotId, "TEXT")));
            }
        }
    }

    /**
     * Inserts a pattern and rewires {@code wireAfter} to the first new node (unless it is a
     * choice node); the pattern's open exits link on to the old successor. Without a valid
     * start node the first inserted node becomes the start. Returns the first inserted ID.
     */
    public static String insert(DialogTree tree, String key, String wireAfter, Supplier<String> actionIds) {
        Built b = build(key, tree, actionIds);
        // A null or unknown wireAfter rewires nothing; the nodes are still appended.
        DialogNode after = wireAfter != null ? EditorOps.node(tree, wireAfter) : null;
        // Choice nodes keep their next unchanged, and the new nodes are then added unconnected.
        if (after != null && !EditorOps.isChoice(after)) {
            String old = after.next;
            for (String exit : b.exits()) {
                for (DialogNode n : b.nodes()) {
                    // Only exits whose next is still null are linked on; an exit that already has
                    // a successor, like the ask node, keeps it.
                    if (n.nodeId.equals(exit) && n.next == null) n.next = old;
                }
            }
            after.next = b.first();
        }
        EditorOps.nodes(tree).addAll(b.nodes());
        // The start is repaired when it is missing or names a node that no longer exists.
        if (tree.startNode == null || !EditorOps.exists(tree, tree.startNode)) tree.startNode = b.first();
        return b.first();
    }

    /**
     * Creates a new dialogue. The starting kits bring their nodes along and wire the
     * greeting to the offer; any other key gives a single empty start node.
     */
    public static DialogTree newDialog(String id, String key, Supplier<String> actionIds) {
        DialogTree tree = new DialogTree();
        tree.id = id;
        tree.nodes = new ArrayList<>();
        // "empty", null and any other key give one TEXT node with the fixed ID "start".
        if (!"merchant".equals(key) && !"questgiver".equals(key)) {
            tree.nodes.add(EditorOps.newNode("start", "TEXT"));
            tree.startNode = "start";
            return tree;
        }
        // The tree has no nodes yet. Both builds share this list, so the greeting and offer IDs
        // cannot clash.
        List<String> taken = new ArrayList<>();
        Built greet = build("greet", taken, actionIds);
        Built offer = build("merchant".equals(key) ? "shop" : "quest", taken, actionIds);
        // The greeting's only node leads to the offer; the offer's own exits stay open.
        greet.nodes().get(0).next = offer.first();
        tree.nodes.addAll(greet.nodes());
        tree.nodes.addAll(offer.nodes());
        tree.startNode = greet.first();
        return tree;
    }

    /**
     * Tries the base first, then base_2, base_3 and so on, e.g. with "frage" and "frage_2" taken
     * it returns "frage_3". The result is recorded in taken.
     */
    private static String uid(String base, List<String> taken) {
        String id = base;
        int suffix = 2;
        while (taken.contains(id)) id = base + "_" + suffix++;
        taken.add(id);
        return id;
    }

    /**
     * A new mutable map on each call, with de-DE before en-US in insertion order.
     */
    static Map<String, String> t(String de, String en) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("de-DE", de);
        m.put("en-US", en);
        return m;
    }

    /**
     * The node gets one empty plain line plus one localized line in a fresh linesI18n list.
     */
    private static DialogNode text(String id, Map<String, String> line) {
        DialogNode n = EditorOps.newNode(id, "TEXT");
        n.lines.add("");
        n.linesI18n = new ArrayList<>();
        n.linesI18n.add(line);
        return n;
    }

    private static DialogNode choiceNode(String id, Map<String, String> line) {
        DialogNode n = text(id, line);
        n.type = "CHOICE";
        // A fresh mutable list, so callers can add choices to it.
        n.choices = new ArrayList<>();
        return n;
    }

    private static DialogChoice choice(Map<String, String> text, String next, DialogMacro macro) {
        DialogChoice c = new DialogChoice();
        c.textI18n = text;
        c.next = next;
        c.macro = macro;
        return c;
    }

    private static DialogMacro macro(DialogAction action) {
        DialogMacro m = new DialogMacro();
        // Copied into an ArrayList because List.of is immutable and the actions stay editable.
        m.actions = new ArrayList<>(List.of(action));
        return m;
    }
}
