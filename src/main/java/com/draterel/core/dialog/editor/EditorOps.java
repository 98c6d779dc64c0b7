package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogJson;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.LocalText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Datenbezogene Helfer für den Dialog-Editor, ohne UI: Wo liegt ein Knoten,
 * wer zeigt auf ihn, was davon ist erreichbar, wie wird ein Knoten umbenannt,
 * wie viele Übersetzungen fehlen.
 */
public final class EditorOps {

    public static final int MAX_LINES = 4;
    public static final int MAX_CHOICES = 4;
    public static final int MAX_COMMANDS = 8;
    public static final int MAX_ACTIONS = 8;
    public static final int MAX_NODES = 120;

    private static final Pattern NODE_ID = Pattern.compile("[A-Za-z0-9_]{1,40}");
    private static final Pattern INPUT_REF = Pattern.compile("\\{input:([A-Za-z0-9_.\\-]{1,64})}");

    private EditorOps() {
    }

    public static boolean validNodeId(String id) {
        return id != null && NODE_ID.matcher(id).matches();
    }

    public static List<DialogNode> nodes(DialogTree tree) {
        if (tree == null) return List.of();
        if (tree.nodes == null) tree.nodes = new ArrayList<>();
        return tree.nodes;
    }

    public static DialogNode node(DialogTree tree, String id) {
        return tree == null ? null : tree.getNode(id);
    }

    public static boolean exists(DialogTree tree, String id) {
        return id != null && node(tree, id) != null;
    }

    public static boolean isChoice(DialogNode n) {
        return n != null && "CHOICE".equalsIgnoreCase(n.type);
    }

    public static boolean isInput(DialogNode n) {
        return n != null && "INPUT".equalsIgnoreCase(n.type);
    }

    public static List<DialogChoice> choices(DialogNode n) {
        if (n.choices == null) n.choices = new ArrayList<>();
        return n.choices;
    }

    /** Ausgaenge eines Knotens: Ziele der Antworten (nur bei CHOICE) plus .next. */
    public static List<String> outs(DialogNode n) {
        List<String> out = new ArrayList<>();
        if (isChoice(n) && n.choices != null) {
            for (DialogChoice c : n.choices) out.add(c.next);
        }
        out.add(n.next);
        return out;
    }

    /** BFS ab startNode ueber alle Ausgaenge — liefert die erreichbaren IDs. */
    public static Set<String> reachable(DialogTree tree) {
        Set<String> ok = new LinkedHashSet<>();
        if (tree == null || tree.startNode == null) return ok;
        Deque<String> queue = new ArrayDeque<>();
        queue.add(tree.startNode);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (id == null || ok.contains(id)) continue;
            DialogNode n = node(tree, id);
            if (n == null) continue;
            ok.add(id);
            for (String o : outs(n)) if (o != null) queue.add(o);
        }
        return ok;
    }

    /**
     * Knoten in BFS-Reihenfolge ab dem Einstieg, dazu die nicht erreichbaren
     * Knoten in Listenreihenfolge.
     */
    public record Flow(List<DialogNode> ordered, List<DialogNode> unreachable) {
    }

    public static Flow flow(DialogTree tree) {
        List<DialogNode> used = new ArrayList<>();
        Set<DialogNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<String> queue = new ArrayDeque<>();
        if (tree != null && tree.startNode != null) queue.add(tree.startNode);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            DialogNode n = node(tree, id);
            if (n == null || seen.contains(n)) continue;
            seen.add(n);
            used.add(n);
            for (String o : outs(n)) if (o != null) queue.add(o);
        }
        List<DialogNode> rest = new ArrayList<>();
        for (DialogNode n : nodes(tree)) if (!seen.contains(n)) rest.add(n);
        return new Flow(used, rest);
    }

    /**
     * Wie oft ein Knoten ueber Antworten, .next und {input:<id>}-Verweise
     * erreicht wird. 0 = Waise; ein Startknoten zaehlt immer mindestens 1.
     */
    public static int refsTo(DialogTree tree, String id) {
        if (tree == null || id == null) return 0;
        int k = id.equals(tree.startNode) ? 1 : 0;
        String needle = "{input:" + id + "}";
        for (DialogNode n : nodes(tree)) {
            if (id.equals(n.next)) k++;
            if (n.choices != null) {
                for (DialogChoice c : n.choices) if (id.equals(c.next)) k++;
            }
            for (int i = 0; i < n.lineCount(); i++) {
                Map<String, String> inline = n.inlineLine(i);
                String key = n.keyLine(i);
                if (LocalText.contains(inline, needle)
                        || (key != null && key.contains(needle))) k++;
            }
        }
        return k;
    }

    public static boolean rename(DialogTree tree, String oldId, String newId) {
        return rename(tree, node(tree, oldId), newId);
    }

    /**
     * Benennt einen Knoten um und zieht alle Verweise nach — Antwortziele,
     * Schrittziele, Einstiegsknoten und {input:...}-Verweise in allen Texten.
     */
    public static boolean rename(DialogTree tree, DialogNode target, String newId) {
        if (target == null || !validNodeId(newId) || exists(tree, newId)) return false;
        String oldId = target.nodeId;
        if (oldId == null || oldId.equals(newId)) return false;
        // erst die id am Objekt: falls derselbe id mehrfach vorkommt, trifft das
        // einfache Ersetzen nur diesen Knoten, alle anderen behalten ihr id.
        target.nodeId = newId;
        if (exists(tree, oldId)) return true; // Objekt teilt eine id mit einem zweiten
        if (oldId.equals(tree.startNode)) tree.startNode = newId;

        String from = "{input:" + oldId + "}";
        String to = "{input:" + newId + "}";
        for (DialogNode n : nodes(tree)) {
            if (oldId.equals(n.next)) n.next = newId;
            if (n.choices != null) {
                for (DialogChoice c : n.choices) {
                    if (oldId.equals(c.next)) c.next = newId;
                    c.textI18n = replaceIn(c.textI18n, from, to);
                    c.tagI18n = replaceIn(c.tagI18n, from, to);
                }
            }
            if (n.lines != null) n.lines.replaceAll(s -> s == null ? null : s.replace(from, to));
            if (n.linesI18n != null) n.linesI18n.replaceAll(m -> replaceIn(m, from, to));
            n.inputPlaceholderI18n = replaceIn(n.inputPlaceholderI18n, from, to);
        }
        return true;
    }

    private static Map<String, String> replaceIn(Map<String, String> texts, String from, String to) {
        if (texts == null || !LocalText.contains(texts, from)) return texts;
        Map<String, String> out = new LinkedHashMap<>();
        texts.forEach((k, v) -> out.put(k, v == null ? null : v.replace(from, to)));
        return out;
    }

    public static boolean deleteNode(DialogTree tree, String id) {
        return deleteNode(tree, node(tree, id));
    }

    /**
     * Entfernt den Knoten und setzt alle Ausgaenge, die darauf zeigten,
     * zurueck. Arbeitet auf dem Objekt, nicht per id-Suche, damit mehrfach
     * gebrauchte IDs nur den gewaehlten Knoten treffen.
     */
    public static boolean deleteNode(DialogTree tree, DialogNode n) {
        if (n == null || !nodes(tree).remove(n)) return false;
        String id = n.nodeId;
        if (id == null || exists(tree, id)) return true; // ein anderes Objekt traegt noch dieses id
        if (id.equals(tree.startNode)) tree.startNode = null;
        for (DialogNode x : nodes(tree)) {
            if (id.equals(x.next)) x.next = null;
            if (x.choices != null) {
                for (DialogChoice c : x.choices) if (id.equals(c.next)) c.next = null;
            }
        }
        return true;
    }

    /** Freie ID, haengt bei Kollision _2, _3 ... an. */
    public static String freeId(DialogTree tree, String base) {
        String id = base;
        int k = 2;
        while (exists(tree, id)) id = base + "_" + k++;
        return id;
    }

    public static String nextNodeId(DialogTree tree) {
        int k = nodes(tree).size() + 1;
        while (exists(tree, "knoten_" + k)) k++;
        return "knoten_" + k;
    }

    public static DialogNode newNode(String id, String type) {
        DialogNode n = new DialogNode();
        n.nodeId = id;
        n.type = type == null ? "TEXT" : type;
        n.lines = new ArrayList<>();
        n.typewriterEffect = true;
        if ("CHOICE".equals(n.type)) n.choices = new ArrayList<>();
        return n;
    }

    /** Setzt den Typ und legt die passende Liste bei Bedarf an. */
    public static void setType(DialogNode n, String type) {
        n.type = type;
        if ("CHOICE".equals(type) && n.choices == null) {
            n.choices = new ArrayList<>();
        }
    }

    /** Text ueber einen Schluessel statt ueber eingebaute Sprachwerte. */
    public static boolean isKeyText(String key, Map<String, String> inline) {
        return LocalText.isEmpty(inline) && key != null && !key.isBlank();
    }

    public static boolean nodeUsesKeys(DialogNode n) {
        for (int i = 0; i < n.lineCount(); i++) {
            if (isKeyText(n.keyLine(i), n.inlineLine(i))) return true;
        }
        return false;
    }

    public static boolean usesKeys(DialogTree tree) {
        if (isKeyText(tree.speakerName, tree.speakerNameI18n)
                || isKeyText(tree.speakerRole, tree.speakerRoleI18n)) return true;
        for (DialogNode n : nodes(tree)) {
            if (nodeUsesKeys(n) || isKeyText(n.inputPlaceholder, n.inputPlaceholderI18n)) return true;
            if (n.choices == null) continue;
            for (DialogChoice c : n.choices) {
                if (isKeyText(c.text, c.textI18n) || isKeyText(c.tag, c.tagI18n)) return true;
            }
        }
        return false;
    }

    /** Aktualisiert eine Zeile inline in einer Sprache und loest den Schlüssel ab. */
    public static void setLine(DialogNode n, int index, String language, String value) {
        if (index < 0 || index >= MAX_LINES) return; // hält jeden internen Aufrufer unter der Grenze
        if (n.lines == null) n.lines = new ArrayList<>();
        if (n.linesI18n == null) n.linesI18n = new ArrayList<>();
        while (n.lines.size() <= index) n.lines.add("");
        while (n.linesI18n.size() <= index) n.linesI18n.add(null);
        while (n.linesI18n.size() < n.lines.size()) n.linesI18n.add(null);
        n.linesI18n.set(index, LocalText.with(n.linesI18n.get(index), language, value));
        n.lines.set(index, "");
        trimLines(n);
    }

    /** Schneidet leere Zeilen am Ende weg. */
    private static void trimLines(DialogNode n) {
        while (!n.lines.isEmpty()) {
            int last = n.lines.size() - 1;
            boolean emptyKey = n.lines.get(last) == null || n.lines.get(last).isBlank();
            boolean emptyInline = last >= n.linesI18n.size()
                    || LocalText.isEmpty(n.linesI18n.get(last));
            if (emptyKey && emptyInline) {
                n.lines.remove(last);
                if (last < n.linesI18n.size()) n.linesI18n.remove(last);
            } else break;
        }
        boolean anyInline = false;
        for (Map<String, String> m : n.linesI18n) if (m != null) { anyInline = true; break; }
        if (!anyInline) n.linesI18n = null;
    }

    public static boolean hasNoText(DialogNode n) {
        for (int i = 0; i < n.lineCount(); i++) {
            String key = n.keyLine(i);
            if ((key != null && !key.isBlank()) || !LocalText.isEmpty(n.inlineLine(i))) return false;
        }
        return true;
    }

    /** Alle eigenen Textträger (Name, Rolle, Zeilen, Platzhalter, Antworten). */
    public static List<Map<String, String>> inlineTexts(DialogTree tree) {
        List<Map<String, String>> out = new ArrayList<>();
        addIfText(out, tree.speakerNameI18n);
        addIfText(out, tree.speakerRoleI18n);
        for (DialogNode n : nodes(tree)) {
            for (int i = 0; i < n.lineCount(); i++) addIfText(out, n.inlineLine(i));
            if (isInput(n)) addIfText(out, n.inputPlaceholderI18n);
            if (isChoice(n) && n.choices != null) {
                for (DialogChoice c : n.choices) {
                    addIfText(out, c.textI18n);
                    addIfText(out, c.tagI18n);
                }
            }
        }
        return out;
    }

    private static void addIfText(List<Map<String, String>> out, Map<String, String> texts) {
        if (!LocalText.isEmpty(texts)) out.add(texts);
    }

    /** {fertig, gesamt} für eine Zielsprache bezogen auf eigene Textträger. */
    public static int[] coverage(DialogTree tree, String language) {
        List<Map<String, String>> texts = inlineTexts(tree);
        int have = 0;
        for (Map<String, String> t : texts) if (LocalText.exact(t, language) != null) have++;
        return new int[]{have, texts.size()};
    }

    /** Sprachen, in denen mindestens ein eigener Text noch fehlt. */
    public static List<String> missingLanguages(DialogTree tree) {
        List<Map<String, String>> texts = inlineTexts(tree);
        List<String> out = new ArrayList<>();
        for (String lang : LocalText.LANGUAGES) {
            for (Map<String, String> t : texts) {
                if (LocalText.exact(t, lang) == null) { out.add(lang); break; }
            }
        }
        return out;
    }

    /**
     * Loest alle Schlüsseltexte über {@code resolve} in eingebaute Texte auf.
     * Gibt zurück, wie viele Texte dabei aufgelöst wurden.
     */
    public static int convertKeys(DialogTree tree, Function<String, Map<String, String>> resolve) {
        int[] count = {0};
        Function<String, Map<String, String>> conv = s -> {
            Map<String, String> m = LocalText.clean(resolve.apply(s));
            if (m != null) count[0]++;
            return m;
        };
        if (isKeyText(tree.speakerName, tree.speakerNameI18n)) {
            tree.speakerNameI18n = conv.apply(tree.speakerName);
            if (tree.speakerNameI18n != null) tree.speakerName = null;
        }
        if (isKeyText(tree.speakerRole, tree.speakerRoleI18n)) {
            tree.speakerRoleI18n = conv.apply(tree.speakerRole);
            if (tree.speakerRoleI18n != null) tree.speakerRole = null;
        }
        for (DialogNode n : nodes(tree)) {
            int lines = n.lineCount();
            for (int i = 0; i < lines; i++) {
                if (isKeyText(n.keyLine(i), n.inlineLine(i))) {
                    Map<String, String> m = conv.apply(n.keyLine(i));
                    if (m == null) continue;
                    if (n.linesI18n == null) n.linesI18n = new ArrayList<>();
                    while (n.linesI18n.size() < lines) n.linesI18n.add(null);
                    n.linesI18n.set(i, m);
                    n.lines.set(i, "");
                }
            }
            if (isKeyText(n.inputPlaceholder, n.inputPlaceholderI18n)) {
                n.inputPlaceholderI18n = conv.apply(n.inputPlaceholder);
                if (n.inputPlaceholderI18n != null) n.inputPlaceholder = null;
            }
            if (n.choices != null) {
                for (DialogChoice c : n.choices) {
                    if (isKeyText(c.text, c.textI18n)) {
                        c.textI18n = conv.apply(c.text);
                        if (c.textI18n != null) c.text = null;
                    }
                    if (isKeyText(c.tag, c.tagI18n)) {
                        c.tagI18n = conv.apply(c.tag);
                        if (c.tagI18n != null) c.tag = null;
                    }
                }
            }
        }
        return count[0];
    }

    /** IDs, auf die im Text per {input:<id>} verwiesen wird. */
    public static Set<String> inputRefs(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        Matcher m = INPUT_REF.matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    // ---- Konsolen-Befehle (Macro) ----

    public static boolean hasConsole(DialogMacro m) {
        if (m == null || !m.runAsServer || m.commands == null) return false;
        for (String c : m.commands) if (c != null && !c.isBlank()) return true;
        return false;
    }

    public static boolean hasConsole(DialogNode n) {
        if (hasConsole(n.macro)) return true;
        if (n.choices != null) {
            for (DialogChoice c : n.choices) if (hasConsole(c.macro)) return true;
        }
        return false;
    }

    public static boolean hasConsole(DialogTree tree) {
        for (DialogNode n : nodes(tree)) if (hasConsole(n)) return true;
        return false;
    }

    /**
     * Signatur aller Konsolen-Befehle im Baum (sortiert) — nuetzlich, um zu
     * pruefen, ob zwei Baeume dieselben Befehle tragen.
     */
    public static String consoleSignature(DialogTree tree) {
        List<String> sig = new ArrayList<>();
        if (tree == null) return "";
        for (DialogNode n : nodes(tree)) {
            addSig(sig, n.macro);
            if (n.choices != null) for (DialogChoice c : n.choices) addSig(sig, c.macro);
        }
        Collections.sort(sig);
        return String.join("\n", sig);
    }

    private static void addSig(List<String> sig, DialogMacro m) {
        if (!hasConsole(m)) return;
        List<String> cmds = new ArrayList<>();
        for (String c : m.commands) if (c != null && !c.isBlank()) cmds.add(c.trim());
        sig.add(String.join("\u0001", cmds));
    }

    /** Tiefe Kopie mit neuer ID; Konsolen-Befehle werden mitkopiert. */
    public static DialogTree duplicate(DialogTree tree, String newId) {
        DialogTree copy = DialogJson.copy(tree);
        copy.id = newId;
        return copy;
    }
}
