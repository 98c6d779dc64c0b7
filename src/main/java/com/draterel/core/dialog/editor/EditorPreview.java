package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Vorschau-Zustand des Dialog-Editors: Sprache, Bedingungssimulation, Wanderung. */
public final class EditorPreview {
    /** Vorschau-Sprache – getrennt von der Editor-Sprache. */
    public String language;
    /** Bedingungen als erfuellt angenommen? false simuliert den echten Spieler. */
    public boolean allMet;

    // Wanderung
    private String nodeId;      // aktueller Knoten, sonst null
    /**
     * Node id that could not be found on the last walk. It is null whenever the walk reached a
     * node or ended.
     */
    private String missing;     // fehlender Zweig
    /**
     * Node before the missing one, or the fromNode passed into walk if the missing id was the
     * first one tried.
     */
    private String from;
    private boolean ended;
    /** Eingabe je Eingabe-Knoten (id → Text). */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * The most recent answer, kept separately from the per-node map.
     */
    private String lastAnswer;
    private final List<String> log = new ArrayList<>();
    /** Steigt mit jedem Schritt der Wanderung. */
    private int token;

    public EditorPreview(String language) {
        this.language = language;
    }

    public String nodeId() {
        return nodeId;
    }

    public String missing() {
        return missing;
    }

    public String from() {
        return from;
    }

    public boolean ended() {
        return ended;
    }

    public Map<String, String> answers() {
        return answers;
    }

    public String lastAnswer() {
        return lastAnswer;
    }

    public List<String> log() {
        return log;
    }

    public int token() {
        return token;
    }

    /** Die letzten {@code n} Protokollzeilen. */
    public List<String> lastLog(int n) {
        // If n is larger than the log, the whole log is returned. The result is a view on the live
        // log, not a copy.
        return log.subList(Math.max(0, log.size() - n), log.size());
    }

    /**
     * Startet die Wanderung aus dem Einstieg heraus: Antworten und Eingaben
     * zurueckgesetzt, das Protokoll geleert, erster sichtbarer Knoten ab
     * dem Einstieg.
     */
    public void start(DialogTree tree, Predicate<DialogCondition> holds) {
        answers.clear();
        lastAnswer = null;
        log.clear();
        ended = false;
        // The fixed marker becomes from when the start node itself does not exist.
        walk(tree, tree.startNode, "__dlg", holds);
    }

    /**
     * Wandert zum naechsten sichtbaren Knoten ab {@code id}, ueberspringt
     * Knoten, deren Bedingung nicht gilt, und vermerkt den fehlenden Zweig.
     */
    public void walk(DialogTree tree, String id, String fromNode,
                     Predicate<DialogCondition> holds) {
        // Every step changes the token, so each screen carries a value distinct from the previous
        // one.
        token++;
        nodeId = null;
        missing = null;
        from = null;
        Set<String> seen = new HashSet<>();
        String prev = fromNode;
        String cur = id;
        while (cur != null) {
            // A node seen twice while skipping means a loop of failed conditions. The walk ends
            // instead of spinning.
            if (!seen.add(cur)) {
                ended = true;
                return;
            }
            DialogNode n = EditorOps.node(tree, cur);
            if (n == null) {
                missing = cur;
                from = prev;
                return;
            }
            // A node whose condition fails is skipped along .next, and its id becomes the
            // predecessor for a later miss.
            if (n.condition != null && !holds.test(n.condition)) {
                prev = cur;
                cur = n.next;
                continue;
            }
            nodeId = cur;
            return;
        }
        // The chain ran out via a null .next, so the dialog ends here.
        ended = true;
    }

    /** Antworten, deren Bedingung erfuellt ist — im Live-Dialog so sichtbar. */
    public List<DialogChoice> visibleChoices(DialogTree tree,
                                             Predicate<DialogCondition> holds) {
        DialogNode n = nodeId != null ? EditorOps.node(tree, nodeId) : null;
        List<DialogChoice> out = new ArrayList<>();
        if (n == null || !EditorOps.isChoice(n) || n.choices == null) return out;
        for (DialogChoice c : n.choices) {
            // Choices without a condition are always shown.
            if (c.condition == null || holds.test(c.condition)) out.add(c);
        }
        return out;
    }

    /** Merkt eine Eingabe für den Eingabe-Knoten {@code nodeIdOfInput}. */
    public void answer(String nodeIdOfInput, String answer) {
        answers.put(nodeIdOfInput, answer);
        lastAnswer = answer;
    }

    /** Haengt Zeilen an das Vorschau-Protokoll an. */
    public void addLog(List<String> lines) {
        if (lines != null) log.addAll(lines);
    }

    /** Beendet die Wanderung. */
    public void end() {
        // Ending also bumps the token and clears the node, so no node stays current after the end.
        token++;
        ended = true;
        nodeId = null;
    }
}
