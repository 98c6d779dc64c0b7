package com.draterel.core.citizen.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenOpResult;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.CitizenWorldMatch;
import com.draterel.core.citizen.CitizenWorldScope;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.joml.Vector3d;

/*
 * Editor environment of the NPC admin: viewer, world, position, language,
 * loaded worlds and the dialog/shop id sets, captured once.
 */
final class NpcEnv {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizen Admin");

    final CorePlugin plugin;
    final CitizenService svc;
    final PlayerRef viewer;
    final String adminName;
    final World world;
    final String worldName;      // display form (CitizenService.worldNameFor)
    final Vector3d pos;          // admin position, anchor for distances
    final float rotY;
    final String language;
    final boolean comma;         // NpcFormat.usesComma(language)
    final Set<String> dialogIds; // null when the DialogService is unavailable
    final Set<String> shopIds;
    final List<String> loadedWorlds; // currently loaded server worlds
    final boolean mayConsole;

    /**
     * A null refusal means the file is writable, so refusalKnown records which files were already
     * checked and keeps null results from being fetched again.
     */
    private final Map<String, CitizenOpResult> refusals = new HashMap<>();
    private final Map<String, Boolean> refusalKnown = new HashMap<>();

    private NpcEnv(CorePlugin plugin, PlayerRef viewer, World world, Vector3d pos, float rotY) {
        this.plugin = plugin;
        this.svc = plugin.getCitizenService();
        this.viewer = viewer;
        // Without a viewer the admin name is empty and mayConsole is false.
        this.adminName = viewer != null ? viewer.getUsername() : "";
        this.world = world;
        this.worldName = world != null ? CitizenService.worldNameFor(world) : "";
        this.pos = pos;
        this.rotY = rotY;
        this.language = language(viewer);
        this.comma = NpcFormat.usesComma(language);
        this.dialogIds = dialogIds(plugin);
        this.shopIds = shopIds(plugin);
        this.loadedWorlds = loadedWorlds();
        this.mayConsole = viewer != null && viewer.hasPermission("ks.core.admin.dialog.console");
    }

    /** Test constructor — no engine access, no viewer. */
    NpcEnv(String worldName, Vector3d pos, boolean comma,
           List<String> loadedWorlds, Set<String> dialogIds, Set<String> shopIds) {
        this.plugin = null;
        this.svc = null;
        this.viewer = null;
        this.adminName = "Admin";
        this.world = null;
        this.worldName = worldName;
        this.pos = pos;
        this.rotY = 0f;
        this.language = comma ? "de-DE" : "en-US";
        this.comma = comma;
        this.dialogIds = dialogIds;
        this.shopIds = shopIds;
        // The world list is copied, so later changes to the caller's list do not reach this env.
        this.loadedWorlds = List.copyOf(loadedWorlds);
        this.mayConsole = true;
    }

    /** Capture the viewer context; a missing/invalid entity ref keeps
     *  rotY 0 and pos null. */
    static NpcEnv capture(CorePlugin plugin, PlayerRef viewer, World world,
                          Ref<EntityStore> ref, Store<EntityStore> store) {
        Vector3d pos = null;
        float rotY = 0f;
        try {
            // The ref is checked for validity before reading its component.
            if (ref != null && store != null && ref.isValid()) {
                TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
                if (t != null && t.getPosition() != null) {
                    // The coordinates go into a new vector, so pos stays fixed at the capture
                    // position.
                    pos = new Vector3d(t.getPosition().x, t.getPosition().y, t.getPosition().z);
                    if (t.getRotation() != null) rotY = t.getRotation().y;
                }
            }
        } catch (Exception e) {
            LOGGER.fine("NPC admin: admin position not readable: " + e.getMessage());
        }
        return new NpcEnv(plugin, viewer, world, pos, rotY);
    }

    /** Admin UI language — the viewer's effective language ("en-US" default). */
    static String language(PlayerRef viewer) {
        try {
            String lang = KsLanguage.effective(viewer);
            return lang != null ? lang : "en-US";
        } catch (Exception | LinkageError e) {
            return "en-US";
        }
    }

    /** Save refusal, cached per source file — null = writable source. */
    CitizenOpResult refusal(CitizenData c) {
        // Results are keyed by source file label, so all NPCs from one file share a result, and it
        // is not read again for the life of this env.
        if (c == null) return null;
        String file = CitizenService.sourceFileLabel(c);
        if (!refusalKnown.containsKey(file)) {
            refusals.put(file, svc.saveRefusal(c));
            refusalKnown.put(file, Boolean.TRUE);
        }
        return refusals.get(file);
    }

    boolean locked(CitizenData c) {
        return refusal(c) != null;
    }

    /** A dialog service is available (id set not null). */
    boolean dialogsOn() {
        return dialogIds != null;
    }

    /** Last-modified time of the NPC's source file; null when it can't be
     *  resolved. */
    LocalDateTime fileChangedAt(CitizenData c) {
        // Without a service or NPC, or with a time of 0 or less, the result is null.
        long millis = svc != null && c != null ? svc.getFileModifiedAt(c) : 0L;
        return millis > 0 ? LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
                ZoneId.systemDefault()) : null;
    }

    /** List state: hidden beats everything; valid entity ref OR spawned
     *  UUID → ON; else OFF. */
    NpcListModel.State state(CitizenData c) {
        // c must not be null. Hidden wins even when the NPC is spawned.
        if (c.hideNpc) return NpcListModel.State.HIDDEN;
        // A spawned UUID counts as ON even when the entity ref is missing or invalid.
        if (c.spawnedEntityUUID != null
                || (c.entityRef != null && c.entityRef.isValid())) return NpcListModel.State.ON;
        return NpcListModel.State.OFF;
    }

    /// whether a world of this name is currently loaded
    boolean worldLoaded(String name) {
        if (name == null || name.isBlank()) return false;
        for (String w : loadedWorlds) {
            if (CitizenWorldMatch.matches(name, w)) return true;
        }
        return false;
    }

    boolean inMyWorld(CitizenData c) {
        return world != null && c.worldName != null
                && CitizenService.matchesWorld(c.worldName, world.getName());
    }

    /** Horizontal distance to the admin for the list column; null when there is
     *  no position anchor or the NPC isn't in this world. */
    Double distance(CitizenData c) {
        if (pos == null || !inMyWorld(c)) return null;
        double x, z;
        // the resolved position is only used when it belongs to this live world
        if (CitizenWorldScope.liveWorld(c) == world
                && (c.resolvedPosX != 0 || c.resolvedPosZ != 0)) {
            x = c.resolvedPosX;
            z = c.resolvedPosZ;
        } else if (!c.spawnRelative) {
            x = c.posX;
            z = c.posZ;
        } else {
            // Positions relative to spawn are computed by the service; if that throws, the
            // distance is null.
            try {
                Vector3d p = svc.resolvePosition(c, world);
                x = p.x;
                z = p.z;
            } catch (Exception e) {
                return null;
            }
        }
        // Only X and Z count: an offset of 3 in X and 4 in Z gives 5 whatever the height.
        return Math.hypot(x - pos.x, z - pos.z);
    }

    /** whether the NPC's live entity is in the admin's world instance */
    boolean liveHere(CitizenData c) {
        return world != null && CitizenWorldScope.liveWorld(c) == world;
    }

    // ---- dialog / shop id registries -------------------------------------
    private static Set<String> dialogIds(CorePlugin plugin) {
        DialogService ds = plugin.getDialogService();
        // Null, not an empty set, marks a missing dialog service; dialogsOn() relies on this.
        if (ds == null) return null;
        // Sorted and free of duplicates; the order here is case-sensitive.
        Set<String> out = new TreeSet<>();
        for (DialogTree t : ds.getAllDialogs()) {
            if (t != null && t.id != null) out.add(t.id);
        }
        return out;
    }

    private static Set<String> shopIds(CorePlugin plugin) {
        ShopService ss = plugin.getShopService();
        if (ss == null) return null;
        Set<String> out = new TreeSet<>();
        for (ShopConfig s : ss.getAllShops()) {
            if (s != null && s.id != null) out.add(s.id);
        }
        return out;
    }

    private static List<String> loadedWorlds() {
        // Names that differ only in case collapse into the first one added.
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            Universe universe = Universe.get();
            if (universe != null) {
                for (World w : universe.getWorlds().values()) {
                    if (w != null && w.getName() != null) out.add(w.getName());
                }
            }
        } catch (Exception e) {
            LOGGER.fine("NPC admin: world list not readable: " + e.getMessage());
        }
        // On failure the list holds whatever was collected before the error, possibly nothing.
        return new ArrayList<>(out);
    }

    /** Selectable world names: the stored names of the loaded worlds plus the
     *  world names of all existing citizens. */
    List<String> worldChoices() {
        // Loaded worlds are added first, so their stored name wins over a citizen's name that
        // differs only in case.
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String w : loadedWorlds) out.add(CitizenWorldMatch.storedWorldName(w));
        for (CitizenData c : svc.getAllCitizens()) {
            if (c.worldName != null && !c.worldName.isBlank()) out.add(c.worldName);
        }
        return new ArrayList<>(out);
    }

}
