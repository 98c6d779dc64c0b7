package com.draterel.core.citizen;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.core.CorePlugin;
import com.draterel.core.dialog.view.DialogStagePackets;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.citizen.viewer.ViewerModel;
import com.draterel.core.citizen.viewer.ViewerText;
import com.draterel.core.citizen.viewer.ViewerView;
import com.draterel.core.citizen.viewer.ViewerWorlds;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.ui.CoreAdminPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * NPC Viewer — lists the NPCs of one world and lets an admin teleport to,
 * summon, remove or adopt them, and clean up orphans.
 *
 * <p>Drawing is done by {@link ViewerView#render} from {@link ViewerModel};
 * this page keeps the state, runs work on the right world threads, stages the
 * 3D portrait and handles navigation.</p>
 */
public class NpcViewerPage extends InteractiveCustomUIPage<NpcViewerPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel NPC Viewer");

    /** Search text cap. */
    private static final int QUERY_MAX = 32;
    /** Delay for soft (coalesced) refreshes, in ms. */
    private static final long SOFT_DELAY_MS = 250L;

    private final CorePlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final CitizenService citizenService;

    /** Latest page Ref and its store, refreshed on every event. */
    private Ref<EntityStore> storedRef;
    private Store<EntityStore> storedStore;

    /** World being inspected — starts as the admin's own world. */
    private String worldName;
    private List<NpcViewerEntry> entries = new ArrayList<>();
    /** When the current list was captured — {@code 0} until a scan lands. */
    private long scannedAt;
    private long scanToken;
    /** {@code worldName → int[]{npc count, orphan count}} for the World tree. */
    private final Map<String, int[]> worldCounts = new HashMap<>();

    private ViewerModel.Tab tab = ViewerModel.Tab.ALL;
    private ViewerModel.Sort sort = ViewerModel.Sort.NEAR;
    private String query = "";
    private int listPage;
    private UUID selected;
    private ViewerView.Mode mode = ViewerView.Mode.NONE;
    private String adoptId = "";

    /** Id to push into the adopt input on the next render, then cleared. */
    private String adoptIdToSet;
    private String adoptError;
    private boolean adoptOk;
    private ViewerView.Status status;

    /** The citizen NPC last summoned, for Save Position. */
    private UUID lastSummoned;
    /** Its citizen id, resolved once at summon and carried to Save Position. */
    private String lastSummonedCitizen;
    private boolean worldsOpen;
    /** The citizen id last adopted, passed on to the view. */
    private String justAdoptedId;
    /** Tells the next render to clear the search box; spent there. */
    private boolean resetSearch;
    private volatile boolean closed;
    /** A soft refresh is scheduled and not yet run. */
    private volatile boolean softPending;
    /** Set when leaving through {@link #navigate}; onDismiss then leaves the stage alone. */
    private boolean navigated;
    /** Which NPC the portrait was staged for. */
    private UUID stageFor;
    private boolean stageShown;

    /** Event payload: the component that fired plus the carried inputs. */
    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@Search", Codec.STRING), (d, v) -> d.search = v, d -> d.search)
                .addField(new KeyedCodec<>("@AdoptId", Codec.STRING), (d, v) -> d.adoptId = v, d -> d.adoptId)
                .build();

        String action;
        String search;
        String adoptId;
    }

    public NpcViewerPage(CorePlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.citizenService = plugin.getCitizenService();
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        I18nContext.run(playerRef, () -> {
            this.storedRef = ref;
            this.storedStore = store;
            World own = store.getExternalData().getWorld();
            // Chosen once on the first build. Later builds keep whatever world the admin picked.
            if (worldName == null) {
                worldName = own != null ? own.getName() : "default";
            }

            ui.append("Pages/NpcViewer/NpcViewerWindow.ui");
            // Viewing needs view rights; writes check their own right again.
            if (!CitizenAdminAccess.mayView(playerRef)) {
                // The page still renders, with the refusal shown in the status line.
                status = new ViewerView.Status(ViewerText.t("status.no_permission", "ks.citizen.admin"),
                        ViewerView.StatusKind.BAD);
            }
            bind(events, render(ui));

            // The first frame shows "scanning" (scannedAt is 0) until this scan lands and
            // repaints.
            if (CitizenAdminAccess.mayView(playerRef)) scan(worldName, null);
        });
    }

    /** Build the page and contribute its event bindings. */
    private List<ViewerView.Binding> render(UICommandBuilder ui) {
        World admin = adminWorld();
        String myWorld = admin != null ? admin.getName() : "";
        // With an unknown admin world, myWorld is "" and every world counts as other, so no
        // distances are shown.
        boolean other = !myWorld.equalsIgnoreCase(worldName);
        // Distances are only measured in the admin's own world.
        double[] me = other ? null : myPosition();

        List<ViewerModel.Row> rows = ViewerModel.rows(entries, tab, query, sort, me, ViewerText.locale());
        ViewerModel.Page page = ViewerModel.page(rows, listPage, ViewerModel.ROWS_PER_PAGE);
        // Stores the page that ViewerModel.page settled on, so the index stays in step with what
        // was drawn.
        listPage = page.page();

        NpcViewerEntry sel = ViewerModel.find(entries, selected);
        // A selection hidden by the current tab is not shown.
        if (sel != null && !tab.matches(sel.state())) sel = null;
        Double selDistance = sel != null && me != null ? ViewerModel.distance(sel, me) : null;

        // Staged before the frame is built, because stageShown feeds the frame.
        updateStage(sel);

        ViewerView.Frame frame = new ViewerView.Frame(
                worldName, myWorld, other, entries.size(),
                scannedAt > 0 ? ViewerText.ago(System.currentTimeMillis() - scannedAt)
                        : ViewerText.t("ago.scanning"),
                worldsOpen, ViewerWorlds.worldItems(worldName, myWorld, worldCounts),
                tab, ViewerModel.counts(entries), sort, query,
                me, entries, page, sel, selDistance,
                mode, adoptError, adoptOk, lockedFiles(), status,
                lastSummoned != null && lastSummonedCitizen != null,
                stageShown, CitizenAdminAccess.mayWrite(playerRef), justAdoptedId,
                ViewerText.t("access", "ks.citizen.admin"),
                resetSearch, adoptIdToSet);
        // One-shot flags, spent by this render.
        resetSearch = false;
        adoptIdToSet = null;
        return ViewerView.render(ui, frame);
    }

    /** Re-render from current state; does nothing once the page is closed. */
    private void refresh() {
        if (closed) return;
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        bind(events, render(ui));
        sendUpdate(ui, events, false);
    }

    private void bind(UIEventBuilder events, List<ViewerView.Binding> bindings) {
        for (ViewerView.Binding b : bindings) {
            // Buttons send only their Action. The input values travel only with the two
            // ValueChanged bindings below.
            events.addEventBinding(CustomUIEventBindingType.Activating, b.selector(),
                    EventData.of("Action", b.action()), false);
        }
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#Search",
                EventData.of("Action", "search").append("@Search", "#Search.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#AdoptId",
                EventData.of("Action", "adoptId").append("@AdoptId", "#AdoptId.Value"), false);
    }

    // ==================== probes ====================

    private World adminWorld() {
        try {
            // Before the first build there is no stored store, so the player's world is used. Any
            // failure reads as no world.
            return storedStore != null ? storedStore.getExternalData().getWorld() : player.getWorld();
        } catch (Exception e) {
            return null;
        }
    }

    /** The admin's position, or {@code null} if it cannot be read just now. */
    private double[] myPosition() {
        try {
            // The stored Ref can turn invalid, for example after a world change. Distances are
            // then left out.
            if (storedStore == null || storedRef == null || !storedRef.isValid()) return null;
            TransformComponent t = storedStore.getComponent(storedRef, TransformComponent.getComponentType());
            if (t == null || t.getPosition() == null) return null;
            return new double[]{ t.getPosition().x, t.getPosition().y, t.getPosition().z };
        } catch (Exception e) {
            return null;
        }
    }

    /** The locked citizen data files, comma-joined, or {@code null} if none. */
    private String lockedFiles() {
        if (citizenService == null) return null;
        List<String> locked = citizenService.getLockedFileNames();
        // Null means nothing is locked. cleanup() treats any non-null value as a refusal.
        return locked == null || locked.isEmpty() ? null : String.join(", ", locked);
    }

    /**
     * Capture a world's NPCs, then run {@code after} on the admin's world
     * thread. A request carries a token; only the newest may publish — without
     * it, a slow scan lands and overwrites the one you actually asked for.
     */
    private void scan(String name, Runnable after) {
        World target = Universe.get().getWorld(name);
        World admin = adminWorld();
        // No scan is possible; the list is emptied but scannedAt is left as it was.
        if (target == null || admin == null || citizenService == null) {
            entries = new ArrayList<>();
            status = new ViewerView.Status(ViewerText.t("status.world_gone", name), ViewerView.StatusKind.BAD);
            return;
        }
        // Every call takes a fresh token, so a scan still in flight, even for a world the admin
        // has since left, finds its token outdated and drops its result.
        long token = ++scanToken;
        // The language is read here, before the work moves to the target world.
        String language = playerRef.getLanguage();
        try {
            runIn(target, () -> {
                // Capture on the target world's thread; results are applied on the admin's.
                List<NpcViewerEntry> found = NpcViewerScanner.scan(target, citizenService, language);
                postBack(admin, () -> {
                    if (token != scanToken) return; // superseded — a newer scan owns the list
                    entries = found;
                    scannedAt = System.currentTimeMillis();
                    worldCounts.put(target.getName(), counts(found));
                    // A selection missing from the new list is dropped. Cleanup mode does not
                    // depend on it and stays.
                    if (ViewerModel.find(entries, selected) == null) {
                        selected = null;
                        if (mode != ViewerView.Mode.CLEANUP) mode = ViewerView.Mode.NONE;
                    }
                    // Cleanup mode ends by itself once no orphans are left.
                    if (mode == ViewerView.Mode.CLEANUP && ViewerModel.orphans(entries).isEmpty()) {
                        mode = ViewerView.Mode.NONE;
                    }
                    // Runs after the new list is applied and before the repaint that postBack
                    // does.
                    if (after != null) after.run();
                });
            });
        } catch (Exception e) {
            status = new ViewerView.Status(ViewerText.t("status.world_gone", name), ViewerView.StatusKind.BAD);
        }
    }

    private static int[] counts(List<NpcViewerEntry> found) {
        // Returns {total, orphans}. For example, 12 NPCs with 3 orphans gives {12, 3}.
        return new int[]{ found.size(), ViewerModel.count(found, NpcViewerEntry.State.ORPHAN) };
    }

    /** Count every other world's NPCs — wanted when the World tree opens. */
    private void scanAllWorldCounts() {
        World admin = adminWorld();
        if (admin == null || citizenService == null) return;
        for (World w : Universe.get().getWorlds().values()) {
            // The world being viewed gets its count from the main scan.
            if (w == null || w.getName().equalsIgnoreCase(worldName)) continue;
            try {
                w.execute(() -> {
                    // No language is passed here; only the counts are used.
                    List<NpcViewerEntry> found = NpcViewerScanner.scan(w, citizenService, null);
                    // Soft refresh, so many worlds reporting at once cause a single repaint.
                    postBack(admin, () -> worldCounts.put(w.getName(), counts(found)), false);
                });
            } catch (Exception e) {
                // A world that cannot be scanned is simply left without counts.
                LOGGER.fine("World " + w.getName() + " not scannable: " + e.getMessage());
            }
        }
    }

    /**
     * Run a hand-back task on the admin's world thread, then repaint. Skipped
     * quietly if the page has closed or the admin's world is gone.
     *
     * <p>{@code repaint} is false for work that only changes a world count; it
     * then schedules a soft refresh instead of repainting at once.</p>
     */
    private void postBack(World admin, Runnable task) {
        postBack(admin, task, true);
    }

    private void postBack(World admin, Runnable task, boolean repaint) {
        try {
            admin.execute(() ->
                    I18nContext.run(playerRef, () -> {
                        // Checked on the admin's thread, so work finishing after close touches
                        // nothing.
                        if (closed) return;
                        try {
                            task.run();
                            if (repaint) refresh();
                            else scheduleSoft();
                        } catch (Exception ex) {
                            // A failing task is logged and skips the repaint.
                            LOGGER.log(Level.WARNING, "NPC viewer update failed", ex);
                        }
                    }));
        } catch (Exception e) {
            LOGGER.fine("Admin world gone: " + e.getMessage());
        }
    }

    /**
     * Coalesce repaints into one refresh {@value #SOFT_DELAY_MS} ms out, run on
     * the admin's world thread. {@code softPending} is reset on every path so a
     * failed schedule does not block later refreshes.
     */
    private void scheduleSoft() {
        // The flag is set before scheduling, so any repaint request made during the delay joins
        // the pending one instead of scheduling another.
        if (softPending) return;
        softPending = true;
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    World world = adminWorld();
                    if (closed || world == null) { softPending = false; return; }
                    world.execute(() -> {
                        // Cleared on the admin's thread just before repainting, so a request made
                        // after this point schedules a new refresh rather than being lost.
                        softPending = false;
                        if (!closed) I18nContext.run(playerRef, this::refresh);
                    });
                } catch (RuntimeException ex) {
                    softPending = false;
                    LOGGER.fine("NPC viewer: Refresh not scheduled: " + ex.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            softPending = false;
        }
    }

    // ==================== events ====================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull PageEventData data) {
        // One language wrap for every handler below.
        I18nContext.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);
                // Refreshed on every event so later hand-backs use the latest Ref and store.
                this.storedRef = ref;
                this.storedStore = store;
                // An event with no action still gets an empty reply.
                if (data.action == null) { sendUpdate(new UICommandBuilder(), false); return; }
                if (handle(data.action, data)) refresh();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "NPC viewer event failed", e);
                // Always answer the event, even when handling it failed.
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /** Dispatch one action; {@code true} when the page must re-render. */
    private boolean handle(String action, PageEventData data) {
        // Actions are "verb" or "verb:arg", split at the first colon. For example, "sel:<uuid>"
        // gives verb "sel" and the UUID text; "close" gives an empty arg. Any later colons stay in
        // the arg.
        int colon = action.indexOf(':');
        String verb = colon >= 0 ? action.substring(0, colon) : action;
        String arg = colon >= 0 ? action.substring(colon + 1) : "";

        // Close needs no right — it is the way out. Everything else is gated here.
        if (!CitizenAdminAccess.mayView(playerRef) && !"close".equals(verb)) {
            status = new ViewerView.Status(ViewerText.t("status.no_permission", "ks.citizen.admin"),
                    ViewerView.StatusKind.BAD);
            return true;
        }

        switch (verb) {
            // No repaint: the page is closing.
            case "close" -> { close(); return false; }
            case "worlds" -> {
                worldsOpen = !worldsOpen;
                // Other worlds are counted only when the tree opens, not when it closes.
                if (worldsOpen) scanAllWorldCounts();
            }
            case "world" -> {
                worldsOpen = false;
                // Compared case-insensitively. Picking the current world only closes the tree.
                if (!arg.equalsIgnoreCase(worldName)) {
                    worldName = arg;
                    entries = new ArrayList<>();
                    // Zero makes the header show "scanning" until the new list lands.
                    scannedAt = 0;
                    selected = null;
                    mode = ViewerView.Mode.NONE;
                    listPage = 0;
                    query = "";
                    // Cleared again by the next render — see the field.
                    resetSearch = true;
                    lastSummoned = null;
                    lastSummonedCitizen = null;
                    status = null;
                    scan(worldName, null);
                }
            }
            case "rescan" -> {
                String w = worldName;
                // entries.size() is read when this callback runs, after the new list has landed,
                // so the count is the fresh one.
                scan(w, () -> status = ok(ViewerText.t("status.scanned",
                        ViewerText.count("npcs", entries.size()), w)));
                // Clearing it hides Save Position, whose button needs both lastSummoned and
                // lastSummonedCitizen.
                lastSummoned = null;
            }
            case "hub" -> {
                // The hub needs the general admin right.
                if (!playerRef.hasPermission("ks.admin")) {
                    status = new ViewerView.Status(ViewerText.t("status.no_permission", "ks.admin"),
                            ViewerView.StatusKind.BAD);
                    return true;
                }
                navigate(new CoreAdminPage(plugin, player, playerRef));
                return false;
            }
            case "tab" -> {
                tab = ViewerModel.Tab.parse(arg);
                listPage = 0;
                // A tab change closes the remove and adopt dialogs but keeps cleanup mode.
                if (mode != ViewerView.Mode.CLEANUP) mode = ViewerView.Mode.NONE;
                if (selected != null) {
                    NpcViewerEntry s = ViewerModel.find(entries, selected);
                    if (s == null || !tab.matches(s.state())) {
                        selected = null;
                        mode = ViewerView.Mode.NONE;
                    }
                }
            }
            case "sort" -> { sort = ViewerModel.Sort.parse(arg); listPage = 0; }
            case "search" -> {
                String q = data.search == null ? "" : data.search;
                // Capped at QUERY_MAX, so a 40-character paste keeps its first 32 characters.
                if (q.length() > QUERY_MAX) q = q.substring(0, QUERY_MAX);
                // An unchanged query needs no repaint.
                if (q.equals(query)) return false;
                query = q;
                listPage = 0;
                if (mode != ViewerView.Mode.CLEANUP) mode = ViewerView.Mode.NONE;
                // Soft refresh only, so fast typing collapses into one repaint.
                scheduleSoft();
                return false;
            }
            // Only the lower bound is clamped here. render() settles the upper one.
            case "page" -> listPage = Math.max(0, ViewerModel.parseInt(arg));
            case "sel" -> {
                UUID u = ViewerModel.uuid(arg);
                // An unknown or stale id leaves the selection as it was.
                if (u == null || ViewerModel.find(entries, u) == null) return true;
                selected = u;
                mode = ViewerView.Mode.NONE;
            }
            case "cleanup" -> {
                if (ViewerModel.orphans(entries).isEmpty()) return true;
                mode = ViewerView.Mode.CLEANUP;
            }
            case "cancelMode" -> { mode = ViewerView.Mode.NONE; adoptError = null; }
            // Only opens the confirmation. Removal happens on removeYes.
            case "remove" -> { if (current(arg) != null) mode = ViewerView.Mode.REMOVE; }
            case "adopt" -> startAdopt(arg);
            case "adoptId" -> {
                adoptId = ViewerModel.cleanId(data.adoptId);
                checkAdoptId();
                // Typing answers with a soft refresh, like the search box.
                scheduleSoft();
                return false;
            }
            case "tp" -> teleport(arg);
            case "summon" -> summon(arg);
            case "savePos" -> savePosition();
            case "admin" -> {
                NpcViewerEntry e = current(arg);
                // Opening the citizen editor needs a citizen id and the write right.
                if (e == null || e.citizenId() == null || !mayWrite()) return true;
                CitizenAdminPage page = new CitizenAdminPage(plugin, player, playerRef);
                page.setSelectedCitizenId(e.citizenId());
                navigate(page);
                return false;
            }
            // Confirmed actions check the write right again before acting.
            case "removeYes" -> removeEntity(arg);
            case "adoptYes" -> {
                // Button events bind only Action, so the id usually comes from the last
                // ValueChanged. When the confirm event does carry the input, that value wins.
                if (data.adoptId != null) adoptId = ViewerModel.cleanId(data.adoptId);
                adopt(arg);
            }
            case "cleanYes" -> cleanup();
            // An unknown verb gets an empty reply and no repaint.
            default -> { sendUpdate(new UICommandBuilder(), false); return false; }
        }
        return true;
    }

    /** Resolve an action target against the current scan, or set a stale message. */
    private NpcViewerEntry current(String uuidText) {
        NpcViewerEntry e = ViewerModel.find(entries, ViewerModel.uuid(uuidText));
        if (e == null) status = new ViewerView.Status(ViewerText.t("status.stale"), ViewerView.StatusKind.WARN);
        return e;
    }

    /** Re-check the right at the point of use; flag it on failure. */
    private boolean mayWrite() {
        if (CitizenAdminAccess.mayWrite(playerRef)) return true;
        status = new ViewerView.Status(ViewerText.t("status.no_permission", "ks.citizen.admin"),
                ViewerView.StatusKind.BAD);
        return false;
    }

    /**
     * Teleport next to a viewed NPC, across worlds when needed. The NPC's live
     * position is read on its own world's thread; the teleport is applied on
     * the admin's. A cross-world teleport closes the page.
     */
    private void teleport(String uuidText) {
        NpcViewerEntry e = current(uuidText);
        if (e == null || !mayWrite()) return;
        World target = Universe.get().getWorld(e.worldName());
        World admin = adminWorld();
        if (target == null || admin == null) {
            status = new ViewerView.Status(ViewerText.t("status.world_gone", e.worldName()), ViewerView.StatusKind.BAD);
            return;
        }
        UUID uuid = e.entityUUID();
        String name = e.getDisplayName();
        runIn(target, () -> {
            Vector3d pos = ViewerWorlds.livePosition(target, uuid);
            postBack(admin, () -> {
                // No live position means the NPC no longer exists on its world.
                if (pos == null) { status = new ViewerView.Status(ViewerText.t("status.gone", name), ViewerView.StatusKind.WARN); return; }
                // The right and the page's Ref are checked again on the admin's thread before
                // moving them.
                if (!mayWrite() || storedRef == null || !storedRef.isValid()) return;
                // Compared by identity: two World objects mean two worlds.
                boolean otherWorld = target != admin;
                TransformComponent own = storedStore.getComponent(storedRef, TransformComponent.getComponentType());
                Rotation3f rotation = own != null ? own.getRotation() : new Rotation3f();
                // Offset by one block along x to land next to the NPC. The admin keeps their own
                // facing.
                Teleport teleport = Teleport.createForPlayer(target, new Vector3d(pos.x + 1, pos.y, pos.z), rotation);
                if (otherWorld) {
                    // The page closes on a world change, so report in chat instead.
                    playerRef.sendMessage(Message.raw(ViewerText.t("status.teleported_world", name, target.getName()))
                            .color("#43c98b"));
                    close();
                }
                // Replace any pending Teleport component with the new one.
                storedStore.tryRemoveComponent(storedRef, Teleport.getComponentType());
                storedStore.addComponent(storedRef, Teleport.getComponentType(), teleport);
                // A teleport hides Save Position.
                lastSummoned = null;
                status = ok(ViewerText.t("status.teleported", name));
            });
        });
    }

    /**
     * Bring an NPC next to the admin, in the admin's own world only. Nothing
     * but its position is changed.
     */
    private void summon(String uuidText) {
        NpcViewerEntry e = current(uuidText);
        if (e == null || !mayWrite()) return;
        World admin = adminWorld();
        // Worlds are compared by name, case-insensitively.
        if (admin == null || !admin.getName().equalsIgnoreCase(e.worldName())) {
            // Same-world position teleport only.
            status = new ViewerView.Status(ViewerText.t("status.summon_world"), ViewerView.StatusKind.WARN);
            return;
        }
        double[] me = myPosition();
        // Without the admin's position nothing happens and no message is set.
        if (me == null) return;

        Ref<EntityStore> ref = admin.getEntityRef(e.entityUUID());
        if (ref == null || !ref.isValid()) {
            status = new ViewerView.Status(ViewerText.t("status.gone", e.getDisplayName()), ViewerView.StatusKind.WARN);
            return;
        }
        Store<EntityStore> store = admin.getEntityStore().getStore();
        // A ridden NPC is not moved.
        if (NpcViewerScanner.isRidden(store, ref)) {
            status = new ViewerView.Status(ViewerText.t("status.summon_ridden"), ViewerView.StatusKind.WARN);
            return;
        }
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return;
        // One block along x, so the NPC stands beside the admin rather than inside them.
        t.teleportPosition(new Vector3d(me[0] + 1, me[1], me[2]));

        // Resolved once here; Save Position uses this and not the list.
        CitizenData citizen = citizenService.getCitizenByUUID(e.entityUUID());
        // Only citizen NPCs enable Save Position. Summoning a plain NPC leaves both fields null.
        lastSummoned = citizen != null ? e.entityUUID() : null;
        lastSummonedCitizen = citizen != null ? citizen.id : null;
        status = ok(citizen != null
                ? ViewerText.t("status.summoned_npc", e.getDisplayName())
                : ViewerText.t("status.summoned", e.getDisplayName()));
        // Rescan so the list shows the NPC's new position.
        scan(worldName, null);
    }

    /**
     * Persist the just-summoned citizen NPC's current position to its citizen
     * data. Only ever saves the last summoned citizen.
     */
    private void savePosition() {
        if (!mayWrite() || lastSummonedCitizen == null) return;
        World admin = adminWorld();
        CitizenData citizen = citizenService.getCitizen(lastSummonedCitizen);
        if (citizen == null || admin == null) {
            status = new ViewerView.Status(ViewerText.t("status.stale"), ViewerView.StatusKind.WARN);
            return;
        }
        Ref<EntityStore> ref = lastSummoned != null ? admin.getEntityRef(lastSummoned) : null;
        TransformComponent t = ref != null && ref.isValid()
                ? admin.getEntityStore().getStore().getComponent(ref, TransformComponent.getComponentType())
                : null;
        if (t == null || t.getPosition() == null) {
            status = new ViewerView.Status(ViewerText.t("status.gone", displayName(citizen)), ViewerView.StatusKind.WARN);
            return;
        }
        Vector3d pos = new Vector3d(t.getPosition());
        // Falls back to the stored rotation when the entity has none.
        float rotY = t.getRotation() != null ? t.getRotation().y : citizen.rotY;
        CitizenOpResult r = citizenService.moveCitizen(citizen.id, admin, pos, rotY, false);
        // Cleared whether or not the move succeeded.
        lastSummoned = null;
        lastSummonedCitizen = null;
        if (!r.ok()) { status = new ViewerView.Status(r.message(), ViewerView.StatusKind.BAD); return; }
        status = ok(ViewerText.t("status.saved_pos", displayName(citizen),
                String.format(java.util.Locale.ROOT, "%.0f, %.0f, %.0f", pos.x, pos.y, pos.z)));
        scan(worldName, null);
    }

    /**
     * Delete one confirmed NPC. Re-checks state, riding and protection on its
     * world thread first: if the NPC changed under the dialog the confirmation
     * is void.
     */
    private void removeEntity(String uuidText) {
        NpcViewerEntry e = current(uuidText);
        // The dialog closes whatever happens next.
        mode = ViewerView.Mode.NONE;
        if (e == null || !mayWrite()) return;
        World target = Universe.get().getWorld(e.worldName());
        World admin = adminWorld();
        if (target == null || admin == null) {
            status = new ViewerView.Status(ViewerText.t("status.world_gone", e.worldName()), ViewerView.StatusKind.BAD);
            return;
        }
        UUID uuid = e.entityUUID();
        String name = e.getDisplayName();
        // The state the admin saw when confirming, compared against a fresh classification on the
        // NPC's world.
        NpcViewerEntry.State confirmed = e.state();
        runIn(target, () -> {
            boolean removed = false;
            boolean changed = false;
            try {
                CitizenData citizen = citizenService.getCitizenByUUID(uuid);
                Ref<EntityStore> live = target.getEntityRef(uuid);
                Store<EntityStore> liveStore = target.getEntityStore().getStore();
                NPCEntity npc = live != null && live.isValid()
                        ? liveStore.getComponent(live, NPCEntity.getComponentType()) : null;
                NpcViewerEntry.State now = ViewerModel.classify(citizen != null,
                        live != null && NpcViewerScanner.isRidden(liveStore, live),
                        citizenService.getProtectedNpcUuids().contains(uuid),
                        npc != null && NpcViewerScanner.isCitizenRole(npc.getRoleName()));
                // Only a live NPC whose state differs from the one confirmed counts as changed. If
                // the entity is gone, the citizen data is still despawned, or nothing is removed
                // and the NPC is reported gone.
                changed = npc != null && now != confirmed;
                if (!changed) {
                    // Citizens go through despawnCitizen. Only non-citizen entities are removed
                    // from the store directly.
                    if (citizen != null) { citizenService.despawnCitizen(citizen, target); removed = true; }
                    else if (live != null && live.isValid()) {
                        liveStore.removeEntity(live, RemoveReason.REMOVE);
                        removed = true;
                    }
                }
            } catch (Exception ex) {
                LOGGER.warning("Failed to remove NPC " + uuid + ": " + ex.getMessage());
            }
            // Effectively final copies for the hand-back lambda.
            final boolean done = removed;
            final boolean stateChanged = changed;
            postBack(admin, () -> {
                // A changed NPC is left alone. The rescan shows its new state so the admin can
                // confirm again.
                if (stateChanged) {
                    status = new ViewerView.Status(ViewerText.t("status.changed", name), ViewerView.StatusKind.WARN);
                    rescanLater(target.getName());
                    return;
                }
                if (uuid.equals(selected)) selected = null;
                if (uuid.equals(lastSummoned)) { lastSummoned = null; lastSummonedCitizen = null; }
                status = done ? ok(ViewerText.t("status.removed", name))
                        : new ViewerView.Status(ViewerText.t("status.gone", name), ViewerView.StatusKind.WARN);
                rescanLater(target.getName());
            });
        });
    }

    /** Open the adopt dialog and fill in a suggested id. */
    private void startAdopt(String uuidText) {
        NpcViewerEntry e = current(uuidText);
        if (e == null || !ViewerModel.canAdopt(e) || !mayWrite()) return;
        mode = ViewerView.Mode.ADOPT;
        // Cleared at once so a previous id never shows while the suggestion is computed.
        adoptId = "";
        adoptError = null;
        adoptOk = false;
        World target = Universe.get().getWorld(e.worldName());
        World admin = adminWorld();
        // With a world missing, the dialog stays open with an empty id and no suggestion.
        if (target == null || admin == null) return;
        UUID uuid = e.entityUUID();
        runIn(target, () -> {
            String suggestion = citizenService.suggestAdoptId(target, uuid);
            postBack(admin, () -> {
                // A late suggestion is dropped if the dialog was closed or another NPC was
                // selected while it was being computed.
                if (mode != ViewerView.Mode.ADOPT || !uuid.equals(selected)) return;
                adoptId = suggestion != null ? suggestion : "";
                // Also push the suggestion into the input on the next render.
                adoptIdToSet = adoptId;
                checkAdoptId();
            });
        });
    }

    /** Validate the typed id; an empty id is not reported as an error. */
    private void checkAdoptId() {
        CitizenOpResult problem = citizenService.checkNewId(adoptId);
        adoptOk = problem == null;
        // An empty id leaves adoptOk false but shows no error, so an untouched input is not
        // flagged.
        adoptError = problem != null && !adoptId.isEmpty() ? problem.message() : null;
    }

    /**
     * Adopt the confirmed NPC as a citizen under the typed id, after checking
     * the id once more.
     */
    private void adopt(String uuidText) {
        NpcViewerEntry e = current(uuidText);
        if (e == null || !ViewerModel.canAdopt(e) || !mayWrite()) return;
        // The id is checked again at confirm time, since it may have been taken after it was
        // typed.
        checkAdoptId();
        if (!adoptOk) return;
        World target = Universe.get().getWorld(e.worldName());
        World admin = adminWorld();
        if (target == null || admin == null) return;
        UUID uuid = e.entityUUID();
        // Captured so the id used is the one confirmed, even if the input changes meanwhile.
        String id = adoptId;
        String name = e.getDisplayName();
        runIn(target, () -> {
            CitizenOpResult r = citizenService.adoptEntity(target, uuid, id, null);
            postBack(admin, () -> {
                if (!r.ok()) {
                    adoptError = r.message();
                    status = new ViewerView.Status(r.message(), ViewerView.StatusKind.BAD);
                    return;
                }
                mode = ViewerView.Mode.NONE;
                adoptError = null;
                justAdoptedId = id;
                status = ok(ViewerText.t("status.adopted", name, id));
                // Selection waits for the rescan, since the adopted NPC's row only exists in the
                // new list.
                rescanLater(target.getName(), () -> {
                    // Select the adopted NPC; switch to the NPC tab if the
                    // current tab no longer shows it.
                    for (NpcViewerEntry n : entries) {
                        if (!id.equals(n.citizenId())) continue;
                        selected = n.entityUUID();
                        if (!tab.matches(n.state())) tab = ViewerModel.Tab.NPC;
                        break;
                    }
                });
            });
        });
    }

    /**
     * Remove the listed orphans; refused while citizen data files are locked.
     */
    private void cleanup() {
        if (!mayWrite()) return;
        List<NpcViewerEntry> orphans = ViewerModel.orphans(entries);
        if (orphans.isEmpty()) { mode = ViewerView.Mode.NONE; return; }
        // No removal is attempted while any data file is locked.
        if (lockedFiles() != null) {
            status = new ViewerView.Status(ViewerText.t("clean.locked", lockedFiles()), ViewerView.StatusKind.BAD);
            return;
        }
        World target = Universe.get().getWorld(worldName);
        World admin = adminWorld();
        if (target == null || admin == null) return;
        // Only the orphans of this scan are removed, even if a newer scan lists others.
        List<UUID> uuids = ViewerModel.uuids(orphans);
        runIn(target, () -> {
            int removed = citizenService.removeOrphanEntities(target, uuids);
            postBack(admin, () -> {
                mode = ViewerView.Mode.NONE;
                // A negative count from removeOrphanEntities is read as the data files being
                // locked.
                if (removed < 0) {
                    status = new ViewerView.Status(ViewerText.t("clean.locked", String.valueOf(lockedFiles())), ViewerView.StatusKind.BAD);
                    return;
                }
                if (selected != null && uuids.contains(selected)) selected = null;
                status = ok(ViewerText.t("status.cleaned", ViewerText.count("orphans", removed)));
                rescanLater(target.getName());
            });
        });
    }

    /** Rescan, but only if the admin is still looking at that world. */
    private void rescanLater(String world) {
        rescanLater(world, null);
    }

    private void rescanLater(String world, Runnable after) {
        // If the admin switched worlds meanwhile, nothing is rescanned.
        if (world.equalsIgnoreCase(worldName)) scan(world, after);
    }

    /** Run a task on another world's thread; report and return {@code false} if gone. */
    private boolean runIn(World world, Runnable task) {
        try {
            world.execute(task);
            return true;
        } catch (Exception e) {
            // The status is set on the calling thread, and the caller repaints it.
            status = new ViewerView.Status(ViewerText.t("status.world_gone", world.getName()), ViewerView.StatusKind.BAD);
            return false;
        }
    }

    /**
     * Stage the selection's portrait, or clear it; cleanup mode shows none.
     * Only re-sent when the subject changes.
     */
    private void updateStage(NpcViewerEntry sel) {
        NpcViewerEntry shown = mode == ViewerView.Mode.CLEANUP ? null : sel;
        UUID key = shown != null ? shown.entityUUID() : null;
        // Null-safe equality: the same subject, or still none, sends nothing.
        if (key == null ? stageFor == null : key.equals(stageFor)) return;
        stageFor = key;
        BuilderToolPrefabPreview packet = shown != null ? ViewerWorlds.portrait(shown, citizenService) : null;
        // False when no portrait could be built for the NPC.
        stageShown = packet != null;
        // Clear always goes first, so deselecting empties the stage too.
        DialogStagePackets.send(playerRef, DialogStagePackets.clear());
        if (packet != null) DialogStagePackets.send(playerRef, packet);
    }

    /**
     * Open another page in place of this one. Marks this page navigated so
     * {@code onDismiss} does not clear the stage again.
     */
    private void navigate(InteractiveCustomUIPage<?> page) {
        // Without a stored Ref the page stays open and nothing changes.
        if (storedRef == null || storedStore == null) return;
        navigated = true;
        // Marked closed at once so hand-backs still queued for this page stop repainting it.
        closed = true;
        // Clear before handing over — the next page decides what stands on the stage.
        DialogStagePackets.send(playerRef, DialogStagePackets.clear());
        player.getPageManager().openCustomPage(storedRef, storedStore, page);
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            super.onDismiss(ref, store);
        } catch (Exception e) {
            LOGGER.warning("NPC viewer super.onDismiss error: " + e.getMessage());
        }
        // After navigate the next page may already have staged its own portrait, so only a plain
        // dismiss clears the stage.
        boolean wasNavigated = navigated;
        closed = true;
        if (!wasNavigated) DialogStagePackets.send(playerRef, DialogStagePackets.clear());
    }

    private static ViewerView.Status ok(String text) {
        return new ViewerView.Status(text, ViewerView.StatusKind.OK);
    }

    private static String displayName(CitizenData c) {
        // A null or blank name falls back to the citizen id.
        return c.name != null && !c.name.isBlank() ? c.name : c.id;
    }
}
