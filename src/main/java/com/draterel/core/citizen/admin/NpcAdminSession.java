/*
 * Drives one NPC admin page: the host calls build to render the page in full, then handle for each
 * UI event. handle first merges the input values the event carries into the shared state and draft
 * forms, then routes the action string by its verb to selection, edit, modal, save or handover
 * steps. Most actions end in refresh, which renders into fresh builders and sends them through
 * Host. Text input events instead get one debounced refresh that is scheduled off-thread and runs
 * on the world thread. Handover to a sub-window passes a callback that reopens a CitizenAdminPage
 * through returnedTo, so the selection and tab come back.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenAdminPage;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.CitizenSkinCustomizerPage;
import com.draterel.core.dialog.DialogEditorPage;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The NPC admin window: one custom page that serves as npc list and editor
 * in a single flow. The session only routes and rebuilds; state + rendering
 * live in {@link NpcAdminState} and {@link NpcRender}; actions live in
 * {@link NpcAdminActions}.
 */
public final class NpcAdminSession {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizen Admin");
    /**
     * Formats the "last saved at" stamp as hours and minutes, e.g. 14:05.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Whether the engine ships the Item Picker
     * ({@code /Common/UI/Custom/Pages/Common/ItemPicker.ui}). When it is
     * present the equipment slots open the picker; when it is absent the
     * text slot stays the only way in.
     */
    private static final boolean HAS_ITEM_PICKER = NpcAdminSession.class
            .getResource("/Common/UI/Custom/Pages/Common/ItemPicker.ui") != null;

    /** Binding value key of every picker's query field — one field, one id. */
    public static final String ITEM_PICKER_VALUE_KEY = "@IpQuery";

    /**
     * Keystrokes that arrive within this delay share one deferred refresh, because softPending
     * drops any further scheduling while one is queued.
     */
    private static final long SOFT_DELAY_MS = 250;

    // ── collaborators ────────────────────────────────────────────────

    private final CorePlugin plugin;
    /**
     * Collaborators are fixed for the life of the session; svc is fetched from the plugin once, in
     * the constructor.
     */
    private final Player player;
    private final PlayerRef playerRef;
    private final CitizenService svc;
    private final Host host;

    /**
     * The one state object that forms, actions and dispatch all receive, so the selection, modal,
     * drafts and editor lines they change are the same ones this class routes on and renders.
     */
    private final NpcAdminState st = new NpcAdminState();
    private final NpcForms forms;
    private final NpcAdminActions actions;
    /**
     * The console-command permission is passed as a supplier rather than a fixed boolean, so it is
     * read whenever dispatch asks for it.
     */
    private final NpcAdminDispatch dispatch;

    /** "last saved at" per NPC id — session-local. */
    private final Map<String, String> savedAt = new HashMap<>();

    /** The item picker, when the engine ships it (see {@link #HAS_ITEM_PICKER}). */
    private final ItemPicker itemPicker =
            HAS_ITEM_PICKER ? new ItemPicker("Action",
                    ITEM_PICKER_VALUE_KEY) : null;

    /**
     * False until the first build; it guards the one-time draft restore, the queued status and the
     * default selection.
     */
    private boolean built;
    /**
     * Volatile because it is set by scheduleSoft and cleared inside the scheduler task and the
     * world-thread task.
     */
    private volatile boolean softPending;
    /** Handoff status {@link #build} applies once — a later open must not see it again. */
    private Supplier<String> pendingStatus;
    /**
     * Stays GOLD unless returnedTo queued a status, which switches it to OK.
     */
    private NpcAdminState.Tone pendingTone = NpcAdminState.Tone.GOLD;

    /**
     * forms must be built before actions and dispatch, because both take it; forms gets the
     * number-format choice from the player's language at open time.
     */
    public NpcAdminSession(CorePlugin plugin, Player player, PlayerRef playerRef, Host host) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.svc = plugin.getCitizenService();
        this.host = host;
        this.forms = new NpcForms(svc, playerRef.getUuid(), st,
                NpcFormat.usesComma(NpcEnv.language(playerRef)));
        this.actions = new NpcAdminActions(plugin, player, playerRef, st, forms);
        this.dispatch = new NpcAdminDispatch(st, forms,
                () -> playerRef.hasPermission("ks.core.admin.dialog.console"));
    }

    /** Preselect the NPC an opener named — before the first {@link #build}. */
    public void preselect(String citizenId) {
        // Sets only the selection; the tab and the queued status are left alone.
        st.selected = citizenId;
    }

    /**
     * Opened by looking at an NPC: select it, mark it {@code seen} and queue
     * the status line for the first {@link #build}.
     */
    public void openedByLook(String citizenId, String name) {
        // The same id is recorded as seen; delete clears it and rename moves it to the new id.
        st.selected = citizenId;
        st.seen = citizenId;
        // The status is kept as a supplier, so its text is produced only when the first build
        // applies it.
        pendingStatus = () -> NpcText.t("status.opened_by_look", name);
    }

    /**
     * The selection is left untouched, so a preselect made before this still applies.
     */
    public void openedWithoutTarget() {
        pendingStatus = () -> NpcText.t("status.no_target");
    }

    /**
     * Returning from a dialog/skin sub-window: restore the list selection
     * and the tab the admin came from, and queue why the window changed.
     * A {@code null} tab keeps the current tab.
     */
    public void returnedTo(String citizenId, NpcTab tab, String statusKey) {
        // The selection is always restored, so a null id clears it; the tab and status are applied
        // only with a non-null id.
        st.selected = citizenId;
        if (citizenId != null && tab != null) {
            st.tab = tab;
        }
        if (citizenId != null && statusKey != null) {
            // display runs inside the supplier, so the name shown is read from the saved form when
            // build applies the status.
            pendingStatus = () -> NpcText.t(statusKey, display(citizenId));
            pendingTone = NpcAdminState.Tone.OK;
        }
    }

    // ── lifecycle ────────────────────────────────────────────────────

    /**
     * Open or return to the window. Every open rebuilds the UI from scratch,
     * so the shown-state tracking is dropped first. Navigation, status,
     * drafts and the open modal all survive.
     */
    public void build(Ref<EntityStore> ref, Store<EntityStore> store,
                      UICommandBuilder ui, UIEventBuilder events) {
        // Appended on every build because each open starts the UI from scratch.
        ui.append("Pages/CitizenAdmin/NpcAdmin.ui");
        // The picker partial is mounted once; the page's event handler
        // forwards every picker-owned event to itemPickerEvent.
        if (itemPicker != null) {
            ItemPicker.mount(ui, "#ItemPickerHost");
        }
        // Runs once per session: later opens keep the drafts and status already in state.
        if (!built) {
            built = true;
            int restored = forms.restoreStored();
            // A queued status wins over the drafts-back notice, e.g. opening by look with 2
            // restored drafts shows only the look message.
            if (pendingStatus != null) {
                st.say(pendingStatus.get(), pendingTone);
            } else if (restored > 0) {
                st.say(NpcText.count("status.drafts_back", restored),
                        NpcAdminState.Tone.WARN);
            }
            // With nothing selected, the first key of the drafts map becomes the selection; which
            // one that is depends on the map's iteration order.
            if (st.selected == null && !st.drafts.isEmpty()) {
                st.selected = st.drafts.keySet().iterator().next();
            }
        }
        // Clearing every shown-state means render cannot treat anything as already on screen, so
        // the rebuilt page is declared in full and input values are pushed.
        st.shownRowSig = null;
        st.shownSelected = null;
        st.shownPaneFor = null;
        st.shownModal = NpcAdminState.Modal.NONE;
        st.pushInputs = true;
        render(ref, store, ui, events);
    }

    // ── render ───────────────────────────────────────────────────────

    /**
     * Render into fresh builders and send them. When the render throws,
     * every shown-state is forgotten and the exception is rethrown.
     */
    private void refresh(Ref<EntityStore> ref, Store<EntityStore> store, boolean push) {
        // Fresh builders each time, so only what this render adds is sent.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        // push is false only from the deferred refresh; render sets pushInputs back to true at its
        // end, so the choice lasts for one render.
        st.pushInputs = push;
        try {
            render(ref, store, ui, events);
        } catch (RuntimeException e) {
            // Forget every shown-state so the next successful refresh
            // re-declares in full.
            st.shownRowSig = null;
            st.shownSelected = null;
            st.shownPaneFor = null;
            st.shownModal = NpcAdminState.Modal.NONE;
            throw e;
        }
        // Reached only after a successful render, so a failed render sends nothing.
        host.send(ui, events);
    }

    private void render(Ref<EntityStore> ref, Store<EntityStore> store,
                        UICommandBuilder ui, UIEventBuilder events) {
        // The environment is captured again on every render, so positions and world data are
        // current for this pass.
        NpcEnv env = NpcEnv.capture(plugin, playerRef, player.getWorld(), ref, store);
        // The binder records the selection as it is at render time.
        NpcUi.Binder binder = new NpcUi.Binder(events, st.selected);
        NpcRender.render(ui, binder, new NpcRender.Ctx(env, forms, st, savedAt, itemPicker != null));
        // The picker layer is rendered on top of the page.
        if (itemPicker != null) {
            itemPicker.render(ui, events, playerRef);
        }
        // Visibility is set on every render and is false whenever the picker is absent or closed.
        ui.set("#ItemPickLayer.Visible", itemPicker != null && itemPicker.isOpen());
        // Bindings collected by the binder are flushed into the events only after the page and the
        // picker layer are written.
        binder.flush();
        st.pushInputs = true;
    }

    // ── dispatch ─────────────────────────────────────────────────────

    /**
     * Route one event: merge the carried input values first, then run the
     * action. A {@code null} action only merges. {@code forSelected} tells
     * the merge whether the event's {@code ctx} still names the selected NPC.
     */
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store, String action,
                       String ctx, Map<NpcInput, String> values, String ipQuery) {
        // True when the event carries no ctx or names the current selection; a null selection
        // compares as "". E.g. ctx "a1" while "b2" is selected gives false, so merge is told the
        // values belong to another NPC.
        boolean forSelected = ctx == null || ctx.equals(st.selected == null ? "" : st.selected);

        // Merge values BEFORE acting: toggle/save read the draft they carry.
        Set<NpcField> before = st.selected != null ? forms.changes(st.selected) : Set.of();
        // Inputs with a language index go to the language strip, names starting with NW_ go to the
        // new-NPC modal, and the rest go to dispatch.
        for (Map.Entry<NpcInput, String> e : values.entrySet()) {
            // Language strip inputs and new-NPC inputs have their own merge.
            NpcInput in = e.getKey();
            if (in.langIndex() >= 0) {
                mergeLanguage(in.langIndex(), e.getValue());
            } else if (in.name().startsWith("NW_")) {
                mergeNew(in, e.getValue());
            } else {
                dispatch.merge(in, e.getValue(), forSelected);
            }
        }
        // Compares the changed-field set of the selected NPC before and after the merge; with no
        // selection this is false.
        boolean marksChanged = st.selected != null
                && !before.equals(forms.changes(st.selected));

        // A null action only merges the values and sends nothing back.
        if (action == null) return;
        // The picker gets first claim on every event it owns.
        if (itemPicker != null && itemPicker.owns(action)) {
            itemPickerEvent(ref, store, action, ipQuery);
            return;
        }
        // Input events were merged above; they get at most a deferred
        // refresh instead of an immediate rebuild.
        if (action.startsWith("in:")) {
            // Strips the "in:" prefix, e.g. "in:SEARCH" becomes "SEARCH".
            inputEvent(ref, action.substring(3), marksChanged);
            return;
        }
        // run returns false when the page was closed or handed over, so nothing is sent to a page
        // that is gone.
        if (run(action, ref, store)) {
            refresh(ref, store, true);
        }
    }

    /**
     * A text input changed: schedule a deferred refresh for the inputs whose
     * change alters what the page shows — the search/pick and new-NPC fields,
     * language fields, and any edit that changed the set of changed fields.
     */
    private void inputEvent(Ref<EntityStore> ref, String input, boolean marksChanged) {
        // An unknown input name is ignored without a refresh.
        NpcInput in;
        try {
            in = NpcInput.valueOf(input);
        } catch (IllegalArgumentException e) {
            return;
        }
        boolean needsRefresh;
        switch (in) {
            case SEARCH: case PICK:
            case ID_NEW: case NW_NAME: case NW_ID: case NW_GROUP:
            case NW_SHOP: case NW_DLG:
                needsRefresh = true;
                break;
            default:
                // Any other input refreshes only if it is a language field or the merge changed
                // the set of changed fields; typing more into a field that is already marked
                // changed sends nothing.
                needsRefresh = in.langIndex() >= 0 || marksChanged;
                break;
        }
        if (needsRefresh) scheduleSoft(ref);
    }

    /**
     * Run one soft refresh ~250ms from now — a single roundtrip for a
     * burst of keystrokes. The tick hops onto the world thread before
     * touching the entity store.
     */
    private void scheduleSoft(Ref<EntityStore> ref) {
        // While a refresh is pending, further calls are dropped, so the ref captured by the first
        // call is the one used.
        if (softPending) return;
        softPending = true;
        try {
            // The timer fires on the scheduler's thread; the task below moves onto the world
            // thread before it reads the store.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    // If the entity is gone, the flag is still cleared so later edits can schedule
                    // again.
                    if (ref == null || !ref.isValid()) {
                        softPending = false;
                        return;
                    }
                    ref.getStore().getExternalData().getWorld().execute(() -> {
                        // Cleared on the world thread before rendering, so keystrokes that arrive
                        // during this refresh queue a new one.
                        softPending = false;
                        // Skips the refresh if the entity became invalid or the page was closed
                        // while waiting.
                        if (!ref.isValid() || !host.isActive()) return;
                        // The tick carries no player context: give the
                        // formatters of this render a language scope too.
                        I18nContext.run(playerRef, () -> {
                            try {
                                // push is false here, as for every deferred refresh.
                                refresh(ref, ref.getStore(), false);
                            } catch (RuntimeException refreshEx) {
                                // A failed refresh is logged, not propagated.
                                LOGGER.warning("NPC admin: deferred refresh failed: "
                                        + refreshEx.getMessage());
                            }
                        });
                    });
                } catch (RuntimeException scheduleEx) {
                    // If the hop onto the world thread fails, the flag is cleared so scheduling is
                    // not stuck.
                    softPending = false;
                    LOGGER.fine("NPC admin: refresh not scheduled: " + scheduleEx.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // If the executor rejects the task, the flag is cleared for the same reason.
            softPending = false;
        }
    }

    // ── input merge ──────────────────────────────────────────────────

    private void mergeLanguage(int index, String value) {
        // Merges only while the language modal is open; an index past the supported list is
        // ignored and a null value is stored as "".
        List<LanguageOption> langs = KsLanguage.supported();
        if (st.modal == NpcAdminState.Modal.LANG && index < langs.size()) {
            st.langEdit.put(langs.get(index).code(), value != null ? value : "");
        }
    }

    private void mergeNew(NpcInput in, String value) {
        // New-NPC inputs are only merged while the new-NPC modal is open.
        if (st.modal != NpcAdminState.Modal.NEW) return;
        String v = value != null ? value : "";
        NewNpcFlow.State s = st.newState;
        // The source comes from the current selection and feeds the derived name, id and group
        // defaults.
        NewNpcFlow.Source src = source();
        switch (in) {
            // Text edits only become state when the value actually differs
            // from what the flow already derives.
            case NW_NAME -> {
                if (!v.equals(NewNpcFlow.name(s, src))) st.newState = s.withName(v);
            }
            case NW_ID -> {
                // The typed id is trimmed before it is compared with the derived id, which is
                // computed against every id already taken.
                if (!v.trim().equals(NewNpcFlow.id(s, src, NpcRender.taken(svc, null)))) st.newState = s.withId(v);
            }
            case NW_GROUP -> {
                if (!v.equals(NewNpcFlow.group(s, src))) st.newState = s.withGroup(v);
            }
            // Shop and dialog are stored as typed, with no comparison against a derived value.
            case NW_SHOP -> st.newState = s.withShop(v);
            case NW_DLG -> st.newState = s.withDialog(v);
            default -> {}
        }
    }

    /**
     * Returns null when nothing is selected or the selection has no saved form; otherwise id,
     * display name and group come from the saved form.
     */
    private NewNpcFlow.Source source() {
        if (st.selected == null) return null;
        NpcForm saved = forms.saved(st.selected);
        return saved != null
                ? new NewNpcFlow.Source(st.selected, NpcAdminActions.display(saved, st.selected), saved.text(NpcField.GROUP))
                : null;
    }

    // ── actions ──────────────────────────────────────────────────────

    /** @return whether the page should be refreshed */
    private boolean run(String action, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Splits at the first colon only, e.g. "seg:FIELD:val" gives verb "seg" and arg
        // "FIELD:val", which the seg case splits again.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon), arg = colon < 0 ? "" : action.substring(colon + 1);
        // Captured per action; cases that need the player's position read env.pos, which can be
        // null.
        NpcEnv env = NpcEnv.capture(plugin, playerRef, player.getWorld(), ref, store);
        // id is the selection when the action starts; cases that change the selection read
        // st.selected or their arg instead.
        String id = st.selected;

        switch (verb) {
            case "sel" -> select(arg);
            // Switching tab also closes every open line, animation and reaction editor.
            case "tab" -> { st.tab = NpcTab.parse(arg); closeEditors(); }
            case "state" -> st.filter = st.filter.withState(NpcListModel.StateFilter.valueOf(arg));
            case "sort" -> st.filter = st.filter.withSort(NpcListModel.Sort.valueOf(arg));
            case "nearest" -> nearest(env);

            // ── picker ──────────────────────────────────────────────
            case "pick" -> openPicker(arg, env);
            case "opt" -> pickOption(NpcAdminDispatch.parseInt(arg, -1));
            case "pickclose" -> st.picker = null;

            // ── edit ops ────────────────────────────────────────────
            case "tg" -> dispatch.toggle(NpcField.valueOf(arg));
            case "seg" -> {
                int c = arg.indexOf(':');
                if (c > 0) dispatch.segment(arg.substring(0, c), arg.substring(c + 1));
            }
            case "preset" -> dispatch.preset(arg);
            case "mypos" -> myPosition(env);
            case "myskin" -> {
                // Uses the admin's own username as the skin and turns on the player model; the
                // status is shown even with no selection.
                if (id != null) forms.edit(id, f -> f.with(NpcField.SKIN, playerRef.getUsername())
                        .with(NpcField.PLAYER_MODEL, true));
                st.say(NpcText.t("status.my_skin", playerRef.getUsername()), NpcAdminState.Tone.INFO);
            }
            case "eqme" -> {
                // An empty map means the equipment could not be read: nothing is written and the
                // status turns BAD.
                Map<NpcField, Object> eq = actions.myEquipment();
                if (id != null && !eq.isEmpty()) forms.edit(id, f -> f.withAll(eq));
                st.say(NpcText.t(eq.isEmpty() ? "status.eq_failed" : "status.eq_copied"),
                        eq.isEmpty() ? NpcAdminState.Tone.BAD : NpcAdminState.Tone.INFO);
            }
            // Chooses the slot that eqclear and pickitem act on later.
            case "eq" -> st.eqSlot = NpcField.valueOf(arg);
            case "eqclear" -> {
                if (id != null) forms.set(id, st.eqSlot, "");
            }
            case "pickitem" -> openItemPicker();
            // Adds a waypoint only when the player's position is known, using their yaw too.
            case "wpadd" -> { if (env.pos != null) dispatch.waypointAdd(env.pos.x, env.pos.y, env.pos.z, env.rotY); }
            case "wpdel" -> dispatch.waypointDelete(NpcAdminDispatch.parseInt(arg, -1));
            // wpask and wpaskno only toggle the confirmation flag; wpclear does the clearing.
            case "wpask" -> st.askClearWaypoints = true;
            case "wpaskno" -> st.askClearWaypoints = false;
            case "wpclear" -> dispatch.waypointClear();
            // record decides on its own whether the page is refreshed or closed.
            case "wprecord" -> { return record(id, env); }
            // Only sets a status; the refresh after it renders with freshly captured live data.
            case "liverefresh" -> st.say(NpcText.t("status.live_read", display(id)), NpcAdminState.Tone.INFO);

            // ── dialogs ─────────────────────────────────────────────
            case "dlgadd" -> dispatch.dialogAdd(st.dlgInput);
            case "dlgdel" -> dispatch.dialogDelete(NpcAdminDispatch.parseInt(arg, -1));

            // ── command editor ──────────────────────────────────────
            case "cmdok" -> dispatch.commandOk();
            case "cmdedit" -> dispatch.commandEdit(NpcAdminDispatch.parseInt(arg, -1));
            case "cmddel" -> dispatch.commandDelete(NpcAdminDispatch.parseInt(arg, -1));
            case "cmdcancel" -> st.cmdLine = NpcEditors.Line.fresh();
            case "cmdmode" -> dispatch.commandMode("console".equals(arg));

            // ── message editor ──────────────────────────────────────
            case "msgok" -> dispatch.messageOk();
            case "msgedit" -> dispatch.messageEdit(NpcAdminDispatch.parseInt(arg, -1));
            case "msgdel" -> dispatch.messageDelete(NpcAdminDispatch.parseInt(arg, -1));
            case "msgcancel" -> st.msgLine = NpcEditors.Line.fresh();

            // ── death-command editor ────────────────────────────────
            case "dcok" -> dispatch.deathOk();
            case "dcedit" -> dispatch.deathEdit(NpcAdminDispatch.parseInt(arg, -1));
            case "dcdel" -> dispatch.deathDelete(NpcAdminDispatch.parseInt(arg, -1));
            case "dccancel" -> st.deathLine = NpcEditors.Line.fresh();

            // ── animation editor ────────────────────────────────────
            case "animnew" -> {
                List<String> anims = NpcOptions.animations(id != null ? forms.view(id) : null);
                // A new animation starts with the first available animation, or "" when there is
                // none.
                dispatch.animNew(anims.isEmpty() ? "" : anims.get(0), env.comma);
            }
            case "animedit" -> dispatch.animEdit(NpcAdminDispatch.parseInt(arg, -1), env.comma);
            case "animdel" -> dispatch.animDelete(NpcAdminDispatch.parseInt(arg, -1));
            case "ae" -> animEditor(arg);

            // ── proximity-reaction editor ───────────────────────────
            case "pxnew" -> dispatch.reactNew(env.comma);
            case "pxedit" -> dispatch.reactEdit(NpcAdminDispatch.parseInt(arg, -1), env.comma);
            case "pxdel" -> dispatch.reactDelete(NpcAdminDispatch.parseInt(arg, -1));
            case "pe" -> reactEditor(arg);

            // ── save / discard (draft discipline) ───────────────────
            case "save" -> save(id, env);
            case "discard" -> { if (id != null) actions.discard(id); }
            case "q" -> quick(arg, id, env);

            // ── modals ──────────────────────────────────────────────
            case "clone" -> openNew(NewNpcFlow.Mode.COPY);
            case "new" -> openNew(NewNpcFlow.Mode.EMPTY);
            // Deleting takes two steps: a bare "del" opens the confirm modal and "del:ok" deletes,
            // which delete allows only while that modal is open.
            case "del" -> {
                if (id == null) break;
                if ("ok".equals(arg)) delete(id, env);
                else st.modal = NpcAdminState.Modal.DELETE;
            }
            case "modal" -> modal(arg, id);
            case "lang" -> language(arg, id);
            case "id" -> { if ("ok".equals(arg) && id != null) rename(id); }
            case "nw" -> newNpc(arg, env);
            case "leave" -> { return leave(arg, env, ref, store); }

            // ── housekeeping ────────────────────────────────────────
            case "undo" -> {
                // undo returns the id to select next; it is selected only if it is null or still
                // exists.
                String next = actions.undo(env);
                if (next == null || svc.getCitizen(next) != null) select(next);
            }
            case "reload" -> {
                // cardRetried ends up true only when files were locked before the reload and are
                // still locked after it.
                boolean wasLocked = !svc.getLockedFileNames().isEmpty();
                actions.reloadFiles(env);
                st.cardRetried = wasLocked && !svc.getLockedFileNames().isEmpty();
                forms.invalidate(id);
            }
            case "skineditor" -> { return openSkinEditor(id, ref, store); }
            case "skinreload" -> { if (id != null) actions.reloadSkin(id, env); }
            case "dialogeditor" -> { return openDialogEditor(ref, store); }
            case "questprofile" -> {
                // Without a profile editor this case falls through and the page refreshes; with
                // one, its close callback reopens the admin on the TALK tab and no refresh is
                // sent.
                if (id != null && ModMenuRegistry.hasNpcProfileEditor()) {
                    ModMenuRegistry.openNpcProfileEditor(player,
                            playerRef, ref, store, id, () -> player.getPageManager()
                                    .openCustomPage(ref, store,
                                            new CitizenAdminPage(plugin, player, playerRef)
                                                    .returnedTo(id, NpcTab.TALK, null)));
                    return false;
                }
            }
            // Unknown verbs are logged at fine level and still lead to a refresh.
            default -> LOGGER.fine("NPC admin: unknown action " + action);
        }
        return true;
    }

    /**
     * An id that no longer exists is ignored; null is allowed and clears the selection.
     */
    private void select(String id) {
        if (id != null && svc.getCitizen(id) == null) return;
        // Selecting the same id again changes nothing; a new id resets the selection UI and closes
        // any modal except NEW and CLOSE, which outlive the change.
        if (!Objects.equals(id, st.selected)) {
            st.selected = id;
            st.resetSelectionUi();
            if (st.modal != NpcAdminState.Modal.NEW && st.modal != NpcAdminState.Modal.CLOSE) {
                st.modal = NpcAdminState.Modal.NONE;
            }
        }
    }

    private void nearest(NpcEnv env) {
        // Builds the same list items the page shows and picks the nearest one.
        NpcListModel.Item near = NpcListModel.nearest(NpcRender.items(new NpcRender.Ctx(env, forms, st, savedAt, false)));
        if (near == null) {
            st.say(NpcText.t("status.nearest_none"), NpcAdminState.Tone.WARN);
            return;
        }
        select(near.id());
        // The distance is rounded for the status, e.g. 12.6 shows as 13.
        st.say(NpcText.t("status.nearest", near.name(), Math.round(near.distance())),
                NpcAdminState.Tone.INFO);
    }

    /**
     * Resets the three line editors to fresh lines, closes the animation and reaction editors and
     * drops the clear-waypoints question.
     */
    private void closeEditors() {
        st.cmdLine = NpcEditors.Line.fresh();
        st.msgLine = NpcEditors.Line.fresh();
        st.deathLine = NpcEditors.Line.fresh();
        st.anim = null;
        st.react = null;
        st.askClearWaypoints = false;
    }

    private void openPicker(String kindName, NpcEnv env) {
        NpcPicker.Kind kind;
        try {
            // The kind name is upper-cased, e.g. "creature" becomes CREATURE; an unknown kind
            // opens no picker.
            kind = NpcPicker.Kind.valueOf(kindName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return;
        }
        List<NpcListModel.Item> items = NpcRender.items(new NpcRender.Ctx(env, forms, st, savedAt, false));
        st.picker = NpcOptions.open(kind, env, items,
                st.selected != null ? forms.view(st.selected) : null, st);
    }

    private void pickOption(int index) {
        NpcPicker p = st.picker;
        // The picker is closed before the option is applied; if no option is found at the index,
        // nothing else happens.
        NpcPicker.Option o = p != null ? p.at(index) : null;
        st.picker = null;
        if (o == null) return;
        String v = o.value(), id = st.selected;
        switch (p.kind()) {
            // An empty value removes the filter by setting null.
            case FILTER_WORLD -> st.filter = st.filter.withWorld(v.isEmpty() ? null : v);
            // For the group filter, "-" stands for NPCs whose group is "", while an empty value
            // removes the filter.
            case FILTER_GROUP -> st.filter = st.filter.withGroup(v.isEmpty() ? null : "-".equals(v) ? "" : v);
            case FILTER_FUNCTION -> st.filter = st.filter.withFunction(v.isEmpty() ? null : NpcListModel.Function.valueOf(v));
            // Option kinds that write a form field do nothing without a selection.
            case WORLD -> { if (id != null) forms.set(id, NpcField.WORLD, v); }
            case CREATURE -> { if (id != null) forms.set(id, NpcField.CREATURE, v); }
            case FX_IN -> { if (id != null) forms.set(id, NpcField.FX_IN, v); }
            case FX_OUT -> { if (id != null) forms.set(id, NpcField.FX_OUT, v); }
            case ROLE -> { if (id != null) forms.set(id, NpcField.ROLE, v); }
            // Animation and sound options apply only while their editor is open.
            case ANIM -> { if (st.anim != null) st.anim = st.anim.withAnim(v); }
            case STOP_ANIM -> { if (st.anim != null) st.anim = st.anim.withStopAnim(v); }
            case SOUND -> { if (st.react != null) st.react = st.react.withValue(v); }
            case DIALOG -> dispatch.dialogAdd(v);
            case SHOP -> { if (id != null) forms.set(id, NpcField.SHOP, v); }
            // The NEW_ kinds write into the new-NPC state instead of a form.
            case NEW_CREATURE -> st.newState = st.newState.withCreature(v);
            case NEW_SHOP -> st.newState = st.newState.withShop(v);
            case NEW_DIALOG -> st.newState = st.newState.withDialog(v);
            default -> {}
        }
    }

    // ── item picker ──────────────────────────────────────────────────

    /**
     * Open the item picker for the currently selected equipment slot,
     * pre-filled with its current item. Does nothing without the picker
     * or a selected NPC.
     */
    private void openItemPicker() {
        // Needs both the picker and a selection; the picker is pre-filled with the slot's current
        // item, or "" without a form view.
        if (itemPicker == null || st.selected == null) return;
        NpcForm v = forms.view(st.selected);
        String current = v != null ? v.text(st.eqSlot) : "";
        int slot = NpcLookView.indexOf(st.eqSlot);
        // Indexed by the slot's position from NpcLookView.indexOf, so that index must lie between
        // 0 and 5 in this order.
        String[] keys = {"head", "chest", "hands", "legs", "main", "off"};
        itemPicker.open(ItemPicker.Request
                .single(NpcText.t("l.item_title"),
                        NpcText.t("slot_long." + keys[slot]), current)
                .withClear(NpcText.t("l.clear")));
    }

    /** One picker event: resolve against the owner state, then rebuild. */
    private void itemPickerEvent(Ref<EntityStore> ref, Store<EntityStore> store,
                                 String action, String query) {
        // The result is applied to the slot chosen by the last eq action: PICKED with an id stores
        // it and CLEARED stores "".
        ItemPicker.Result r = itemPicker.handle(action, query, playerRef);
        if (st.selected != null) {
            if (r.kind() == ItemPicker.Kind.PICKED
                    && r.id() != null) {
                forms.set(st.selected, st.eqSlot, r.id());
            } else if (r.kind() == ItemPicker.Kind.CLEARED) {
                forms.set(st.selected, st.eqSlot, "");
            }
        }
        // CHANGED gets the debounced refresh, NONE sends nothing and every other kind refreshes at
        // once.
        if (r.kind() == ItemPicker.Kind.CHANGED) scheduleSoft(ref);
        else if (r.kind() != ItemPicker.Kind.NONE) refresh(ref, store, true);
    }

    private void animEditor(String arg) {
        if (st.anim == null) return;
        // "trig:" sets the trigger and "slot:" the slot, which falls back to 4 when unreadable;
        // "stop" toggles the stop flag.
        if (arg.startsWith("trig:")) st.anim = st.anim.withTrigger(arg.substring(5));
        else if (arg.startsWith("slot:")) st.anim = st.anim.withSlot(NpcAdminDispatch.parseInt(arg.substring(5), 4));
        else if ("stop".equals(arg)) st.anim = st.anim.withStop(!st.anim.stop());
        else if ("cancel".equals(arg)) st.anim = null;
        else if ("ok".equals(arg)) dispatch.animOk();
    }

    private void reactEditor(String arg) {
        if (st.react == null) return;
        // The ok step tells dispatch whether the sound typed into the reaction exists.
        if (arg.startsWith("type:")) dispatch.reactType(arg.substring(5));
        else if ("enter".equals(arg)) st.react = st.react.withEnter(!st.react.enter());
        else if ("exit".equals(arg)) st.react = st.react.withExit(!st.react.exit());
        else if ("cancel".equals(arg)) st.react = null;
        else if ("ok".equals(arg)) dispatch.reactOk(NpcOptions.soundExists(st.react.value()));
    }

    // ── save & quick actions ─────────────────────────────────────────

    private void save(String id, NpcEnv env) {
        if (id != null && actions.save(id, env)) savedAt.put(id, LocalTime.now().format(TIME));
    }

    /**
     * Quick actions need a selection; bring and hide also stamp savedAt, while teleport and
     * respawn do not.
     */
    private void quick(String what, String id, NpcEnv env) {
        if (id == null) return;
        switch (what) {
            case "tp" -> actions.teleport(id, env);
            case "bring" -> { actions.bring(id, env); savedAt.put(id, LocalTime.now().format(TIME)); }
            case "respawn" -> actions.respawn(id, env);
            case "hide" -> { actions.toggleHidden(id); savedAt.put(id, LocalTime.now().format(TIME)); }
            default -> {}
        }
    }

    private void myPosition(NpcEnv env) {
        String id = st.selected;
        NpcForm v = id != null ? forms.view(id) : null;
        if (v == null) return;
        // The form's relative flag is passed along; an empty map means no position could be taken.
        Map<NpcField, Object> pos = actions.myPosition(env, v.bool(NpcField.RELATIVE));
        if (pos.isEmpty()) {
            st.say(NpcText.t("status.no_position"), NpcAdminState.Tone.BAD);
            return;
        }
        forms.edit(id, f -> f.withAll(pos));
        // The status shows the world and the x, y, z just written to the draft.
        st.say(NpcText.t("status.position_taken", env.worldName,
                        pos.get(NpcField.POS_X), pos.get(NpcField.POS_Y), pos.get(NpcField.POS_Z),
                        display(id)), NpcAdminState.Tone.INFO);
    }

    /**
     * Save a dirty draft first, start recording and close this page. The
     * page stays open when saving or starting fails.
     */
    private boolean record(String id, NpcEnv env) {
        // With no selection the page simply stays open.
        if (id == null) return true;
        // A dirty draft is saved first; if that save fails, recording does not start.
        if (forms.dirty(id) && !actions.save(id, env)) return true; // stay open
        if (!actions.startRecording(id)) return true;
        // The page is closed and false is returned, so no refresh is sent.
        host.close();
        return false;
    }

    // ── modals ───────────────────────────────────────────────────────

    private void delete(String id, NpcEnv env) {
        // Deletes only while the confirm modal is open; a failed delete keeps the modal.
        if (st.modal != NpcAdminState.Modal.DELETE || !actions.delete(id, env)) return;
        st.modal = NpcAdminState.Modal.NONE;
        savedAt.remove(id);
        if (id.equals(st.seen)) st.seen = null;
        // select(null) clears the selection and closes the modal state tied to it.
        select(null);
    }

    private void rename(String id) {
        // The check runs before actions.rename is called, so no rename is attempted with a dirty
        // draft.
        if (forms.dirty(id)) {
            // Renaming is blocked while the NPC has unsaved edits.
            st.say(NpcText.t("m.id.blocked_dirty"), NpcAdminState.Tone.WARN);
            return;
        }
        String now = actions.rename(id, st.idInput);
        // A null result means the rename failed, and the modal stays open.
        if (now == null) return;
        st.modal = NpcAdminState.Modal.NONE;
        // The new id is set directly, so the selection UI is not reset the way select would reset
        // it.
        st.selected = now;
        if (id.equals(st.seen)) st.seen = now;
        // The stamp under the old id is dropped and none is stored under the new id.
        savedAt.remove(id);
    }

    private void modal(String which, String id) {
        switch (which) {
            case "close" -> st.modal = NpcAdminState.Modal.NONE;
            case "id" -> {
                if (id == null) return;
                // The id modal starts filled with the current id.
                st.idInput = id;
                st.modal = NpcAdminState.Modal.ID;
            }
            case "lang" -> {
                if (id == null) return;
                NpcForm v = forms.view(id);
                // Edits go to a copy of the names map, so the form changes only on apply.
                st.langEdit = new LinkedHashMap<>(v != null ? v.map(NpcField.NAMES) : Map.of());
                st.modal = NpcAdminState.Modal.LANG;
            }
            default -> {}
        }
    }

    private void language(String arg, String id) {
        if (st.modal != NpcAdminState.Modal.LANG || id == null) return;
        if (arg.startsWith("clear:")) {
            // "clear:2" blanks the name of the third supported language; blank names are dropped
            // on apply.
            int i = NpcAdminDispatch.parseInt(arg.substring(6), -1);
            List<LanguageOption> langs = KsLanguage.supported();
            if (i >= 0 && i < langs.size()) st.langEdit.put(langs.get(i).code(), "");
            return;
        }
        if (!"apply".equals(arg)) return;
        NpcForm before = forms.view(id);
        // Blank names are dropped, the rest trimmed; entry order is kept.
        Map<String, String> next = new LinkedHashMap<>();
        st.langEdit.forEach((k, v) -> { if (v != null && !v.isBlank()) next.put(k, v.trim()); });
        // Counts supported languages whose name differs from the form, e.g. adding one name and
        // removing another gives 2.
        int changed = 0;
        for (LanguageOption l : KsLanguage.supported()) {
            if (!Objects.equals(next.get(l.code()), before.map(NpcField.NAMES).get(l.code())))
                changed++;
        }
        forms.set(id, NpcField.NAMES, next);
        st.modal = NpcAdminState.Modal.NONE;
        st.say(changed == 0 ? NpcText.t("status.lang_none") : NpcText.count("status.lang_changed", changed),
                NpcAdminState.Tone.INFO);
    }

    private void openNew(NewNpcFlow.Mode mode) {
        // Copy mode needs a selection to copy from.
        if (mode == NewNpcFlow.Mode.COPY && st.selected == null) return;
        st.newState = NewNpcFlow.State.fresh(mode);
        st.modal = NpcAdminState.Modal.NEW;
    }

    private void newNpc(String arg, NpcEnv env) {
        if (st.modal != NpcAdminState.Modal.NEW) return;
        int c = arg.indexOf(':');
        // Splits "radius:8" into "radius" and "8"; an unreadable radius falls back to 5.
        String what = c < 0 ? arg : arg.substring(0, c), v = c < 0 ? "" : arg.substring(c + 1);
        NewNpcFlow.State s = st.newState;
        switch (what) {
            case "mode" -> st.newState = s.withMode(NewNpcFlow.Mode.valueOf(v));
            case "where" -> st.newState = s.withWhere(NewNpcFlow.Where.valueOf(v));
            case "model" -> st.newState = s.withPlayerModel("player".equals(v));
            case "task" -> st.newState = s.withTask(NewNpcFlow.Task.valueOf(v));
            case "radius" -> st.newState = s.withRadius(NpcAdminDispatch.parseInt(v, 5));
            case "ok" -> create(env);
            default -> {}
        }
    }

    private void create(NpcEnv env) {
        NewNpcFlow.State s = st.newState;
        // Only copy mode uses a source.
        NewNpcFlow.Source src = s.mode() == NewNpcFlow.Mode.COPY ? source() : null;
        Predicate<String> taken = NpcRender.taken(svc, null);
        // When the flow says the NPC cannot be created yet, nothing happens and the modal stays
        // open.
        if (!NewNpcFlow.canCreate(s, src, taken)) return;
        String id = NewNpcFlow.id(s, src, taken), name = NewNpcFlow.name(s, src), group = NewNpcFlow.group(s, src);

        CitizenData data;
        if (src != null) {
            CitizenData copy = svc.snapshot(src.id());
            if (copy == null) return;
            // The copy is placed at the admin only with Where.ME and a known position; otherwise
            // it stays in the source's world, 1.5 along x from it, with the source's relative
            // flag.
            boolean me = s.where() == NewNpcFlow.Where.ME && env.pos != null;
            data = me
                    ? NewNpcFlow.copy(copy, id, name, group, env.worldName, env.pos.x, env.pos.y, env.pos.z, false)
                    : NewNpcFlow.copy(copy, id, name, group, copy.worldName, copy.posX + 1.5, copy.posY, copy.posZ, copy.spawnRelative);
        } else {
            // An empty new NPC needs the admin's position.
            if (env.pos == null) {
                st.say(NpcText.t("status.no_position"), NpcAdminState.Tone.BAD);
                return;
            }
            data = NewNpcFlow.build(s, id, name, group, env.worldName, env.pos.x, env.pos.y, env.pos.z, env.rotY,
                    playerRef.getUsername());
        }
        // A blank name falls back to the id for what create is given as the display name.
        String created = actions.create(data, name.isBlank() ? id : name, env);
        if (created == null) return;
        st.modal = NpcAdminState.Modal.NONE;
        select(created);
        // The flow picks the tab the new NPC opens on.
        st.tab = NewNpcFlow.nextTab(s);
        savedAt.put(created, LocalTime.now().format(TIME));
    }

    // ── leaving ──────────────────────────────────────────────────────

    /** @return whether the page should be refreshed (false = closed/handed over) */
    private boolean leave(String how, NpcEnv env, Ref<EntityStore> ref, Store<EntityStore> store) {
        switch (how) {
            case "back", "close" -> {
                // Records where to go afterwards, so a later discard or save from the close modal
                // leaves the same way.
                st.leave = "back".equals(how) ? NpcAdminState.Leave.BACK : NpcAdminState.Leave.CLOSE;
                // With any draft present the close modal opens and the page stays.
                if (hasDrafts()) { st.modal = NpcAdminState.Modal.CLOSE; return true; }
                return exit(ref, store);
            }
            case "discard" -> {
                // Iterates over a copy of the keys because discarding can change the drafts map.
                for (String id : List.copyOf(st.drafts.keySet())) forms.discard(id);
                return exit(ref, store);
            }
            case "save" -> {
                int failed = 0;
                for (String id : List.copyOf(st.drafts.keySet())) {
                    // Keys without a draft are skipped.
                    if (forms.draft(id) == null) continue;
                    if (actions.save(id, env)) savedAt.put(id, LocalTime.now().format(TIME));
                    else failed++;
                }
                // Any failed save keeps the page open, with the number that failed.
                if (failed > 0) {
                    st.say(NpcText.count("status.left_open", failed), NpcAdminState.Tone.WARN);
                    return true;
                }
                return exit(ref, store);
            }
            // Unknown leave arguments keep the page open.
            default -> { return true; }
        }
    }

    private boolean hasDrafts() {
        // Only keys with a draft behind them count.
        for (String id : List.copyOf(st.drafts.keySet())) if (forms.draft(id) != null) return true;
        return false;
    }

    /** @return false = the page is gone (closed or handed over) */
    private boolean exit(Ref<EntityStore> ref, Store<EntityStore> store) {
        // BACK opens the core admin menu; any other leave closes the page. Both return false.
        if (st.leave == NpcAdminState.Leave.BACK) {
            ModMenuRegistry.openCoreAdmin(player, playerRef, ref, store);
        } else {
            host.close();
        }
        return false;
    }

    // ── sub-window handover ──────────────────────────────────────────

    private boolean openSkinEditor(String id, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (id == null) return true;
        // Unsaved edits must be saved before the skin editor opens.
        if (forms.dirty(id)) {
            st.say(NpcText.t("status.save_first", NpcText.t("l.skin_editor_name")), NpcAdminState.Tone.WARN);
            return true;
        }
        CitizenData citizen = svc.getCitizen(id);
        if (citizen == null) return true;
        try {
            // The callback reopens the admin on the LOOK tab, with a skin-saved status only when
            // the sub-window saved.
            host.open(new CitizenSkinCustomizerPage(plugin, player, playerRef, citizen, (r, s, saved) ->
                    player.getPageManager().openCustomPage(r, s, new CitizenAdminPage(plugin, player, playerRef)
                            .returnedTo(id, NpcTab.LOOK, saved ? "status.skin_saved" : null))), ref, store);
            return false;
        } catch (Exception e) {
            LOGGER.warning("NPC admin: skin window could not open: " + e.getMessage());
            st.say(NpcText.t("status.open_failed"), NpcAdminState.Tone.BAD);
            return true;
        }
    }

    private boolean openDialogEditor(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Without a dialog service the editor is unavailable.
        if (plugin.getDialogService() == null) {
            st.say(NpcText.t("a.dialogs_off"), NpcAdminState.Tone.WARN);
            return true;
        }
        if (st.selected != null && forms.dirty(st.selected)) {
            st.say(NpcText.t("status.save_first", NpcText.t("a.editor_name")), NpcAdminState.Tone.WARN);
            return true;
        }
        // Captured for the callback; if it is null, returnedTo clears the selection and keeps the
        // tab.
        String back = st.selected;
        host.open(new DialogEditorPage(plugin, player, playerRef,
                firstDialog(back), (p, pr, r, s) -> p.getPageManager().openCustomPage(r, s,
                new CitizenAdminPage(plugin, p, pr).returnedTo(back, NpcTab.TALK, null))), ref, store);
        return false;
    }

    /**
     * Returns the first dialog link with a non-blank id from the current form view, or null.
     */
    private String firstDialog(String id) {
        NpcForm v = id != null ? forms.view(id) : null;
        if (v == null) return null;
        for (NpcForm.DialogLink l : v.<NpcForm.DialogLink>list(NpcField.DIALOGS)) {
            if (l.id() != null && !l.id().isBlank()) return l.id();
        }
        return null;
    }

    private String display(String id) {
        // A null id shows as "".
        return id == null ? "" : NpcAdminActions.display(forms.saved(id), id);
    }

    // ── window handover abstraction ──────────────────────────────────

    /**
     * The part of the page this session needs from its {@code CitizenAdminPage}
     * host.
     */
    public interface Host {
        /**
         * Sends one rendered batch to the client.
         */
        void send(UICommandBuilder ui, UIEventBuilder events);

        void close();

        /** Hand over to a sub-window. */
        void open(CustomUIPage page,
                  Ref<EntityStore> ref, Store<EntityStore> store);

        /**
         * Checked by the deferred refresh so a closed page is not redrawn.
         */
        boolean isActive();
    }
}
