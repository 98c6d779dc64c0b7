package com.draterel.core.citizen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.text.CitizenNames;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.shop.ShopService;
import com.draterel.core.util.ChunkLookup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * The NPC system's centre: the citizens loaded from the data directory's
 * files, their spawned entities and every change made to them.
 *
 * <p>Citizens live in {@code citizens.json} (the base file) and in any
 * {@code custom/*.json}; each file is {@code {"citizens":[...],
 * "disabled_base_ids":[...]}}. Saves go through {@link CitizenFileStore}: a
 * file that failed to load or changed on disk is never overwritten.</p>
 *
 * <p>Entity work (spawn, despawn, name tags) runs on the world's thread; the
 * citizen tick runs per populated world slice, see {@link CitizenWorldScope}.</p>
 */
public class CitizenService {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    /** The base file. */
    public static final String BASE_FILE = "citizens.json";
    static final String CUSTOM_DIR = "custom";
    private static final String CITIZENS = "citizens";
    private static final String DISABLED = "disabled_base_ids";
    /** Milliseconds between two citizen ticks. */
    static final long TICK_MS = 250;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final UUID NO_PLAYER = new UUID(0L, 0L);

    private static volatile CitizenService instance;

    private final CorePlugin plugin;
    private final Path dataDir;
    private final Path baseFile;
    private final Path customDir;
    private final CitizenFileStore store;
    private final CitizenSkinManager skinManager;
    final CitizenSpawner spawner;
    final CitizenInteractions interactions;

    private final Map<String, CitizenData> citizens = new LinkedHashMap<>();
    /** Per file: the disabled base ids and the entries kept as written (disabled citizens). */
    private final Map<Path, List<String>> disabledIds = new ConcurrentHashMap<>();
    private final Map<Path, List<JsonObject>> keptEntries = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    private final List<CitizenReferenceProvider> referenceProviders = new CopyOnWriteArrayList<>();
    private volatile CitizenBankHandler bankHandler;
    private volatile CitizenDialogInterceptor dialogInterceptor;

    /** Waypoint recordings by admin. */
    private final Map<UUID, Recording> recordings = new ConcurrentHashMap<>();

    private ScheduledFuture<?> tickTask;

    /** An admin's open waypoint recording. */
    record Recording(String citizenId, List<CitizenData.WaypointData> points) {
    }

    public CitizenService(CorePlugin plugin) {
        this.plugin = plugin;
        this.dataDir = plugin.getDataDirectory();
        this.baseFile = dataDir.resolve(BASE_FILE);
        this.customDir = dataDir.resolve(CUSTOM_DIR);
        this.store = new CitizenFileStore(dataDir.resolve("backups"));
        this.store.setBlockedWriteListener(this::tellAdmins);
        this.skinManager = new CitizenSkinManager(dataDir.resolve("skin_cache.json"), store);
        this.spawner = new CitizenSpawner(this);
        this.interactions = new CitizenInteractions(this, plugin);
        instance = this;
        loadFiles();
    }

    public static CitizenService getInstance() {
        return instance;
    }

    // ====================================================================
    // Lifecycle
    // ====================================================================

    /** Spawns the citizens into the loaded worlds, registers the events and schedules the tick. */
    public void start() {
        interactions.register(plugin.getEventRegistry());
        spawnAll();
        tickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(this::tick,
                TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops the tick and removes every spawned citizen entity. */
    public void shutdown() {
        if (tickTask != null) {
            tickTask.cancel(false);
            tickTask = null;
        }
        interactions.shutdown();
        for (CitizenData c : getAllCitizens()) {
            World w = CitizenWorldScope.liveWorld(c);
            if (w != null) spawner.despawn(c, w);
        }
        recordings.clear();
        if (instance == this) instance = null;
    }

    /**
     * One tick: spawn citizens whose world came up, then run each populated
     * world's slice (movement, proximity, name tags) on that world's thread.
     */
    private void tick() {
        try {
            spawner.spawnMissing(getAllCitizens());
            for (CitizenWorldScope.WorldSlice slice
                    : CitizenWorldScope.slices(getAllCitizens(), plugin.getOnlinePlayers())) {
                slice.world().execute(() -> interactions.tick(slice.onThread()));
            }
        } catch (Exception e) {
            LOGGER.warning("Citizen tick failed: " + e);
        }
    }

    // ====================================================================
    // Static helpers
    // ====================================================================

    /**
     * Whether a citizen stored under {@code citizenWorld} belongs in the world
     * {@code worldName}: the same name (any case, '/' as '-'), or an instance copy of it
     * while the world itself is not loaded.
     */
    public static boolean matchesWorld(String citizenWorld, String worldName) {
        return CitizenWorldMatch.matches(citizenWorld, worldName, CitizenService::isLoadedWorld);
    }

    private static boolean isLoadedWorld(String name) {
        Universe u = Universe.get();
        if (u == null || name == null) return false;
        for (String w : u.getWorlds().keySet()) {
            if (CitizenWorldMatch.safeName(w).equalsIgnoreCase(CitizenWorldMatch.safeName(name))) return true;
        }
        return false;
    }

    /** The citizen's file as shown to admins: {@code citizens.json} or {@code custom/<file>}. */
    public static String sourceFileLabel(CitizenData c) {
        return c == null || c.customSourceFile == null ? BASE_FILE : CUSTOM_DIR + "/" + c.customSourceFile;
    }

    /** The name a citizen placed in {@code world} is stored under (the template for an instance copy). */
    public static String worldNameFor(World world) {
        return world == null ? null : CitizenWorldMatch.storedWorldName(world.getName());
    }

    // ====================================================================
    // Reads
    // ====================================================================

    /** The live citizen, or {@code null}. */
    public CitizenData getCitizen(String id) {
        if (id == null) return null;
        synchronized (citizens) {
            return citizens.get(id);
        }
    }

    /** Every citizen, in load order. */
    public List<CitizenData> getAllCitizens() {
        synchronized (citizens) {
            return new ArrayList<>(citizens.values());
        }
    }

    /** A detached deep copy of the citizen, or {@code null}. */
    public CitizenData snapshot(String id) {
        return CitizenSnapshots.copy(getCitizen(id));
    }

    /** The citizen whose spawned entity has this UUID, or {@code null}. */
    public CitizenData getCitizenByUUID(UUID uuid) {
        if (uuid == null) return null;
        for (CitizenData c : getAllCitizens()) {
            if (uuid.equals(c.spawnedEntityUUID)) return c;
        }
        return null;
    }

    /** The citizen whose entity is {@code ref}, or {@code null}. */
    CitizenData getCitizenByRef(Ref<EntityStore> ref) {
        if (ref == null) return null;
        for (CitizenData c : getAllCitizens()) {
            if (ref.equals(c.entityRef)) return c;
        }
        return null;
    }

    /** Bumped on every change of any citizen. */
    public long getCitizenGeneration() {
        return generation.get();
    }

    public Iterable<CitizenData> citizensWithDialog(String dialogId) {
        List<CitizenData> out = new ArrayList<>();
        if (dialogId == null) return out;
        for (CitizenData c : getAllCitizens()) {
            if (c.dialogs == null) continue;
            for (CitizenData.ConditionalDialog d : c.dialogs) {
                if (d != null && dialogId.equals(d.dialogId)) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    /** Citizens that open ({@code shopId}) or sell for ({@code sellShopId}) the shop. */
    public Iterable<CitizenData> citizensWithShop(String shopId) {
        List<CitizenData> out = new ArrayList<>();
        if (shopId == null) return out;
        for (CitizenData c : getAllCitizens()) {
            if (shopId.equals(c.shopId) || shopId.equals(c.sellShopId)) out.add(c);
        }
        return out;
    }

    /** The world the citizen is in: its entity's world, else a loaded world matching its stored name. */
    public World findCitizenWorld(CitizenData c) {
        if (c == null) return null;
        World live = CitizenWorldScope.liveWorld(c);
        if (live != null) return live;
        Universe u = Universe.get();
        if (u == null || c.worldName == null) return null;
        for (World w : u.getWorlds().values()) {
            if (w.getName().equalsIgnoreCase(c.worldName)) return w;
        }
        for (World w : u.getWorlds().values()) {
            if (matchesWorld(c.worldName, w.getName())) return w;
        }
        return null;
    }

    /** The spawn position in {@code world}; relative positions are added to the world spawn. */
    public Vector3d resolvePosition(CitizenData c, World world) {
        if (!c.spawnRelative || world == null) return new Vector3d(c.posX, c.posY, c.posZ);
        Transform spawn = null;
        try {
            spawn = ChunkLookup.spawnPointNow(world.getWorldConfig().getSpawnProvider(), world, NO_PLAYER);
        } catch (Exception e) {
            LOGGER.fine("World spawn of " + world.getName() + " not readable: " + e.getMessage());
        }
        Vector3d base = spawn != null && spawn.getPosition() != null ? spawn.getPosition() : new Vector3d();
        return new Vector3d(base.x + c.posX, base.y + c.posY, base.z + c.posZ);
    }

    /** The NPC component of the citizen's live entity, or {@code null}. */
    public NPCEntity getNpcEntity(String id) {
        CitizenData c = getCitizen(id);
        Ref<EntityStore> ref = c != null ? c.entityRef : null;
        if (ref == null || !ref.isValid()) return null;
        return ref.getStore().getComponent(ref, NPCEntity.getComponentType());
    }

    /** The entity UUIDs of all spawned citizens: these are never orphans. */
    public Set<UUID> getProtectedNpcUuids() {
        Set<UUID> out = new HashSet<>();
        for (CitizenData c : getAllCitizens()) {
            if (c.spawnedEntityUUID != null) out.add(c.spawnedEntityUUID);
        }
        return out;
    }

    /** Completeness hints, checked against the loaded worlds, dialogs and shops. */
    public List<CitizenHints.Hint> hints(CitizenData c) {
        DialogService dialogs = plugin.getDialogService();
        ShopService shops = plugin.getShopService();
        return CitizenHints.compute(c,
                name -> findWorldByName(name) != null,
                id -> dialogs == null || dialogs.getDialog(id) != null,
                id -> shops == null || shops.getShop(id) != null);
    }

    private static World findWorldByName(String name) {
        Universe u = Universe.get();
        if (u == null || name == null) return null;
        for (World w : u.getWorlds().values()) {
            if (matchesWorld(name, w.getName())) return w;
        }
        return null;
    }

    /** Everything that refers to the citizen id: commands of other citizens, quest profiles, other mods. */
    public List<CitizenReference> findReferences(String id) {
        List<CitizenReference> out = new ArrayList<>();
        if (id == null) return out;
        List<CitizenData> all = getAllCitizens();
        for (String other : CitizenReferences.commandMentions(id, all)) {
            if (other.equals(id)) continue;
            out.add(new CitizenReference(sourceFileLabel(getCitizen(other)), other,
                    text("citizen.op.ref_command"), false));
        }
        for (CitizenReferences.QuestProfileHit hit : CitizenReferences.questProfiles(id, questProfileDir())) {
            out.add(new CitizenReference(CitizenReferences.QUEST_PROFILE_FOLDER, hit.fileName(),
                    text("citizen.op.ref_quests", hit.questCount()), true));
        }
        for (CitizenReferenceProvider provider : referenceProviders) {
            try {
                List<CitizenReference> found = provider.find(id);
                if (found != null) out.addAll(found);
            } catch (Exception e) {
                LOGGER.warning("A citizen reference provider failed: " + e);
            }
        }
        return out;
    }

    private Path questProfileDir() {
        return dataDir.resolve(CitizenReferences.QUEST_PROFILE_FOLDER);
    }

    public CitizenSkinManager getSkinManager() {
        return skinManager;
    }

    /** Last-modified time of the citizen's file in millis, 0 when unknown. */
    public long getFileModifiedAt(CitizenData c) {
        try {
            Path file = fileOf(c);
            return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    // ====================================================================
    // Hooks of other mods
    // ====================================================================

    /** The bank opened by citizens with banking; {@code null} removes it. */
    public void setBankHandler(CitizenBankHandler handler) {
        this.bankHandler = handler;
    }

    public CitizenBankHandler getBankHandler() {
        return bankHandler;
    }

    /** A backend that takes over citizen dialogs; {@code null} removes it. */
    public void setDialogInterceptor(CitizenDialogInterceptor interceptor) {
        this.dialogInterceptor = interceptor;
    }

    public CitizenDialogInterceptor getDialogInterceptor() {
        return dialogInterceptor;
    }

    /** Adds a source of references (shown before a rename or delete). */
    public void addReferenceProvider(CitizenReferenceProvider provider) {
        if (provider != null) referenceProviders.add(provider);
    }

    public void removeReferenceProvider(CitizenReferenceProvider provider) {
        referenceProviders.remove(provider);
    }

    // ====================================================================
    // Files
    // ====================================================================

    private Path fileOf(CitizenData c) {
        return c == null || c.customSourceFile == null ? baseFile : customDir.resolve(c.customSourceFile);
    }

    /** Names of the write-locked files (failed to load). */
    public List<String> getLockedFileNames() {
        return store.lockedFileNames();
    }

    /** Why a save of the citizen's file would be refused, or {@code null}. */
    public CitizenOpResult saveRefusal(CitizenData c) {
        Path file = fileOf(c);
        if (store.writeBlockReason(file) == null) return null;
        return store.isLocked(file)
                ? CitizenOpResult.fail(CitizenOpResult.Status.FILE_LOCKED, "citizen.op.file_locked", sourceFileLabel(c))
                : CitizenOpResult.fail(CitizenOpResult.Status.FILE_LOCKED, "citizen.op.file_changed", sourceFileLabel(c));
    }

    /** The store's text on why the citizen's file is not written, or {@code null}. */
    public String getSaveBlockReason(CitizenData c) {
        return store.writeBlockReason(fileOf(c));
    }

    /** Why no new citizen can be created (the base file is blocked), or {@code null}. */
    public CitizenOpResult newCitizenRefusal() {
        return saveRefusal(null);
    }

    /** Why {@code id} cannot be used for a new citizen, or {@code null}. */
    public CitizenOpResult checkNewId(String id) {
        if (!CitizenIds.isValid(id)) {
            return CitizenOpResult.fail(CitizenOpResult.Status.INVALID_ID, "citizen.op.invalid_id", id != null ? id : "");
        }
        if (getCitizen(id) != null) {
            return CitizenOpResult.fail(CitizenOpResult.Status.ID_TAKEN, "citizen.op.id_taken", id);
        }
        return null;
    }

    /** Reloads every citizen file and respawns all citizens in the loaded worlds. */
    public void reloadAllWorlds() {
        for (CitizenData c : getAllCitizens()) {
            World w = CitizenWorldScope.liveWorld(c);
            if (w != null) spawner.despawn(c, w);
        }
        spawner.clearWaiting();
        loadFiles();
        spawnAll();
    }

    private void spawnAll() {
        for (CitizenData c : getAllCitizens()) {
            World w = findCitizenWorld(c);
            if (w != null) spawner.spawn(c, w);
        }
    }

    /**
     * Reads the base file and the custom files. A file that cannot be read is
     * locked and its citizens keep their last loaded state; rejected entries
     * (bad or duplicate id) are dropped and the file is rebuilt, its original
     * copied aside.
     */
    private void loadFiles() {
        List<Path> files = new ArrayList<>();
        files.add(baseFile);
        if (Files.isDirectory(customDir)) {
            List<Path> custom = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(customDir, "*.json")) {
                for (Path p : ds) custom.add(p);
            } catch (IOException e) {
                LOGGER.warning("Could not list " + customDir + ": " + e.getMessage());
            }
            custom.sort(null);
            files.addAll(custom);
        }
        Map<String, CitizenData> loaded = new LinkedHashMap<>();
        Map<Path, List<CitizenData>> byFile = new LinkedHashMap<>();
        Map<Path, String> rejected = new LinkedHashMap<>();
        Set<Path> locked = new HashSet<>();
        Set<String> disabled = new HashSet<>();
        for (Path file : files) {
            String custom = file.equals(baseFile) ? null : file.getFileName().toString();
            List<CitizenData> list = new ArrayList<>();
            try {
                byte[] raw = store.read(file);
                disabledIds.remove(file);
                keptEntries.remove(file);
                if (raw != null) {
                    JsonElement root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                    if (!root.isJsonObject()) throw new IllegalStateException("not a JSON object");
                    JsonObject obj = root.getAsJsonObject();
                    List<String> dis = new ArrayList<>();
                    if (obj.has(DISABLED)) {
                        for (JsonElement e : obj.getAsJsonArray(DISABLED)) dis.add(e.getAsString());
                    }
                    disabledIds.put(file, dis);
                    disabled.addAll(dis);
                    JsonArray entries = obj.has(CITIZENS) ? obj.getAsJsonArray(CITIZENS) : new JsonArray();
                    for (JsonElement e : entries) {
                        CitizenData c = GSON.fromJson(e, CitizenData.class);
                        if (c == null || !CitizenIds.isValid(c.id)) {
                            rejected.put(file, "invalid id " + (c != null ? c.id : null));
                            continue;
                        }
                        c.migrateCommands();
                        c.customSourceFile = custom;
                        if (c.scale <= 0f) c.scale = 1.0f;
                        list.add(c);
                    }
                }
            } catch (Exception e) {
                store.lock(file, e.getClass().getSimpleName() + ": " + e.getMessage());
                locked.add(file);
                // Keep what this file had before.
                for (CitizenData c : getAllCitizens()) {
                    if (fileOf(c).equals(file)) list.add(c);
                }
            }
            byFile.put(file, list);
        }
        // Base citizens listed as disabled are kept in their file, not loaded.
        for (Map.Entry<Path, List<CitizenData>> e : byFile.entrySet()) {
            Path file = e.getKey();
            List<CitizenData> active = new ArrayList<>();
            for (CitizenData c : e.getValue()) {
                if (!locked.contains(file) && file.equals(baseFile) && disabled.contains(c.id)) {
                    keptEntries.computeIfAbsent(file, k -> new ArrayList<>())
                            .add(GSON.toJsonTree(c).getAsJsonObject());
                    continue;
                }
                if (loaded.containsKey(c.id)) {
                    rejected.put(file, "duplicate id " + c.id);
                    continue;
                }
                loaded.put(c.id, c);
                active.add(c);
            }
            e.setValue(active);
        }
        synchronized (citizens) {
            citizens.clear();
            citizens.putAll(loaded);
        }
        for (Map.Entry<Path, List<CitizenData>> e : byFile.entrySet()) {
            Path file = e.getKey();
            if (locked.contains(file)) continue;
            if (rejected.containsKey(file)) {
                store.preserveCorrupt(file, rejected.get(file));
                store.setBaseline(file, null);
                store.write(file, serialize(file));
            } else if (Files.exists(file)) {
                store.setBaseline(file, serialize(file));
            }
        }
        generation.incrementAndGet();
        LOGGER.info("Loaded " + loaded.size() + " citizens from " + files.size() + " file(s)"
                + (locked.isEmpty() ? "" : ", locked: " + store.lockedFileNames()));
    }

    /** The content of one file: its citizens, its kept entries and its disabled ids. */
    private String serialize(Path file) {
        JsonObject root = new JsonObject();
        JsonArray list = new JsonArray();
        for (CitizenData c : getAllCitizens()) {
            if (fileOf(c).equals(file)) list.add(GSON.toJsonTree(c));
        }
        for (JsonObject kept : keptEntries.getOrDefault(file, List.of())) list.add(kept);
        root.add(CITIZENS, list);
        List<String> dis = disabledIds.get(file);
        if (dis != null && !dis.isEmpty()) {
            JsonArray arr = new JsonArray();
            dis.forEach(arr::add);
            root.add(DISABLED, arr);
        }
        return GSON.toJson(root);
    }

    /** Writes the citizen's file; {@code null} when saved, else the refusal. */
    private CitizenOpResult save(CitizenData c) {
        Path file = fileOf(c);
        CitizenFileStore.WriteResult r = store.write(file, serialize(file));
        generation.incrementAndGet();
        return switch (r) {
            case WRITTEN, UNCHANGED -> null;
            case BLOCKED_LOCKED -> CitizenOpResult.fail(CitizenOpResult.Status.FILE_LOCKED,
                    "citizen.op.file_locked", sourceFileLabel(c));
            case BLOCKED_CHANGED_ON_DISK -> CitizenOpResult.fail(CitizenOpResult.Status.FILE_LOCKED,
                    "citizen.op.file_changed", sourceFileLabel(c));
            case FAILED -> CitizenOpResult.fail(CitizenOpResult.Status.FAILED,
                    "citizen.op.save_failed", sourceFileLabel(c));
        };
    }

    /** A blocked save is told to the online NPC admins. */
    private void tellAdmins(String fileName, String message) {
        for (Player p : plugin.getOnlinePlayers()) {
            PlayerRef ref = p.getPlayerRef();
            if (ref != null && CitizenAdminAccess.mayWrite(ref)) {
                ref.sendMessage(Message.raw("[NPC] " + message).color("#FF5555"));
            }
        }
    }

    // ====================================================================
    // Mutations
    // ====================================================================

    /**
     * Applies a whole snapshot to the live citizen (or re-creates a deleted
     * one), saves its file and respawns or refreshes the entity as the change
     * needs. {@code world} is where the admin is; the citizen spawns there
     * when that world is (a copy of) its own.
     */
    public synchronized CitizenOpResult restore(CitizenData snapshot, World world) {
        if (snapshot == null || !CitizenIds.isValid(snapshot.id)) {
            return CitizenOpResult.fail(CitizenOpResult.Status.INVALID_ID, "citizen.op.invalid_id",
                    snapshot != null && snapshot.id != null ? snapshot.id : "");
        }
        CitizenData live = getCitizen(snapshot.id);
        if (live == null) {
            CitizenData created = CitizenSnapshots.copy(snapshot);
            CitizenOpResult refused = saveRefusal(created);
            if (refused != null) return refused;
            put(created);
            CitizenOpResult failed = save(created);
            if (failed != null) {
                remove(created.id);
                return failed;
            }
            return spawnNote(created, world);
        }
        CitizenOpResult refused = saveRefusal(live);
        if (refused != null) return refused;
        CitizenData before = CitizenSnapshots.copy(live);
        CitizenSnapshots.copySavedFieldsInto(snapshot, live);
        CitizenOpResult failed = save(live);
        if (failed != null) {
            CitizenSnapshots.copySavedFieldsInto(before, live);
            return failed;
        }
        if (CitizenSnapshots.needsRespawn(before, live)) {
            World old = CitizenWorldScope.liveWorld(live);
            if (old != null) spawner.despawn(live, old);
            if (live.hideNpc) return CitizenOpResult.ok(live);
            return spawnNote(live, world);
        }
        if (CitizenSnapshots.needsNametagRefresh(before, live)) refreshNametag(live);
        return CitizenOpResult.ok(live);
    }

    /** Spawns the citizen in {@code preferred} (when it matches) or its own world; notes an unloaded world. */
    private CitizenOpResult spawnNote(CitizenData c, World preferred) {
        if (c.hideNpc) return CitizenOpResult.ok(c);
        World target = preferred != null && matchesWorld(c.worldName, preferred.getName())
                ? preferred : findCitizenWorld(c);
        if (target == null) {
            return CitizenOpResult.ok(c, "citizen.op.world_not_loaded", c.worldName != null ? c.worldName : "");
        }
        spawner.spawn(c, target);
        return CitizenOpResult.ok(c);
    }

    /** Adds a new citizen to the base file and spawns it. */
    public synchronized CitizenOpResult createCitizen(CitizenData data, World world) {
        if (data == null) return CitizenOpResult.fail(CitizenOpResult.Status.FAILED, "citizen.op.save_failed", BASE_FILE);
        CitizenOpResult bad = checkNewId(data.id);
        if (bad != null) return bad;
        CitizenOpResult refused = newCitizenRefusal();
        if (refused != null) return refused;
        CitizenData c = CitizenSnapshots.copy(data);
        c.customSourceFile = null;
        if (c.createdAt == 0) c.createdAt = System.currentTimeMillis();
        put(c);
        CitizenOpResult failed = save(c);
        if (failed != null) {
            remove(c.id);
            return failed;
        }
        return spawnNote(c, world);
    }

    /** Removes the citizen from its file and its entity from the world. */
    public synchronized CitizenOpResult deleteCitizen(String id, World world) {
        CitizenData c = getCitizen(id);
        if (c == null) return CitizenOpResult.notFound(id);
        CitizenOpResult refused = saveRefusal(c);
        if (refused != null) return refused;
        remove(id);
        CitizenOpResult failed = save(c);
        if (failed != null) {
            put(c);
            return failed;
        }
        World live = CitizenWorldScope.liveWorld(c);
        if (live != null) spawner.despawn(c, live);
        spawner.forgetWaiting(id);
        interactions.forget(id);
        return CitizenOpResult.ok(c);
    }

    /**
     * Gives the citizen a new id. Its name translations and the quest profiles
     * keyed on it follow; the returned references are those of the old id.
     */
    public synchronized CitizenRenameResult renameCitizenWithReferences(String oldId, String newId) {
        CitizenData c = getCitizen(oldId);
        if (c == null) return new CitizenRenameResult(CitizenOpResult.notFound(oldId), List.of());
        CitizenOpResult bad = checkNewId(newId);
        if (bad != null) return new CitizenRenameResult(bad, List.of());
        CitizenOpResult refused = saveRefusal(c);
        if (refused != null) return new CitizenRenameResult(refused, List.of());
        List<CitizenReference> refs = findReferences(oldId);

        World live = CitizenWorldScope.liveWorld(c);
        if (live != null) spawner.despawn(c, live);
        synchronized (citizens) {
            Map<String, CitizenData> copy = new LinkedHashMap<>(citizens);
            citizens.clear();
            for (Map.Entry<String, CitizenData> e : copy.entrySet()) {
                citizens.put(e.getKey().equals(oldId) ? newId : e.getKey(), e.getValue());
            }
        }
        c.id = newId;
        CitizenOpResult failed = save(c);
        if (failed != null) {
            synchronized (citizens) {
                citizens.remove(newId);
                c.id = oldId;
                citizens.put(oldId, c);
            }
            if (live != null) spawner.spawn(c, live);
            return new CitizenRenameResult(failed, refs);
        }
        CitizenNames.moveTranslations(oldId, newId);
        relinkQuestProfiles(oldId, newId);
        interactions.forget(oldId);
        recordings.replaceAll((admin, r) -> r.citizenId().equals(oldId) ? new Recording(newId, r.points()) : r);
        World target = live != null ? live : findCitizenWorld(c);
        if (target != null && !c.hideNpc) spawner.spawn(c, target);
        return new CitizenRenameResult(CitizenOpResult.ok(c), refs);
    }

    /** Re-keys the quest profiles of {@code oldId} onto {@code newId}. */
    CitizenRelinkResult relinkQuestProfiles(String oldId, String newId) {
        List<String> changed = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Path dir = questProfileDir();
        for (CitizenReferences.QuestProfileHit hit : CitizenReferences.questProfiles(oldId, dir)) {
            Path file = dir.resolve(hit.fileName());
            try {
                JsonObject obj = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                obj.addProperty("citizenId", newId);
                CitizenFileStore.writeAtomic(file, GSON.toJson(obj));
                changed.add(hit.fileName());
            } catch (Exception e) {
                LOGGER.warning("Could not re-key quest profile " + hit.fileName() + ": " + e.getMessage());
                refused.add(hit.fileName());
            }
        }
        return new CitizenRelinkResult(changed, refused);
    }

    /** Places the citizen in {@code world} at {@code pos} and respawns it there. */
    public CitizenOpResult moveCitizen(String id, World world, Vector3d pos, float rotY) {
        return moveCitizen(id, world, pos, rotY, true);
    }

    /**
     * Stores a new place for the citizen. With {@code respawn} false the
     * entity already stands there (it was summoned) and is left alone.
     */
    public synchronized CitizenOpResult moveCitizen(String id, World world, Vector3d pos, float rotY, boolean respawn) {
        CitizenData c = getCitizen(id);
        if (c == null) return CitizenOpResult.notFound(id);
        if (world == null || pos == null) {
            return CitizenOpResult.fail(CitizenOpResult.Status.NOT_ALLOWED, "citizen.op.no_position", id);
        }
        CitizenData target = CitizenSnapshots.copy(c);
        target.worldName = worldNameFor(world);
        target.posX = pos.x;
        target.posY = pos.y;
        target.posZ = pos.z;
        target.rotY = rotY;
        target.spawnRelative = false;
        if (respawn) return restore(target, world);
        CitizenOpResult refused = saveRefusal(c);
        if (refused != null) return refused;
        CitizenData before = CitizenSnapshots.copy(c);
        CitizenSnapshots.copySavedFieldsInto(target, c);
        CitizenOpResult failed = save(c);
        if (failed != null) {
            CitizenSnapshots.copySavedFieldsInto(before, c);
            return failed;
        }
        c.resolvedPosX = pos.x;
        c.resolvedPosY = pos.y;
        c.resolvedPosZ = pos.z;
        return CitizenOpResult.ok(c);
    }

    /** Hides (despawns) or shows (spawns) the citizen; it stays in its file either way. */
    public synchronized CitizenOpResult setHidden(String id, boolean hidden) {
        CitizenData c = getCitizen(id);
        if (c == null) return CitizenOpResult.notFound(id);
        CitizenData target = CitizenSnapshots.copy(c);
        target.hideNpc = hidden;
        return restore(target, null);
    }

    /** Links the shop the citizen opens; {@code null} unlinks it. */
    public synchronized CitizenOpResult setShop(String id, String shopId) {
        CitizenData c = getCitizen(id);
        if (c == null) return CitizenOpResult.notFound(id);
        CitizenData target = CitizenSnapshots.copy(c);
        target.shopId = shopId != null && !shopId.isBlank() ? shopId : null;
        return restore(target, null);
    }

    /** Moves every citizen's shop and sell-shop link from {@code oldId} to {@code newId}. */
    public synchronized CitizenRelinkResult relinkShop(String oldId, String newId) {
        List<String> changed = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (CitizenData c : citizensWithShop(oldId)) {
            CitizenData target = CitizenSnapshots.copy(c);
            if (oldId.equals(target.shopId)) target.shopId = newId;
            if (oldId.equals(target.sellShopId)) target.sellShopId = newId;
            if (restore(target, null).ok()) changed.add(c.id);
            else refused.add(c.id);
        }
        return new CitizenRelinkResult(changed, refused);
    }

    /** Removes every link of the citizen to {@code dialogId}. */
    public synchronized CitizenOpResult removeDialog(String citizenId, String dialogId) {
        CitizenData c = getCitizen(citizenId);
        if (c == null) return CitizenOpResult.notFound(citizenId);
        CitizenData target = CitizenSnapshots.copy(c);
        if (target.dialogs != null) {
            target.dialogs.removeIf(d -> d != null && Objects.equals(dialogId, d.dialogId));
            if (target.dialogs.isEmpty()) target.dialogs = null;
        }
        return restore(target, null);
    }

    // ====================================================================
    // Adoption and orphans (on the world's thread)
    // ====================================================================

    /** A free id suggested for adopting the entity, or {@code null} when it is gone. */
    public String suggestAdoptId(World world, UUID entityUuid) {
        CitizenAdoption.EntityFacts facts = spawner.facts(world, entityUuid);
        if (facts == null) return null;
        return CitizenIds.unique(CitizenAdoption.suggestId(facts), id -> getCitizen(id) != null);
    }

    /**
     * Turns a non-citizen NPC entity into a citizen with the given id, in its
     * place; the old entity is replaced by the citizen's own.
     *
     * @param name the citizen's name, {@code null} for the one read off the entity
     */
    public synchronized CitizenOpResult adoptEntity(World world, UUID entityUuid, String id, String name) {
        CitizenOpResult bad = checkNewId(id);
        if (bad != null) return bad;
        CitizenOpResult refused = newCitizenRefusal();
        if (refused != null) return refused;
        Ref<EntityStore> ref = world.getEntityRef(entityUuid);
        CitizenAdoption.EntityFacts facts = spawner.facts(world, entityUuid);
        if (ref == null || facts == null) return CitizenOpResult.notFound(entityUuid.toString());
        CitizenData c = CitizenAdoption.toCitizen(facts);
        c.id = id;
        if (name != null && !name.isBlank()) c.name = name.trim();
        c.worldName = worldNameFor(world);
        TransformComponent t = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        if (t != null && t.getPosition() != null) {
            c.posX = t.getPosition().x;
            c.posY = t.getPosition().y;
            c.posZ = t.getPosition().z;
            if (t.getRotation() != null) c.rotY = t.getRotation().y;
        }
        c.createdAt = System.currentTimeMillis();
        put(c);
        CitizenOpResult failed = save(c);
        if (failed != null) {
            remove(id);
            return failed;
        }
        ref.getStore().removeEntity(ref, com.hypixel.hytale.component.RemoveReason.REMOVE);
        spawner.spawn(c, world);
        return CitizenOpResult.ok(c);
    }

    /**
     * Removes left-over citizen-role entities no citizen owns. Refused (−1)
     * while a citizen file is locked: its NPCs may be the owners.
     */
    public int removeOrphanEntities(World world, List<UUID> uuids) {
        if (store.anyLocked()) return -1;
        Set<UUID> owned = getProtectedNpcUuids();
        int removed = 0;
        for (UUID uuid : uuids) {
            if (owned.contains(uuid)) continue;
            Ref<EntityStore> ref = world.getEntityRef(uuid);
            if (ref == null || !ref.isValid()) continue;
            NPCEntity npc = ref.getStore().getComponent(ref, NPCEntity.getComponentType());
            if (npc == null || !CitizenAdoption.isOrphan(npc.getRoleName())) continue;
            ref.getStore().removeEntity(ref, com.hypixel.hytale.component.RemoveReason.REMOVE);
            removed++;
        }
        return removed;
    }

    // ====================================================================
    // Live entities
    // ====================================================================

    /** Removes the citizen's entity from {@code world}; the citizen stays. */
    public void despawnCitizen(CitizenData c, World world) {
        if (c != null && world != null) spawner.despawn(c, world);
    }

    /** Respawns the citizen in {@code world} when it is its own, else in its own loaded world. */
    public boolean respawnInOwnWorld(CitizenData c, World world) {
        if (c == null || c.hideNpc) return false;
        World target = world != null && matchesWorld(c.worldName, world.getName()) ? world : findCitizenWorld(c);
        if (target == null) return false;
        World old = CitizenWorldScope.liveWorld(c);
        if (old != null) spawner.despawn(c, old);
        spawner.forgetWaiting(c.id);
        spawner.spawn(c, target);
        return true;
    }

    /** Sets the name tag of the citizen's entity again (name, format or translations changed). */
    public void refreshNametag(CitizenData c) {
        if (c == null) return;
        World w = CitizenWorldScope.liveWorld(c);
        if (w != null) spawner.onWorld(w, () -> spawner.applyNametag(c, w));
    }

    /** Refreshes every citizen's name tag (the server language changed). */
    public void refreshAllNametags() {
        for (CitizenData c : getAllCitizens()) refreshNametag(c);
    }

    /** Sends the name tags of the citizens in {@code world} to its players again. */
    public void resendNametags(World world) {
        if (world == null) return;
        spawner.onWorld(world, () -> spawner.sendNametags(world, getAllCitizens(), world.getPlayerRefs()));
    }

    /**
     * Starts recording waypoints for the citizen: {@code /kscitizen wpadd},
     * {@code wpundo} and {@code wpdone} then work on the admin's recording,
     * which starts from the citizen's current path.
     */
    public void startWaypointRecording(UUID admin, String id, Player player, PlayerRef playerRef) {
        CitizenData c = getCitizen(id);
        if (admin == null || c == null) return;
        List<CitizenData.WaypointData> points = new ArrayList<>();
        if (c.waypoints != null) {
            for (CitizenData.WaypointData w : c.waypoints) {
                if (w != null) points.add(new CitizenData.WaypointData(w.x, w.y, w.z, w.rotY, w.pauseTime));
            }
        }
        recordings.put(admin, new Recording(id, points));
        LOGGER.info((playerRef != null ? playerRef.getUsername() : admin) + " records waypoints for " + id);
    }

    /** The admin's open recording, or {@code null}. */
    Recording recording(UUID admin) {
        return admin != null ? recordings.get(admin) : null;
    }

    /** Ends the admin's recording without storing it. */
    void endRecording(UUID admin) {
        if (admin != null) recordings.remove(admin);
    }

    /** Lets the citizen walk on after a shop or other window opened by talking to it was closed. */
    public void resumeMovement(String citizenId) {
        interactions.resume(citizenId);
    }

    /** Per-player cleanup when a player leaves. */
    public void playerLeft(UUID playerId) {
        if (playerId == null) return;
        recordings.remove(playerId);
        interactions.playerLeft(playerId);
    }

    // ====================================================================
    // Internals
    // ====================================================================

    private void put(CitizenData c) {
        synchronized (citizens) {
            citizens.put(c.id, c);
        }
        generation.incrementAndGet();
    }

    private void remove(String id) {
        synchronized (citizens) {
            citizens.remove(id);
        }
        generation.incrementAndGet();
    }

    static String text(String key, Object... args) {
        return com.draterel.core.i18n.CoreI18n.getInstance().get(key, args);
    }
}
