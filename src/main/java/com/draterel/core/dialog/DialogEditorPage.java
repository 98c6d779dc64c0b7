package com.draterel.core.dialog;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.citizen.CitizenAdminPage;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.dialog.action.ActionValues;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.dialog.editor.DialogCheck;
import com.draterel.core.dialog.editor.EditorCtx;
import com.draterel.core.dialog.editor.EditorDoc;
import com.draterel.core.dialog.editor.EditorEdits;
import com.draterel.core.dialog.editor.EditorOps;
import com.draterel.core.dialog.editor.EditorPreviewView;
import com.draterel.core.dialog.editor.EditorState;
import com.draterel.core.dialog.editor.EditorTemplates;
import com.draterel.core.dialog.editor.EditorView;
import com.draterel.core.dialog.editor.Tx;
import com.draterel.core.dialog.view.DialogText;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Admin editor for NPC dialogs: lists the dialogs, edits nodes, choices and actions
 * of a draft, checks it, previews it and saves it. Saving runs the draft check;
 * Discard drops the unsaved draft.
 */
public class DialogEditorPage extends InteractiveCustomUIPage<DialogEditorPage.PageData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel DialogEditor");
    public static final String WINDOW = "dialog-editor";

    /** Permission required to work with console-run commands. */
    public static final String CONSOLE_PERMISSION = "ks.core.admin.dialog.console";

    /**
     * How the editor returns to the page that opened it.
     */
    @FunctionalInterface
    public interface Back {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    /**
     * Fields left out by the client stay null.
     */
    public static class PageData {
        public static final BuilderCodec<PageData> CODEC = BuilderCodec.builder(PageData.class, PageData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("@Val", Codec.STRING), (d, v) -> d.value = v, d -> d.value)
            .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
            // Node and free text sent along with preview clicks.
            .addField(new KeyedCodec<>("Node", Codec.STRING), (d, v) -> d.node = v, d -> d.node)
            .addField(new KeyedCodec<>("@InputText", Codec.STRING), (d, v) -> d.input = v, d -> d.input)
            .build();
        public String action;
        public String value;
        public String button;
        public String node;
        public String input;
    }

    /** What a handled event needs sent back to the client. */
    private enum Upd { FULL, SOFT, NONE }

    private final CorePlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final DialogService service;
    private final Back back;
    /** The dialog the admin asked for — selected on first build. */
    private final String requested;

    private final EditorState st = new EditorState();
    private final EditorCtx.RenderCache cache = new EditorCtx.RenderCache();
    private final DialogEditorPreview preview;
    private final DialogEditorDocs docs;
    private final ItemPicker picker
        = new ItemPicker("Action", "@Val");
    private final String adminLang;

    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    /**
     * closed and softPending are read from the scheduler thread as well as the world thread.
     */
    private volatile boolean closed;
    private volatile boolean softPending;

    /** Delay before a soft refresh after a typed change. */
    private static final long SOFT_DELAY_MS = 250L;

    /** Dashboard entry: opens on the first card, back returns to the citizen admin page. */
    public DialogEditorPage(CorePlugin plugin, Player player, PlayerRef playerRef) {
        // Leaving this editor returns to the citizen admin page.
        this(plugin, player, playerRef, null,
            (p, pr, r, s) -> p.getPageManager().openCustomPage(r, s, new CitizenAdminPage(plugin, p, pr)));
    }

    /** @param dialogId the dialog to open, or {@code null} for the first card. */
    public DialogEditorPage(CorePlugin plugin, Player player, PlayerRef playerRef,
            String dialogId, Back back) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.service = DialogService.getInstance();
        this.back = back;
        this.requested = dialogId;
        this.preview = new DialogEditorPreview(service, player, playerRef);
        String lang = KsLanguage.effective(playerRef);
        this.adminLang = lang;
        // The editor language falls back to en-US when the player's language is not a LocalText
        // language. adminLang keeps the unmodified value for action labels and validation.
        st.lang = LocalText.LANGUAGES.contains(lang) ? lang : "en-US";
        this.docs = new DialogEditorDocs(service, playerRef, st, lang,
            new DialogEditorDocs.Rights() {
                @Override public boolean canWrite(boolean tell) {
                    return DialogEditorPage.this.canWrite(tell);
                }
                @Override public boolean mayConsole() {
                    return DialogEditorPage.this.mayConsole();
                }
            });
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        this.ref = ref;
        this.store = store;
        // Translations resolve in this player's language scope.
        I18nContext.run(playerRef, () -> {
            try {
                EditorView.build(ui, cache);
                // Only the first build picks a dialog. Later rebuilds keep the current selection.
                if (st.dialogId == null && service != null) {
                    docs.select(docs.firstDialog(requested));
                }
                render(ui, events, true);
            } catch (RuntimeException e) {
                // A half-filled cache must not decide what later renders skip.
                cache.reset();
                LOGGER.log(Level.SEVERE, "Dialog editor build failed", e);
            }
        });
        // A rebuilt page in preview mode needs its stage again. Sent AFTER the build
        // update — a client must not receive commands for a page it has not parsed yet.
        if (st.view == EditorState.View.PREVIEW) {
            // Runs on the world thread after this build's update has gone out.
            afterUpdate(() -> preview.sendStage(st.doc()));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageData data) {
        super.handleDataEvent(ref, store, data);
        this.ref = ref;
        this.store = store;
        // Events that arrive after exit() or dismissal are ignored. Without a service there is
        // nothing to edit.
        if (closed || service == null) return;
        // Same language scope as build(), so texts set while handling the click translate.
        I18nContext.run(playerRef, () -> {
            Upd upd;
            try {
                upd = route(data);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Dialog editor action '" + data.action + "' failed", e);
                st.status(tx().t("dialog.editor.err.failed", String.valueOf(e.getMessage())), false);
                upd = Upd.FULL;
            }
            // route() may have called exit(), which sets closed. After leaving the editor, no
            // update is sent.
            if (closed) return;
            if (upd == Upd.FULL) {
                send(true);
            } else if (upd == Upd.SOFT) {
                scheduleSoft();
            }
        });
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        closed = true;
        // A failing stage clear must not stop the dismissal from completing.
        try { preview.clearStage(); } catch (RuntimeException ignored) {}
        super.onDismiss(ref, store);
    }

    private Tx tx() { return DialogEditorDocs.tx(); }

    // ── render ─────────────────────────────────────────────────────────

    /** Build a fresh context and paint it.
     *  @param setValues {@code false} = soft refresh that touches no input value. */
    private void render(UICommandBuilder ui, UIEventBuilder ev, boolean setValues) {
        EditorCtx c = ctx(setValues);
        List<DialogCheck.Issue> checkIssues = c.issues();
        int own = 0;
        // Counts the entries not flagged as quests.
        for (EditorCtx.Entry e : c.entries()) if (!e.quests()) own++;
        // The check view shows every dialog's issues when the scope is "all" or no draft is
        // loaded.
        if (st.view == EditorState.View.CHECK && (st.scopeAll || c.tree() == null)) {
            checkIssues = docs.allIssues(c.entries());
        }
        // A screen is built only when a preview session and a draft exist.
        EditorPreviewView.Screen screen = st.view == EditorState.View.PREVIEW && st.preview != null && c.tree() != null
                ? preview.screen(c) : null;
        EditorView.render(ui, ev, c, CorePlugin.VERSION, checkIssues, own, screen);
        // The item picker only lives inside the answer windows; close it when neither is open.
        if (picker.isOpen() && st.modal != EditorState.Modal.MACRO
                && st.modal != EditorState.Modal.CHOICE) picker.close();
        EditorView.pickerLayer(ui, picker.isOpen());
        picker.render(ui, ev, playerRef);
    }

    /** Full send (context change). Skips if the page is no longer the open custom page. */
    private void send(boolean setValues) {
        if (!isActive()) return;
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder ev = new UIEventBuilder();
        try {
            render(ui, ev, setValues);
        } catch (RuntimeException e) {
            cache.reset(); // a half-rendered cache must not decide what still has to be sent
            LOGGER.log(Level.WARNING, "Dialog editor render failed", e);
            return;
        }
        sendUpdate(ui, ev, false);
    }

    // ── update delivery ────────────────────────────────────────────────

    /**
     * Coalesces soft refreshes: at most one is pending at a time, and it is sent
     * {@link #SOFT_DELAY_MS} later on the world thread without resetting input values.
     */
    private void scheduleSoft() {
        // softPending may already be set by a refresh that has not run yet. That refresh will
        // render the latest state, so the new request adds nothing. Every failure path below
        // clears the flag; a flag left set would block all later soft refreshes.
        if (softPending) return;
        softPending = true;
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    Ref<EntityStore> r = ref;
                    // This runs on the scheduler thread. A closed page or an invalid ref stops
                    // here, and the flag is released, so nothing is queued on the world.
                    if (closed || r == null || !r.isValid()) { softPending = false; return; }
                    r.getStore().getExternalData().getWorld().execute(() -> {
                        // The flag is cleared on the world thread before rendering. A change typed
                        // while this send runs therefore schedules its own refresh instead of
                        // being lost.
                        softPending = false;
                        if (!closed) I18nContext.run(playerRef, () -> send(false));
                    });
                } catch (RuntimeException ex) {
                    softPending = false;
                    LOGGER.fine("Dialog editor refresh not scheduled: " + ex.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            softPending = false;
        }
    }

    /** Runs {@code task} on the world thread of the currently tracked ref. */
    private void afterUpdate(Runnable task) {
        // Without a tracked ref, which means the page was never built or handled, the task is
        // dropped.
        Ref<EntityStore> r = ref;
        if (r == null) return;
        try {
            r.getStore().getExternalData().getWorld().execute(() -> {
                // closed is checked again when the task runs, since the page may close in between.
                if (!closed) task.run();
            });
        } catch (RuntimeException e) {
            LOGGER.fine("Dialog editor task not scheduled: " + e.getMessage());
        }
    }

    /** True while this page is still the player's open custom page. */
    private boolean isActive() {
        // Identity check. Once back.open() or another page has replaced this one, sends stop even
        // before onDismiss runs.
        try { return !closed && player.getPageManager().getCustomPage() == this; }
        catch (RuntimeException e) { return false; } // corrupted page state -> behave as "not active"
    }

    // ── context + rights ───────────────────────────────────────────────

    private EditorCtx ctx(boolean setValues) {
        EditorDoc doc = st.doc();
        DialogTree tree = doc != null ? doc.draft() : null;
        DialogNode node = tree != null ? docs.selectedNode(tree) : null;
        // A dialog always shows SOMETHING to edit: a stale node selection (just renamed /
        // removed, or from another dialog) falls back to the settings card.
        if (tree != null && node == null) st.nodeId = "__dlg";
        // A read-only dialog is listed but never checked or written.
        List<DialogCheck.Issue> issues = doc == null || doc.readOnly()
                ? List.of() : docs.check(doc);
        // Silent check: rendering must not put a refusal into the status line.
        boolean canWrite = canWrite(false);
        return new EditorCtx(st, doc, tree, node, tx(), docs.entries(), issues,
            canWrite, canWrite && doc != null && !doc.readOnly(), mayConsole(),
            DialogNpcLinks.allNpcs(),
            playerRef.getUsername(), setValues, cache, docs::keyText);
    }

    /** Needs the admin node and no showcase block; {@code tell} reports a refusal in the status line. */
    private boolean canWrite(boolean tell) {
        if (!CitizenAdminAccess.hasAdminNode(playerRef::hasPermission)) {
            if (tell) st.status(tx().t("dialog.editor.err.permission"), false);
            return false;
        }
        if (CoreAPI.isShowcaseBlocked(playerRef)) {
            if (tell) { CoreAPI.showcaseWriteGuard(player, playerRef); st.status(tx().t("dialog.editor.err.showcase"), false); }
            return false;
        }
        return true;
    }

    /** Whether this admin may work with console-run commands. */
    private boolean mayConsole() {
        return playerRef.hasPermission(CONSOLE_PERMISSION);
    }

    /** The dialog under edit when it may be written, otherwise {@code null}. */
    private EditorDoc editable() {
        EditorDoc doc = st.doc();
        if (doc == null || doc.readOnly()) return null;
        return canWrite(true) ? doc : null;
    }

    /** Snapshot of the page state for {@link EditorEdits}. */
    private EditorEdits.Env editEnv() {
        // Translator, console permission and admin name are captured once for this snapshot.
        Tx tx = tx();
        boolean console = mayConsole();
        String admin = playerRef.getUsername();
        return new EditorEdits.Env() {
            @Override public Tx tx() { return tx; }
            @Override public boolean mayConsole() { return console; }
            @Override public String admin() { return admin; }
            @Override public String language() { return adminLang; }
            @Override public Supplier<String> actionIds() {
                return DialogEditorDocs.actionIds();
            }
            @Override public Function<String, Map<String, String>> keyResolver() {
                return docs::resolveKey;
            }
            @Override public String validateAction(String type, String value) {
                DialogActionType t = DialogActions.get(type);
                return t == null ? tx.t("dialog.editor.err.action_type")
                    : t.validate(value, adminLang);
            }
            @Override public DialogActionType actionType(String type) {
                return DialogActions.get(type);
            }
        };
    }

    // ── event routing ──────────────────────────────────────────────────

    private Upd route(PageData data) {
        if (data.action == null) {
            if (data.button != null && st.view == EditorState.View.PREVIEW
                    && st.doc() != null) {
                // Free-text keystrokes in the preview only update the input echo.
                if ("input_change".equals(data.button)) {
                    UICommandBuilder ui = new UICommandBuilder();
                    // Only the echo is sent, directly; NONE skips the full render for each
                    // keystroke.
                    EditorView.previewInput(ui, DialogText.sanitizeInput(data.input));
                    if (isActive()) sendUpdate(ui, new UIEventBuilder(), false);
                    return Upd.NONE;
                }
                // Stage clicks carry no action. A true result from the preview asks for a full
                // update.
                return preview.click(st, st.doc(), data.button, data.node, data.input, tx())
                        ? Upd.FULL : Upd.NONE;
            }
            return Upd.NONE;
        }
        // Item-picker clicks belong to the picker — try them first.
        if (picker.owns(data.action)) return pickerEvent(data.action, data.value);

        String action = data.action;
        // The action splits at the first colon only. For example, "m:actdel:2" gives verb "m" and
        // arg "actdel:2", which modal() splits again into "actdel" and index 2. Likewise
        // "f:line:3" reaches typed() as field "line:3".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        String v = data.value == null ? "" : data.value;

        Upd upd;
        switch (verb) {
            // A dialog picked from the check view stays in the check view; any other view switches
            // to editing.
            case "dlg" -> { docs.select(arg); st.view = st.view == EditorState.View.CHECK
                ? st.view : EditorState.View.EDIT; resetUi(); upd = Upd.FULL; }
            case "settings" -> { st.nodeId = "__dlg"; st.view = EditorState.View.EDIT;
                resetUi(); upd = Upd.FULL; }
            case "node" -> { selectRow(arg); upd = Upd.FULL; }
            case "lang" -> {
                // An unknown language code is ignored.
                if (LocalText.LANGUAGES.contains(arg)) st.lang = arg;
                upd = Upd.FULL;
            }
            case "check" -> {
                st.view = st.view == EditorState.View.CHECK
                    ? EditorState.View.EDIT : EditorState.View.CHECK;
                resetUi(); upd = Upd.FULL; }
            case "showcheck" -> { st.view = EditorState.View.CHECK; resetUi(); upd = Upd.FULL; }
            case "scope" -> { st.scopeAll = "all".equals(arg); upd = Upd.FULL; }
            case "go" -> { goToIssue(arg); upd = Upd.FULL; }
            // Toggling the create form always starts with an empty id.
            case "new" -> { st.creating = !st.creating; st.newId = ""; upd = Upd.FULL; }
            // An unknown template key leaves the choice unchanged.
            case "newtpl" -> { if (EditorTemplates.DIALOG_KEYS.contains(arg)) st.newTemplate = arg; upd = Upd.FULL; }
            case "create" -> { docs.create(); upd = Upd.FULL; }
            case "cancel" -> { st.confirm = EditorState.Confirm.NONE; upd = Upd.FULL; }
            // Closes the open overlay and drops the drafted action value.
            case "modal" -> { st.modal = EditorState.Modal.NONE; st.actValue = ""; upd = Upd.FULL; }
            case "close" -> upd = close(arg);
            case "pv" -> upd = previewAction(arg);
            case "pick" -> upd = openPicker(v);
            // Typed input fields arrive as "f:<field>".
            case "f" -> upd = typed(arg, v);
            default -> upd = edit(verb, arg, v);
        }
        return upd;
    }

    /** Leaving a window always starts a fresh one: no open overlay, no pending
     *  confirmation, no stale status, no half-done rename. */
    private void resetUi() {
        st.modal = EditorState.Modal.NONE;
        st.confirm = EditorState.Confirm.NONE;
        st.status = null;
        st.renameFor = null;
    }

    // ── tree + card navigation ────────────────────────────────────────

    /** Outliner row click; also records which of several nodes sharing an id was picked. */
    private void selectRow(String arg) {
        EditorDoc doc = st.doc();
        if (doc == null) return;
        DialogNode n;
        // Row indexes come from the client. Non-numeric text or a row with no node leaves the
        // selection unchanged.
        try { n = EditorView.nodeAtRow(doc.draft(), Integer.parseInt(arg)); }
        catch (NumberFormatException ex) { return; }
        if (n == null) return;
        st.nodeId = n.nodeId;
        // The ordinal counts earlier nodes with the same id, matched by identity. With nodes A, B,
        // A, A, a click on the last A gives ordinal 2. A null nodeId keeps ordinal 0.
        int ordinal = 0;
        for (DialogNode x : EditorOps.nodes(doc.draft())) {
            if (x == n) break;
            if (n.nodeId != null && n.nodeId.equals(x.nodeId)) ordinal++;
        }
        st.nodeOrdinal = ordinal;
        st.view = EditorState.View.EDIT;
        resetUi();
    }

    private void goToIssue(String arg) {
        int k;
        try { k = Integer.parseInt(arg); } catch (NumberFormatException ex) { return; }
        // The index refers to the issues shown by the last render. Anything outside that list is
        // ignored.
        if (k < 0 || k >= st.shownIssues.size()) return;
        DialogCheck.Issue issue = st.shownIssues.get(k);
        // When the other dialog cannot be selected, no doc is loaded and the jump stops.
        if (!issue.dialogId().equals(st.dialogId)) docs.select(issue.dialogId());
        if (st.doc() == null) return;
        st.view = EditorState.View.EDIT;
        resetUi();
        // An issue without a node opens the dialog settings card.
        st.nodeId = issue.node() != null ? issue.node() : "__dlg";
        st.nodeOrdinal = 0;
        // A choice problem opens the answer's own window.
        if (issue.choice() >= 0) {
            st.modal = EditorState.Modal.CHOICE;
            st.modalChoice = issue.choice();
        }
    }

    // ── typed fields (soft refresh) ────────────────────────────────────

    /** A value field changed — lands in the model only, no status churn. */
    private Upd typed(String field, String v) {
        switch (field) {
            case "search" -> { st.search = v; return Upd.SOFT; }
            case "newid" -> { st.newId = v; return Upd.SOFT; }
            case "asgval" -> { st.asgValue = v; return Upd.SOFT; }
            case "actval" -> { st.actValue = v; return Upd.SOFT; }
            case "ren" -> {
                EditorDoc doc = st.doc();
                DialogNode n = doc != null ? docs.selectedNode(doc.draft()) : null;
                if (n == null) return Upd.NONE;
                // renameFor ties the buffered text to the node it was typed on. Selecting another
                // node makes the buffer ignored by "ren".
                st.renameFor = n.nodeId; st.renameValue = v.trim();
                return Upd.SOFT; }
            default -> {}
        }
        // Fields past the UI-only ones write the draft. On refusal, canWrite(true) has set the
        // status line, and the FULL update shows it.
        EditorDoc doc = editable();
        if (doc == null) return Upd.FULL;
        DialogNode n = docs.selectedNode(doc.draft());
        EditorEdits e = new EditorEdits(st, doc, n, editEnv());
        EditorEdits.Result r;
        // A non-numeric index reaches the edit as -1.
        if (field.startsWith("line:") && n != null) r = e.line(parseInt(field.substring(5)), v);
        else if (field.startsWith("cmd:") && n != null) r = e.command(parseInt(field.substring(4)), v);
        else r = switch (field) {
            case "spk" -> e.speaker(v);
            case "role" -> e.role(v);
            case "ph" -> n != null ? e.placeholder(v) : none();
            case "cval" -> n != null ? e.conditionValue(false, v) : none();
            case "mtext" -> n != null ? e.choiceText(v) : none();
            case "mtag" -> n != null ? e.choiceTag(v) : none();
            case "mcval" -> n != null ? e.conditionValue(true, v) : none();
            default -> none();
        };
        // Only a real change is persisted. Typing a value equal to the stored one writes nothing.
        if (r.changed()) docs.persist(doc);
        // status deliberately untouched while typing
        return Upd.SOFT;
    }

    /**
     * No change, no message and ok.
     */
    private static EditorEdits.Result none() { return new EditorEdits.Result(false, null, true); }

    private static int parseInt(String s) {
        // Returns -1 for non-numeric input, and callers pass that on as the index.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    // ── dialogs + nodes + choices + actions ────────────────────────────

    private Upd edit(String verb, String arg, String v) {
        EditorDoc sel = st.doc();
        // UI-state toggles — legal even on a read-only dialog (they write no model).
        switch (verb) {
            case "mac" -> {
                if (sel != null && docs.selectedNode(sel.draft()) != null) {
                    st.modal = EditorState.Modal.MACRO; st.actValue = ""; }
                return Upd.FULL; }
            // A non-numeric choice index is stored as -1.
            case "ch" -> { st.modal = EditorState.Modal.CHOICE; st.modalChoice = parseInt(arg);
                st.actValue = ""; st.status = null; return Upd.FULL; }
            case "addnode" -> { if (sel != null && !sel.readOnly()) st.modal = EditorState.Modal.TEMPLATES; return Upd.FULL; }
            case "wire" -> { st.wire = !st.wire; return Upd.FULL; }
            // Arrow cases never fall through, but this block only returns for acttype, asgnpc and
            // asgcond. Any other dropdown leaves the switch, goes through the write check below
            // and is handled by dropdown().
            case "d" -> {
                if ("acttype".equals(arg)) { if (DialogActions.get(v) != null) st.actType = v; return Upd.FULL; }
                if ("asgnpc".equals(arg)) { st.asgNpc = v.isBlank() ? null : v; return Upd.FULL; }
                if ("asgcond".equals(arg)) { st.asgCond = v; return Upd.FULL; }
            }
            // This is reached without the write check below.
            case "dup" -> { docs.duplicate(); return Upd.FULL; }
            default -> { /* model mutation below */ }
        }
        EditorDoc doc = editable();
        if (doc == null) return Upd.FULL;
        DialogNode n = docs.selectedNode(doc.draft());
        EditorEdits e = new EditorEdits(st, doc, n, editEnv());
        EditorEdits.Result r = switch (verb) {
            case "convert" -> e.convert();
            case "d" -> dropdown(e, n, arg, v);
            case "asg" -> e.assign(st.asgNpc,
                st.asgNpc != null ? DialogNpcLinks.npc(st.asgNpc).name() : "");
            case "asgdel" -> {
                int i = parseInt(arg);
                // The name is looked up only for an index inside the assignment list; otherwise it
                // is empty.
                String name = i >= 0 && i < doc.assigns().size()
                    ? DialogNpcLinks.npc(
                        doc.assigns().get(i).citizenId()).name()
                    : "";
                yield e.unassign(i, name);
            }
            case "deldlg" -> { docs.askDeleteDialog(doc); yield none(); }
            // Deletes only when the delete-dialog confirmation is the one pending.
            case "deldlg!" -> { if (st.confirm == EditorState.Confirm.DEL_DIALOG) docs.deleteDialog(doc); yield none(); }
            // A clean draft needs no confirmation. The confirmation is cleared, so a following
            // discard! does nothing.
            case "discard" -> { st.confirm = doc.dirty() ? EditorState.Confirm.DISCARD : EditorState.Confirm.NONE; yield none(); }
            case "discard!" -> { if (st.confirm == EditorState.Confirm.DISCARD) docs.discard(doc); yield none(); }
            case "save" -> { docs.save(doc, false); yield none(); }
            case "save!" -> { docs.save(doc, true); yield none(); }
            case "tpl" -> e.insertTemplate(arg, DialogEditorDocs.actionIds());
            case "makestart" -> n != null ? e.makeStart() : none();
            case "delnode" -> {
                if (n == null) yield none();
                // A node with console commands may only be removed by admins allowed to use the console.
                if (EditorOps.hasConsole(n) && !mayConsole()) {
                    yield new EditorEdits.Result(false, tx().t("dialog.editor.err.console_remove"), false);
                }
                st.confirm = EditorState.Confirm.DEL_NODE; yield none();
            }
            case "delnode!" -> {
                // Deletes only after a confirmed request; the confirmation is consumed either way.
                boolean confirmed = st.confirm == EditorState.Confirm.DEL_NODE;
                st.confirm = EditorState.Confirm.NONE;
                yield n != null && confirmed ? e.deleteNode() : none();
            }
            case "type" -> n != null ? e.type(arg) : none();
            case "ren" -> n != null
                ? e.rename(v.isBlank() && n.nodeId.equals(st.renameFor) ? st.renameValue : v)
                : none();
            case "neg" -> n != null ? e.conditionNegate(false) : none();
            case "tw" -> n != null ? e.typewriter() : none();
            case "chadd" -> n != null ? e.addChoice() : none();
            case "chdel" -> n != null ? e.deleteChoice(parseInt(arg)) : none();
            case "m" -> n != null ? modal(e, arg, v) : none();
            default -> none();
        };
        // A result message wins. A silent change still clears the stale status.
        if (r.status() != null) st.status(r.status(), r.ok());
        else if (r.changed()) st.status = null;
        if (r.changed()) {
            // A change disarms any pending confirmation; delnode! has already consumed its own.
            if (!"delnode!".equals(verb)) st.confirm = EditorState.Confirm.NONE;
            docs.persist(doc);
        }
        return Upd.FULL;
    }

    /** Dropdown selections — {@code which} names the dropdown, {@code v} is the chosen value. */
    private EditorEdits.Result dropdown(EditorEdits e, DialogNode n, String which, String v) {
        return switch (which) {
            case "start" -> e.start(v);
            case "next" -> n != null ? e.next(v) : none();
            case "cond" -> n != null ? e.conditionType(false, v) : none();
            case "mto" -> n != null ? e.choiceTarget(v) : none();
            case "mcond" -> n != null ? e.conditionType(true, v) : none();
            default -> none();
        };
    }

    /** Answer-window MUTATIONS only — UI toggles are handled by {@link #edit}. */
    private EditorEdits.Result modal(EditorEdits e, String arg, String v) {
        // A missing colon gives index -1. "run:console" selects console and any other suffix does
        // not.
        int colon = arg.indexOf(':');
        String what = colon < 0 ? arg : arg.substring(0, colon);
        // parseInt gives -1 for a non-numeric index as well.
        int i = colon < 0 ? -1 : parseInt(arg.substring(colon + 1));
        return switch (what) {
            case "neg" -> e.conditionNegate(true);
            case "del" -> e.deleteChoice(st.modalChoice);
            case "rep" -> e.cycleRepeat(i);
            case "actdel" -> e.removeAction(i);
            // A blank submitted value falls back to the drafted action value kept in st.actValue.
            case "actadd" -> e.addAction(st.actType, v.isBlank() ? st.actValue : v);
            case "run" -> e.runAs(arg.endsWith("console"));
            case "cmddel" -> e.removeCommand(i);
            case "cmdadd" -> e.addCommand();
            default -> none();
        };
    }

    /** Item actions get the shared item picker — but only from the answer windows,
     *  and only on WRITABLE content. */
    private Upd openPicker(String fieldValue) {
        // The field value is kept even when the picker does not open, so the typed text survives
        // the full update.
        st.actValue = fieldValue;
        boolean answerWindow = st.modal == EditorState.Modal.MACRO || st.modal == EditorState.Modal.CHOICE;
        if (answerWindow && EditorView.picksItem(st.actType) && editable() != null) {
            var now = ActionValues.item(fieldValue);
            DialogActionType type = DialogActions.get(st.actType);
            picker.open(ItemPicker.Request.single(
                tx().t("dialog.editor.pick.title"),
                tx().t("dialog.editor.pick.sub", type != null ? type.label(adminLang) : st.actType),
                now != null ? now.itemId() : null));
            return Upd.FULL;
        }
        return Upd.FULL;
    }

    /** Item-picker clicks — navigation is a full push, a typed query is a soft refresh,
     *  a pick writes the chosen item (keeping the amount) into the action value. */
    private Upd pickerEvent(String action, String value) {
        ItemPicker.Result r = picker.handle(action, value, playerRef);
        return switch (r.kind()) {
            case NONE -> Upd.NONE;
            // A typed search query only needs a soft refresh; navigation rebuilds the picker.
            case CHANGED -> "ip:q".equals(action) ? Upd.SOFT : Upd.FULL;
            case PICKED -> {
                var before = ActionValues.item(st.actValue);
                // No previous item value means an amount of 1.
                int amount = before != null ? before.amount() : 1;
                // The amount of the previous value is kept. For example, "x 5" before the pick
                // gives "<id> x 5". No previous value, or amount 1, stores just the id.
                st.actValue = amount > 1 ? r.id() + " x " + amount : r.id();
                yield Upd.FULL;
            }
            default -> Upd.FULL;
        };
    }

    // ── page flow ──────────────────────────────────────────────────────

    private Upd close(String how) {
        switch (how) {
            case "discard" -> { docs.discardAll(); exit(); return Upd.NONE; }
            case "save" -> {
                // Saving all drafts needs write rights; a refusal keeps the editor open with the
                // reason shown.
                if (!canWrite(true)) return Upd.FULL;
                // Drafts rejected by the check are not saved and keep the editor open.
                List<String> blocked = docs.saveAll();
                if (!blocked.isEmpty()) {
                    // The close window is hidden so the blocked-dialog message in the status line
                    // is visible.
                    st.modal = EditorState.Modal.NONE;
                    st.status(tx().t("dialog.editor.err.close_blocked", String.join(", ", blocked)), false);
                    return Upd.FULL;
                }
                exit();
                return Upd.NONE;
            }
            default -> {
                // Nothing unsaved means leaving without asking; otherwise the close window offers
                // save or discard.
                if (docs.dirtyDocs().isEmpty()) { exit(); return Upd.NONE; }
                st.modal = EditorState.Modal.CLOSE; st.confirm = EditorState.Confirm.NONE;
                return Upd.FULL;
            }
        }
    }

    /** Leaves the editor through the door it came in by: the preview stage clears
     *  first, no further sends follow, and without a way back it is a plain close. */
    private void exit() {
        // The stage is cleared and closed is set before the next page opens. No soft refresh or
        // queued task of this page paints over it.
        preview.clearStage();
        closed = true;
        Ref<EntityStore> r = ref;
        Store<EntityStore> s = store;
        if (back != null && r != null && s != null) back.open(player, playerRef, r, s);
        else close();
    }

    /** Preview VIEW actions only — stage clicks come back as {@code data.button} and
     *  are routed to {@link DialogEditorPreview#click} by {@link #route}. */
    private Upd previewAction(String arg) {
        EditorDoc doc = st.doc();
        if (doc == null) return Upd.FULL;
        if (arg.startsWith("lang:")) {
            String lang = arg.substring(5);
            // A language change is ignored when no preview is running or the code is unknown.
            if (st.preview != null && LocalText.LANGUAGES.contains(lang)) st.preview.language = lang;
            return Upd.FULL;
        }
        switch (arg) {
            case "start" -> {
                st.view = EditorState.View.PREVIEW; st.modal = EditorState.Modal.NONE;
                st.confirm = EditorState.Confirm.NONE;
                // A restarted preview keeps the language of the previous session, if there was
                // one.
                preview.start(st, doc, st.preview != null ? st.preview.language : st.lang);
                // Stage commands must land AFTER the FULL update that creates them.
                afterUpdate(() -> preview.sendStage(doc));
            }
            case "back" -> { st.view = EditorState.View.EDIT; st.preview = null; preview.clearStage(); }
            case "real" -> { if (st.preview != null) st.preview.allMet = false; }
            case "all" -> { if (st.preview != null) st.preview.allMet = true; }
            case "go" -> {
                // Leave the preview and edit the node it came from.
                String from = st.preview != null ? st.preview.from() : null;
                st.view = EditorState.View.EDIT; st.preview = null; preview.clearStage();
                st.nodeId = from != null ? from : "__dlg"; st.nodeOrdinal = 0;
            }
            default -> {}
        }
        return Upd.FULL;
    }
}
