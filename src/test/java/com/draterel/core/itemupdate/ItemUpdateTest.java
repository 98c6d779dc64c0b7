/*
 * Drives the item-update window through a console host. Players join, items are given,
 * /ksitemupdate opens the window and clicks are sent as script lines. The lines shown to the
 * player are then asserted. Between clicks, the test also changes the inventory directly through
 * PlayerInventoryAccess, so that a row whose item has moved must be rejected as stale rather than
 * renewed. The last test calls ItemUpdateService.isOutdated directly to check the tolerance around
 * the current maximum durability.
 */
package com.draterel.core.itemupdate;

import com.draterel.core.CorePlugin;
import com.draterel.core.util.PlayerInventoryAccess;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The item-update window, driven through the console host. */
class ItemUpdateTest {

    @TempDir
    Path folder;

    private HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * Builds the same name-based offline id the host gives a player joining by name, then reaches
     * that player's inventory through the plugin.
     */
    private static PlayerInventoryAccess inventory(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return PlayerInventoryAccess.of(CorePlugin.getInstance().getPlayer(id));
    }

    /**
     * Returns only what Ann was shown after index from; callers take the size before running a
     * step, so assertions see just that step's output.
     */
    private List<String> since(int from) {
        List<String> all = host.shown("Ann");
        return all.subList(from, all.size());
    }

    @Test
    void nothingOutdatedShowsTheEmptyState() {
        host = HytaleServer.start(folder);
        // A freshly given iron sword already has the current maximum, so nothing is listed.
        host.run("join Ann", "give Weapon_Sword_Iron 1", "/ksitemupdate");
        List<String> ann = host.shown("Ann");
        assertTrue(ann.contains("[page Ann] open Pages/ItemUpdate/ItemUpdateWindow.ui"));
        assertTrue(ann.contains("[ui Ann] set #Subtitle.Text = All your items are up to date"));
        assertTrue(ann.contains("[ui Ann] set #List[1] #EmptyLabel.Text = Nothing to renew here."));
        assertTrue(ann.contains("[ui Ann] set #List[3] #CurValue.Text = 200 / 200"));
        // No UI errors may appear; the message dumps all lines on failure.
        assertFalse(ann.stream().anyMatch(l -> l.startsWith("[ui error]")), String.join("\n", ann));
    }

    @Test
    void renewOneFilterStaleRowAndAll() {
        host = HytaleServer.start(folder);
        // The items are a sword with an old maximum of 150, and a pickaxe at 350 of an old 400.
        // Stone has no durability. The helmet and a metadata-carrying longsword at 90 of 100 are
        // added to storage slot 6 below.
        host.run("join Ann", "give Weapon_Sword_Iron 1 durability=150 max=150",
                "give Tool_Pickaxe_Iron 1 durability=350 max=400", "give Rock_Stone 700",
                "give Armor_Iron_Head 1 durability=100 max=100");
        JsonObject meta = new JsonObject();
        meta.addProperty("engraving", "Ann");
        ItemContainer storage = inventory("Ann").getStorage();
        storage.setItemStackForSlot((short) 6, new ItemStack("Weapon_Longsword_Iron", 1, 90, 100, meta));
        host.run("/ksitemupdate");
        List<String> ann = host.shown("Ann");
        assertTrue(ann.contains("[ui Ann] set #Subtitle.Text = 4 items need renewing · 4 checked"), String.join("\n", ann));
        // Renewing lowers the pickaxe's maximum from 400 to 300, and its durability of 350 is
        // clamped down to the new maximum.
        assertTrue(ann.contains("[ui Ann] set #List[2] #RowNewValue.Text = 300 / 300"));   // 350 clamped to the new 300

        int n = ann.size();
        // The storage pill narrows the list to storage rows, so no hotbar place appears.
        host.run("click #PillStorageBtn");
        List<String> storageOnly = since(n);
        assertTrue(storageOnly.contains("[ui Ann] set #List[1] #RowPlace.Text = Storage"), String.join("\n", storageOnly));
        assertFalse(storageOnly.stream().anyMatch(l -> l.contains("Hotbar slot")));

        // Row 2 is the hotbar pickaxe; after renewing it, both its maximum and its durability are
        // 300.
        host.run("click #PillAllBtn", "click #List[2] #RowUpdateBtn");
        ItemStack pick = inventory("Ann").getHotbar().getItemStack((short) 1);
        assertEquals(300.0, pick.getMaxDurability());
        assertEquals(300.0, pick.getDurability());

        // The sword moves away behind the window's back: its row is stale, not renewed.
        ItemContainer hotbar = inventory("Ann").getHotbar();
        // The sword is moved from hotbar slot 0 to storage slot 5 without the window knowing; its
        // row still points at the old slot.
        storage.setItemStackForSlot((short) 5, hotbar.getItemStack((short) 0));
        hotbar.setItemStackForSlot((short) 0, null);
        n = host.shown("Ann").size();
        host.run("click #List[1] #RowUpdateBtn");
        assertTrue(since(n).contains("[ui Ann] set #FooterStatusLabel.TextSpans = That item has moved or changed; the list is fresh again."),
                String.join("\n", since(n)));
        // The stale click changed nothing: the moved sword keeps its old maximum of 150.
        assertEquals(150.0, storage.getItemStack((short) 5).getMaxDurability());

        n = host.shown("Ann").size();
        // Renew all now handles the three rows left in the refreshed list. The longsword's maximum
        // goes from 100 to 260 while its durability stays 90, since it is below the new maximum,
        // and its metadata is kept. The moved sword reaches 200.
        host.run("click #AllBtn");
        assertTrue(since(n).contains("[ui Ann] set #FooterStatusLabel.TextSpans = 3 items renewed"), String.join("\n", since(n)));
        ItemStack engraved = storage.getItemStack((short) 6);
        assertEquals(260.0, engraved.getMaxDurability());
        assertEquals(90.0, engraved.getDurability());
        assertEquals(meta, engraved.getMetadata());
        assertEquals(200.0, storage.getItemStack((short) 5).getMaxDurability());
    }

    @Test
    void outdatedMeansTheMaximumDiffersByMoreThanATolerance() {
        host = HytaleServer.start(folder);
        // 200.0005 is within tolerance of the current 200 and counts as current, while 199.99 does
        // not. Items without durability and null are never outdated.
        assertFalse(ItemUpdateService.isOutdated(new ItemStack("Weapon_Sword_Iron", 1, 10, 200.0005, null)));
        assertTrue(ItemUpdateService.isOutdated(new ItemStack("Weapon_Sword_Iron", 1, 10, 199.99, null)));
        assertFalse(ItemUpdateService.isOutdated(new ItemStack("Food_Bread", 0)));
        assertFalse(ItemUpdateService.isOutdated(null));
    }
}
