/*
 * Runs one player's conversation with a citizen as an interactive custom page. The constructor
 * enters the start node, build sends the full layout and then starts the stage and typewriter on
 * the world thread, and each routed click goes through dispatch, which checks the page token
 * before handle acts on it. A click either re-renders the current node, steps back through the
 * history, or moves on through go and enter, which reset the text, visible choices and token and
 * queue the node's macro. Most state changes happen in tasks submitted through onWorld, and the
 * ending and closed flags stop later clicks, ticks and sends once the conversation is over.
 */
package com.draterel.core.dialog;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.dialog.action.DialogActionRunner;
import com.draterel.core.dialog.view.DialogHistory;
import com.draterel.core.dialog.view.DialogModel;
import com.draterel.core.dialog.view.DialogStagePackets;
import com.draterel.core.dialog.view.DialogText;
import com.draterel.core.dialog.view.DialogTexts;
import com.draterel.core.dialog.view.DialogView;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * One conversation's window: shows the current node through {@link DialogView},
 * reveals its text with the typewriter, and walks the tree as the player clicks.
 *
 * <p>Clicks reach it through {@link DialogClickPacketFilter} and
 * {@link DialogService#routeClick}, bound to the page token of the node on
 * screen; they are handled on the world thread. Effects run through the
 * conversation's {@link DialogMacroQueue}; once the player has stepped back in
 * the {@link DialogHistory} none fire any more.</p>
 */
public class DialogPage extends InteractiveCustomUIPage<DialogPage.PageData> {

    /** The event fields of the dialog window. */
    public static class PageData {
        /**
         * The three keyed fields decode a client event: button names the action, node carries the
         * page token the event was bound with, and inputText holds the typed answer for the input
         * actions.
         */
        public static final BuilderCodec<PageData> CODEC = BuilderCodec.builder(PageData.class, PageData::new)
            .addField(new KeyedCodec<>(DialogView.KEY_BUTTON, Codec.STRING), (d, v) -> d.button = v, d -> d.button)
            .addField(new KeyedCodec<>(DialogView.KEY_NODE, Codec.STRING), (d, v) -> d.node = v, d -> d.node)
            .addField(new KeyedCodec<>(DialogView.KEY_INPUT, Codec.STRING), (d, v) -> d.inputText = v, d -> d.inputText)
            .build();
        public String button;
        public String inputText;
        public String node;
    }

    /** Gives every conversation its own token prefix. */
    private static final AtomicInteger PAGES = new AtomicInteger();

    private final DialogService service;
    private final Player player;
    private final PlayerRef playerRef;
    private final DialogTree tree;
    private final String citizenId;
    private final String speaker;
    private final String role;
    /**
     * Built from the page counter, so the third page opened gets "dlg3." and its tokens are kept
     * apart from other pages' tokens even when their counters match.
     */
    private final String prefix;
    private final DialogLines lines;
    private final DialogMacroQueue macros;
    /**
     * Records entered nodes and given answers, and decides whether node macros, choice macros and
     * stored answers still fire after the player has stepped back.
     */
    private final DialogHistory history = new DialogHistory();
    /**
     * Null when the citizen has no stage preview; the stage packets are then skipped in build and
     * finish.
     */
    private final BuilderToolPrefabPreview stage;

    /**
     * Replaced on every build; onWorld and the macro flushes reach the world through the store
     * kept here.
     */
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    private DialogNode node;
    private String text = "";
    /**
     * Number of characters of text revealed so far; a typewriter node starts at 0, any other node
     * at text.length().
     */
    private int shown;
    /**
     * The choices whose conditions held when the node was entered or stepped back to; choice
     * indexes from clicks refer to this list.
     */
    private List<DialogChoice> visible = List.of();
    private boolean historyView;
    private int counter;
    /**
     * Volatile because routeClick reads it through isCurrentToken outside the world thread.
     */
    private volatile String token;
    /**
     * The running typewriter task, or null when none is scheduled.
     */
    private ScheduledFuture<?> tick;
    /** The conversation is over; the window is closing. */
    private volatile boolean ending;
    /** The window is gone. */
    private volatile boolean closed;

    DialogPage(DialogService service, Player player, PlayerRef playerRef, Ref<EntityStore> ref,
               Store<EntityStore> store, DialogTree tree, DialogNode start, String citizenId,
               String speaker, String role, String language) {
        // This lifetime lets the player dismiss the page, which arrives in onDismiss.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageData.CODEC);
        this.service = service;
        this.player = player;
        this.playerRef = playerRef;
        this.ref = ref;
        this.store = store;
        this.tree = tree;
        this.citizenId = citizenId;
        this.speaker = speaker;
        this.role = role;
        this.prefix = "dlg" + PAGES.incrementAndGet() + ".";
        this.lines = new DialogLines(service, playerRef.getUuid(), playerRef.getUsername(), speaker, tree.id,
                CoreI18n.getInstance().get("dialog.ui.input.fallback"), language);
        this.macros = new DialogMacroQueue(service, player, playerRef, tree, citizenId, language);
        this.stage = DialogStagePackets.forCitizenId(citizenId);
        // Entering here means node, text and token exist before the first build; a start-node
        // macro is flushed against the store passed in by the caller.
        enter(start);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Keeps the latest ref and store, since onWorld and later macro flushes use this store.
        this.ref = ref;
        this.store = store;
        ui.append(DialogView.PAGE_UI);
        // The full render also sends the static header, the stage frame and the history panel.
        I18nContext.run(playerRef, () -> render(ui, events, true));
        // The stage and the writer follow the build, once the client knows the page.
        onWorld(() -> {
            if (stage != null) {
                DialogStagePackets.send(playerRef, DialogStagePackets.clear());
                DialogStagePackets.send(playerRef, stage);
            }
            // Returns at once when the start node has no text left to reveal.
            startTick();
        });
    }

    /** Clicks arrive through {@link DialogService#routeClick}; the page's own event path does nothing. */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageData data) {
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Reached only when end() has not already run: the deferred actions still go through
        // endConversation, with a no-op callback because the window is already gone.
        if (!ending) {
            ending = true;
            macros.endConversation(() -> { });
        }
        // Safe to call after end(), since finish returns once closed is set.
        finish();
        super.onDismiss(ref, store);
    }

    // ------------------------------------------------------------------
    // Clicks
    // ------------------------------------------------------------------

    boolean isCurrentToken(String sent) {
        return DialogActionGuard.isCurrentToken(sent, token);
    }

    /** Handles the click on the world thread. */
    void dispatch(PageData data) {
        onWorld(() -> {
            // Checked again on the world thread, because a newer node may have replaced the token
            // between routing and running.
            if (!isCurrentToken(data.node)) return;
            inScope("click '" + data.button + "'", () -> handle(data));
        });
    }

    /** Runs a step of the conversation in the player's language scope, unless it is over. */
    private void inScope(String what, Runnable step) {
        // Steps queued before the conversation ended, such as a click or a next-node task, are
        // dropped here.
        if (ending || closed) return;
        I18nContext.run(playerRef, () -> {
            // A failing step is logged and swallowed, so the page stays open and the next click is
            // still handled.
            try {
                step.run();
            } catch (RuntimeException e) {
                DialogService.LOGGER.log(Level.WARNING, "Dialog " + tree.id + ": " + what + " failed", e);
            }
        });
    }

    private void handle(PageData data) {
        String action = data.button;
        // The visible count is capped at MAX_CHOICES, the same bound choose applies to an index.
        if (!DialogActionGuard.isAllowed(node.getType(), action, historyView, Math.min(visible.size(), DialogModel.MAX_CHOICES))) return;
        switch (action) {
            case DialogActionGuard.ACTION_CLOSE -> end();
            case DialogActionGuard.ACTION_HISTORY -> {
                historyView = !historyView;
                send();
            }
            case DialogActionGuard.ACTION_TALK -> {
                historyView = false;
                send();
            }
            case DialogActionGuard.ACTION_BACK -> stepBack();
            case DialogActionGuard.ACTION_REVEAL -> {
                // Jumps to the full text and stops the writer; only the text and typing cue are
                // resent, so the bindings and token stay.
                shown = text.length();
                stopTick();
                sendText();
            }
            case DialogActionGuard.ACTION_CONTINUE -> go(node.next);
            case DialogActionGuard.ACTION_INPUT_CHANGE -> {
                UICommandBuilder ui = new UICommandBuilder();
                // Only the input state is redrawn; no new bindings are sent and the token stays
                // the same.
                DialogView.renderInputState(ui, DialogText.sanitizeInput(data.inputText));
                sendUpdate(ui, false);
            }
            case DialogActionGuard.ACTION_INPUT_SUBMIT -> submit(data.inputText);
            // Every other action is taken as a choice; choose drops an index outside the shown
            // choices.
            default -> choose(DialogActionGuard.parseChoiceIndex(action));
        }
    }

    private void submit(String raw) {
        String answer = DialogText.sanitizeInput(raw);
        // An empty answer after sanitizing is not recorded and the node does not move on.
        if (answer.isEmpty()) {
            // Nothing to keep: the node waits for an answer.
            UICommandBuilder ui = new UICommandBuilder();
            DialogView.renderInputState(ui, answer);
            sendUpdate(ui, false);
            return;
        }
        // The answer is stored only when the history allows it, while history.answer below records
        // it either way, so the transcript shows it even when nothing is stored.
        if (history.allowInputEvent()) {
            service.getAnswers().put(playerRef.getUuid(), playerRef.getUsername(), tree.id, node.nodeId, answer);
        }
        history.answer(answer);
        go(node.next);
    }

    private void choose(int index) {
        // A negative or out-of-range index, or one beyond the rendered rows, is ignored.
        if (index < 0 || index >= visible.size() || index >= DialogModel.MAX_CHOICES) return;
        DialogChoice choice = visible.get(index);
        // The history's state decides whether this choice's macro may fire, for example not after
        // stepping back.
        DialogHistory.ChoiceEffects effects = history.choiceEffects(DialogMacroQueue.hasEffects(choice.macro));
        if (effects.macro()) {
            String blocked = macros.blockedReason(node, choice);
            // A refused choice leaves history, token and node untouched, so the player can still
            // pick another answer.
            if (blocked != null) {
                // Refused before anything is taken; the row already shows why.
                playerRef.sendMessage(Message.raw(blocked).color("#F18DA0"));
                return;
            }
        }
        // The choice text is recorded before its macro is queued and flushed.
        history.answer(lines.choiceText(choice));
        if (effects.macro()) {
            macros.queue(choice.macro, DialogActionRunner.where(node.nodeId, DialogMacroQueue.indexIn(node, choice)));
            // The supplier lets the queue see whether the conversation has ended while it runs.
            macros.flush(store, () -> ending);
        }
        // The answer is given: clicks on this screen are stale now. The next node is
        // entered after the macro's world task, so its conditions see what the macro did.
        newToken();
        String next = choice.next;
        // inScope re-checks ending and closed, so a window dismissed in the meantime does not move
        // on.
        onWorld(() -> inScope("next node", () -> go(next)));
    }

    private void stepBack() {
        // Null when there is nothing to step back to; a step whose node is no longer in the tree
        // also does nothing.
        DialogHistory.Step step = history.stepBack();
        DialogNode back = step != null ? tree.getNode(step.nodeId()) : null;
        if (back == null) return;
        stopTick();
        node = back;
        // The text stored with the step is shown fully, without re-resolving it or running the
        // typewriter.
        text = step.text();
        shown = text.length();
        // Choice conditions are evaluated again, so the rows reflect the player's current state.
        visible = visibleChoices(back);
        // Unlike enter, no macro is queued and the history is not extended; only the token is
        // renewed so older clicks go stale.
        newToken();
        send();
    }

    /** Moves on to {@code next}, or ends the conversation when there is nowhere to go. */
    private void go(String next) {
        // firstVisible returns null at a missing node, a loop or the end, so any of these ends the
        // conversation like an empty next does.
        DialogNode target = DialogModel.endsDialog(next) ? null : service.firstVisible(player, tree, next);
        if (target == null) {
            end();
            return;
        }
        enter(target);
        send();
        // Starts the writer only for a typewriter node with text left to reveal.
        startTick();
    }

    // ------------------------------------------------------------------
    // Nodes
    // ------------------------------------------------------------------

    /** Arrives at a node: new token, its text, its visible choices and - unless rewound - its macro. */
    private void enter(DialogNode target) {
        // The old writer is stopped before text and shown change beneath it.
        stopTick();
        node = target;
        text = lines.nodeText(target);
        shown = target.typewriterEffect ? 0 : text.length();
        visible = visibleChoices(target);
        // Called before allowNodeMacro, so the history judges the macro with this node already
        // entered.
        history.enter(target.nodeId, text);
        // Clicks bound to the previous node's token are rejected from here on.
        newToken();
        if (history.allowNodeMacro() && DialogMacroQueue.hasEffects(target.macro)) {
            macros.queue(target.macro, DialogActionRunner.where(target.nodeId, -1));
            macros.flush(store, () -> ending);
        }
    }

    private List<DialogChoice> visibleChoices(DialogNode n) {
        List<DialogChoice> out = new ArrayList<>();
        // Nodes other than CHOICE, or ones without choices, get an empty list.
        if (n.getType() != DialogNodeType.CHOICE || n.choices == null) return out;
        for (DialogChoice c : n.choices) {
            if (service.checkCondition(player, c.condition)) out.add(c);
        }
        return out;
    }

    private void newToken() {
        // The counter is raised first, so the page's first token uses 1.
        token = DialogActionGuard.token(prefix, ++counter);
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    private DialogView.Talk talk() {
        // Each row can show a blocked reason, and the rewound flag lets the view mark choices
        // whose effects will not fire.
        List<DialogView.ChoiceRow> rows = lines.choiceRows(visible, history.isRewound(),
                c -> macros.blockedReason(node, c));
        DialogNodeType type = node.getType();
        // The last argument tells the view whether continuing ends the dialog.
        return new DialogView.Talk(type, DialogModel.actionArea(type, rows.size()),
                DialogModel.isTyping(text, shown), DialogModel.endsDialog(node.next), rows);
    }

    private void render(UICommandBuilder ui, UIEventBuilder events, boolean full) {
        // Texts are resolved on every render within the I18nContext the caller set up, so they use
        // the player's language.
        DialogTexts t = DialogTexts.resolve(CoreI18n.getInstance(), speaker);
        // Only build passes full: the static header and stage frame are sent once per page build.
        if (full) {
            DialogView.renderStatic(ui, t, speaker, role);
            DialogView.renderStage(ui, stage != null, DialogModel.initial(speaker));
        }
        DialogView.renderView(ui, t, historyView);
        DialogView.renderText(ui, text, shown);
        DialogView.renderTalk(ui, t, talk(), lines.inputPlaceholder(node));
        // The history panel is rebuilt on a full build or while it is shown.
        if (full || historyView) {
            DialogView.renderHistory(ui, t, speaker, history.entries(), history.canStepBack());
        }
        // Every render rebinds all actions to the current token, which is how a newToken call
        // takes effect on the client.
        DialogView.bind(events, token, DialogActionGuard.ACTION_CONTINUE, DialogActionGuard.ACTION_REVEAL,
                DialogActionGuard.ACTION_INPUT_SUBMIT, DialogActionGuard.ACTION_INPUT_CHANGE,
                DialogActionGuard.ACTION_HISTORY, DialogActionGuard.ACTION_BACK, DialogActionGuard.ACTION_TALK,
                DialogActionGuard.ACTION_CLOSE, DialogActionGuard.CHOICE_PREFIX);
    }

    /** Sends the current node with fresh bindings. */
    private void send() {
        if (closed) return;
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        // Sent with a new event builder, so the bindings are replaced along with the content.
        render(ui, events, false);
        sendUpdate(ui, events, false);
    }

    /** Sends only the text and the typing cue. */
    private void sendText() {
        if (closed) return;
        UICommandBuilder ui = new UICommandBuilder();
        DialogView.renderText(ui, text, shown);
        DialogView.renderTyping(ui, DialogTexts.resolve(CoreI18n.getInstance(), speaker), talk());
        // Sends no events, so the existing bindings and token stay valid.
        sendUpdate(ui, false);
    }

    // ------------------------------------------------------------------
    // The typewriter
    // ------------------------------------------------------------------

    private void startTick() {
        // At most one writer runs; none starts after closing or ending, or when nothing is left to
        // reveal.
        if (tick != null || closed || ending || !DialogModel.isTyping(text, shown)) return;
        // The captured token makes a tick left over from an earlier node do nothing.
        String at = token;
        // The executor thread only schedules; the reveal itself runs on the world thread through
        // onWorld.
        tick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> onWorld(() -> {
            if (closed || ending || !at.equals(token)) return;
            shown = DialogModel.nextReveal(text, shown);
            // The writer stops itself on the final reveal but still sends that last text below.
            if (!DialogModel.isTyping(text, shown)) stopTick();
            I18nContext.run(playerRef, this::sendText);
        }), DialogModel.TICK_MS, DialogModel.TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void stopTick() {
        ScheduledFuture<?> t = tick;
        // Clearing the field first lets startTick schedule a new writer; cancel(false) does not
        // interrupt a tick already running.
        tick = null;
        if (t != null) t.cancel(false);
    }

    // ------------------------------------------------------------------
    // Ending
    // ------------------------------------------------------------------

    /** The conversation is over: deferred actions run, then the window closes once nothing runs any more. */
    private void end() {
        if (ending) return;
        ending = true;
        stopTick();
        // Deferred actions run first; the callback closes the window and then finishes.
        macros.endConversation(() -> {
            // Another window (a shop opened after the dialog) stays open.
            if (!closed && player.getPageManager().getCustomPage() == this) close();
            // finish runs even when another page is shown, so the conversation is still forgotten.
            finish();
        });
    }

    /** The player is gone or the server stops: nothing more runs. */
    void abandon() {
        // Unlike end, endConversation is not called here, so deferred actions are not run.
        ending = true;
        finish();
    }

    private void finish() {
        if (closed) return;
        closed = true;
        stopTick();
        // The service removes the entry only while it still maps this player to this page.
        service.forget(playerRef.getUuid(), this);
        // Clears the stage on the client so the preview does not outlive the window.
        if (stage != null) DialogStagePackets.send(playerRef, DialogStagePackets.clear());
    }

    private void onWorld(Runnable task) {
        Store<EntityStore> s = store;
        try {
            // Queues the task on the world that owns the current store.
            s.getExternalData().getWorld().execute(task);
        } catch (RuntimeException e) {
            // When the task cannot be queued it is dropped, so that click or tick is lost and only
            // a fine-level log line remains.
            DialogService.LOGGER.fine("Dialog " + tree.id + ": task not scheduled: " + e.getMessage());
        }
    }
}
