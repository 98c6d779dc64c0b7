/*
 * Drives the plugin end to end. Each test starts a HytaleServer on a temporary folder, scripts
 * player actions through run, and reads back what players were shown. It stops and restarts the
 * host to prove that data survives. Shop and config files are written before start so that the
 * started host sees them. The MySQL tests also open their own JDBC connection to inspect rows and
 * drop the tables they used.
 */
package com.draterel.core.storage;

import com.draterel.core.CorePlugin;
import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Player data through the running program: a shop counter written to a file or a row and
 * read back after a restart, an unreadable file left alone, the MySQL fallback, and the migration
 * between the two. The MariaDB of {@code .ci/mariadb.sh} is found through {@code DRATEREL_TEST_MARIADB}
 * ({@code host:port/database}, system property or environment); without it the MySQL tests are skipped.
 */
class PlayerDataStorageTest {

    /**
     * Server root for the host; mods/draterel_core beneath it holds config.json, the shops folder
     * and the shop_data files.
     */
    @TempDir
    Path folder;

    private HytaleServer host;

    /**
     * Runs even when an assertion fails mid-test, so a host left running is stopped; the field
     * holds only the most recently started host.
     */
    @AfterEach
    void quit() {
        if (host != null) {
            host.stop();
        }
    }

    static String setting(String name) {
        // A system property wins over an environment variable of the same name; the result is null
        // when neither is set.
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    /** {host, port, database, user, password} of the test MariaDB; the test is skipped without one. */
    static String[] mariadb() {
        String address = setting("DRATEREL_TEST_MARIADB");
        // assumeTrue ends the test as skipped, not failed, when the address is missing or blank.
        assumeTrue(address != null && !address.isBlank(), "DRATEREL_TEST_MARIADB is not set");
        // For dbhost:3306/game this gives host dbhost, port 3306 and database game; user and
        // password stay null when their settings are absent.
        String[] hostPort = address.substring(0, address.indexOf('/')).split(":");
        return new String[]{hostPort[0], hostPort[1], address.substring(address.indexOf('/') + 1),
                setting("DRATEREL_TEST_MARIADB_USER"), setting("DRATEREL_TEST_MARIADB_PASSWORD")};
    }

    /**
     * Name-based, so the id is the same on every run; the tests look for the file and the row
     * under this id, so it has to equal the id the host gives the joined Bob.
     */
    private static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));

    /** A shop selling one bread a day for a gold bar. */
    private void market() throws IOException {
        Path dir = folder.resolve("mods/draterel_core/shops");
        Files.createDirectories(dir);
        // maxPurchases 1 lets Bob buy once; a second purchase on the same day shows LIMIT.
        Files.writeString(dir.resolve("market.json"), "{\"currencyId\":\"item:Ingredient_Bar_Gold\",\"items\":["
                + "{\"itemId\":\"Food_Bread\",\"quantity\":1,\"cost\":1,\"maxPurchases\":1}]}");
    }

    private void config(String storage) throws IOException {
        Path dir = folder.resolve("mods/draterel_core");
        Files.createDirectories(dir);
        // The storage text is pasted in raw, so callers pass JSON such as an object literal.
        Files.writeString(dir.resolve("config.json"), "{\"storage\":" + storage + "}");
    }

    /** Bob buys the bread and returns what the shop said. */
    private List<String> buy() {
        // shown keeps every line Bob has seen across runs, so taking the size first lets only this
        // purchase's lines be returned. Three gold bars cover the one-bar price, and Bob leaves at
        // the end so that the next call can join him again.
        int from = host.shown("Bob").size();
        host.run("join Bob op", "give Ingredient_Bar_Gold 3", "/ksshop open market", "click #BdBuy", "leave Bob");
        List<String> all = host.shown("Bob");
        return all.subList(from, all.size());
    }

    private static final String BOUGHT = "[ui Bob] set #StatusText.Text = Bought 1× Bread for 1 Gold Bar.";
    private static final String LIMIT = "[ui Bob] set #StatusText.Text = You have reached today's limit for this offer.";

    @Test
    void filesKeepTheCounterAndAnUnreadableFileIsLeftAlone() throws IOException {
        market();
        host = HytaleServer.start(folder);
        assertTrue(buy().contains(BOUGHT));
        host.stop();
        // After the stop, the purchase counter is on disk under Bob's id.
        Path file = folder.resolve("mods/draterel_core/shop_data/" + BOB + ".json");
        assertTrue(Files.readString(file).contains("Food_Bread"));

        host = HytaleServer.start(folder);
        // A fresh host reads the counter back, so the second purchase hits the daily limit.
        assertTrue(buy().contains(LIMIT));
        host.stop();

        // With truncated JSON, the host lets Bob buy again, lists him as paused on the health tab,
        // and on stop leaves the file exactly as written here.
        Files.writeString(file, "{\"shops\":{\"market\":");
        host = HytaleServer.start(folder);
        assertTrue(buy().contains(BOUGHT));
        // Bob rejoins because buy ended with him leaving.
        host.run("join Bob op", "/ksadmin", "click #TabHealth");
        assertTrue(String.join("\n", host.shown("Bob")).contains(
                "#HDataText.Text = Saves are paused after a failed read: Bob"), String.join("\n", host.shown("Bob")));
        host.stop();
        assertEquals("{\"shops\":{\"market\":", Files.readString(file));
    }

    @Test
    void mysqlKeepsTheCounterInARowAndFallsBackToFilesWhenUnreachable() throws IOException, SQLException {
        String[] db = mariadb();
        market();
        config("{\"type\":\"mysql\",\"mysql\":{\"host\":\"" + db[0] + "\",\"port\":" + db[1] + ",\"database\":\""
                + db[2] + "\",\"user\":\"" + db[3] + "\",\"password\":\"" + db[4] + "\"}}");
        // The connection stays open across both host runs; dropping the table first makes the
        // store start with no rows.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + db[0] + ":" + db[1] + "/" + db[2], db[3], db[4]);
             Statement st = c.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS shop_players");
            host = HytaleServer.start(folder);
            assertTrue(CorePlugin.getInstance().isMySQLStorageActive());
            assertTrue(buy().contains(BOUGHT));
            host.stop();
            try (ResultSet rs = st.executeQuery("SELECT username, data FROM shop_players WHERE uuid = '" + BOB + "'")) {
                assertTrue(rs.next());
                assertEquals("Bob", rs.getString(1));
                assertTrue(rs.getString(2).contains("Food_Bread"));
            }
            // With MySQL active, no player file is written.
            assertFalse(Files.exists(folder.resolve("mods/draterel_core/shop_data/" + BOB + ".json")));
            host = HytaleServer.start(folder);
            assertTrue(buy().contains(LIMIT));
            host.stop();
        }

        // Port 1 on loopback has nothing listening, so the host must start with MySQL inactive,
        // keep selling, report the fallback on the health tab and write Bob's record to a file.
        config("{\"type\":\"mysql\",\"mysql\":{\"host\":\"127.0.0.1\",\"port\":1,\"database\":\"x\",\"user\":\"x\"}}");
        host = HytaleServer.start(folder);
        assertFalse(CorePlugin.getInstance().isMySQLStorageActive());
        assertTrue(buy().contains(BOUGHT));
        host.run("join Bob op", "/ksadmin", "click #TabHealth");
        assertTrue(host.shown("Bob").contains(
                "[ui Bob] set #HDataText.Text = MySQL at 127.0.0.1 is not reachable; player data goes to files."));
        assertTrue(Files.exists(folder.resolve("mods/draterel_core/shop_data/" + BOB + ".json")));
    }

    @Test
    void migrationCarriesEveryRecordToRowsAndBackAndCountsBrokenOnes() throws IOException, SQLException {
        String[] db = mariadb();
        // The folder holds two readable records, one truncated file and one non-JSON file; the
        // expected counts are 2 and 1, so notes.txt counts as neither.
        Path files = folder.resolve("shop_data");
        Files.createDirectories(files);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Files.writeString(files.resolve(a + ".json"), "{\"username\":\"Ann\",\"n\":1}");
        Files.writeString(files.resolve(b + ".json"), "{\"n\":2}");
        Files.writeString(files.resolve(UUID.randomUUID() + ".json"), "{\"n\":");
        Files.writeString(files.resolve("notes.txt"), "not a player");

        // Made unique per run from the hex of nanoTime, so a table left by another run is not
        // reused.
        String table = "mig_" + Long.toHexString(System.nanoTime());
        MySqlPlayerDataStorage rows = MySqlPlayerDataStorage.open(db[0], Integer.parseInt(db[1]), db[2], db[3], db[4],
                Logger.getLogger("test"));
        try {
            StorageMigration.Result toRows = StorageMigration.filesToRows("shop", files, rows.rowWriter(table));
            assertEquals(new StorageMigration.Result("shop", StorageMigration.Outcome.DONE, 2, 1, ""), toRows);
            assertEquals("{\"n\":2}", rows.loadJson(table, b));
            // Ann's record carries a username field and must also exist as a row.
            assertTrue(rows.exists(table, a));

            Path back = folder.resolve("back");
            StorageMigration.Result toFiles = StorageMigration.rowsToFiles("shop", back, rows.rowReader(table));
            assertEquals(new StorageMigration.Result("shop", StorageMigration.Outcome.DONE, 2, 0, ""), toFiles);
            // Reading the rows back writes each record to its own uuid.json, exactly as first
            // stored; the truncated record was never carried over, so the broken count is 0.
            assertEquals("{\"username\":\"Ann\",\"n\":1}", Files.readString(back.resolve(a + ".json")));
        } finally {
            // Drops the table and shuts the store down even when an assertion failed.
            try (Statement st = DriverManager.getConnection("jdbc:mariadb://" + db[0] + ":" + db[1] + "/" + db[2],
                    db[3], db[4]).createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
            rows.shutdown();
        }
    }

    @Test
    void mysqlRoundTripAndReadFailures() throws SQLException {
        String[] db = mariadb();
        MySqlPlayerDataStorage rows = MySqlPlayerDataStorage.open(db[0], Integer.parseInt(db[1]), db[2], db[3], db[4],
                Logger.getLogger("test"));
        String table = "rt_" + Long.toHexString(System.nanoTime());
        UUID id = UUID.randomUUID();
        try {
            // An id never saved loads as ABSENT rather than ERROR, and a second save replaces the
            // first.
            assertEquals(LoadResult.Status.ABSENT, rows.loadJsonResult(table, id).status());
            rows.saveJson(table, id, "{\"v\":1}", "Ann");
            rows.saveJson(table, id, "{\"v\":2}", "Ann");
            assertEquals("{\"v\":2}", rows.loadJson(table, id));
            // With swapped arguments, the non-JSON data is refused; a table name carrying SQL is
            // refused as well.
            assertThrows(IllegalArgumentException.class, () -> rows.saveJson(table, id, "Ann", "{\"v\":3}"));
            rows.delete(table, id);
            assertFalse(rows.exists(table, id));
            assertThrows(IllegalArgumentException.class, () -> rows.ensureTableExists("x; DROP TABLE y"));
        } finally {
            try (Statement st = DriverManager.getConnection("jdbc:mariadb://" + db[0] + ":" + db[1] + "/" + db[2],
                    db[3], db[4]).createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
            rows.shutdown();
        }
        // Opening against a port with nothing listening fails with SQLException instead of
        // returning a store.
        assertThrows(SQLException.class, () -> MySqlPlayerDataStorage.open("127.0.0.1", 1, "x", "x", "",
                Logger.getLogger("test")));
    }
}
