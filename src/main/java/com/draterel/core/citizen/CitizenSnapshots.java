package com.draterel.core.citizen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field-level copying, diffing and respawn policy for the authored
 * {@link CitizenData}.
 *
 * <p>Copying and comparing are derived from the class fields and their JSON
 * form rather than hand-maintained lists, so a field added to
 * {@link CitizenData} is automatically copied and compared.</p>
 */
public final class CitizenSnapshots {

    /**
     * Default Gson skips static and transient fields, so those fields never take part in copy,
     * sameSaved or changedFields.
     */
    private static final Gson GSON = new Gson();

    /**
     * Citizen properties that require a visual respawn when edited.
     *
     * <p>Name tag properties are not in here ({@link #NAMETAG_FIELDS} — they
     * only need a tag refresh).</p>
     */
    static final Set<String> SPAWN_FIELDS = Set.of(
            "worldName", "posX", "posY", "posZ", "rotX", "rotY", "rotZ", "spawnRelative",
            "modelId", "isPlayerModel", "skinUsername", "scale",
            "npcRoleId", "entityTypeId",
            "helmet", "chest", "leggings", "gloves", "mainHand", "offHand",
            "movementType", "movementRadius", "walkSpeed", "waypoints", "pathShape",
            "waypointPause", "fKeyInteractionEnabled", "hideNpc", "takesDamage", "invulnerable",
            "attachmentIds", "customSkin");

    /**
     * Fields whose change refreshes the floating name tag without a respawn.
     */
    static final Set<String> NAMETAG_FIELDS = Set.of(
            "id", "name", "hideNametag", "nametagFormat", "nametagOffset");

    /** All saved (non-static, non-transient, non-final) public instance fields. */
    private static final List<Field> SAVED_FIELDS = savedFields();

    private CitizenSnapshots() {
    }

    /**
     * Deep copy via a JSON round-trip. {@link CitizenData#customSourceFile} is
     * carried over by hand, {@code playerMarkers} starts out empty, and a
     * non-positive scale is reset to 1.
     */
    public static CitizenData copy(CitizenData source) {
        if (source == null) return null;
        // The round trip builds a fresh object graph, so nested objects are not shared with the
        // source. Fields Gson skips are not carried over, which is why some are set by hand below.
        CitizenData copy = GSON.fromJson(GSON.toJsonTree(source), CitizenData.class);
        copy.customSourceFile = source.customSourceFile;
        // A new map is used so the copy never shares marker state with the source.
        copy.playerMarkers = new ConcurrentHashMap<>();
        // Zero or a negative scale becomes 1.0; for example, -2 becomes 1.0 and 0.5 stays 0.5.
        if (copy.scale <= 0f) copy.scale = 1.0f;
        return copy;
    }

    /**
     * Copies every saved field of {@code from} onto {@code target}, so the live
     * object is mutated in place instead of being replaced.
     */
    static void copySavedFieldsInto(CitizenData from, CitizenData target) {
        // Going through copy gives target its own nested objects and the scale reset. from must be
        // non-null, because f.get on a null copy throws.
        CitizenData fresh = copy(from);
        try {
            for (Field f : SAVED_FIELDS) {
                // Only SAVED_FIELDS are written, so static, transient and final fields of target
                // keep their current values.
                f.set(target, f.get(fresh));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("CitizenData field not accessible", e);
        }
    }

    /** @return {@code true} when the two snapshots serialize identically */
    public static boolean sameSaved(CitizenData a, CitizenData b) {
        // Two nulls count as equal; a single null counts as different.
        if (a == null || b == null) return a == b;
        return GSON.toJsonTree(a).equals(GSON.toJsonTree(b));
    }

    /** @return the JSON names of the fields that differ between the snapshots */
    public static Set<String> changedFields(CitizenData a, CitizenData b) {
        Set<String> changed = new TreeSet<>();
        // A null on either side gives an empty set, so needsRespawn and needsNametagRefresh both
        // return false.
        if (a == null || b == null) return changed;
        JsonObject ja = GSON.toJsonTree(a).getAsJsonObject();
        JsonObject jb = GSON.toJsonTree(b).getAsJsonObject();
        // Keys from both sides are joined because default Gson leaves out null fields. A field set
        // on one side and null on the other still shows up as changed.
        Set<String> keys = new TreeSet<>(ja.keySet());
        keys.addAll(jb.keySet());
        for (String key : keys) {
            JsonElement va = ja.get(key);
            JsonElement vb = jb.get(key);
            // JsonElement equality is structural, so nested arrays and objects are compared
            // deeply.
            if (!Objects.equals(va, vb)) changed.add(key);
        }
        return changed;
    }

    /**
     * @return {@code true} when the change requires removing and respawning the
     *         visual at the new position/appearance — i.e. it touches one of the
     *         {@link #SPAWN_FIELDS}.
     */
    public static boolean needsRespawn(CitizenData before, CitizenData after) {
        return intersects(changedFields(before, after), SPAWN_FIELDS);
    }

    /**
     * @return {@code true} when the change touches one of the
     *         {@link #NAMETAG_FIELDS}, so the floating name tag has to be refreshed.
     */
    public static boolean needsNametagRefresh(CitizenData before, CitizenData after) {
        return intersects(changedFields(before, after), NAMETAG_FIELDS);
    }

    private static boolean intersects(Set<String> changed, Set<String> fields) {
        for (String f : changed) {
            if (fields.contains(f)) return true;
        }
        return false;
    }

    private static List<Field> savedFields() {
        List<Field> out = new ArrayList<>();
        // getFields returns only public fields, inherited ones included.
        for (Field f : CitizenData.class.getFields()) {
            int m = f.getModifiers();
            // Static and transient fields are skipped in line with Gson. Final fields are skipped
            // because Field.set on them throws without setAccessible.
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m)) continue;
            out.add(f);
        }
        return List.copyOf(out);
    }

    /** @return the saved field names */
    static List<String> savedFieldNames() {
        List<String> names = new ArrayList<>();
        for (Field f : SAVED_FIELDS) {
            names.add(f.getName());
        }
        return names;
    }
}
