/*
 * Checks the rules under the citizen jobs on a console host started with CitizenJobsTest's
 * helpers, with NPC lists built compactly by npcs. The tests cover how the citizen file is guarded
 * (rejected entries, backups, edits made outside the service), the three message selection modes,
 * enter and exit reactions with their cooldowns, placeholder escaping in commands, and waypoint
 * recording together with the PathState stepping rule. One test hooks a handler onto the citizen
 * logger to read what a failing death command logs, and removes it in finally so it does not
 * outlive the test.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import static com.draterel.core.citizen.CitizenJobsTest.citizensFile;
import static com.draterel.core.citizen.CitizenJobsTest.count;
import static com.draterel.core.citizen.CitizenJobsTest.start;
import static com.draterel.core.citizen.CitizenJobsTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the citizen jobs rest on: guarded files, message modes, cooldowns, placeholders, waypoints. */
class CitizenRulesTest {

    @TempDir
    Path folder;

    HytaleServer host;

    /**
     * Stops only a host that the test actually started.
     */
    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /** One NPC per entry: id, name, x position and the rest of its JSON. */
    static String npcs(String... entries) {
        // Entries come in groups of four, so the argument count must be a multiple of four or the
        // index past the end throws. An empty fourth value adds no fields: ("a","A","3","") gives
        // {"id":"a","name":"A","worldName":"default","posX":3,"posY":64,"posZ":0,"entityTypeId":"Sheep"}.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 4) {
            out.add("{\"id\":\"" + entries[i] + "\",\"name\":\"" + entries[i + 1] + "\",\"worldName\":\"default\","
                    + "\"posX\":" + entries[i + 2] + ",\"posY\":64,\"posZ\":0,\"entityTypeId\":\"Sheep\""
                    + (entries[i + 3].isEmpty() ? "" : "," + entries[i + 3]) + "}");
        }
        return "{\"citizens\":[" + String.join(",", out) + "]}";
    }

    @Test
    void filesAreGuardedBackedUpAndRejectedEntriesCopiedAside() throws IOException {
        // The id Bad Id! is rejected. Only merchant loads, the file is not locked but rebuilt
        // without that entry, and the rejected entry is copied to one corrupt- file.
        host = start(folder, npcs("merchant", "Mira", "10", "", "Bad Id!", "X", "0", ""));
        CitizenService svc = CitizenService.getInstance();
        assertEquals(1, svc.getAllCitizens().size());
        assertTrue(svc.getLockedFileNames().isEmpty(), "a rejected entry does not lock the file");
        assertFalse(Files.readString(citizensFile(folder)).contains("Bad Id!"), "the file is rebuilt");
        try (Stream<Path> files = Files.list(citizensFile(folder).getParent())) {
            assertEquals(1, files.filter(p -> p.getFileName().toString().contains(".corrupt-")).count());
        }

        // A save through the service writes the shop id and leaves a .bak file in the backups
        // folder.
        assertTrue(svc.setShop("merchant", "bakery").ok());
        assertTrue(Files.readString(citizensFile(folder)).contains("\"shopId\": \"bakery\""));
        try (Stream<Path> files = Files.list(folder.resolve("mods/draterel_core/backups"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith(".bak")));
        }

        // The file is edited outside the service, so the next write is refused with
        // citizen.op.file_changed and the edited text stays on disk. Once a reload has picked up
        // the edit, saving is allowed again.
        String edited = npcs("merchant", "Edited", "10", "");
        Files.writeString(citizensFile(folder), edited);
        CitizenOpResult refused = svc.setShop("merchant", null);
        assertEquals(CitizenOpResult.Status.FILE_LOCKED, refused.status());
        assertEquals("citizen.op.file_changed", refused.messageKey());
        assertEquals(edited, Files.readString(citizensFile(folder)), "the file on disk is kept");

        svc.reloadAllWorlds();
        assertEquals("Edited", svc.getCitizen("merchant").name);
        assertNull(svc.saveRefusal(svc.getCitizen("merchant")));
        assertTrue(svc.setShop("merchant", "bakery").ok());
    }

    @Test
    void messagesArePickedRotatedPerPlayerOrAllSentWithTheirDelay() throws IOException {
        // One NPC per mode. Random picks one of r1 or r2 on each use. SEQUENTIAL steps through the
        // list for each player. ALL sends both lines, with a 1 s delay before the second.
        host = start(folder, npcs(
                "rnd", "Rnd", "3", "\"messages\":[\"r1\",\"r2\"]",
                "seq", "Seq", "6", "\"messages\":[\"s1\",\"s2\"],\"messageSelectionMode\":\"SEQUENTIAL\"",
                "all", "All", "9", "\"messages\":[\"a1\",\"a2\"],\"messageSelectionMode\":\"ALL\",\"messageDelay\":1"));
        host.run("join Alice", "join Bob", "as Alice", "use Rnd", "use Rnd", "use Rnd",
                "use Seq", "use Seq", "use Seq", "as Bob", "use Seq", "as Alice", "use All");
        List<String> alice = host.shown("Alice");
        assertEquals(3, count(alice, "[Rnd] r"));
        // The last two characters of each Seq line are the message. Alice's three uses give s1,
        // s2, s1, while Bob's first use starts again at s1.
        List<String> seq = alice.stream().filter(l -> l.contains("[Seq]")).map(l -> l.substring(l.length() - 2)).toList();
        assertEquals(List.of("s1", "s2", "s1"), seq);
        assertEquals(List.of("[chat Bob] [Seq] s1"), host.shown("Bob").stream().filter(l -> l.contains("[Seq]")).toList());
        // Just after the use only a1 has arrived. After 1300 ms, more than the 1 s delay, a2 has
        // too.
        assertEquals(1, count(host.shown("Alice"), "[All] a"), "the second line waits for its delay");
        host.run("wait 1300");
        assertEquals(1, count(host.shown("Alice"), "[All] a2"));
    }

    @Test
    void reactionsHonourTheirCooldownAndFireOnEnterOrExit() throws IOException {
        // Bell stands at x 10 with three reactions of range 4: an enter message with no cooldown,
        // an exit-only message with a 30 s cooldown, and a sound with a 30 s cooldown.
        host = start(folder, npcs("bell", "Bell", "10",
                "\"proximityReactions\":[{\"type\":\"message\",\"value\":\"in\",\"range\":4,\"cooldownSeconds\":0},"
                        + "{\"type\":\"message\",\"value\":\"bye\",\"range\":4,\"cooldownSeconds\":30,"
                        + "\"onEnter\":false,\"onExit\":true},"
                        + "{\"type\":\"sound\",\"value\":\"SFX_NPC_Greet\",\"range\":4,\"cooldownSeconds\":30}]"));
        // Alice enters (x 8, distance 2) and leaves (x 0, distance 10) twice. "in" fires on both
        // entries, "bye" only on the first exit, and the sound once.
        host.run("join Alice", "tp 8 64 0", "wait 600", "tp 0 64 0", "wait 600", "tp 8 64 0", "wait 600",
                "tp 0 64 0", "wait 600");
        List<String> alice = host.shown("Alice");
        assertEquals(2, count(alice, "[Bell] in"), "no cooldown: every entry fires");
        assertEquals(1, count(alice, "[Bell] bye"), "the exit reaction is held by its cooldown");
        assertEquals(1, count(alice, "PlaySoundEvent3D SFX_NPC_Greet"));
    }

    @Test
    void placeholdersAreEscapedInCommandsAndDeathCommandsNameTheKiller() throws IOException {
        // Messages from the named logger are collected so the test can find the death command that
        // has no matching command to run.
        List<String> logged = new ArrayList<>();
        Logger log = Logger.getLogger("DrateRel Citizens");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        log.addHandler(handler);
        try {
            // The apostrophe tests escaping: chat shows O'Neil as written, but the command gets
            // O\'Neil. The death command's logged text names Alice as the killer and oneil as the
            // id.
            host = start(folder, npcs("oneil", "O'Neil", "10",
                    "\"messages\":[\"{npc} greets {player} in {world}\"],"
                            + "\"commandActions\":[{\"command\":\"kslang {npc}\",\"runAsServer\":false}],"
                            + "\"deathCommands\":[{\"command\":\"nosuch {killer} {npc_id}\",\"runAsServer\":true}]"));
            host.run("join Alice", "use O'Neil", "kill O'Neil");
            String shown = text(host.shown("Alice"));
            assertTrue(shown.contains("[O'Neil] O'Neil greets Alice in default"), "chat text is literal");
            assertTrue(shown.contains("Unknown language code: O\\'Neil"), "command values are escaped");
            assertTrue(logged.stream().anyMatch(m -> m.contains("'nosuch Alice oneil'")), String.join("\n", logged));
        } finally {
            log.removeHandler(handler);
        }
    }

    @Test
    void waypointRecordingRulesAndPathWalking() throws IOException {
        // walker stands at x 10 with no path. post walks a two-point PATH along z from 0 to 8 at
        // speed 4.
        host = start(folder, npcs("walker", "Walker", "10", "", "post", "Post", "-10",
                "\"movementType\":\"PATH\",\"walkSpeed\":4,\"waypoints\":[{\"x\":-10,\"y\":64,\"z\":0},{\"x\":-10,\"y\":64,\"z\":8}]"));
        // wpadd while nothing is being recorded is answered with a notice and adds no point.
        host.run("join Alice op", "/kscitizen wpadd");
        assertTrue(text(host.shown("Alice")).contains("No path is being recorded."));

        UUID alice = Universe.get().getPlayerByUsername("Alice").getUuid();
        // Recording is started directly on the service. An undo before any point reports nothing
        // to remove, and finishing with one point leaves walker IDLE, with that point's z of 4
        // stored.
        CitizenService.getInstance().startWaypointRecording(alice, "walker", null, null);
        host.run("/kscitizen wpundo", "tp 4 64 4", "/kscitizen wpadd", "/kscitizen wpdone");
        String shown = text(host.shown("Alice"));
        assertTrue(shown.contains("The path has no points to remove."));
        assertTrue(shown.contains("Path with 1 points stored on Walker."));
        CitizenData walker = CitizenService.getInstance().getCitizen("walker");
        assertEquals(CitizenData.MovementType.IDLE, walker.getMovementType(), "one point is no path to walk");
        assertEquals(4.0, walker.waypoints.get(0).z);

        // After 800 ms post has moved off z 0 toward its second point at z 8.
        host.run("wait 800");
        CitizenData post = CitizenService.getInstance().getCitizen("post");
        assertTrue(post.resolvedPosZ > 0.5, "a PATH citizen walks towards its next point");

        // advance over three points: with true the target goes 1, 2, 1, 0, 1, turning back at each
        // end; with false it goes 1, 2, 0, 1, 2, wrapping from the last point to the first.
        CitizenInteractions.PathState line = new CitizenInteractions.PathState();
        CitizenInteractions.PathState loop = new CitizenInteractions.PathState();
        List<Integer> lineSeq = new ArrayList<>();
        List<Integer> loopSeq = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            CitizenInteractions.advance(line, 3, true);
            CitizenInteractions.advance(loop, 3, false);
            lineSeq.add(line.target);
            loopSeq.add(loop.target);
        }
        assertEquals(List.of(1, 2, 1, 0, 1), lineSeq);
        assertEquals(List.of(1, 2, 0, 1, 2), loopSeq);
    }
}
