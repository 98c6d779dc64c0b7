package com.draterel.core.dialog.action;

import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogStateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Carries out a dialog's actions against a player.
 *
 * <p>An action line runs only when it is {@link RepeatRule due} for this player on this line: {@code always}
 * fires on every run, the others fire at most once in their window.
 */
public final class DialogActionRunner {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

    private final DialogStateStore states;

    public DialogActionRunner(DialogStateStore states) {
        this.states = states;
    }

    /**
     * Outcome of one run. {@code ok} is false when the plan did not go through, carrying the {@code reason}
     * for the player. {@code deferred} holds after-the-dialog actions to hand to {@link #runDeferred}; they are
     * recorded only once they have run successfully there.
     */
    public record Result(boolean ok, String reason, List<ActionPlan.Step> deferred) {
        static final Result NOTHING = new Result(true, null, List.of());
    }

    /**
     * Where in the tree a line sits - the identity its repeat state is filed under. A dialog line is
     * {@code "nodeId"}; a choice line is {@code "nodeId#cN"} with N starting at 0.
     */
    public static String where(String nodeId, int choiceIndex) {
        // A negative index marks the dialog line itself. String.valueOf turns a null node id into
        // "null" rather than throwing. Example: ("n1", 0) gives "n1#c0", ("n1", -1) gives "n1".
        return choiceIndex < 0 ? String.valueOf(nodeId) : nodeId + "#c" + choiceIndex;
    }

    /** The stable id an action line is tracked under: its own id when it has one, else type + value. */
    public static String actionKey(String where, DialogAction action) {
        // An explicit id keeps the repeat state when the line is moved or its value is edited.
        // Without one, the key changes with position, type and value.
        if (action.id != null && !action.id.isBlank()) return action.id.trim();
        // Example: where "n1#c0", type item, value " apple " gives "n1#c0|item|apple". Trimming
        // keeps stray spaces from opening a fresh state.
        return where + "|" + action.type + "|" + (action.value == null ? "" : action.value.trim());
    }

    /** The reason the actions on one line would refuse {@code ctx}, or null when none are due or they would all go through. */
    public String blockReason(DialogMacro macro, DialogActionContext ctx, String where) {
        var steps = steps(macro, ctx, where);
        // With nothing due the plan is never consulted, so nothing is ever refused.
        return steps.isEmpty() ? null : ActionPlan.blockReason(steps);
    }

    public Result run(DialogMacro macro, DialogActionContext ctx, String where) {
        var steps = steps(macro, ctx, where);
        // Nothing due means nothing to log or record.
        if (steps.isEmpty()) return Result.NOTHING;
        var outcome = ActionPlan.execute(steps);
        if (!outcome.ok()) {
            LOGGER.info("Dialog " + ctx.dialogId() + " (" + where + "): actions for " + ctx.username()
                + " did not run" + (outcome.reason() != null ? ": " + outcome.reason() : " (one failed, the rest was undone)"));
            // A refused plan records nothing and drops the deferred steps, so every action stays
            // due for the next attempt.
            return new Result(false, outcome.reason(), List.of());
        }
        // Only steps that ran are recorded, so a failed one stays due. The cast holds as long as
        // the outcome hands back the steps built in steps(), which are all Bound.
        for (var step : outcome.ran()) ((Bound) step).record();
        // Failed steps are logged only. The run as a whole still counts as ok.
        for (var step : outcome.failed()) {
            Bound b = (Bound) step;
            LOGGER.info("Dialog " + ctx.dialogId() + " (" + where + "): action " + b.action.type
                + " '" + b.action.value + "' failed");
        }
        // Deferred steps are not recorded here; runDeferred records each one once it succeeds.
        return new Result(true, null, outcome.deferred());
    }

    /**
     * Runs the after-the-dialog actions a previous {@link #run} deferred. A successful action is recorded;
     * a failing one is only logged.
     */
    public void runDeferred(List<ActionPlan.Step> deferred) {
        if (deferred == null) return;
        for (var step : deferred) {
            Bound b = (Bound) step;
            try {
                // Each step is guarded on its own, so a false result or a throw skips recording
                // for that step but never stops the rest.
                if (b.run()) b.record();
                else LOGGER.info("Dialog " + b.ctx.dialogId() + ": action " + b.action.type
                    + " '" + b.action.value + "' failed");
            } catch (RuntimeException e) {
                LOGGER.warning("Dialog " + b.ctx.dialogId() + ": action " + b.action.type + " threw " + e);
            }
        }
    }

    /** Binds a line's actions to the player and only the ones still due for them, for {@link ActionPlan}. */
    List<Bound> steps(DialogMacro macro, DialogActionContext ctx, String where) {
        // A line with no actions yields no steps.
        if (macro == null || macro.actions == null || macro.actions.isEmpty()) return List.of();
        UUID player = ctx.playerId();
        List<Bound> out = new ArrayList<>();
        for (DialogAction action : macro.actions) {
            // Entries without a type are ignored, not reported; the editor check reports them
            // instead.
            if (action == null || action.type == null) continue;
            var type = DialogActions.get(action.type);
            if (type == null) {
                // Unknown type (no module registered it) - skip it.
                LOGGER.fine("Dialog " + ctx.dialogId() + ": unknown action type '" + action.type + "' skipped");
                continue;
            }
            RepeatRule rule = action.repeatRule();
            // The key folds in the rule and the dialog id. Changing a line's rule therefore starts
            // it with fresh state.
            String key = DialogStateStore.key(rule, ctx.dialogId(), actionKey(where, action));
            // Without a state store nothing is tracked, and every known action is due on every
            // run.
            if (states != null && !states.due(player, rule, key)) continue;
            out.add(new Bound(type, action, ctx, rule, key));
        }
        return out;
    }

    /**
     * Bound is an inner class so record() can reach this runner's store.
     */
    final class Bound implements ActionPlan.Step {
        final DialogActionType type;
        final DialogAction action;
        final DialogActionContext ctx;
        final RepeatRule rule;
        final String key;

        Bound(DialogActionType type, DialogAction action, DialogActionContext ctx, RepeatRule rule, String key) {
            this.type = type;
            this.action = action;
            this.ctx = ctx;
            this.rule = rule;
            this.key = key;
        }

        @Override public DialogActionType.Kind kind() { return type.kind(); }

        @Override public DialogActionType.Timing timing() { return type.timing(); }

        @Override public String check() { return type.check(ctx, action.value); }

        @Override public boolean run() { return type.run(ctx, action.value); }

        @Override public void undo() { type.undo(ctx, action.value); }

        void record() {
            if (states != null) states.recordRun(ctx.playerId(), ctx.username(), rule, key);
        }
    }
}
