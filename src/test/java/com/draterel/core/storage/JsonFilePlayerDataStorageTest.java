/*
 * Checks the file-backed player store, using a fresh instance rooted in a temporary folder for
 * each test. It covers where each table's files land and that table names escaping the root are
 * refused. It also checks that absent, found and unreadable records load with distinct statuses,
 * and that an overwrite keeps the previous content in a .bak sibling. Finally, a failed read
 * pauses saves for that table and player until a read succeeds, as seen through the static
 * StorageHealth registry.
 */
package com.draterel.core.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonFilePlayerDataStorageTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test, so each test gets its own id and never matches a
     * paused-save entry that another test left in the static registry.
     */
    private final UUID bea = UUID.randomUUID();

    private JsonFilePlayerDataStorage storage() {
        return new JsonFilePlayerDataStorage(dir.resolve("draterel_core"), Logger.getLogger("test"));
    }

    @Test
    void tablesLiveInTheFoldersPlayerTablesNames() {
        JsonFilePlayerDataStorage s = storage();
        s.saveJson("shop_players", bea, "{\"n\":1}", "Bea");
        s.saveJson("quest_players", bea, "{\"q\":2}", "Bea");
        assertTrue(Files.isRegularFile(dir.resolve("draterel_core/shop_data/" + bea + ".json")));
        // shop_players maps to shop_data under the draterel_core root, while the quest table lands
        // outside that root, in a sibling draterel_questbook/players folder.
        assertTrue(Files.isRegularFile(dir.resolve("draterel_questbook/players/" + bea + ".json")));
        assertThrows(IllegalArgumentException.class, () -> s.tableDir("../evil"));
    }

    @Test
    void absentFoundAndAnUnreadableFileAreToldApart() throws IOException {
        JsonFilePlayerDataStorage s = storage();
        assertEquals(LoadResult.Status.ABSENT, s.loadJsonResult("dialog_answers", bea).status());
        s.saveJson("dialog_answers", bea, "{\"a\":1}", "Bea");
        // The second save replaces the record and leaves the first content in a .bak file next to
        // it.
        s.saveJson("dialog_answers", bea, "{\"a\":2}", "Bea");
        assertEquals("{\"a\":2}", s.loadJson("dialog_answers", bea));
        Path file = dir.resolve("draterel_core/dialog_answers/" + bea + ".json");
        assertEquals("{\"a\":1}", Files.readString(file.resolveSibling(file.getFileName() + ".bak")));

        // A truncated object, a bare word and a complete object followed by extra text must all
        // load as ERROR rather than ABSENT, so the reader also rejects trailing content.
        for (String broken : new String[]{"{\"a\":", "Bea", "{\"a\":1} trailing"}) {
            Files.writeString(file, broken);
            assertEquals(LoadResult.Status.ERROR, s.loadJsonResult("dialog_answers", bea).status(), broken);
        }
    }

    @Test
    void aSaveAfterAFailedReadIsRefusedUntilAReadSucceeds() throws IOException {
        JsonFilePlayerDataStorage s = storage();
        s.saveJson("shop_players", bea, "{\"n\":1}", "Bea");
        Path file = dir.resolve("draterel_core/shop_data/" + bea + ".json");
        Files.writeString(file, "{broken");

        assertTrue(s.loadJsonResult("shop_players", bea).isError());
        assertTrue(StorageHealth.pausedSaves().contains(new StorageHealth.PausedSave("shop_players", bea)));
        // While saves are paused, this save must leave the broken bytes on disk untouched.
        s.saveJson("shop_players", bea, "{\"n\":0}", "Bea");
        assertEquals("{broken", Files.readString(file));

        Files.writeString(file, "{\"n\":1}");
        assertTrue(s.loadJsonResult("shop_players", bea).isFound());
        assertFalse(StorageHealth.pausedSaves().contains(new StorageHealth.PausedSave("shop_players", bea)));
        s.saveJson("shop_players", bea, "{\"n\":2}", "Bea");
        assertEquals("{\"n\":2}", Files.readString(file));
        // With the arguments swapped, non-JSON data is refused with an exception rather than
        // written.
        assertThrows(IllegalArgumentException.class, () -> s.saveJson("shop_players", bea, "Bea", "{\"n\":3}"));
    }
}
