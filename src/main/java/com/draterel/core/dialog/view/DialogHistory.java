package com.draterel.core.dialog.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewindable transcript of one dialog conversation — pure logic, no Hytale dependencies, safe to
 * unit test.
 *
 * <p>Once the player has stepped back, {@link #allowNodeMacro()} and {@link #allowInputEvent()} turn
 * false and stay false, and {@link #choiceEffects(boolean)} reports no effects.
 *
 * <p>One entry per node entered. Going back replaces the current node with the previous one. The
 * history is capped at {@link #MAX_STEPS}.
 */
public final class DialogHistory {

    /** Maximum number of steps kept. The oldest step falls off the front. */
    public static final int MAX_STEPS = 40;

    /**
     * One visited node: what was said and, once the player answered, what they answered. {@code
     * answer} is null until an answer is recorded.
     */
    public record Step(String nodeId, String text, String answer) {
    }

    /** A single transcript entry: NPC line or player answer, tagged so the view can style the speaker. */
    public record Entry(boolean npc, String text) {
    }

    private final List<Step> steps = new ArrayList<>();
    private boolean rewound;

    /** Adds the node we just arrived at. A null text is stored as empty. */
    public void enter(String nodeId, String text) {
        // A null text becomes empty so entries() never yields an NPC line with null text.
        steps.add(new Step(nodeId, text == null ? "" : text, null));
        // Trims from the front: entering a 41st node drops the oldest and leaves 40. Trimming
        // never touches the rewound flag.
        while (steps.size() > MAX_STEPS) {
            steps.remove(0);
        }
    }

    /** Records the player's answer on the live node. */
    public void answer(String answer) {
        // An answer given before any node was entered is dropped.
        if (steps.isEmpty()) {
            return;
        }
        Step live = steps.get(steps.size() - 1);
        // Step is an immutable record, so the live entry is replaced with a copy that carries the
        // answer.
        steps.set(steps.size() - 1, new Step(live.nodeId(), live.text(), answer));
    }

    /** Whether there is anywhere to go back to — the current node plus at least one before it. */
    public boolean canStepBack() {
        return steps.size() >= 2;
    }

    /**
     * Goes back one node and returns it, or null when there is nothing to go back to. Marks the
     * history as rewound.
     *
     * <p>The returned node's {@code answer()} is <b>always null</b>: the previous answer is erased and
     * the node waits on a fresh answer.
     */
    public Step stepBack() {
        if (!canStepBack()) {
            return null;
        }
        // Example: [A answered "yes", B] becomes [A] with A's answer cleared, and A is returned.
        steps.remove(steps.size() - 1);
        Step previous = steps.get(steps.size() - 1);
        Step live = new Step(previous.nodeId(), previous.text(), null);
        steps.set(steps.size() - 1, live);
        // Nothing in this class clears the flag, so one step back disables macros, input events
        // and choice effects for the rest of this history.
        rewound = true;
        return live;
    }

    /** The node the dialog is currently on, or null if nothing was ever entered. */
    public Step live() {
        return steps.isEmpty() ? null : steps.get(steps.size() - 1);
    }

    public int size() {
        return steps.size();
    }

    /** Whether the player has stepped back at least once. */
    public boolean isRewound() {
        return rewound;
    }

    /**
     * The full transcript: each NPC line, with a non-empty answer directly beneath the node it was
     * given on. Unanswered nodes contribute their line alone.
     */
    public List<Entry> entries() {
        // Sized for the worst case of one NPC line plus one answer per step.
        List<Entry> out = new ArrayList<>(steps.size() * 2);
        for (Step step : steps) {
            out.add(new Entry(true, step.text()));
            // An empty answer counts as no answer and adds no row.
            if (step.answer() != null && !step.answer().isEmpty()) {
                out.add(new Entry(false, step.answer()));
            }
        }
        return out;
    }

    /** Whether node macros may still run; false once the player has stepped back. */
    public boolean allowNodeMacro() {
        return !rewound;
    }

    /** Whether input events may still fire; false once the player has stepped back. */
    public boolean allowInputEvent() {
        return !rewound;
    }

    /**
     * The effects a choice pick on the current node may still run: none once rewound, otherwise the
     * event and, if present, the macro.
     */
    public ChoiceEffects choiceEffects(boolean hasMacro) {
        return rewound
                ? new ChoiceEffects(false, false)
                : new ChoiceEffects(true, hasMacro);
    }

    /**
     * Which effects of a choice may run.
     *
     * @param event whether the choice-bound event rules may run
     * @param macro whether the choice macro may run
     */
    public record ChoiceEffects(boolean event, boolean macro) {
    }
}
