/*
 * Drives the admin shop editor and its item picker through a console host as the player Ann. Two
 * shops and an unlinked Keeper citizen are written before each test. open joins, opens the hub,
 * finds the shop tile by its English or German label and clicks it. run returns only the lines
 * shown during its own steps. Results are checked on screen and in the saved JSON, and a last test
 * compares console signatures of a config and its draft.
 */
package com.draterel.core.shop.admin;

import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;
import com.google.gson.Gson;
import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shop editor and its item picker, driven through the console host. */
class ShopEditorTest {

    @TempDir
    Path folder;

    private HytaleServer host;
    private Path shops;

    /**
     * Rewritten before each test, so edits from one test do not carry into the next.
     */
    @BeforeEach
    void files() throws IOException {
        shops = folder.resolve("mods/draterel_core/shops");
        Files.createDirectories(shops);
        Files.writeString(shops.resolve("alpha.json"),
                "{\"title\":\"Alpha\",\"items\":[{\"itemId\":\"Food_Bread\",\"cost\":2}]}");
        Files.writeString(shops.resolve("beta.json"),
                "{\"title\":\"Beta\",\"items\":[{\"itemId\":\"Weapon_Sword_Iron\",\"cost\":20}]}");
        Files.writeString(folder.resolve("mods/draterel_core/citizens.json"),
                "{\"citizens\":[{\"id\":\"keeper\",\"name\":\"Keeper\",\"worldName\":\"default\",\"posX\":2,"
                        + "\"posY\":64,\"posZ\":2}]}");
    }

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /** Joins Ann (with the given join options), opens the hub and its shop tile. */
    private void open(String join) {
        // Starts the host once; a second open call reuses it and only runs the join-style line and
        // /ksadmin.
        if (host == null) host = HytaleServer.start(folder);
        host.run(join, "/ksadmin");
        String tile = host.shown("Ann").stream()
                .filter(l -> l.endsWith("Name.Text = NPC Shops") || l.endsWith("Name.Text = NPC-L\u00e4den")).findFirst().orElseThrow();
        // Keeps the selector between "[ui Ann] set " and "Name.Text"; adding "Btn" gives the
        // tile's button.
        String selector = tile.substring("[ui Ann] set ".length(), tile.indexOf("Name.Text"));
        host.run("click " + selector + "Btn");
    }

    /** Runs the lines and returns what Ann was shown meanwhile. */
    private List<String> run(String... lines) {
        int n = host.shown("Ann").size();
        host.run(lines);
        List<String> all = host.shown("Ann");
        // Lines shown before n are cut off, so each check sees only this run's output.
        return all.subList(n, all.size());
    }

    private static void has(List<String> lines, String text) {
        assertTrue(lines.contains("[ui Ann] set " + text), () -> text + " not in:\n" + String.join("\n", lines));
    }

    private ShopConfig saved(String id) throws IOException {
        return new Gson().fromJson(Files.readString(shops.resolve(id + ".json")), ShopConfig.class);
    }

    @Test
    void listSearchFiltersAndUnsavedSwitchAsks() {
        open("join Ann op");
        ShopConfig mod = new ShopConfig();
        mod.id = "modshop";
        // A shop registered by code under another mod's name, not a file.
        ShopService.getInstance().registerShop("OtherMod", mod);
        // The search matches Beta through its sword item.
        List<String> seen = run("type #ShopSearch sword", "wait 400");
        has(seen, "#ShopList[0] #RName.Text = Beta");
        assertFalse(seen.contains("[ui Ann] set #ShopList[1] #RName.Text = Alpha"));
        seen = run("type #ShopSearch ", "wait 400", "click #FilterMods");
        has(seen, "#ShopList[0] #RChipText.Text = OtherMod");
        has(seen, "#FilterModsLabel.Text = Mods 1");

        // Editing the title and then picking another row must bring up the unsaved-change strip.
        seen = run("click #FilterAll", "type #FTitle Alpha Two", "wait 400", "click #ShopList[1] #RBtn");
        has(seen, "#StripSwitch #SText.Text = Alpha Two has 1 unsaved change.");
        // The strip's first button keeps editing the changed Alpha Two.
        has(run("click #StripSwitch #SBtnA"), "#HeadName.Text = Alpha Two");
        run("click #ShopList[1] #RBtn");
        // The second button goes on to Beta.
        has(run("click #StripSwitch #SBtnB"), "#HeadName.Text = Beta");
    }

    @Test
    void createFromPresetTemplateAndCopyRefusingBadIds() throws IOException {
        open("join Ann op");
        List<String> seen = run("click #NewShopBtn", "click #Preset1", "type #FId alpha", "wait 400");
        has(seen, "#FIdMsg.Text = \u201calpha\u201d is already taken.");
        has(run("type #FId bad id!", "wait 400"), "#FIdMsg.Text = Only letters, digits, _ and - (at most 64).");
        has(run("click #SaveBtn"), "#FootText.Text = Not saved: 1 error.");
        // Saves as gamma, then answers the warning strip with its second button.
        run("type #FId gamma", "wait 400", "click #SaveBtn", "click #StripWarn #SBtnB");
        // The size of 6 comes from the chosen preset.
        assertEquals(6, saved("gamma").settings.dailyShopSize);

        run("click #NewShopBtn", "click #Tpl0", "click #SaveBtn");
        // The file name general_store is what the test expects for the template's shop.
        assertEquals("General Store", saved("general_store").title);
        run("click #NewShopBtn", "click #CopyRows[0][0] #CpBtn", "click #SaveBtn");
        // Copying the first shop gives the id alpha_copy and keeps its items.
        assertEquals("Food_Bread", saved("alpha_copy").items.get(0).itemId);
    }

    @Test
    void offerBulkBuyBackAndNpcEditsShowInTheDraftWithTheirProblems() throws IOException {
        open("join Ann op");
        run("click #TabOffer #TBtn", "click #AddItemBtn", "type #IpSearch sword", "wait 400", "click #IpT0 #IpTBtn");
        List<String> seen = run("click #IpOk");
        // The picked sword joins as a second entry with no cost, so it counts as an error until a
        // cost is typed.
        has(seen, "#FootText.Text = 1 entry added.");
        has(seen, "#ItemCount.Text = 2 entries · 1 with errors · The eye hides an entry.");
        has(run("type #FCost 20", "wait 400"), "#ItemCount.Text = 2 entries · The eye hides an entry.");
        // Moves the new entry above the bread.
        has(run("click #EUp"), "#EPos.Text = 1 of 2");
        has(run("click #DupItemBtn"), "#ItemCount.Text = 3 entries · The eye hides an entry.");
        has(run("click #RemoveBtn", "click #RemoveDo"), "#ItemCount.Text = 2 entries · The eye hides an entry.");
        // The extra entry is a command service and reports a missing command at once.
        has(run("click #AddItemBtn", "click #IpExtra"), "#FCmdMsg.Text = Enter the command.");
        run("type #FCmd ksshop", "wait 400", "type #FCost 10", "wait 400");

        seen = run("click #BulkBtn", "click #BQuick3 #PBtn");
        // +10 % on 20, 2 and 10 gives 22, 2.2 and 11, and 2.2 rounds back to 2.
        has(seen, "#BulkCount.Text = 2 of 3 change");   // 2 stays 2 after rounding
        has(run("click #BulkApply"), "#FootText.Text = 2 prices changed by +10%.");

        run("click #TabSell #TBtn", "click #TgSell", "click #PickBlackBtn", "type #IpSearch bread", "wait 400",
                "click #IpT0 #IpTBtn");
        has(run("click #IpOk"), "#BlackRows[0][0] #ChName.Text = Bread");
        run("click #TabSet #TBtn", "click #PickNpcBtn", "click #NpcT0 #NBtn");
        has(run("click #NpcApply"), "#LinkList[0] #LName.Text = Keeper");
        run("click #SaveBtn");

        ShopConfig alpha = saved("alpha");
        // Sword first after the move, then the bread, then the command entry, each after the bulk
        // change.
        assertEquals(List.of(22, 2, 11), alpha.items.stream().map(i -> i.cost).toList());
        assertEquals("ksshop", alpha.items.get(2).command);
        assertEquals(List.of("Food_Bread"), alpha.sellBlacklist);
        // The NPC link is written into citizens.json on save.
        assertTrue(Files.readString(folder.resolve("mods/draterel_core/citizens.json")).contains("\"shopId\": \"alpha\""));
    }

    @Test
    void saveRenameBlockDiscardDeleteAndRestoredDraft() throws IOException {
        open("join Ann op");
        // Links Keeper and saves first, so the rename below has a link to move.
        run("click #PickNpcBtn", "click #NpcT0 #NBtn", "click #NpcApply", "click #SaveBtn");
        List<String> seen = run("type #FId alpha2", "wait 400", "click #SaveBtn");
        has(seen, "#FootText.Text = Saved alpha2 with 1 entry. NPC links moved to the new id.");
        assertFalse(Files.exists(shops.resolve("alpha.json")));
        assertTrue(Files.readString(folder.resolve("mods/draterel_core/citizens.json")).contains("\"shopId\": \"alpha2\""));

        // An empty currency is an error, so the save is refused.
        has(run("type #FCur ", "wait 400", "click #SaveBtn"), "#FootText.Text = Not saved: 1 error.");
        has(run("click #DiscardBtn"), "#FootText.Text = Changes discarded.");
        has(run("click #DeleteBtn"), "#StripDelete #SText.Text = Delete Alpha (alpha2.json)? These NPCs open it: Keeper.");
        has(run("click #StripDelete #SBtnBDanger"), "#FootText.Text = Deleted alpha2. These NPCs still point at it: Keeper.");
        assertFalse(Files.exists(shops.resolve("alpha2.json")));

        // Leaves a changed title unsaved, then closes and reopens the hub.
        run("type #FTitle Beta Draft", "wait 400", "close", "/ksadmin");
        // Joined already, so this line only grants the permission before the hub opens again.
        open("perm ks.admin");
        has(host.shown("Ann"), "#StripDraft #SText.Text = Restored your unsaved draft from 1 min ago.");
        has(host.shown("Ann"), "#HeadName.Text = Beta Draft");
    }

    @Test
    void previewShowsTheDraftAndBuysNothing() {
        open("join Ann op");
        List<String> seen = run("give Ingredient_Bar_Gold 9", "type #FTitle Alpha Draft", "wait 400", "click #TabPrev #TBtn");
        has(seen, "#PvTitle.Text = Alpha Draft");
        has(seen, "#Card0 #CName.Text = Bread");
        has(seen, "#BdBuyOffLabel.Text = Preview, nothing is bought");
        // Preview has no clickable buy button.
        assertTrue(run("click #BdBuy").stream().anyMatch(l -> l.startsWith("[ui error] Ann: nothing to click at #BdBuy")));
    }

    @Test
    void withoutConsoleRightsConsoleContentStaysLocked() throws IOException {
        // Puts a shop permission and a server-run command on alpha.
        Files.writeString(shops.resolve("alpha.json"), "{\"title\":\"Alpha\",\"permission\":\"shop.vip\",\"items\":["
                + "{\"itemId\":\"Deco_Scroll\",\"name\":\"Gift\",\"command\":\"give {player} Food_Bread 1\","
                + "\"commandRunAsServer\":true,\"cost\":1}]}");
        host = HytaleServer.start(folder);
        // Ann is not op and holds only ks.admin.
        host.run("join Ann", "perm ks.admin");
        open("perm ks.admin");
        has(host.shown("Ann"), "#FPermMsg.Text = Needs ks.core.admin.dialog.console to change.");
        // Clicks and typing that would change console content.
        List<String> seen = run("click #TabOffer #TBtn", "click #RemoveBtn", "type #FCmd say hi", "click #DupBtn");
        assertTrue(seen.stream().anyMatch(l -> l.startsWith("[ui error] Ann: nothing to click at #RemoveBtn")));
        has(seen, "#FootText.Text = This shop has console content; copying it needs ks.core.admin.dialog.console.");
        // Nothing counts as an unsaved change, so the typed command was not taken.
        assertFalse(seen.stream().anyMatch(l -> l.contains("unsaved change")), String.join("\n", seen));
        // The command is still on the live shop.
        assertNotNull(ShopService.getInstance().getShop("alpha").items.get(0).command);
    }

    @Test
    void itemPickerSearchesGroupsPagesAndPicksInTheViewersLanguage() {
        open("join Ann op lang=de-DE");
        run("click #TabOffer #TBtn");
        List<String> seen = run("click #AddItemBtn");
        // The German item list fills two pages.
        has(seen, "#IpPage.Text = 1 / 2");
        assertTrue(seen.stream().anyMatch(l -> l.endsWith("#IpTName.Text = Brot")), String.join("\n", seen));
        has(run("click #IpNext"), "#IpPage.Text = 2 / 2");
        // Finds the Weapons group by its German label and takes its selector.
        String weapons = seen.stream().filter(l -> l.endsWith("#IpPLabel.Text = Waffen")).findFirst().orElseThrow();
        String group = weapons.substring("[ui Ann] set ".length(), weapons.indexOf(" #IpPLabel"));
        has(run("click " + group + " #IpPBtn"), "#IpCount.Text = 3 Gegenstände");
        run("click #IpG0 #IpPBtn");
        seen = run("type #IpSearch gold", "wait 400");
        has(seen, "#IpCount.Text = 2 Gegenstände");
        has(seen, "#IpT0 #IpTName.Text = Goldbarren");
        run("click #IpT0 #IpTBtn", "click #IpT1 #IpTBtn");
        // Both picked entries lack a cost, so there are now two errors.
        has(run("click #IpOk"), "#ItemCount.Text = 3 entries · 2 with errors · The eye hides an entry.");
        seen = run("click #PickItemBtn", "type #IpSearch schwert", "wait 400");
        has(seen, "#IpT0 #IpTName.Text = Eisenschwert");
        // #PickItemBtn replaces the item id of the entry being edited.
        has(run("click #IpT0 #IpTBtn"), "#FItemId.Value = Weapon_Sword_Iron");
    }

    @Test
    void consoleSignatureIsTheSameForAShopAndItsDraftWhateverTheOrder() {
        // A and B run as the server; B also has its own permission. C is a player command, and the
        // shop permission is vip.
        ShopConfig c = new Gson().fromJson("{\"permission\":\"vip\",\"items\":["
                + "{\"itemId\":\"A\",\"command\":\"give {player} A\",\"commandRunAsServer\":true},"
                + "{\"itemId\":\"B\",\"command\":\"kit {player}\",\"commandRunAsServer\":true,\"permission\":\"p\"},"
                + "{\"itemId\":\"C\",\"command\":\"spawn\"}]}", ShopConfig.class);
        ShopDraft d = ShopDraft.fromConfig(c, "k", null, null, List.of());
        assertEquals(ShopConsole.signature(c), ShopConsole.signature(d));
        // Reordering the entries leaves the signature unchanged.
        d.items = List.of(d.items.get(1), d.items.get(2), d.items.get(0));
        d.items.get(1).cmd = "spawn now";   // a player command is no console content
        assertEquals(ShopConsole.signature(c), ShopConsole.signature(d));
        // After the reorder, get(0) is the server entry B; changing its permission changes the
        // signature.
        d.items.get(0).perm = "q";
        assertFalse(ShopConsole.signature(c).equals(ShopConsole.signature(d)));
        c.permission = null;
        c.items = List.of(c.items.get(2));
        // With only the player command and no shop permission left, nothing counts, so the
        // signature is empty.
        assertEquals("", ShopConsole.signature(c));
        assertFalse(ShopConsole.has(null));
    }
}
