/*
 * Drives the server currency through the console host: its player commands, the console status and
 * the economy shared with other plugins. enableKronen writes a config that turns the currency on
 * with a start balance of 100; without it the command answers that crowns are off. Each test
 * starts a host on the temporary folder, joins players, waits 3300 ms, then reads chat and console
 * lines or calls the economy registered as "DrateRel Kronen". Files under mods/draterel_kronen
 * show that balances and a journal are kept on disk between starts.
 */
package com.draterel.core.currency;

import com.hypixel.hytale.server.core.HytaleServer;
import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server currency's player commands and shared economy, driven through the console host. */
class KronenCommandsTest {

    @TempDir
    Path folder;

    /**
     * Null until a test starts a host; a test that restarts assigns the new one here so quit stops
     * the last.
     */
    private HytaleServer host;

    @AfterEach
    void quit() {
        // Only started hosts are stopped, so a test that failed before starting one does not also
        // fail here.
        if (host != null) {
            host.stop();
        }
    }

    static void enableKronen(Path folder) throws IOException {
        Path kronen = folder.resolve("mods/draterel_kronen");
        Files.createDirectories(kronen);
        // Turns the currency on with 100 crowns for every new account; the folder must be written
        // before the host starts.
        Files.writeString(kronen.resolve("config.json"), "{\"enabled\": true, \"startBalance\": 100}");
    }

    static UUID uuidOf(String name) {
        // Built like an offline player's id from "OfflinePlayer:" and the name, so the economy
        // lookups find the account Alex got on joining.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void startQuitAndRestartKeepTheBalances() throws IOException {
        host = HytaleServer.start(folder);
        host.run("join Alex", "/kskronen");
        assertTrue(text(host.shown("Alex")).contains("Crowns are switched off on this server right now."));
        host.stop();
        // The core data folder is made even while crowns are off.
        assertTrue(Files.isDirectory(folder.resolve("mods/draterel_core")));

        enableKronen(folder);
        host = HytaleServer.start(folder);
        host.run("join Alex", "wait 3300", "quit");
        // After Alex joined with crowns on and quit, the balances are on disk.
        assertTrue(Files.isRegularFile(folder.resolve("mods/draterel_kronen/balances.json")));

        host = HytaleServer.start(folder);
        host.run("join Alex", "wait 3300", "/kskronen");
        List<String> alex = host.shown("Alex");
        // The restarted host reads the 100 back, so balances survive a restart.
        assertTrue(alex.contains("[chat Alex] Crowns · Your balance: 100 Crowns"), text(alex));
    }

    @Test
    void payBalanceAndHistory() throws IOException {
        enableKronen(folder);
        host = HytaleServer.start(folder);
        host.run("join Alex", "join Bea", "wait 3300", "as Alex",
                "/kskronen",
                "/kskronen pay Bea 12.50 lunch",
                "/kskronen pay",
                "/kskronen pay Bea abc",
                "wait 1100",
                "/kskronen pay Bea 999999",
                "/kskronen pay Bae 5",
                "/kskronen history",
                "console /kskronen");
        String alex = text(host.shown("Alex"));
        assertTrue(alex.contains("Your balance: 100 Crowns"), alex);
        // 100 minus 12.50 leaves 87.50; the failed attempts that follow leave it unchanged, as the
        // later message shows.
        assertTrue(alex.contains("Sent 12.50 Crowns to Bea. Your balance: 87.50 Crowns"), alex);
        assertTrue(alex.contains("Usage: /kskronen pay <person> <amount> [reason]"), alex);
        assertTrue(alex.contains("abc is not a valid amount."), alex);
        // 999999 is echoed with a thousands separator as 999,999.
        assertTrue(alex.contains("Not enough money: you have 87.50 Crowns, the transfer needs 999,999"), alex);
        assertTrue(alex.contains("Nobody called Bae is known. Did you mean Bea?"), alex);
        assertTrue(alex.contains("-12.50 Crowns  to Bea · \u201clunch\u201d"), alex);
        assertTrue(alex.contains("+100 Crowns  start balance"), alex);
        String bea = text(host.shown("Bea"));
        assertTrue(bea.contains("#KRText.TextSpans = Alex sent you 12.50 Crowns"), bea);
        // Two accounts at 100 each make 200 in circulation; a transfer between them does not
        // change that total.
        assertTrue(text(host.output()).contains(
                "[console] Crowns · Status: active (no-other-economy) · 2 accounts · 200 Crowns in circulation"));
        assertFalse(text(host.output()).contains("[ui error]"));
    }

    @Test
    void anotherPluginBooksThroughTheSharedEconomy() throws IOException {
        enableKronen(folder);
        host = HytaleServer.start(folder);
        host.run("join Alex", "wait 3300");
        Economy kronen = VaultUnlockedServicesManager.get().economyObj("DrateRel Kronen");
        assertNotNull(kronen);
        UUID alex = uuidOf("Alex");

        // compareTo is used because BigDecimal equals also compares scale, so 105.25 and 105.250
        // would differ.
        assertEquals(0, new BigDecimal("100").compareTo(kronen.getBalance("questbook", alex)));
        assertTrue(kronen.deposit("questbook", alex, new BigDecimal("7.25")).transactionSuccess());
        assertTrue(kronen.withdraw("questbook", alex, new BigDecimal("2")).transactionSuccess());
        // A withdrawal above the balance fails and leaves the balance as it was.
        assertFalse(kronen.withdraw("questbook", alex, new BigDecimal("1000")).transactionSuccess());
        // 100 plus 7.25 minus 2 gives 105.25.
        assertEquals(0, new BigDecimal("105.25").compareTo(kronen.getBalance("questbook", alex)));

        host.run("/kskronen history");
        // The source "questbook" is shown in the history as Quest Book.
        assertTrue(text(host.shown("Alex")).contains("+7.25 Crowns  Quest Book"));
        String journal;
        try (Stream<Path> files = Files.list(folder.resolve("mods/draterel_kronen/journal"))) {
            // All journal files are joined in one string, so the checks do not depend on how
            // entries are split over files.
            journal = files.map(KronenCommandsTest::read).reduce("", String::concat);
        }
        assertTrue(journal.contains("\"k\":\"MINT\"") && journal.contains("\"k\":\"BURN\""), journal);
        assertTrue(journal.contains("\"src\":\"questbook\""), journal);
    }

    private static String read(Path file) {
        // Turns IOException into an unchecked error so read can serve as the stream's map
        // function.
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
