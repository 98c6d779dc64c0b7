/*
 * Plays the player's shop window through a console host against shop JSON written into the mod's
 * data folder before the host starts. The tests cover opening by command or NPC and the refusals,
 * browsing and buying with its limits, command services and refunds, selling with limits, and the
 * daily rotation. Item counts are read from the live player, found by a name-based UUID that the
 * host is expected to share. Most assertions look for exact UI or chat lines in what the host
 * recorded for a player.
 */
package com.draterel.core.shop;

import com.draterel.core.CorePlugin;
import com.draterel.core.util.ItemUtils;
import com.google.gson.Gson;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player's shop window, driven through the console host. */
class ShopWindowTest {

    @TempDir
    Path folder;

    private HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * Must run before HytaleServer.start, so the shop is on disk when the host loads.
     */
    private void shop(String id, String json) throws IOException {
        Path dir = folder.resolve("mods/draterel_core/shops");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(id + ".json"), json);
    }

    private static String item(String id, String cat, int qty, int cost, int limit) {
        return "{\"itemId\":\"" + id + "\",\"category\":\"" + cat + "\",\"quantity\":" + qty
                + ",\"cost\":" + cost + ",\"maxPurchases\":" + limit + "}";
    }

    private static UUID uuidOf(String name) {
        // Builds the same name-based UUID for a name each time; count and the rotation test rely
        // on it matching the joined player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The lines shown to the player since the given count. */
    private List<String> since(String player, int from) {
        List<String> all = host.shown(player);
        // Math.min keeps a stale count past the end from throwing and yields an empty list
        // instead.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    private static int count(String player, String itemId) {
        return ItemUtils.countItemAnyState(CorePlugin.getInstance().getPlayer(uuidOf(player)), itemId);
    }

    private static boolean has(List<String> lines, String line) {
        return lines.contains(line);
    }

    @Test
    void commandAndNpcOpenTheWindowAndGatesRefuse() throws IOException {
        shop("market", "{\"title\":\"Market\",\"sellEnabled\":true,\"items\":[" + item("Food_Bread", "food", 1, 1, 0) + "]}");
        shop("vip", "{\"permission\":\"shop.vip\",\"items\":[]}");
        // Marked npc-only; the Keeper citizen below is linked to this shop.
        shop("stall", "{\"openVia\":\"npc\",\"items\":[" + item("Food_Bread", "food", 1, 1, 0) + "]}");
        Files.writeString(folder.resolve("mods/draterel_core/citizens.json"),
                "{\"citizens\":[{\"id\":\"keeper\",\"name\":\"Keeper\",\"worldName\":\"default\",\"posX\":2,"
                        + "\"posY\":64,\"posZ\":2,\"shopId\":\"stall\"}]}");
        host = HytaleServer.start(folder);
        // The three openings counted below are market by command, the sell view of market, and
        // stall through Keeper; vip, stall by command and nope are refused.
        host.run("join Bob", "/ksshop open market", "close", "/ksnpcshop sell market", "close",
                "/ksshop open vip", "/ksshop open stall", "/ksshop open nope", "use Keeper");
        List<String> bob = host.shown("Bob");
        assertEquals(3, bob.stream().filter(l -> l.equals("[page Bob] open Pages/Shop/CoreShop.ui")).count(), String.join("\n", bob));
        assertTrue(has(bob, "[ui Bob] set #Title.Text = Market"));
        assertTrue(has(bob, "[ui Bob] set #SellPane.Visible = true"));
        assertTrue(has(bob, "[chat Bob] You may not use the shop 'vip'."));
        assertTrue(has(bob, "[chat Bob] The shop 'stall' is only open through its NPC."));
        assertTrue(has(bob, "[chat Bob] There is no shop called 'nope'."));
        assertFalse(bob.stream().anyMatch(l -> l.startsWith("[ui error]")), String.join("\n", bob));
    }

    @Test
    void browseCategoriesAndPagesAndBuyWithItsRefusals() throws IOException {
        List<String> items = new ArrayList<>();
        // Bread is sold in bundles of 5 for 2 gold, at most 3 bundles.
        items.add(item("Food_Bread", "food", 5, 2, 3));
        items.add(item("Weapon_Sword_Iron", "weapons", 1, 5, 0));
        // Eight one-price fillers make ten offers, enough for a second page.
        for (String deco : List.of("Deco_Scroll", "Deco_Map", "Deco_Kweebec_Plush", "Rock_Stone", "Ore_Gold",
                "Rock_Gem_Diamond", "Ingredient_Bolt_Silk", "Potion_Health_Small")) {
            items.add(item(deco, "misc", 1, 1, 0));
        }
        // allowBuyMultiple is what lets #BdInc raise the bundle count.
        shop("market", "{\"currencyId\":\"item:Ingredient_Bar_Gold\",\"settings\":{\"allowBuyMultiple\":true},"
                + "\"items\":[" + String.join(",", items) + "]}");
        host = HytaleServer.start(folder);
        host.run("join Bob", "give Ingredient_Bar_Gold 5", "/ksshop open market");
        assertTrue(has(host.shown("Bob"), "[ui Bob] set #PageLabel.Text = Page 1 / 2"));
        int n = host.shown("Bob").size();
        // Card0 is read on page 2 before the Food pill narrows the list.
        host.run("click #PageNext", "click #Pill1 #PBtn");
        List<String> browse = since("Bob", n);
        assertTrue(has(browse, "[ui Bob] set #PageLabel.Text = Page 2 / 2"));
        assertTrue(has(browse, "[ui Bob] set #Card0 #CName.Text = Small Health Potion"));
        assertTrue(has(browse, "[ui Bob] set #Pill1 #PLabel.Text = Food"));
        assertTrue(has(browse, "[ui Bob] set #Card1.Visible = false"));   // only the bread in "food"

        n = host.shown("Bob").size();
        // The first buy costs 2 of the 5 gold. The increment makes it 2 bundles for 4 while 3
        // remain, so both later buys are refused.
        host.run("click #BdBuy", "click #BdInc", "click #BdBuy", "click #BdBuy");
        List<String> buy = since("Bob", n);
        assertTrue(has(buy, "[ui Bob] set #StatusText.Text = Bought 5× Bread for 2 Gold Bar."), String.join("\n", buy));
        assertTrue(has(buy, "[ui Bob] set #StatusText.Text = You cannot afford that."));   // 2 bundles cost 4, 3 left
        // The gold works out as 5 − 2 + 10 − 4 = 9, so this purchase took 2 bundles and brought
        // the total to the limit of 3.
        host.run("give Ingredient_Bar_Gold 10", "click #BdInc", "click #BdBuy");
        n = host.shown("Bob").size();
        host.run("click #BdBuy");
        assertTrue(has(since("Bob", n), "[ui Bob] set #StatusText.Text = You have reached today's limit for this offer."));
        // 15 breads in bundles of 5 are the 3 bundles the limit allows.
        assertEquals(3, count("Bob", "Food_Bread") / 5);

        // Paying leaves the gold slot occupied and 44 slots hold stone: the sword has no room and is refunded.
        host.run("give Rock_Stone 4400", "click #Pill0 #PBtn", "click #Card1 #CBtn");
        n = host.shown("Bob").size();
        host.run("click #BdBuy");
        assertTrue(has(since("Bob", n), "[ui Bob] set #StatusText.Text = Not enough room in your inventory."));
        // Still 9, so the 5 paid for the sword came back.
        assertEquals(9, count("Bob", "Ingredient_Bar_Gold"));
        assertEquals(0, count("Bob", "Weapon_Sword_Iron"));
    }

    @Test
    void commandServiceRunsAndAFailedOneIsRefunded() throws IOException {
        // The Blessing command runs as the player and only prints the usage text. The Curse runs
        // ksfail as the server.
        shop("temple", "{\"items\":[{\"itemId\":\"Deco_Scroll\",\"name\":\"Blessing\",\"command\":\"/ksshop\",\"cost\":1},"
                + "{\"itemId\":\"Deco_Map\",\"name\":\"Curse\",\"command\":\"ksfail {player}\","
                + "\"commandRunAsServer\":true,\"cost\":2,\"maxPurchases\":1}]}");
        host = HytaleServer.start(folder);
        // Registered after start because CorePlugin's instance and command registry come from the
        // running host.
        CorePlugin.getInstance().getCommandRegistry().registerCommand(new CommandBase("ksfail", "fails") {
            {
                setAllowsExtraArguments(true);
            }

            @Override
            protected void executeSync(CommandContext ctx) {
                throw new IllegalStateException("broken");
            }
        });
        // The waits come before the outcome is read.
        host.run("join Bob", "give Ingredient_Bar_Gold 5", "/ksshop open temple", "click #BdBuy", "wait 200");
        List<String> bob = host.shown("Bob");
        assertTrue(has(bob, "[chat Bob] Usage: /ksshop open <shop> | /ksshop sell <shop>"), String.join("\n", bob));
        assertTrue(has(bob, "[ui Bob] set #StatusText.Text = Blessing is done."));
        // One Blessing at 1 gold leaves 4 of the 5.
        assertEquals(4, count("Bob", "Ingredient_Bar_Gold"));

        int n = bob.size();
        // Buys the Curse twice; both must fail and be refunded.
        host.run("click #Card1 #CBtn", "click #BdBuy", "wait 200", "click #BdBuy", "wait 200");
        List<String> failed = since("Bob", n);
        assertEquals(2, failed.stream().filter(l -> l.equals(
                "[ui Bob] set #StatusText.Text = Curse did not go through; 2 Gold Bar were refunded.")).count(),
                String.join("\n", failed));   // refunded, and the daily limit of 1 was taken back
        // Both 2-gold payments came back, so the balance is unchanged at 4.
        assertEquals(4, count("Bob", "Ingredient_Bar_Gold"));
    }

    @Test
    void sellListsBoughtItemsPaysAndCountsTheLimit() throws IOException {
        // Bread has its own sell price and a limit of 3. The sword has none and falls to 50 %. Ore
        // is bought only through its fixed row.
        shop("buyer", "{\"buyEnabled\":false,\"sellEnabled\":true,\"sellPricePercent\":50,"
                + "\"items\":[{\"itemId\":\"Food_Bread\",\"cost\":4,\"sellPrice\":1,\"maxSells\":3},"
                + "{\"itemId\":\"Weapon_Sword_Iron\",\"cost\":10}],"
                + "\"sellItems\":[{\"itemId\":\"Ore_Gold\",\"sellPrice\":3,\"maxSellsPerDay\":5}]}");
        host = HytaleServer.start(folder);
        // The second sword carries durability=50 and so counts as changed; stone is in the
        // inventory but has no sell offer.
        host.run("join Bob", "give Food_Bread 4", "give Weapon_Sword_Iron 1", "give Weapon_Sword_Iron 1 durability=50",
                "give Rock_Stone 2", "/ksshop open buyer");
        List<String> bob = host.shown("Bob");
        assertTrue(has(bob, "[ui Bob] set #SRow0 #RName.Text = Bread"), String.join("\n", bob));
        assertTrue(has(bob, "[ui Bob] set #SRow0 #RPrice.Text = 1"));
        assertTrue(has(bob, "[ui Bob] set #SRow1 #RPrice.Text = 5"));              // 50 % of the sword's 10
        assertTrue(has(bob, "[ui Bob] set #SRow1 #RSub.Text = You have 1 · 1 changed, kept"));
        assertTrue(has(bob, "[ui Bob] set #SRow2 #RSub.Text = Not in your inventory"));   // the ore, bought at 3
        assertTrue(bob.stream().anyMatch(l -> l.startsWith("[ui Bob] set #SellNoteText.Text = Not bought here: ")));

        int n = bob.size();
        // Sell all bread, then pick the sword's row and sell it.
        host.run("click #SdAll", "click #SdSell", "click #SRow0 #RBtn", "click #SdSell");
        List<String> sold = since("Bob", n);
        // Four breads are held, but the limit of 3 caps the sale.
        assertTrue(has(sold, "[ui Bob] set #StatusText.Text = Sold 3× Bread for 3 Gold Bar."), String.join("\n", sold));
        assertTrue(has(sold, "[ui Bob] set #SRow1 #RLimText.Text = Limit reached"));   // spent rows move down
        assertTrue(has(sold, "[ui Bob] set #StatusText.Text = Sold 1× Iron Sword for 5 Gold Bar."));
        // One bread is left over the limit.
        assertEquals(1, count("Bob", "Food_Bread"));
        assertEquals(1, count("Bob", "Weapon_Sword_Iron"));   // the worn one is kept
        // 3 from bread plus 5 from one sword.
        assertEquals(8, count("Bob", "Ingredient_Bar_Gold"));
    }

    @Test
    void rotationIsTheSameAllDayAndYesterdaysDrawIsDropped() throws IOException {
        List<String> pool = List.of("Deco_Scroll", "Deco_Map", "Deco_Kweebec_Plush", "Rock_Stone", "Ore_Gold", "Food_Bread");
        List<String> items = new ArrayList<>();
        for (String id : pool) items.add(item(id, "misc", 1, 1, 0));
        String json = "{\"id\":\"daily\",\"settings\":{\"dailyShopSize\":2},\"items\":[" + String.join(",", items) + "]}";
        shop("daily", json);
        UUID bob = uuidOf("Bob");
        List<String> today = new ArrayList<>();
        // Works out today's draw for Bob with the same generator the shop uses, so the expected
        // cards follow the current date.
        for (ShopConfig.ShopItemConfig i : DailyRotation.generate(new Gson().fromJson(json, ShopConfig.class), bob)) {
            today.add(i.itemId);
        }
        // Two pool items not drawn today make a rotation that can only be stale.
        List<String> stale = new ArrayList<>(pool);
        stale.removeAll(today);
        Path data = folder.resolve("mods/draterel_core/shop_data");
        Files.createDirectories(data);
        // Saved under yesterday's date, so the shop has to discard this draw rather than show it.
        Files.writeString(data.resolve(bob + ".json"), "{\"shops\":{\"daily\":{\"day\":\""
                + LocalDate.now().minusDays(1) + "\",\"rotation\":[\"" + stale.get(0) + "\",\"" + stale.get(1) + "\"]}}}");

        host = HytaleServer.start(folder);
        host.run("join Bob", "/ksshop open daily", "close", "/ksshop open daily");
        List<String> cards = host.shown("Bob").stream().filter(l -> l.contains(" #CIcon.ItemId = ")).toList();
        List<String> shown = cards.stream().map(l -> l.substring(l.lastIndexOf(' ') + 1)).toList();
        // Both openings show today's two cards in the same order, and none from the stored
        // rotation.
        assertEquals(List.of(today.get(0), today.get(1), today.get(0), today.get(1)), shown);
        // The draw was saved back under today's date.
        assertTrue(Files.readString(data.resolve(bob + ".json")).contains(LocalDate.now().toString()));
    }
}
