/*
 * Starts a console HytaleServer on a temporary folder seeded with citizens.json and checks each
 * NPC job through the host's output and the lines it shows each player. start writes the given
 * JSON before booting, so the NPCs are loaded from it, and quit stops whatever host a test
 * started. The static helpers citizensFile, start, text and count are imported by
 * CitizenRulesTest, so changing their signatures affects that class too. The tests cover spawning
 * and reloading, a broken file, talking and permission refusals, the proximity cooldown and
 * respawning, names per viewer's language, waypoint recording, and equipment, damage, particles
 * and animations.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The citizens' jobs, each tried from the console host with two NPCs in {@code citizens.json}. */
class CitizenJobsTest {

    /** Mira talks and greets passers-by; Gunther is guarded by a permission and respawns. */
    static final String TWO_NPCS = """
            {"citizens": [
              {"id": "merchant", "name": "Mira", "worldName": "default", "posX": 10, "posY": 64, "posZ": 0,
               "entityTypeId": "Kweebec_Sapling",
               "messages": ["Hello {player}, I am {npc}!", "Nice day in {world}."],
               "messageSelectionMode": "SEQUENTIAL",
               "commandActions": [{"command": "kslang {npc_id}_{player}", "runAsServer": false}],
               "proximityReactions": [{"type": "message", "value": "Welcome, {player}!", "range": 5,
                                       "cooldownSeconds": 30, "onEnter": true}]},
              {"id": "guard", "name": "Gunther", "worldName": "default", "posX": -10, "posY": 64, "posZ": 0,
               "entityTypeId": "Trork_Warrior", "permission": "ks.guard.talk",
               "noPermissionMessage": "Halt, {player}! Only guards may pass.", "messages": ["Move along."],
               "takesDamage": true, "respawnOnDeath": true, "respawnDelay": 0.5,
               "deathCommands": [{"command": "kslang {killer}", "runAsServer": true}]}
            ]}""";

    /**
     * A fresh folder per test, so each host starts from nothing but the file that start writes.
     */
    @TempDir
    Path folder;

    /**
     * Null until a test calls start; quit checks for that, so a test that fails before starting
     * does not fail again on teardown.
     */
    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * The citizen list under the mod folder; every test here and in CitizenRulesTest reads and
     * writes it through this path.
     */
    static Path citizensFile(Path folder) {
        return folder.resolve("mods/draterel_core/citizens.json");
    }

    static HytaleServer start(Path folder, String citizens) throws IOException {
        // Parent folders are created first because the temp folder starts empty and
        // Files.writeString does not create directories.
        Files.createDirectories(citizensFile(folder).getParent());
        Files.writeString(citizensFile(folder), citizens);
        return HytaleServer.start(folder);
    }

    static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /**
     * Counts lines, not occurrences: a line holding the part twice still counts once.
     */
    static long count(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void startSpawnsBothReloadAppliesEditsAndABrokenFileIsLocked() throws IOException {
        host = start(folder, TWO_NPCS);
        // Both NPCs report spawning on start, and Alice's view then holds both nameplates.
        assertEquals(2, count(host.output(), "spawned in default"));
        host.run("join Alice op");
        assertTrue(text(host.shown("Alice")).contains("nameplate \"Mira\" #2 nameplate \"Gunther\""));

        // Only the name changes, and the reload carries it to the live nameplate.
        Files.writeString(citizensFile(folder), TWO_NPCS.replace("\"Mira\"", "\"Mirabel\""));
        host.run("/kscitizen reload");
        String shown = text(host.shown("Alice"));
        assertTrue(shown.contains("NPC files reloaded: 2 NPCs."));
        assertTrue(shown.contains("nameplate \"Mirabel\""));

        // A broken file is neither loaded nor overwritten. The NPCs keep the name Mirabel, one
        // corrupt- copy is set aside, and a later service write returns FILE_LOCKED while the file
        // still holds the broken text.
        Files.writeString(citizensFile(folder), "{broken");
        host.run("/kscitizen reload", "use Mirabel");
        shown = text(host.shown("Alice"));
        assertTrue(shown.contains("Still locked (not loaded, not written): citizens.json."));
        assertTrue(shown.contains("[Mirabel] Hello Alice, I am Mirabel!"), "the NPCs keep their last loaded state");
        try (Stream<Path> files = Files.list(citizensFile(folder).getParent())) {
            assertEquals(1, files.filter(p -> p.getFileName().toString().startsWith("citizens.json.corrupt-")).count());
        }
        CitizenOpResult r = CitizenService.getInstance().setHidden("merchant", true);
        assertEquals(CitizenOpResult.Status.FILE_LOCKED, r.status());
        assertEquals("{broken", Files.readString(citizensFile(folder)));
    }

    @Test
    void talkingRunsMessagesAndCommandsAndAnswersWithoutPermission() throws IOException {
        host = start(folder, TWO_NPCS);
        // Alice talks to Gunther once without ks.guard.talk and gets the refusal, then once with
        // it and gets his message. Mira's kslang {npc_id}_{player} becomes kslang merchant_Alice,
        // which the language command rejects, showing that the placeholders were filled.
        host.run("join Alice", "use Mira", "use Gunther", "perm ks.guard.talk", "use Gunther");
        String shown = text(host.shown("Alice"));
        assertTrue(shown.contains("[chat Alice] [Mira] Hello Alice, I am Mira!"));
        assertTrue(shown.contains("Unknown language code: merchant_Alice"), "the command ran with its placeholders");
        assertTrue(shown.contains("[chat Alice] [Gunther] Halt, Alice! Only guards may pass."));
        assertTrue(shown.contains("[chat Alice] [Gunther] Move along."));
    }

    @Test
    void proximityFiresOncePerCooldownAndTheDeadRespawn() throws IOException {
        host = start(folder, TWO_NPCS);
        // Mira stands at x 10 with range 5. Alice enters from x 8 (distance 2), leaves to x 0
        // (distance 10) and enters again. The 30 s cooldown lets only the first welcome through.
        host.run("join Alice", "tp 8 64 0", "wait 600", "tp 0 64 0", "wait 400", "tp 8 64 0", "wait 600");
        assertEquals(1, count(host.shown("Alice"), "[Mira] Welcome, Alice!"));

        // The death command runs as the server, so kslang with the killer's name fails on the
        // console with the player-only message.
        host.run("kill Gunther");
        assertTrue(text(host.output()).contains("[console] This command can only be run by a player."),
                "the death command ran on the console");
        // Gunther is missing from the entity list right after the kill. He is listed again after
        // 1200 ms, which is longer than his 0.5 s respawn delay.
        String listed = "\"Gunther\" KS_NPC_Interactable_Role at -10.0 64.0 0.0";
        host.run("entities");
        assertEquals(0, count(host.output(), listed));
        host.run("wait 1200", "entities");
        assertEquals(1, count(host.output(), listed));
    }

    @Test
    void eachViewerReadsTheNameInTheirLanguage() throws IOException {
        // The de-DE file is written before start so it is there when the host boots. Bob joins
        // with de-DE and sees only the localized name, while Alice keeps the plain one.
        Path lang = folder.resolve("mods/draterel_core/localization/de-DE.json");
        Files.createDirectories(lang.getParent());
        Files.writeString(lang, "{\"citizen.name.merchant\": \"Mira die Händlerin\"}");
        host = start(folder, TWO_NPCS);
        host.run("join Alice", "join Bob lang=de-DE");
        assertTrue(text(host.shown("Alice")).contains("nameplate \"Mira\""));
        assertTrue(text(host.shown("Bob")).contains("nameplate \"Mira die Händlerin\""));
        assertFalse(text(host.shown("Bob")).contains("nameplate \"Mira\""));
    }

    @Test
    void waypointsAreRecordedUndoneAndStored() throws IOException {
        host = start(folder, TWO_NPCS);
        // Alice looks at Mira, opens the window, picks path movement and starts recording. Points
        // are added at x 1, 2 and 3, and the last is undone, so the stored path keeps x 1 and 2
        // and Mira becomes PATH.
        host.run("join Alice op", "look Mira", "/kscitizen", "click #Tab2", "click #VMove2", "click #VWpRec",
                "tp 1 64 1", "/kscitizen wpadd", "tp 2 64 2", "/kscitizen wpadd", "tp 3 64 3", "/kscitizen wpadd",
                "/kscitizen wpundo", "/kscitizen wpdone");
        String shown = text(host.shown("Alice"));
        assertTrue(shown.contains("Last path point removed, 2 left."));
        assertTrue(shown.contains("Path with 2 points stored on Mira."));
        CitizenData mira = CitizenService.getInstance().getCitizen("merchant");
        assertEquals(CitizenData.MovementType.PATH, mira.getMovementType());
        assertEquals(List.of(1.0, 2.0), mira.waypoints.stream().map(w -> w.x).toList());
        assertTrue(Files.readString(citizensFile(folder)).contains("\"waypoints\""));
    }

    /** What the admin window saves is worn, hit, shown and played in the world. */
    @Test
    void spawnAppliesEquipmentDamageEffectsAndAnimations() throws IOException {
        // Ken wears a helmet and a sword and takes damage; Mo takes damage but is invulnerable.
        // The hits and the reload should give Ken his Sit and Flinch animations and damage, Mo no
        // damage, and despawn and spawn particles at Ken's spot.
        host = start(folder, """
                {"citizens": [
                  {"id": "knight", "name": "Ken", "worldName": "default", "posX": 3, "posY": 64, "posZ": 0,
                   "entityTypeId": "Trork_Warrior", "helmet": "Armor_Iron_Head", "mainHand": "Weapon_Sword_Iron",
                   "spawnParticles": "Spawn_Poof", "despawnParticles": "Smoke_Puff", "takesDamage": true,
                   "animations": [{"type": "DEFAULT", "animationName": "Sit"}, {"type": "ON_ATTACK", "animationName": "Flinch"}]},
                  {"id": "monk", "name": "Mo", "worldName": "default", "posX": -3, "posY": 64, "posZ": 0,
                   "entityTypeId": "Trork_Warrior", "takesDamage": true, "invulnerable": true}
                ]}""");
        host.run("join Alice op", "entities", "hit Ken", "hit Mo", "/kscitizen reload");
        String out = text(host.output());
        assertTrue(out.contains("[entity] #1 plays Sit (Movement)"), out);
        assertTrue(out.contains("\"Ken\" KS_NPC_Interactable_Role at 3.0 64.0 0.0 wearing Armor_Iron_Head, Weapon_Sword_Iron"), out);
        // Ken's flinch comes right before the damage line; 25 damage leaving 75 health means he
        // started at 100.
        assertTrue(out.contains("[entity] #1 plays Flinch (Movement)\n[entity] #1 takes 25 damage, 75 health left"), out);
        assertTrue(out.contains("[server] Alice hits #2\n[entity] #2 takes no damage"), out);
        String shown = text(host.shown("Alice"));
        assertTrue(shown.contains("[packet Alice] SpawnParticleSystem Smoke_Puff at 3.0 64.0 0.0"), shown);
        assertTrue(shown.contains("[packet Alice] SpawnParticleSystem Spawn_Poof at 3.0 64.0 0.0"), shown);
    }
}
