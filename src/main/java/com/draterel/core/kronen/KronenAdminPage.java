package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * The Kronen admin window: the overview, the sources, the accounts, the settings and
 * the booking log in one live page.
 *
 * <p>Data is read on a dedicated daemon thread, never the world tick. Opening and every
 * event are gated on the <code>ks.kronen.admin</code> node: a direct page open bypasses
 * command permissions, so <code>open</code> checks it itself.
 */
final class KronenAdminPage extends InteractiveCustomUIPage<KronenAdminEvent> {

    /** Debounce window for the typing-driven refills. */
    static final long TYPING_MS = 250L;
    /** A snapshot older than this is re-read on the next non-forced load. */
    static final long STALE_MS = 15_000L;
    /** How far back the booking log reads per fill. */
    static final long JOURNAL_DAYS = 30L;

    /** The registry ids of the known main currencies. */
    private static final Set<String> MAIN_IDS =
            Set.of("economy", "gold", "money", "coin", "coins", "default", "currency");

    /**
     * The single reader. Every data read happens here — the calling thread may be the
     * world tick. One daemon thread: opening two windows at once queues instead of
     * fanning out.
     */
    private static final ExecutorService READER = new ThreadPoolExecutor(0, 1, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        // Core size 0 with a 30 s keep-alive lets the thread end when idle. It is a daemon, so it
        // never keeps the JVM alive.
        Thread t = new Thread(r, "KS-Kronen-Admin");
        t.setDaemon(true);
        return t;
    });

    private final KronenKit kit;
    /** The player the page belongs to. */
    private final Player player;
    private final KronenAdminState state = new KronenAdminState();
    private final KronenAdminController controller;
    /** Rows the current scene shows per pool. */
    private final KronenAdminUi.Shown shown = new KronenAdminUi.Shown();
    /** Coalesces a burst of keystrokes into one refill. */
    private final AtomicBoolean typingPending = new AtomicBoolean();
    /** The binds last sent — to know when the event bindings must be re-sent. */
    private KronenAdminBinds lastBinds;
    /** The journal snapshot the cached summary was computed from. */
    private KronenAdminState.Data summaryOf;
    private KronenOverview.Summary summary;
    /**
     * This is read from the reader and scheduler threads. It is only ever set to true, never back.
     */
    private volatile boolean dismissed;

    /**
     * This guards state.loading and loadAgain, so only one read runs at a time.
     */
    private final Object loadLock = new Object();
    private boolean loadAgain;

    private KronenAdminPage(KronenKit kit, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                KronenAdminEvent.CODEC);
        this.kit = kit;
        this.player = player;
        this.controller = new KronenAdminController(kit, state,
                playerRef.getUuid(), playerRef.getUsername());
    }

    /**
     * Opens the admin window for the handed player. Refuses without the
     * <code>ks.kronen.admin</code> node.
     */
    static boolean open(KronenKit kit, Player player, PlayerRef playerRef,
                        Ref<EntityStore> ref, Store<EntityStore> store) {
        // A missing handle refuses the open without a message.
        if (player == null || playerRef == null || ref == null || store == null) {
            return false;
        }
        if (!playerRef.hasPermission("ks.kronen.admin", false)) {
            // Direct page opens bypass command permissions — re-check the gate here.
            String lang = kit.host().languageOf(playerRef.getUuid());
            playerRef.sendMessage(KronenChat.render(kit.title(lang) + " · ",
                    KronenText.error(kit.t(lang, "kronen.no_permission"))));
            return false;
        }
        player.getPageManager().openCustomPage(ref, store,
                new KronenAdminPage(kit, player, playerRef));
        return true;
    }

    /**
     * Opens the window for a player by their {@link PlayerRef}. The page is opened on the
     * world thread that owns the player.
     */
    static void open(KronenKit kit, PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
        // The reference is checked here and again on the world thread, because it can go invalid
        // before the queued task runs.
        if (ref == null || !ref.isValid()) {
            return;
        }
        EntityStore store = ref.getStore().getExternalData();
        World world = store.getWorld();
        world.execute(() -> {
            if (!ref.isValid()) {
                return;
            }
            Store<EntityStore> entityStore = ref.getStore();
            // This may be null; the open below then returns false.
            Player player = entityStore.getComponent(ref, Player.getComponentType());
            open(kit, player, playerRef, ref, entityStore);
        });
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // A full build starts from empty pools and refills every input. Its binds go out with the
        // build, and the data read is forced.
        shown.reset();
        state.refillAll();
        ui.append("Pages/CoreKronen/KronenAdmin.ui");
        KronenAdminBinds binds = new KronenAdminBinds();
        render(context(ui, binds));
        binds.apply(events);
        lastBinds = binds;
        load(true);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull KronenAdminEvent event) {
        super.handleDataEvent(ref, store, event);
        String action = event.action;
        if (action == null) {
            return;
        }
        // The action has the form "verb:arg", for example "logt:in" gives verb "logt" and arg
        // "in". Without a colon the argument is "".
        int colon = action.indexOf(':');
        String verb = colon >= 0 ? action.substring(0, colon) : action;
        String arg = colon >= 0 ? action.substring(colon + 1) : "";
        try {
            // The node is checked on every event, so revoking it closes the window at the next
            // click.
            if (!playerRef.hasPermission("ks.kronen.admin", false)) {
                dismissed = true;
                close();
                return;
            }
            // Debounced typing: capture the state, refill after the pause.
            if (controller.typing(verb, arg, event)) {
                later();
                return;
            }
            switch (controller.dispatch(verb, arg, event, player, playerRef, ref, store)) {
                case CLOSE -> {
                    dismissed = true;
                    close();
                }
                // This marks the page gone without calling close(); later sends and loads stop.
                case LEFT -> dismissed = true;
                case RELOAD -> {
                    send();
                    load(true);
                }
                case REFRESH -> {
                    send();
                    load(false);
                }
                case MIGRATE -> {
                    send();
                    runMove();
                }
                case WORK -> {
                    send();
                    runWork();
                }
                case RENDER -> send();
                default -> { }
            }
        } catch (RuntimeException e) {
            kit.host().logger().log(Level.WARNING, "[Kronen] Admin window event failed ("
                    + verb + ")", e);
            // Even after a failed event the current state is sent.
            send();
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        dismissed = true;
        super.onDismiss(ref, store);
    }

    // --- Data ---------------------------------------------------------------------

    /**
     * Reads on the reader thread, then sends on the world thread; a forced load asked for
     * during a read runs once more afterwards.
     */
    private void load(boolean force) {
        KronenAdminState.Data data = state.data;
        long now = kit.host().now();
        // A non-forced load skips a fresh snapshot. For example, data read at 10_000 and now
        // 20_000 is 10 s old, under 15 s, so no read happens.
        if (dismissed || !force && data != null && now - data.at() < STALE_MS) {
            return;
        }
        synchronized (loadLock) {
            if (state.loading) {
                // A forced request during a read schedules one more read; a non-forced one is
                // dropped.
                loadAgain |= force;
                return;
            }
            state.loading = true;
        }
        CompletableFuture.runAsync(() -> {
            try {
                // On failure state.data keeps the previous snapshot.
                state.data = read(now);
            } catch (RuntimeException e) {
                kit.host().logger().log(Level.WARNING,
                        "[Kronen] Admin window could not read its data", e);
            }
            boolean again;
            synchronized (loadLock) {
                state.loading = false;
                again = loadAgain;
                loadAgain = false;
            }
            // This sends whether or not the read succeeded.
            onWorld(this::send);
            if (again) {
                load(true);
            }
        }, READER);
    }

    /**
     * Runs a queued slow job on the reader thread, applies its result on the world
     * thread, then re-reads the data.
     */
    private void runWork() {
        Supplier<Runnable> job = state.work;
        // The job is cleared before it runs, so a second WORK event cannot run it again.
        state.work = null;
        if (job == null) {
            return;
        }
        CompletableFuture.supplyAsync(job, READER)
                .whenComplete((apply, error) -> onWorld(() -> {
                    if (error != null) {
                        kit.host().logger().log(Level.WARNING,
                                "[Kronen] Admin window work failed", error);
                        // busy is reset here only when the job failed.
                        state.busy = false;
                    } else if (apply != null) {
                        apply.run();
                    }
                    send();
                    load(true);
                }));
    }

    /**
     * Runs the confirmed move on the reader thread, then applies its outcome on the
     * world thread and refreshes.
     */
    private void runMove() {
        KronenAdminState.Move move = state.pendingMove;
        if (move == null) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            KronenMigration.Report report;
            try {
                report = kit.migrate(move.target(), move.rate());
            } catch (IllegalStateException e) {
                report = null;
            } catch (RuntimeException e) {
                kit.host().logger().log(Level.WARNING,
                        "[Kronen] Moving the balances failed", e);
                report = null;
            }
            KronenMigration.Report done = report;
            onWorld(() -> {
                controller.moved(done);
                send();
                load(true);
            });
        }, READER);
    }

    /** One read: the journal, the source report and the sources that have a hub page. */
    private KronenAdminState.Data read(long now) {
        // 30 × 86_400_000 ms = 2_592_000_000 ms, which needs long arithmetic; JOURNAL_DAYS is
        // long.
        List<JournalEntry> journal = kit.journalSince(now - JOURNAL_DAYS * 86_400_000L);
        Path data = kit.host().dataFolder().toAbsolutePath();
        // The parent of the data folder is searched, or the data folder itself when it has no
        // parent.
        Path mods = data.getParent() != null ? data.getParent() : data;
        KronenSources.Report report = KronenSources.evaluate(
                new KronenModFiles(mods, kit.host()::pluginLoaded), this::mainCurrency);
        Set<String> hub = new LinkedHashSet<>();
        for (KronenSources.Row row : report.rows()) {
            // hasHubPage is asked once per distinct hub key.
            if (!hub.contains(row.hubKey()) && kit.host().hasHubPage(row.hubKey())) {
                hub.add(row.hubKey());
            }
        }
        // The snapshot holds immutable copies, so the world thread can read it while the reader
        // builds the next one.
        return new KronenAdminState.Data(List.copyOf(journal), report, Set.copyOf(hub), now);
    }

    /**
     * Whether a currency id counts as a main currency: no id, one of the known generic
     * ids, or one of Kronen's own.
     */
    boolean mainCurrency(String id) {
        // A null id counts as main. Other ids are stripped and lower-cased with Locale.ROOT, so "
        // Gold " matches.
        return id == null || MAIN_IDS.contains(id.strip().toLowerCase(Locale.ROOT))
                || kit.isOwnCurrency(id);
    }

    // --- Render -------------------------------------------------------------------

    private KronenAdminUi context(UICommandBuilder ui, KronenAdminBinds binds) {
        String lang = kit.host().languageOf(playerRef.getUuid());
        return new KronenAdminUi(kit, lang, kit.host().now(), ZoneId.systemDefault(),
                shown, ui, binds);
    }

    private KronenOverview.Summary summary(KronenAdminUi view) {
        KronenAdminState.Data data = state.data;
        if (data == null) {
            return null;
        }
        // The summary is recomputed only when the snapshot object changes. It keeps the now and
        // zone of the render that first saw that snapshot.
        if (data != summaryOf) {
            summary = KronenOverview.summarize(data.journal(), view.now, view.zone,
                    kit.config().reportThresholdCents());
            summaryOf = data;
        }
        return summary;
    }

    /** Renders the frame, the current tab and the open layer. */
    private void render(KronenAdminUi view) {
        KronenOverview.Summary sum = summary(view);
        KronenAdminFrameView.render(view, state);
        switch (state.tab) {
            case HOME -> KronenAdminHomeView.render(view, state, sum);
            case SOURCES -> KronenAdminSourcesView.render(view, state);
            case ACCOUNTS -> KronenAdminAccountsView.render(view, state, sum);
            case SETTINGS -> KronenAdminSettingsView.render(view, state);
            case LOG -> KronenAdminLogView.render(view, state);
        }
        switch (state.layer) {
            case ADJUST -> KronenAdminLayersView.adjust(view, state);
            case MIGRATE -> KronenAdminLayersView.move(view, state);
            case NAMES -> KronenAdminSettingsView.namesLayer(view, state);
            default -> { }
        }
        // A tab's input refill is used up once that tab has been rendered.
        switch (state.tab) {
            case SOURCES -> state.refillStart = false;
            case ACCOUNTS -> state.refillSearch = false;
            case SETTINGS -> state.refillSettings = false;
            case LOG -> state.refillPerson = false;
            default -> { }
        }
        // Dialog, move and names refills are used up on every render, whatever the tab.
        state.refillDialog = false;
        state.refillMove = false;
        state.refillNames = false;
    }

    /**
     * Renders and sends only the collected commands; the event bindings go out again
     * only after a rebuild or when they changed.
     */
    private void send() {
        // Nothing is sent once another page has replaced this one.
        if (dismissed || player.getPageManager().getCustomPage() != this) {
            return;
        }
        UICommandBuilder ui = new UICommandBuilder();
        KronenAdminBinds binds = new KronenAdminBinds();
        KronenAdminUi view = context(ui, binds);
        try {
            render(view);
        } catch (RuntimeException e) {
            // A failed frame resets the page state so the next send starts clean.
            shown.reset();
            // With null binds the next successful send resends the event bindings.
            lastBinds = null;
            state.refillAll();
            kit.host().logger().log(Level.WARNING, "[Kronen] Admin window render failed", e);
            return;
        }
        // Bindings go out after a rebuild or when they changed. Otherwise only commands are sent,
        // and nothing at all when there are none.
        if (view.rebuilt() || !binds.sameAs(lastBinds)) {
            UIEventBuilder events = new UIEventBuilder();
            binds.apply(events);
            sendUpdate(ui, events, false);
            lastBinds = binds;
        } else if (ui.getCommands().length > 0) {
            sendUpdate(ui, false);
        }
    }

    /** A keystroke arrived — refill once the burst pauses. */
    private void later() {
        // Only the first keystroke of a burst schedules a send. Keystrokes within the next 250 ms
        // are covered by it, because the send renders the latest captured state.
        if (!typingPending.compareAndSet(false, true)) {
            return;
        }
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> onWorld(() -> {
                        typingPending.set(false);
                        send();
                    }), TYPING_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // If scheduling fails, the flag is cleared so the next keystroke can try again.
            typingPending.set(false);
        }
    }

    /** Runs on the player's world thread, or not at all once the page is gone. */
    private void onWorld(Runnable task) {
        if (dismissed) {
            typingPending.set(false);
            return;
        }
        Universe universe = Universe.get();
        // The player is looked up afresh, so the task runs on the world that holds them now.
        PlayerRef current = universe == null ? null : universe.getPlayer(playerRef.getUuid());
        Ref<EntityStore> ref = current == null ? null : current.getReference();
        if (ref == null || !ref.isValid()) {
            // A player no longer online counts as a dismissed page.
            dismissed = true;
            return;
        }
        try {
            ref.getStore().getExternalData().getWorld().execute(() -> {
                // This is checked again on the world thread, since the page may have been
                // dismissed or replaced while the task was queued.
                if (dismissed || player.getPageManager().getCustomPage() != this) {
                    typingPending.set(false);
                    return;
                }
                try {
                    // A failing task is logged here and does not reach the world thread.
                    task.run();
                } catch (RuntimeException e) {
                    kit.host().logger().log(Level.WARNING,
                            "[Kronen] Admin window update failed", e);
                }
            });
        } catch (RuntimeException e) {
            // If the world rejects the task, the typing flag is cleared so typing can schedule
            // again.
            typingPending.set(false);
        }
    }
}
