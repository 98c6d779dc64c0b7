package com.draterel.core.kronen;

import com.hypixel.hytale.server.core.HytaleServer;
import net.cfh.vault.StandInEconomy;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The currency's admin window through the console host: Cleo is an admin, Alex has
 * 100 Crowns and no admin rights, Bea has 50.
 */
class KronenAdminWindowTest {

    @TempDir
    Path folder;

    private HytaleServer host;
    /**
     * Set only by the migration test; quit unregisters it because the services registry outlives a
     * single test.
     */
    private StandInEconomy gold;

    @AfterEach
    void quit() {
        if (host != null) {
            host.stop();
        }
        if (gold != null) {
            VaultUnlockedServicesManager.get().unregister(gold);
        }
    }

    /**
     * Name-based offline id, used as the account key in the balances file and in booking calls for
     * players who join by name.
     */
    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Path kronen() {
        return folder.resolve("mods/draterel_kronen");
    }

    /** The currency switched on with two accounts, then the server started. */
    private void start() throws IOException {
        Files.createDirectories(kronen());
        Files.writeString(kronen().resolve("config.json"), "{\"enabled\": true}");
        long now = System.currentTimeMillis();
        // Stored balances are in hundredths: 10000 shows as 100 Crowns for Alex and 5000 as 50 for
        // Bea.
        Files.writeString(kronen().resolve("balances.json"), "{\"version\":1,\"seq\":0,\"savedAt\":" + now
                + ",\"accounts\":{\"" + uuidOf("Alex") + "\":{\"b\":10000,\"n\":\"Alex\",\"c\":1,\"s\":" + now
                + ",\"q\":0},\"" + uuidOf("Bea") + "\":{\"b\":5000,\"n\":\"Bea\",\"c\":1,\"s\":" + now + ",\"q\":0}}}");
        host = HytaleServer.start(folder);
    }

    /**
     * Takes Cleo's line count before running, so the returned sublist holds only output from these
     * lines.
     */
    private List<String> cleo(String... lines) {
        int from = host.shown("Cleo").size();
        host.run(lines);
        List<String> all = host.shown("Cleo");
        return all.subList(from, all.size());
    }

    private static void shows(List<String> lines, String... expected) {
        for (String e : expected) {
            // A bare expectation gets the "[ui Cleo] set " prefix; one starting with "[" (chat,
            // hud) is matched as written.
            assertTrue(lines.contains(e.startsWith("[") ? e : "[ui Cleo] set " + e), e + "\n" + String.join("\n", lines));
        }
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("[ui error]")), String.join("\n", lines));
    }

    private String config() throws IOException {
        return Files.readString(kronen().resolve("config.json"));
    }

    @Test
    void overviewFromTheJournalAndNoWindowWithoutThePermission() throws IOException {
        start();
        // Two bookings by other callers: +20 to Bea from questbook and -5 from Alex via bank.
        Economy shared = VaultUnlockedServicesManager.get().economyObj("DrateRel Kronen");
        shared.deposit("questbook", uuidOf("Bea"), new BigDecimal("20"));
        shared.withdraw("bank", uuidOf("Alex"), new BigDecimal("5"));
        host.run("join Alex", "/kskronenadmin");
        // Alex joined without op, so the command is refused.
        assertTrue(host.shown("Alex").contains("[chat Alex] You do not have permission to use /kskronenadmin."));
        // The total is (100 − 5) + (50 + 20) = 165, with +20 in, −5 out, and 2 accounts; the
        // largest income and expense sources are listed by display name.
        shows(cleo("join Cleo op", "/kskronenadmin", "wait 800"),
                "#OvChip #CText.Text = ACTIVE",
                "#Tile0 #TV.Text = 165", "#Tile1 #TV.Text = +20", "#Tile2 #TV.Text = -5", "#Tile3 #TV.Text = 2",
                "#OvIn0 #FK.Text = Quest Book", "#OvOut0 #FK.Text = Bank",
                "#OvRich0 #RN.Text = Alex", "#OvRich1 #RN.Text = Bea", "#OvFlagEmpty.Text = Nothing unusual");
    }

    @Test
    void powerSwitchWithConfirmation() throws IOException {
        start();
        // Switching off needs a confirmation click. Afterwards /kskronen reports the currency off,
        // and the config file holds enabled false.
        shows(cleo("join Cleo op", "/kskronenadmin", "click #Nav3", "click #StPower", "click #StConfirmOff", "wait 500",
                "/kskronen"),
                "#KaStatus.Text = Switched off; the currency is now off.",
                "[chat Cleo] Crowns · Crowns are switched off on this server right now.");
        assertTrue(config().contains("\"enabled\": false"));
        // Switching back on: Cleo has no account in the balances file and sees 0 Crowns.
        shows(cleo("click #StPower", "click #StConfirmYes", "wait 500", "/kskronen"),
                "#KaStatus.Text = Switched on; the currency is now active.",
                "[chat Cleo] Crowns · Your balance: 0 Crowns");
        assertTrue(config().contains("\"enabled\": true"));
    }

    @Test
    void searchFilterAndCorrectAnAccount() throws IOException {
        start();
        host.run("join Bea");
        // "be" matches only Bea among the three accounts.
        shows(cleo("join Cleo op", "/kskronenadmin", "click #Nav2", "type #AcSearch be", "wait 700"),
                "#AcCount.Text = 1 found", "#AcList[0] #RowN.Text = Bea");
        shows(cleo("type #AcSearch", "wait 700", "click #AcPill1", "wait 800"), "#AcCount.Text = 1 found");
        // "abc" is rejected as an amount. Below, 25 with an empty reason shows the required-reason
        // hint, and with a reason the gift of 25 goes through.
        shows(cleo("click #AcPill0", "click #AcList[0] #RowBtn", "click #AcGive", "type #DgAmount abc",
                        "type #DgReason bonus", "wait 700"),
                "#AcName.Text = Alex", "#DgStatus.Text = \u201cabc\u201d is not a valid amount.");
        shows(cleo("type #DgAmount 25", "type #DgReason", "wait 700"), "#DgHint.Text = A reason is required");
        shows(cleo("type #DgReason bonus", "wait 700", "click #DgOk", "wait 800"), "#AcDoneText.Text = Gave 25 Crowns.");
        // Row 1 is Bea, as her HUD line below proves: 10 is taken via the danger button, then her
        // balance is set to 7. The log lists newest first, so the set entry precedes the take.
        shows(cleo("click #AcList[1] #RowBtn", "click #AcTake", "type #DgAmount 10", "type #DgReason fine", "wait 700",
                        "click #DgOkDanger", "wait 500", "click #AcSet", "type #DgAmount 7", "type #DgReason reset",
                        "wait 700", "click #DgOk", "wait 500", "click #Nav4", "wait 800"),
                "#AcDoneText.Text = Took 10 Crowns.", "#AcDoneText.Text = Balance set to 7.",
                "#LgList[0] #LNote.Text = by Cleo: reset", "#LgList[1] #LSrc.Text = Team: took");
        assertTrue(host.shown("Bea").contains("[hud Bea] set #KRText.TextSpans = The team took 10 Crowns"));
    }

    @Test
    void settingsApplyLiveAndLandInTheConfig() throws IOException {
        start();
        // Each settings section saves through its own head button and reports its own status. The
        // values are names Coin/Coins, symbol option 2, decimals always shown, a 10 limit per
        // transfer and a start balance of 5.
        shows(cleo("join Cleo op", "/kskronenadmin", "click #Nav3",
                        "type #StN1 #NA Coin", "type #StN1 #NB Coins", "wait 700", "click #StNameHead #HSave", "wait 500",
                        "click #StSym2", "click #StDec", "wait 500", "click #StShowHead #HSave", "wait 500",
                        "type #StLim0 #NV 10", "wait 700", "click #StTrHead #HSave", "wait 500",
                        "click #Nav1", "type #SrStartField 5", "wait 700", "click #SrStartSave", "wait 800"),
                "#KaStatus.Text = Names saved.", "#KaStatus.Text = Display saved.",
                "#KaStatus.Text = Transfer settings saved.", "#KaStatus.Text = Start balance saved.");
        String config = config();
        // Symbol option 2 is stored as the pound sign.
        assertTrue(config.contains("\"one\": \"Coin\"") && config.contains("\"symbol\": \"\u00a3\""), config);
        assertTrue(config.contains("\"maxPerTransfer\": 10") && config.contains("\"startBalance\": 5"), config);
        assertTrue(config.contains("\"alwaysShowDecimals\": true"), config);
        host.run("join Alex", "as Alex", "/kskronen pay Bea 20");
        // Paying 20 exceeds the limit of 10; the refusal uses the new plural name, the forced
        // decimals and the new symbol.
        assertTrue(host.shown("Alex").contains("[chat Alex] Coins · At most 10.00 \u00a3 can be sent in one transfer."),
                String.join("\n", host.shown("Alex")));
    }

    @Test
    void sourcesReadTheOtherModsFilesAndWarnOfArbitrage() throws IOException {
        Path shops = folder.resolve("mods/draterel_core/shops");
        Files.createDirectories(shops);
        // The market sells bread for 5 and the buyer buys it back for 8, so the sources tab warns
        // of arbitrage.
        Files.writeString(shops.resolve("market.json"), "{\"id\":\"market\",\"currencyId\":\"economy\","
                + "\"items\":[{\"itemId\":\"Food_Bread\",\"quantity\":1,\"cost\":5}]}");
        Files.writeString(shops.resolve("buyer.json"), "{\"id\":\"buyer\",\"currencyId\":\"economy\",\"buyEnabled\":false,"
                + "\"sellEnabled\":true,\"items\":[{\"itemId\":\"Food_Bread\",\"quantity\":1,\"cost\":9,\"sellPrice\":8}]}");
        start();
        shows(cleo("join Cleo op", "/kskronenadmin", "click #Nav1", "wait 800"),
                "#SrIn0 #QMod.Text = DrateRel Core", "#SrIn0 #QWhat.Text = NPC shops buy items",
                "#SrIn0 #QVal.Text = 1 shop", "#SrIn0 #QChip #CText.Text = ON",
                "#SrWarn0 #WText.Text = food_bread is bought back for 8 at buyer but sold for 5 at market:"
                        + " buying and selling again makes money.");
    }

    @Test
    void logFiltersByKindSourceAndPerson() throws IOException {
        start();
        Economy shared = VaultUnlockedServicesManager.get().economyObj("DrateRel Kronen");
        shared.deposit("questbook", uuidOf("Bea"), new BigDecimal("20"));
        host.run("join Alex", "as Alex", "/kskronen pay Bea 3");
        // Three log entries: the quest deposit, plus the sender's and the receiver's side of
        // Alex's payment.
        shows(cleo("join Cleo op", "/kskronenadmin", "click #Nav4", "wait 800"), "#LgCount.Text = 3 of 3");
        // Pill 3 keeps only the two sides of the transfer.
        shows(cleo("click #LgPill3", "wait 800"), "#LgCount.Text = 2 of 2", "#LgList[0] #LSrc.Text = to Bea", "#LgList[1] #LSrc.Text = from Alex");
        shows(cleo("click #LgPill0", "click #LgSrc", "click #Sp1", "wait 800"),
                "#LgSrcLabel.Text = Source: Quest Book", "#LgCount.Text = 1 of 1");
        // Filtering by person "alex" leaves only Alex's side of the payment.
        shows(cleo("click #LgSrc", "click #Sp0", "type #LgPerson alex", "wait 700"),
                "#LgCount.Text = 1 of 1", "#LgList[0] #LSrc.Text = to Bea");
    }

    @Test
    void balancesMoveToAnotherEconomyAfterSteppingBack() throws IOException {
        // Registered before start, so Gold is already present when the host starts.
        gold = new StandInEconomy("Gold");
        VaultUnlockedServicesManager.get().economy(gold);
        start();
        // At a rate of 1 to 2, 150 Crowns in total are moved: Alex's 100 becomes 200 Gold and
        // Bea's 50 becomes 100.
        shows(cleo("join Cleo op", "/kskronenadmin", "wait 500", "click #Nav3", "click #StMigBtn",
                        "type #MgRateA 1", "type #MgRateB 2", "wait 700", "click #MgGo", "wait 800"),
                "#OvChip #CText.Text = STEPPED BACK", "#MgF1 #FV.Text = Gold",
                "#MgStatus.Text = 2 account(s) moved, 150 Crowns in total; 0 failed.");
        // the zero confirmation booking of a move is no reversal
        shows(cleo("click #MgCancel", "click #Nav4", "wait 800"), "#LgList[0] #LSrc.Text = moved to another economy");
        // compareTo because BigDecimal equals would also compare scale.
        assertEquals(0, new BigDecimal("200").compareTo(gold.getBalance("x", uuidOf("Alex"))));
        assertEquals(0, new BigDecimal("100").compareTo(gold.getBalance("x", uuidOf("Bea"))));
    }
}
