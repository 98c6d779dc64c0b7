/*
 * Runs the in-game shop editor page: the constructor builds one AdminContext and wires
 * ShopActions, ShopPickActions and ShopAdminScreen around it and one ItemPicker, then opens the
 * initial state before build first draws the page. Each client event is decoded into an action and
 * a value, routed by dispatch to a handler that only mutates state, and then either pushed at once
 * with refresh(true) or handed to scheduleSoft. scheduleSoft waits on the server scheduler and
 * then hops to the world thread to push. The volatile fields ref, closed and softPending are
 * shared between the world thread and that scheduler thread.
 */
package com.draterel.core.ui;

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
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.admin.AdminContext;
import com.draterel.core.shop.admin.AdminState;
import com.draterel.core.shop.admin.ShopActions;
import com.draterel.core.shop.admin.ShopAdminModel;
import com.draterel.core.shop.admin.ShopAdminScreen;
import com.draterel.core.shop.admin.ShopPickActions;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The shop editor — a thin controller.
 *
 * <p>All state lives in the shared {@link AdminContext}; the screen
 * ({@code ShopAdminScreen}) renders, the dispatcher ({@code ShopActions}) and the
 * router ({@code ShopPickActions}) mutate. This class only:
 * <ul>
 *   <li>owns the page lifecycle and the event dispatch,</li>
 *   <li>debounces write-back typing so not every keystroke pushes a refresh,</li>
 *   <li>builds the screen once.</li>
 * </ul>
 */
public class ShopAdminPage extends InteractiveCustomUIPage<ShopAdminPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Shop Admin");

    /**
     * The timer starts at the first write-back of a burst; later write-backs while it is pending
     * add no new timer, so the push lands about 250 ms after the first one and carries every
     * change made in that window.
     */
    private static final long SOFT_DELAY_MS = 250;

    private final Player player;
    private final PlayerRef playerRef;

    private final AdminContext ctx;
    private final ItemPicker picker = new ItemPicker("Action", "@Val");

    private final ShopActions actions;
    private final ShopPickActions picks;
    private final ShopAdminScreen screen;

    /**
     * Latest entity ref from build or handleDataEvent; volatile because the scheduled task reads
     * it off the world thread to find the world.
     */
    private volatile Ref<EntityStore> ref;
    /**
     * Set once in onDismiss; the scheduled task and isActive read it to skip pushes to a page that
     * is gone.
     */
    private volatile boolean closed;
    /**
     * True while one soft refresh is queued, so at most one is in flight; every exit path of the
     * scheduled work clears it.
     */
    private volatile boolean softPending;

    public ShopAdminPage(CorePlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.player = player;
        this.playerRef = playerRef;

        // One context is passed to all three helpers, so a change made by actions or picks is what
        // screen renders next; picks is created after actions because it takes actions as a
        // collaborator.
        this.ctx = new AdminContext(ShopService.getInstance(), player, playerRef);
        this.actions = new ShopActions(ctx, picker);
        this.picks = new ShopPickActions(ctx, picker, actions);
        this.screen = new ShopAdminScreen(ctx, picker);

        // Runs inside the player's language context and before build, so the first render already
        // sees the opened state.
        I18nContext.run(playerRef, actions::openInitial);
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Kept so a later scheduleSoft can reach the store and its world.
        this.ref = ref;
        I18nContext.run(playerRef, () -> {
            // Start every build from clean caches.
            ctx.s.resetCaches();
            // The layout is built once here; render then fills it with pushValues set, which
            // refresh repeats later without rebuilding.
            screen.build(ui);
            screen.render(ui, events, true);
        });
    }

    /** Renders the screen and pushes the update immediately. */
    private void refresh(boolean pushValues) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        screen.render(ui, events, pushValues);
        sendUpdate(ui, events, false);
    }

    /** Coalesces a burst of write-backs into ONE refresh after the typing stops. */
    private void scheduleSoft() {
        if (softPending) {
            return;
        }
        softPending = true;
        try {
            // This task runs on the scheduler thread, so it only checks flags and forwards the
            // real work to the world thread.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    Ref<EntityStore> r = ref;
                    // A closed page or a stale ref gives up quietly and clears the flag so a later
                    // write-back can schedule again.
                    if (closed || r == null || !r.isValid()) {
                        softPending = false;
                        return;
                    }
                    // The refresh runs on the world thread.
                    r.getStore().getExternalData().getWorld().execute(() -> {
                        // Cleared before the activity check so a write-back arriving during the
                        // refresh starts a fresh timer.
                        softPending = false;
                        // Another page may have replaced this one between scheduling and running;
                        // then nothing is pushed.
                        if (isActive()) {
                            I18nContext.run(playerRef, this::softRefresh);
                        }
                    });
                } catch (RuntimeException e) {
                    softPending = false;
                    LOGGER.fine("Shop editor refresh not scheduled: " + e.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // If the scheduler rejects the task, the change is pushed at once on the calling
            // thread instead of being lost.
            softPending = false;
            refresh(false);
        }
    }

    private void softRefresh() {
        try {
            refresh(false);
        } catch (RuntimeException e) {
            // A failure here happens outside handleDataEvent's catch, so it is logged here;
            // resetting the caches makes the next push repaint from scratch.
            LOGGER.log(Level.WARNING, "[ShopAdmin] Shop editor refresh failed", e);
            ctx.s.resetCaches();
        }
    }

    private boolean isActive() {
        try {
            // False after dismissal or when the player's current custom page is a different
            // object; any RuntimeException from the page manager also counts as inactive.
            return !closed && player.getPageManager().getCustomPage() == this;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Set before the superclass runs so a racing scheduled task sees the page as closed.
        closed = true;
        super.onDismiss(ref, store);
    }

    // ─────────────────────────────────────────────
    // Event data
    // ─────────────────────────────────────────────

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@Val", Codec.STRING), (d, v) -> d.value = v, d -> d.value)
                .build();
        String action;
        String value;
    }

    // ─────────────────────────────────────────────
    // Dispatch
    // ─────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        // Refreshed on every event so the debounced path uses the current ref.
        this.ref = ref;
        I18nContext.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);
                String action = data.action;
                if (action == null) {
                    // An event without an action still gets an empty update sent back.
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                if ("close".equals(action)) {
                    close();
                    return;
                }
                if ("back".equals(action)) {
                    // Hands the player to the core admin page; this page gets no refresh
                    // afterwards.
                    ModMenuRegistry.openCoreAdmin(player, playerRef, ref, store);
                    return;
                }
                // The handlers only mutate state; whether to push is decided here,
                // once, after the handler ran.
                if (dispatch(action, data.value)) {
                    refresh(true);
                } else {
                    // A write-back: coalesce to one refresh after the typing stops.
                    scheduleSoft();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "[ShopAdmin] Shop editor event failed: " + data.action, e);
                // Drop the caches so the next push repaints from scratch instead of
                // trusting a diff that may have half-applied.
                ctx.s.resetCaches();
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /**
     * Dispatches a keystroke or click into {@code ShopActions}. Mutates state only.
     *
     * @return true if the screen must be pushed in full ({@link #refresh}); false if
     *         the change only needs the debounced refresh.
     */
    private boolean dispatch(String action, String value) {
        AdminState s = ctx.s;

        // The item picker handles its own ids.
        if (picker.owns(action)) {
            // The picker's result goes to picks; a click in the picker pushes in full, while
            // typing in its search is debounced.
            picks.picked(picker.handle(action, value, playerRef));
            return !ItemPicker.isSearch(action); // typing into the search takes the debounced path
        }

        switch (action) {
            // State-only holders.
            case "q":                 s.listQuery = value != null ? value : ""; return false;
            case "iq":                s.itemQuery = value != null ? value : ""; return false;
            // A new NPC query restarts the list at page 0.
            case "np:q":              s.npcQuery = value != null ? value : ""; s.npcPage = 0; return false;
            // Needs its own label: the switch runs before the prefix checks, so "f:bpct" sets
            // bulkPct instead of reaching shopField with "bpct".
            case "f:bpct":            s.bulkPct = value != null ? value : ""; return false;

            default:
                // The prefixes cannot overlap: "fi:x" does not start with "f:" because its second
                // character is 'i'.
                if (action.startsWith("f:"))   { actions.shopField(action.substring(2), value); return false; }
                if (action.startsWith("fi:"))  { actions.itemField(action.substring(3), value); return false; }
                if (action.startsWith("fix:")) {
                    // "fix:<id>:rm" removes an entry and is pushed in full; every other
                    // "fix:<id>:<field>" is a field write-back.
                    String[] fr = action.split(":", 3); // fix, id, field
                    // With limit 3, "fix:abc:rm" gives ["fix","abc","rm"] and removes abc;
                    // "fix:abc:price:x" keeps "price:x" as the field; "fix:abc" has two parts,
                    // does nothing and returns false.
                    if (fr.length == 3 && "rm".equals(fr[2])) { actions.removeFix(fr[1]); return true; }
                    if (fr.length == 3) actions.fixField(fr[1], fr[2], value);
                    return false;
                }
                // Any action not recognised as a write-back is treated as a click and pushed in
                // full.
                click(action);
                return true;
        }
    }

    /**
     * Handles a button click. Every click is followed by a full push.
     */
    private void click(String action) {
        AdminState s = ctx.s;
        switch (action) {
            case "newshop":
                actions.newShop();
                break;

            // ── Editing session: switch & close ──
            case "switch:stay":  s.pendingSwitch = null; break;
            case "switch:go":    actions.switchConfirmed(); break;
            case "draft:keep":   s.draftRestored = false; break; // keep the restored draft
            case "draft:drop":
                s.draftRestored = false;
                actions.discard();                       // drop the restored draft
                break;

            // ── Editing session: toolbar ──
            case "dup":    actions.duplicate(); break;
            // Opening the delete confirmation also drops any pending shop switch.
            case "del":    s.confirmDelete = true; s.pendingSwitch = null; break;
            case "del:no": s.confirmDelete = false; break;
            case "del:yes": actions.delete(); break;
            case "warn:back": s.confirmWarnings = false; break;
            // true is passed once the warnings were acknowledged; the plain "save" passes false.
            case "warn:save": actions.save(true); break;          // warnings acknowledged
            case "save":   actions.save(false); break;
            case "discard": actions.discard(); break;

            // ── Tabs ──
            case "tab:set":   tab(AdminState.Tab.SET); break;
            case "tab:offer": tab(AdminState.Tab.OFFER); break;
            case "tab:sell":  tab(AdminState.Tab.SELL); break;
            case "tab:prev":  tab(AdminState.Tab.PREVIEW); break;

            // ── Reusable item picks (open the ItemPicker) ──
            case "pick:icon":   picks.openPicker(AdminState.Pick.ICON); break;
            case "pick:itemid": picks.openPicker(AdminState.Pick.ITEM_ID); break;
            case "pick:white":  picks.openPicker(AdminState.Pick.WHITE); break;
            case "pick:black":  picks.openPicker(AdminState.Pick.BLACK); break;
            case "pick:fix":    picks.openPicker(AdminState.Pick.FIX); break;
            case "pick:npc":    picks.openNpcPane(); break;
            case "add":         picks.openPicker(AdminState.Pick.ADD); break;

            // ── Bulk ──
            case "bulk": picks.openBulk(); break;

            // ── Actions & selected item ──
            case "art:item": actions.art(false); break;
            case "art:cmd":  actions.art(true); break;
            case "run:server": actions.runAs(true); break;
            case "run:player": actions.runAs(false); break;
            case "up":       actions.move(-1); break;
            case "down":     actions.move(1); break;
            case "reset":    actions.resetItem(); break;
            case "dupitem":  actions.duplicateItem(); break;
            case "rm":       s.confirmRemove = true; break;
            case "rm:no":    s.confirmRemove = false; break;
            case "rm:yes":   actions.removeItem(); break;

            // ── NPC pane ──
            case "np:close": s.npcPane = false; break;
            case "np:apply": picks.applyNpcs(); break;
            // Paging back is clamped at 0; paging forward is not bounded here.
            case "np:prev":  s.npcPage = Math.max(0, s.npcPage - 1); break;
            case "np:next":  s.npcPage++; break;

            // ── Preview toggles ──
            case "pv:today":   preview(false, s.pvPerms); break;
            case "pv:all":     preview(true, s.pvPerms); break;
            case "pv:without": preview(s.pvAll, false); break;
            case "pv:with":    preview(s.pvAll, true); break;
            case "pv:buy":     s.pvSell = false; break;
            case "pv:sell":    s.pvSell = true; break;
            // Same clamp as the NPC pager: "pv:prev" on page 0 stays on page 0.
            case "pv:prev":    s.pvPage = Math.max(0, s.pvPage - 1); break;
            case "pv:next":    s.pvPage++; break;

            // ── Bulk stepper ──
            case "b:sell":          s.bulkSell = !s.bulkSell; break;
            case "b:apply":         picks.applyBulk(); break;
            case "b:cancel":        s.bulk = false; break;

            case "b:round:round":   s.bulkRound = ShopAdminModel.Rounding.ROUND; break;
            case "b:round:down":    s.bulkRound = ShopAdminModel.Rounding.DOWN; break;
            case "b:round:up":      s.bulkRound = ShopAdminModel.Rounding.UP; break;

            // ── New-shop sources ──
            case "new:cancel":      actions.cancelNew(); break;

            default:
                // Actions matched by neither switch nor a prefix there change nothing but still
                // get the full push.
                clickWithArgument(action);
        }
    }

    /**
     * The clicks whose behaviour depends on where you clicked — the id or the index is
     * part of the string, so it cannot be a switch label. Like every click, it always
     * pushes.
     */
    private void clickWithArgument(String action) {
        AdminState s = ctx.s;
        // arg is the text after the last colon: "b:scope:3" gives "3", and an action without a
        // colon gives "".
        int colon = action.lastIndexOf(':');
        String arg = colon >= 0 ? action.substring(colon + 1) : "";

        // Id-bearing prefixes cut at the prefix length instead of using arg, so an id with colons
        // stays whole: "shop:a:b" selects "a:b". The first matching prefix wins.
        if (action.startsWith("shop:"))             { actions.select(action.substring(5)); }
        else if (action.startsWith("filter:"))      { s.listFilter = switch (arg) { case "core" -> ShopAdminModel.ListFilter.CORE; case "mods" -> ShopAdminModel.ListFilter.MODS; default -> ShopAdminModel.ListFilter.ALL; }; }
        else if (action.startsWith("tg:"))          { actions.toggle(action.substring(3)); }
        else if (action.startsWith("cur:"))         { actions.currency(parse(arg)); }
        else if (action.startsWith("via:"))         { actions.openVia(arg); }
        else if (action.startsWith("unlink:"))      { actions.unlink(action.substring(7)); }
        else if (action.startsWith("icat:"))        { ShopAdminScreen.itemCategory(ctx, parse(arg)); }
        else if (action.startsWith("item:"))        { actions.selectItem(action.substring(5)); }
        else if (action.startsWith("eye:"))         { actions.toggleEye(action.substring(4)); }
        else if (action.startsWith("rot:"))         { actions.toggleRotation(action.substring(4)); }
        else if (action.startsWith("catsug:"))      { actions.categorySuggestion(parse(arg)); }
        else if (action.startsWith("white:rm:"))    { actions.removeListed(true, action.substring(9)); }
        else if (action.startsWith("black:rm:"))    { actions.removeListed(false, action.substring(9)); }
        else if (action.startsWith("np:t:"))        { picks.toggleNpc(action.substring(5)); }
        else if (action.startsWith("pv:cat:"))      { ShopAdminScreen.previewCategory(ctx, parse(arg)); }
        else if (action.startsWith("pv:card:"))     { ShopAdminScreen.previewCard(ctx, action.substring(8)); }
        else if (action.startsWith("b:scope:"))     { picks.bulkScope(parse(arg)); }
        else if (action.startsWith("b:q:"))         { ShopAdminScreen.bulkQuick(ctx, parse(arg)); }
        else if (action.startsWith("new:preset:"))  { actions.fromPreset(parse(arg)); }
        else if (action.startsWith("new:tpl:"))     { actions.fromTemplate(action.substring(8)); }
        else if (action.startsWith("new:copy:"))    { actions.copyOf(action.substring(9)); }
    }

    /** A tab switch closes any open overlay and the item picker. */
    private void tab(AdminState.Tab t) {
        ctx.s.tab = t;
        // Leaving a tab also closes overlays and the picker, so none of them carry over to the new
        // tab.
        ctx.s.closeOverlays();
        picker.close();
    }

    private void preview(boolean all, boolean perms) {
        // Any preview toggle restarts at page 0 with no card selected (-1).
        ctx.s.pvAll = all; ctx.s.pvPerms = perms; ctx.s.pvPage = 0; ctx.s.pvSel = -1;
    }

    /**
     * Non-numeric text, including "", becomes -1, so callers of parse receive -1 instead of an
     * exception.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
