package com.draterel.core.dialog;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.dialog.action.ActionPlan;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/**
 * One conversation's macros, queued as they fire and run together as one world
 * task. The window is closed only once everything still running has finished.
 */
final class DialogMacroQueue {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

    /**
     * How long closing the window waits on unfinished commands. After this the window may close
     * while they still run.
     */
    private static final long COMMAND_WAIT_SECONDS = 5;

    private final DialogService service;
    private final Player player;
    private final PlayerRef playerRef;
    private final DialogTree tree;
    private final String citizenId;
    private final String language;

    private record Pending(com.draterel.core.dialog.DialogMacro macro, String where) {}

    private final List<Pending> pending = new ArrayList<>();
    /** Steps the actions deferred until the conversation has closed. */
    private final List<com.draterel.core.dialog.action.ActionPlan.Step> deferred = new ArrayList<>();
    /**
     * Counts flush tasks and tracked command futures still in progress. The window closes only
     * when this reaches zero.
     */
    private int running;
    /**
     * Set by endConversation and cleared when it runs, so the window is closed at most once.
     */
    private Runnable closeWindow;

    DialogMacroQueue(DialogService service, Player player, PlayerRef playerRef, DialogTree tree,
                     String citizenId, String language) {
        this.service = service;
        this.player = player;
        this.playerRef = playerRef;
        this.tree = tree;
        this.citizenId = citizenId;
        this.language = language;
    }

    void queue(com.draterel.core.dialog.DialogMacro macro, String where) {
        if (macro != null) pending.add(new Pending(macro, where));
    }

    /** A macro with no declarative actions and no commands has nothing to buffer. */
    static boolean hasEffects(com.draterel.core.dialog.DialogMacro macro) {
        return macro != null
                && ((macro.commands != null && !macro.commands.isEmpty())
                || (macro.actions != null && !macro.actions.isEmpty()));
    }

    /**
     * Position of the chosen choice on its node, or {@code -1} when it is not found.
     */
    static int indexIn(DialogNode node, DialogChoice choice) {
        List<DialogChoice> all = node != null ? node.choices : null;
        if (all == null) return -1;
        for (int i = 0; i < all.size(); i++) {
            // Compared by identity, so an equal but distinct choice is not found.
            if (all.get(i) == choice) return i;
        }
        return -1;
    }

    /**
     * Why the player cannot pick this choice right now, or null if they can.
     */
    String blockedReason(DialogNode node, DialogChoice choice) {
        // Only declarative actions can block a choice. Commands-only macros are never blocked.
        if (choice == null || choice.macro == null
                || choice.macro.actions == null || choice.macro.actions.isEmpty()) return null;
        DialogActionContext ctx = context();
        // Without a live player entity nothing can be checked, so the choice is left pickable.
        if (ctx == null) return null;
        try {
            return service.getActionRunner().blockReason(choice.macro, ctx,
                    com.draterel.core.dialog.action.DialogActionRunner.where(
                            node.nodeId, indexIn(node, choice)));
        } catch (RuntimeException e) {
            // Fail open; the actions are checked again when they run.
            LOGGER.fine("Dialog " + tree.id + ": payment check failed: " + e);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Live context — only available while the player's entity is valid.
    // ------------------------------------------------------------------

    private DialogActionContext context() {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return null;
        return DialogActionContext.of(player, playerRef, ref, ref.getStore(),
                tree.id, citizenId, language);
    }

    /**
     * Run what is buffered as one world task; the window stays open until it has
     * finished. Runs it directly if it cannot be scheduled.
     */
    void flush(Store<EntityStore> store, BooleanSupplier closed) {
        if (pending.isEmpty()) return;
        // Copied, then cleared, so macros queued while this task runs go to the next flush instead
        // of being lost or run twice.
        List<Pending> macros = new ArrayList<>(pending);
        pending.clear();
        // Counted before scheduling, so the window cannot close while this batch waits in the
        // world queue.
        running++;
        Runnable run = () -> {
            try {
                for (Pending p : macros) run(p);
                // If the conversation already ended, steps deferred by this batch run now.
                // Otherwise they wait for endConversation.
                if (closed.getAsBoolean()) runDeferred();
            } finally {
                running--;
                closeIfDone();
            }
        };
        try {
            store.getExternalData().getWorld().execute(run);
        } catch (Exception e) {
            LOGGER.warning("Could not defer dialog macro, running it now: " + e.getMessage());
            // This fallback runs the batch on the calling thread.
            run.run();
        }
    }

    private void run(Pending p) {
        com.draterel.core.dialog.DialogMacro macro = p.macro();
        if (macro.actions != null && !macro.actions.isEmpty()) {
            DialogActionContext ctx = context();
            // The player is gone; nothing of this macro runs.
            if (ctx == null) return;
            com.draterel.core.dialog.action.DialogActionRunner.Result result =
                    service.getActionRunner().run(macro, ctx, p.where());
            if (!result.ok()) {
                if (result.reason() != null) {
                    playerRef.sendMessage(Message.raw(result.reason()).color("#F18DA0"));
                }
                return; // refused actions skip the commands as well
            }
            // Only actions that succeeded contribute deferred steps.
            deferred.addAll(result.deferred());
        }
        track(service.executeMacroCommands(player, playerRef, macro, citizenId, tree.id));
    }

    private void track(CompletableFuture<Void> commands) {
        // A missing or already finished future does not hold the window open.
        if (commands == null || commands.isDone()) return;
        running++;
        // The timeout completes a copy, so the command future itself is left untouched. The
        // timeout only stops the wait.
        commands.copy()
                .completeOnTimeout(null, COMMAND_WAIT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((ignored, error) -> onWorld(() -> {
                    running--;
                    closeIfDone();
                }));
    }

    /**
     * The conversation is over: run what was deferred, then close the window once
     * nothing is running any more.
     */
    void endConversation(Runnable closeWindow) {
        this.closeWindow = closeWindow;
        scheduleDeferred();
    }

    /**
     * Run the deferred steps on the world thread; if that cannot be scheduled, only
     * try to close.
     */
    void scheduleDeferred() {
        if (!onWorld(() -> {
            runDeferred();
            closeIfDone();
        })) {
            // When scheduling fails, deferred steps do not run; only the close is attempted.
            closeIfDone();
        }
    }

    /**
     * Run a task on the world thread, after whatever is queued there. False means
     * it could not be scheduled.
     */
    private boolean onWorld(Runnable task) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) return false;
        try {
            ref.getStore().getExternalData().getWorld().execute(task);
            return true;
        } catch (Exception e) {
            LOGGER.fine("Could not schedule dialog actions after the conversation: " + e.getMessage());
            return false;
        }
    }

    private void closeIfDone() {
        // The field is cleared before the callback runs, so a nested call cannot close the window
        // twice.
        if (running > 0 || closeWindow == null) return;
        Runnable close = closeWindow;
        closeWindow = null;
        close.run();
    }

    /**
     * Run the deferred steps. The list is drained, so each step runs once.
     */
    void runDeferred() {
        if (deferred.isEmpty()) return;
        // Drained before running, so a later call never repeats these steps.
        List<com.draterel.core.dialog.action.ActionPlan.Step> steps =
                new ArrayList<>(deferred);
        deferred.clear();
        service.getActionRunner().runDeferred(steps);
    }
}
