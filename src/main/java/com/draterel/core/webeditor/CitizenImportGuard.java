package com.draterel.core.webeditor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.admin.NpcConsole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Keeps web imports of {@code citizens.json} from editing console configuration.
 *
 * <p>An NPC's commands, its command chat buttons and its permission make up its console. This
 * reasserts the running values over whatever the incoming file carries, entry for entry, and
 * reports which ids it had to revert so the caller can tell the operator.
 *
 * <p>For a replace, an NPC with console configuration that the file leaves out entirely has its
 * existing entry appended again. Newly disabling a base citizen that has a running console is
 * refused as well.
 */
public final class CitizenImportGuard {

    private static final Gson GSON = new Gson();
    private static final String CITIZENS = "citizens";
    private static final String DISABLED = "disabled_base_ids";
    private static final String REACTIONS = "proximityReactions";
    private static final String PERMISSION = "permission";
    /** Authored console fields ({@code CitizenData}). */
    private static final List<String> COMMAND_FIELDS = List.of("commandActions", "interactCommands", "deathCommands");

    /** The guarded file, plus what the guard reverted so the caller can report it. */
    public record Outcome(JsonObject file, List<String> kept) {}

    private CitizenImportGuard() {}

    /**
     * @param incoming      the incoming file
     * @param existingFile  the file it replaces, or null when there is none
     * @param running       console configuration of the NPC with the given id as it runs now, or null
     * @param replacesFile  whether the incoming file is the whole truth (file replace) or a list of changes
     */
    public static Outcome guard(JsonObject incoming, JsonObject existingFile,
                                Function<String, JsonObject> running, boolean replacesFile) {
        JsonObject out = incoming.deepCopy();
        Set<String> kept = new LinkedHashSet<>();
        Set<String> sentIds = new HashSet<>();

        JsonArray entries = out.has(CITIZENS) && out.get(CITIZENS).isJsonArray()
            ? out.getAsJsonArray(CITIZENS) : null;

        if (entries != null) {
            for (JsonElement el : entries) {
                String id = idOf(el);
                if (id == null) continue;
                sentIds.add(id);
                JsonObject entry = el.getAsJsonObject();
                JsonObject now = running.apply(id);
                if (sameConsole(entry, now)) continue;
                restore(entry, now);
                kept.add(id);
            }
        }

        // A replace is the file saying "this is the set": re-add console entries it left out
        // entirely. Entries without console configuration stay gone.
        if (replacesFile && existingFile != null && existingFile.has(CITIZENS)
            && existingFile.get(CITIZENS).isJsonArray()) {
            for (JsonElement el : existingFile.getAsJsonArray(CITIZENS)) {
                String id = idOf(el);
                if (id == null || sentIds.contains(id)) continue;
                if (!hasConsole(el.getAsJsonObject())) continue;
                if (entries == null) {
                    entries = new JsonArray();
                    out.add(CITIZENS, entries);
                }
                entries.add(el.deepCopy());
                kept.add(id);
            }
        }

        // Newly disabled base citizens that run console configuration are dropped from the list.
        if (out.has(DISABLED) && out.get(DISABLED).isJsonArray()) {
            Set<String> before = disabledIds(existingFile);
            JsonArray allowed = new JsonArray();
            for (JsonElement el : out.getAsJsonArray(DISABLED)) {
                String id = el.isJsonPrimitive() ? el.getAsString() : null;
                if (id != null && !before.contains(id) && hasConsole(running.apply(id))) {
                    kept.add(id);
                    continue;
                }
                allowed.add(el);
            }
            out.add(DISABLED, allowed);
        }

        return new Outcome(out, List.copyOf(kept));
    }

    /** Same command-bearing configuration on both entries. */
    static boolean sameConsole(JsonObject a, JsonObject b) {
        return signature(a).equals(signature(b));
    }

    /** Whether the entry configures console, i.e. whether there is anything to defend. */
    static boolean hasConsole(JsonObject entry) {
        return !signature(entry).isEmpty();
    }

    private static String signature(JsonObject entry) {
        if (entry == null) return "";
        try {
            CitizenData c = GSON.fromJson(entry, CitizenData.class);
            if (c == null) return "";
            c.migrateCommands();
            return NpcConsole.signature(c);
        } catch (RuntimeException nonJson) {
            // An unreadable entry gets a signature no readable entry can match.
            return "\u0001unreadable";
        }
    }

    /**
     * Reasserts {@code now}'s console into {@code entry}: the authored fields, the command entries
     * among the chat buttons (other buttons stay incoming), and the permission when the console
     * still differs afterwards.
     */
    private static void restore(JsonObject entry, JsonObject now) {
        for (String field : COMMAND_FIELDS) {
            entry.remove(field);
            if (now != null && now.has(field) && !now.get(field).isJsonNull()) {
                entry.add(field, now.get(field).deepCopy());
            }
        }

        JsonArray reactions = new JsonArray();
        for (JsonElement r : reactionsOf(entry)) {
            if (!isCommand(r)) reactions.add(r);
        }
        for (JsonElement r : reactionsOf(now)) {
            if (isCommand(r)) reactions.add(r.deepCopy());
        }
        entry.remove(REACTIONS);
        if (!reactions.isEmpty()) entry.add(REACTIONS, reactions);

        if (!sameConsole(entry, now)) {
            entry.remove(PERMISSION);
            if (now != null && now.has(PERMISSION) && !now.get(PERMISSION).isJsonNull()) {
                entry.add(PERMISSION, now.get(PERMISSION).deepCopy());
            }
        }
    }

    private static List<JsonElement> reactionsOf(JsonObject o) {
        List<JsonElement> list = new ArrayList<>();
        if (o != null && o.has(REACTIONS) && o.get(REACTIONS).isJsonArray()) {
            for (JsonElement r : o.getAsJsonArray(REACTIONS)) list.add(r);
        }
        return list;
    }

    private static boolean isCommand(JsonElement reaction) {
        if (!reaction.isJsonObject()) return false;
        JsonElement type = reaction.getAsJsonObject().get("type");
        return type != null && type.isJsonPrimitive()
            && "command".equalsIgnoreCase(type.getAsString());
    }

    private static Set<String> disabledIds(JsonObject file) {
        Set<String> ids = new HashSet<>();
        if (file == null || !file.has(DISABLED) || !file.get(DISABLED).isJsonArray()) return ids;
        for (JsonElement el : file.getAsJsonArray(DISABLED)) {
            if (el.isJsonPrimitive()) ids.add(el.getAsString());
        }
        return ids;
    }

    private static String idOf(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonElement id = el.getAsJsonObject().get("id");
        return id != null && id.isJsonPrimitive() ? id.getAsString() : null;
    }
}
