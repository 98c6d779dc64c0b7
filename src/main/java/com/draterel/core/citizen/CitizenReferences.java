package com.draterel.core.citizen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reference scanners: which citizens' commands mention a citizen id, and which NPC quest
 * profiles are keyed on it.
 */
final class CitizenReferences {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    /** The quest module's profile folder name. */
    static final String QUEST_PROFILE_FOLDER = "quest_npc_profiles";

    /**
     * @param fileName the profile file name
     * @param questCount number of quests in the profile
     */
    record QuestProfileHit(String fileName, int questCount) {
    }

    private CitizenReferences() {
    }

    /**
     * Does {@code text} reference the citizen id {@code id} as a whole token? Token boundaries
     * are everything that is NOT an id character ([A-Za-z0-9_-]) - so {@code merchant} does not
     * hit {@code merchant_guard}, while a reference at the start or end of the string still
     * counts.
     */
    static boolean mentions(String text, String id) {
        if (text == null || id == null || id.isEmpty()) return false;
        int from = 0;
        while (true) {
            // Case-sensitive search.
            int at = text.indexOf(id, from);
            if (at < 0) return false;
            int end = at + id.length();
            boolean startOk = at == 0 || !isIdChar(text.charAt(at - 1));
            // Example: id "merchant" in "merchant_guard" fails because the next char '_' is an id
            // char. In "/npc merchant," it hits.
            boolean endOk = end >= text.length() || !isIdChar(text.charAt(end));
            if (startOk && endOk) return true;
            // Advances by one, not past the match, so a later occurrence with valid boundaries is
            // still found.
            from = at + 1;
        }
    }

    private static boolean isIdChar(char c) {
        // ASCII only. Upper-case letters also count as id chars, so "XMerchant" does not hit
        // "merchant".
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    /** All command strings a citizen carries (command actions, interact commands, death commands, reactions, map actions). */
    static List<String> commandTexts(CitizenData c) {
        List<String> out = new ArrayList<>();
        if (c.commandActions != null) {
            for (CitizenData.CommandAction a : c.commandActions) {
                if (a != null && a.command != null) out.add(a.command);
            }
        }
        if (c.interactCommands != null) {
            for (String s : c.interactCommands) {
                if (s != null) out.add(s);
            }
        }
        if (c.deathCommands != null) {
            for (CitizenData.CommandAction a : c.deathCommands) {
                if (a != null && a.command != null) out.add(a.command);
            }
        }
        if (c.proximityReactions != null) {
            for (CitizenData.ProximityReaction r : c.proximityReactions) {
                // Only reactions of type "command" (any case) carry a command.
                if (r != null && "command".equalsIgnoreCase(r.type) && r.value != null) {
                    out.add(r.value);
                }
            }
        }
        if (c.mapContextActions != null) {
            for (CitizenData.ContextMenuAction a : c.mapContextActions) {
                if (a != null && a.command != null) out.add(a.command);
            }
        }
        return out;
    }

    /** Ids of all citizens whose commands reference {@code id} (sorted). */
    static List<String> commandMentions(String id, Collection<CitizenData> all) {
        List<String> out = new ArrayList<>();
        for (CitizenData c : all) {
            if (c == null || c.id == null) continue;
            for (String text : commandTexts(c)) {
                if (mentions(text, id)) {
                    out.add(c.id);
                    // Each citizen is listed once however many of its commands match. A citizen
                    // mentioning its own id is included.
                    break;
                }
            }
        }
        out.sort(null);
        return out;
    }

    /** NPC quest profiles in {@code profilesDir} keyed on this citizen, sorted by file name. */
    static List<QuestProfileHit> questProfiles(String id, Path profilesDir) {
        List<QuestProfileHit> hits = new ArrayList<>();
        if (id == null || profilesDir == null || !Files.isDirectory(profilesDir)) return hits;
        // Only *.json directly in the folder, with no subfolders.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(profilesDir, "*.json")) {
            for (Path file : files) {
                QuestProfileHit hit = readProfile(file, id);
                if (hit != null) hits.add(hit);
            }
        } catch (IOException e) {
            // An error mid-scan ends the scan. Hits found so far are still returned.
            LOGGER.fine("Could not scan quest NPC profiles in " + profilesDir + ": " + e.getMessage());
        }
        hits.sort(Comparator.comparing(QuestProfileHit::fileName));
        return hits;
    }

    /** The hit when the profile's {@code citizenId} equals {@code id}, else null (unreadable files skipped). */
    private static QuestProfileHit readProfile(Path file, String id) {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();
            JsonElement citizenId = obj.get("citizenId");
            // Exact, case-sensitive match. A numeric primitive is compared as its text.
            if (citizenId == null || !citizenId.isJsonPrimitive() || !id.equals(citizenId.getAsString())) {
                return null;
            }
            JsonElement quests = obj.get("quests");
            // A missing or non-array "quests" counts as 0.
            int count = quests instanceof JsonArray array ? array.size() : 0;
            return new QuestProfileHit(file.getFileName().toString(), count);
        } catch (Exception e) {
            // Any read or parse failure skips this profile silently.
            return null;
        }
    }
}
