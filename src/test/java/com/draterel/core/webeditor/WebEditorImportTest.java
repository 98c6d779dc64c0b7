/*
 * Writes a three-citizen file into the mod's data folder, starts a server with Ann joined, and
 * checks in turn import rights, the citizen import guard, web editor backups and two tracking
 * gates. The guard merges incoming citizens into the current file: new names are taken, while
 * smith's stored permission and server-run command survive. Backups snapshot the files a change
 * payload names and restore them later, deleting files that did not exist at snapshot time. The
 * tick gate counts per id and fires on every third tick, and the zone deduper drops repeat
 * discoveries of the same zone.
 */
package com.draterel.core.webeditor;

import com.draterel.core.citizen.CitizenService;
import com.draterel.core.tracking.PlayerTickGate;
import com.draterel.core.tracking.ZoneDiscoveryDeduper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A web import guarded and undone, and the tracking gates. */
class WebEditorImportTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * Smith has a permission and a server-run command action, warden has interact commands, and
     * baker has neither; restored file text is later compared with this exact string.
     */
    static final String FILE = "{\"citizens\":["
            + "{\"id\":\"smith\",\"name\":\"Smith\",\"worldName\":\"default\",\"posX\":3,\"posY\":64,\"posZ\":3,"
            + "\"permission\":\"town.smith\",\"commandActions\":[{\"command\":\"give {player} Ore_Gold\",\"runAsServer\":true}]},"
            + "{\"id\":\"warden\",\"name\":\"Warden\",\"worldName\":\"default\",\"posX\":6,\"posY\":64,\"posZ\":3,"
            + "\"interactCommands\":[\"say hello\"]},"
            + "{\"id\":\"baker\",\"name\":\"Baker\",\"worldName\":\"default\",\"posX\":9,\"posY\":64,\"posZ\":3}]}";

    @Test
    void importKeepsConsoleForOwnerWithoutRightsAndRestorePointUndoesIt() throws Exception {
        Path data = Files.createDirectories(folder.resolve("mods/draterel_core"));
        Files.writeString(data.resolve("citizens.json"), FILE);
        host = HytaleServer.start(folder);
        host.run("join Ann");
        PlayerRef ann = Universe.get().getPlayerByUsername("Ann");
        // The permission check looks up the owner's online player, so Ann's rights depend on her
        // node grants, and here she gets no console right.
        EditorImportRights rights = EditorImportRights.forOwner(ann.getUuid(), "Ann",
                (id, node) -> Universe.get().getPlayer(id).hasPermission(node));
        assertFalse(rights.mayConsole());
        // CONSOLE_OWNER may use the console even with a checker that denies every node.
        assertTrue(EditorImportRights.forOwner(EditorImportRights.CONSOLE_OWNER, null, (id, node) -> false).mayConsole());

        // Smith arrives with an empty permission and a different server-run command, baker with
        // only a new name, and warden is absent.
        JsonObject incoming = JsonParser.parseString("{\"citizens\":["
                + "{\"id\":\"smith\",\"name\":\"Master Smith\",\"permission\":\"\","
                + "\"commandActions\":[{\"command\":\"op {player}\",\"runAsServer\":true}]},"
                + "{\"id\":\"baker\",\"name\":\"Head Baker\"}]}").getAsJsonObject();
        Gson gson = new Gson();
        // The stored entry for an id comes from serializing the live citizen with Gson. In the
        // result, smith keeps "town.smith" and "give {player} Ore_Gold" while taking the name
        // "Master Smith".
        CitizenImportGuard.Outcome out = CitizenImportGuard.guard(incoming, JsonParser.parseString(FILE).getAsJsonObject(),
                id -> (JsonObject) gson.toJsonTree(CitizenService.getInstance().getCitizen(id)), true);
        assertEquals(List.of("smith", "warden"), out.kept());
        List<JsonElement> entries = out.file().getAsJsonArray("citizens").asList();
        JsonObject smith = entries.get(0).getAsJsonObject();
        assertEquals("Master Smith", smith.get("name").getAsString());
        assertEquals("town.smith", smith.get("permission").getAsString());
        assertEquals("give {player} Ore_Gold", smith.getAsJsonArray("commandActions").get(0)
                .getAsJsonObject().get("command").getAsString());
        assertEquals("Head Baker", entries.get(1).getAsJsonObject().get("name").getAsString());
        // Warden, left out of the import, is kept and appended after the incoming entries instead
        // of being dropped.
        assertEquals("warden", entries.get(2).getAsJsonObject().get("id").getAsString());

        WebEditorBackups backups = new WebEditorBackups(folder.resolve("webeditor-backups"));
        Map<String, Path> dirs = Map.of("core", data);
        JsonObject payload = JsonParser.parseString("{\"changes\":{\"core\":{\"citizens.json\":{},\"shops.json\":{}}}}")
                .getAsJsonObject();
        // The payload names citizens.json and shops.json under "core"; shops.json does not exist
        // yet at this point.
        String point = backups.snapshot(payload, dirs, "Ann");
        Files.writeString(data.resolve("citizens.json"), out.file().toString());
        Files.writeString(data.resolve("shops.json"), "{}");
        // Separates the two restore points in time; list() is expected to give the newer one
        // first.
        Thread.sleep(5);
        String undo = backups.snapshotOf(point, dirs, "Ann");
        assertEquals(List.of(undo, point), backups.list().stream().map(WebEditorBackups.Point::id).toList());
        // restore returns the names of the data dirs it touched. Here citizens.json regains the
        // original text, and shops.json, absent at snapshot time, is deleted.
        assertEquals(Set.of("core"), backups.restore(point, dirs));
        assertEquals(FILE, Files.readString(data.resolve("citizens.json")));
        assertFalse(Files.exists(data.resolve("shops.json")));

        // With 3, the third tick for an id returns true and its count starts again, so the fourth
        // is false.
        PlayerTickGate gate = new PlayerTickGate(3);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        assertEquals(List.of(false, false, true, false), List.of(gate.tick(a), gate.tick(a), gate.tick(a), gate.tick(a)));
        // b's count is separate from a's, and a null id returns false.
        assertEquals(List.of(false, false), List.of(gate.tick(b), gate.tick(null)));
        // Drops a's count, so a needs three fresh ticks to fire again.
        gate.clear(a);
        assertEquals(List.of(false, false, true), List.of(gate.tick(a), gate.tick(a), gate.tick(a)));
        // With 0, the very first tick fires.
        assertTrue(new PlayerTickGate(0).tick(a));

        ZoneDiscoveryDeduper zones = new ZoneDiscoveryDeduper();
        // Forest at 9,999 is suppressed for a but not for b; at 10,000 it fires again. Cave at
        // 10,001 then lets Forest fire at 10,002, only 2 after its last dispatch, so switching
        // zones resets the repeat check.
        assertEquals(List.of(true, false, true, true, true, true), List.of(zones.shouldDispatch(a, "Forest", 0),
                zones.shouldDispatch(a, "Forest", 9_999), zones.shouldDispatch(b, "Forest", 9_999),
                zones.shouldDispatch(a, "Forest", 10_000), zones.shouldDispatch(a, "Cave", 10_001),
                zones.shouldDispatch(a, "Forest", 10_002)));
    }
}
