package com.draterel.core.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.admin.HealthModel;
import com.draterel.core.admin.HubActions;
import com.draterel.core.admin.HubModel;
import com.draterel.core.admin.HubMods;
import com.draterel.core.admin.HubReload;
import com.draterel.core.admin.HubRender;
import com.draterel.core.admin.HubText;
import com.draterel.core.i18n.I18nContext;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * DrateRel admin hub.
 *
 * <p>A thin controller: it owns the page lifecycle, the event dispatch, and the
 * in-place refresh, and delegates everything else —
 * <ul>
 *   <li>{@code HubModel}/{@code HubMods}: the tiles the page works with,</li>
 *   <li>{@code HubRender}: drawing and binding the page,</li>
 *   <li>{@code HubActions}: every button behaviour that acts,</li>
 *   <li>{@code HubText}: the texts.</li>
 * </ul>
 */
public class CoreAdminPage extends InteractiveCustomUIPage<CoreAdminPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core Admin");

    private final CorePlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    private final HubActions actions;

    private HubModel.Tab tab = HubModel.Tab.MODS;
    private HubModel.Filter filter = HubModel.Filter.ALL;
    private String search = "";

    /** Outcome of the last action, passed to the renderer on each push. */
    private String status;
    private boolean statusOk = true;

    /** Set when retrying the locked files did not succeed. */
    private boolean retried;
    /** A reload cycle is running. */
    private volatile boolean reloading;
    /**
     * Set in {@link #onDismiss}. A late reload callback checks it before touching
     * this page.
     */
    private volatile boolean dismissed;

    /** Result of the last render, reused for the next diff and for the tile bindings. */
    private HubRender.Rendered rendered;

    public CoreAdminPage(CorePlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.actions = new HubActions(plugin, player, playerRef);
    }

    /**
     * Selects the initial sidebar tab from its id.
     */
    public CoreAdminPage withTab(String tabId) {
        this.tab = HubModel.Tab.parse(tabId);
        return this;
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Every entry point runs inside I18nContext.run for this player: build, events and the
        // reload finish.
        I18nContext.run(playerRef, () -> {
            ui.append("Pages/CoreAdmin/AdminHub.ui");
            HubRender.staticTexts(ui);
            render(ui, true);
            bindEvents(events);
        });
    }

    /** Re-renders in place and registers the bindings again. */
    private void refresh(boolean forceList) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, forceList);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui, boolean forceList) {
        HubRender.State state = new HubRender.State(
                tab, filter, search, status, statusOk, retried, reloading);
        // A null previous result makes HubRender draw without a diff. Otherwise the last result is
        // the base and is then replaced.
        rendered = HubRender.render(ui, plugin, playerRef, state, forceList ? null : rendered);
    }

    private void bindEvents(UIEventBuilder events) {
        HubRender.bindStatic(events);

        events.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                "#SearchField",
                EventData.of("Action", "search").append("@Search", "#SearchField.Value"),
                false
        );

        // Tile bindings come from the last render. Before any render there are none to bind.
        if (rendered != null) {
            HubRender.bindTiles(events, rendered);
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        I18nContext.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);
                String action = data.action;
                // An event with no action is answered with an empty update rather than ignored.
                if (action == null) {
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                if ("close".equals(action)) {
                    close();
                    return;
                }
                // A dispatch that must not be followed by a push reports false.
                if (dispatch(action, data, ref, store)) {
                    refresh(false);
                }
            } catch (Exception e) {
                // On failure the event is still answered with an empty update. State stays as far
                // as the dispatch had changed it.
                LOGGER.severe("Admin hub event failed: " + e.getMessage());
                e.printStackTrace();
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /**
     * Dispatches one event.
     *
     * @return {@code true} if the page must re-render in place; {@code false} if no push
     *         must follow.
     */
    private boolean dispatch(String action, PageEventData data, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Actions take the form "verb" or "verb:arg", split at the first colon. For example
        // "open:a:b" gives verb "open" and arg "a:b", and "reload" gives arg "".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);

        switch (verb) {
            case "tab":
                this.tab = HubModel.Tab.parse(arg);
                // Switching tabs clears the status left by the last action.
                this.status = null;
                break;
            case "filter":
                this.filter = HubModel.Filter.parse(arg);
                break;
            case "search":
                // A missing value is stored as "", so search is never null.
                this.search = data.search != null ? data.search : "";
                break;
            case "open":
                // The result passes straight through, so an open with no outcome skips the
                // refresh.
                return open(arg, ref, store);
            case "reload":
                startReload();
                break;
            case "retry": {
                HubActions.Outcome outcome = actions.retryLockedFiles();
                // retried is true only for a non-null outcome that failed. A null outcome clears
                // it and leaves the status unchanged.
                this.retried = outcome != null && !outcome.ok();
                setStatus(outcome);
                break;
            }
            case "web":
                setStatus(actions.toggleWebEditor());
                break;
            case "srv":
                setStatus(actions.setServerLanguage(arg));
                break;
            case "pl":
                setStatus(actions.setDefaultPlayerLanguage(arg));
                break;
            case "choose":
                setStatus(actions.togglePlayersMayChoose());
                break;
            default:
                // An unknown verb changes nothing but still re-renders.
                LOGGER.fine("Admin hub: unknown action " + action);
                break;
        }
        return true;
    }

    /**
     * Opens a tile from the card grid, looking the tile up fresh from the server's
     * own listing.
     *
     * @return false when the open produced no outcome and no refresh must follow.
     */
    private boolean open(String key, Ref<EntityStore> ref, Store<EntityStore> store) {
        HubModel.Tile tile = HubMods.collect(plugin).tile(key);
        HubActions.Outcome outcome = actions.open(tile, key, ref, store);
        if (outcome == null) {
            return false;
        }
        setStatus(outcome);
        return true;
    }

    private void startReload() {
        HubActions.Outcome denied = actions.checkWrite();
        if (denied != null) {
            setStatus(denied);
            return;
        }
        // Two guards: the page's own flag stops a second click here, and HubReload.isRunning()
        // stops a reload started from anywhere else. Either one reports busy and schedules
        // nothing.
        if (reloading || HubReload.isRunning()) {
            setStatus(new HubActions.Outcome(HubText.t("status.reload_busy"), false));
            return;
        }

        // The world is captured on the calling thread so the completion callback can hand its
        // result back to it.
        final World world = player.getWorld();
        // This is set before the async work starts, so a click that arrives while it runs hits the
        // busy check above.
        reloading = true;
        status = null;

        // supplyAsync with no executor runs runAll on the common fork-join pool, not on the world
        // thread.
        CompletableFuture
                .supplyAsync(() -> HubReload.runAll(plugin))
                // Hand the result back to the world thread before touching the page.
                .whenComplete((snapshot, error) -> {
                    if (error != null) {
                        LOGGER.warning("Reload all failed: " + error.getMessage());
                    }
                    Runnable done = () -> finishReload(snapshot, error);
                    // With no world there is no thread to finish on. Only the flag is cleared, so
                    // the page keeps its current render and status.
                    if (world != null) {
                        world.execute(done);
                    } else {
                        reloading = false;
                    }
                });
    }

    /** World thread, from {@link #startReload}. */
    private void finishReload(HubReload.Snapshot snapshot, Throwable error) {
        // The flag is cleared before the open check, so it never stays set, whether or not the
        // page is still shown.
        reloading = false;
        // dismissed covers a closed page, and the getCustomPage() comparison covers this page
        // having been replaced by another.
        if (dismissed || player.getPageManager().getCustomPage() != this) {
            // The page is no longer open; nothing to update.
            return;
        }

        I18nContext.run(playerRef, () -> {
            this.tab = HubModel.Tab.HEALTH;
            // A null snapshot with no error gets the same busy text as a refused start.
            if (snapshot == null) {
                setStatus(new HubActions.Outcome(
                        HubText.t(error != null ? "status.reload_failed" : "status.reload_busy"), false));
            } else {
                HealthModel.ReloadSummary summary = HealthModel.summarize(snapshot.rows());
                // The status is marked ok only when the summary counts zero failures; any failed
                // row makes it an error status.
                setStatus(new HubActions.Outcome(HubActions.reloadSummary(summary), summary.failed() == 0));
            }
            // forceList redraws without the previous render as a base, since the tab has just been
            // forced to HEALTH.
            refresh(true);
        });
    }

    private void setStatus(HubActions.Outcome outcome) {
        // A null outcome leaves both status and statusOk as they were.
        if (outcome == null) {
            return;
        }
        this.status = outcome.text();
        this.statusOk = outcome.ok();
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // finishReload checks this flag. It is never cleared, so this instance stops updating once
        // dismissed.
        this.dismissed = true;
        super.onDismiss(ref, store);
    }

    // ─────────────────────────────────────────────
    // Event data
    // ─────────────────────────────────────────────

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@Search", Codec.STRING),
                        (d, v) -> d.search = v, d -> d.search)
                .build();
        private String action;
        private String search;
    }
}
