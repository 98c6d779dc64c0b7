package com.draterel.core.itemupdate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.util.PlayerInventoryAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Scans a player's inventory for outdated items and renews them.
 *
 * <p>An item is outdated when the maximum durability baked into its ItemStack no
 * longer matches the current {@code Item} asset. The update replaces the stack,
 * keeps durability values if they fit into the new maximum and clamps them when
 * they don't.</p>
 *
 * <p>Changes are pushed to the client via
 * {@link PlayerInventoryAccess#markChanged()}.</p>
 */
public class ItemUpdateService {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ItemUpdate");

    /** Durability values are floats; treat sub-0.001 differences as equal. */
    private static final double EPSILON = 0.001;

    /**
     * Static handle set by the constructor. The last instance constructed wins, and getInstance
     * returns null until one exists.
     */
    private static ItemUpdateService instance;

    public ItemUpdateService() {
        instance = this;
    }

    public static ItemUpdateService getInstance() {
        return instance;
    }

    // --- Scanning ---

    /** One renewable item found in an inventory. */
    public static class ScannedItem {
        public final String sectionKey;
        public final ItemContainer container;
        public final short slot;
        public final String itemId;
        /** Asset translation key (language-file lookup key). */
        public final String translationKey;
        public final double durability;
        public final double maxDurability;
        public final double assetMaxDurability;
        /** Durability cap differs from the current asset -> worth updating. */
        public final boolean outdated;

        ScannedItem(String sectionKey, ItemContainer container, short slot,
                    ItemStack stack, Item asset) {
            this.sectionKey = sectionKey;
            this.container = container;
            this.slot = slot;
            this.itemId = stack.getItemId();
            this.translationKey = asset.getTranslationKey();
            this.durability = stack.getDurability();
            this.maxDurability = stack.getMaxDurability();
            this.assetMaxDurability = asset.getMaxDurability();
            this.outdated = isOutdated(stack, asset);
        }

        /** View-model entry backed by this live stack (drives the UI rows). */
        public ItemUpdateModel.Entry toEntry() {
            return new ItemUpdateModel.Entry(sectionKey, slot, itemId, translationKey,
                    durability, maxDurability, assetMaxDurability, outdated);
        }
    }

    /**
     * Whether the stack's durability cap differs from the current asset.
     *
     * <p>Empty stacks and stacks without an asset are never outdated.</p>
     */
    public static boolean isOutdated(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item asset = stack.getItem();
        if (asset == null) return false;
        return isOutdated(stack, asset);
    }

    private static boolean isOutdated(ItemStack stack, Item asset) {
        // Floats from the stack and the asset may differ by rounding, so only gaps above EPSILON
        // count. A cap of 100.0 against 100.0005 is current, while 100 against 120 is outdated.
        return Math.abs(stack.getMaxDurability() - asset.getMaxDurability()) > EPSILON;
    }

    /**
     * Scans all scan-eligible containers of a player (display order: outdated
     * items first, then up-to-date ones).
     */
    public List<ScannedItem> scan(Player player) {
        List<ScannedItem> outdated = new ArrayList<>();
        List<ScannedItem> current = new ArrayList<>();
        // Each section keeps slot order, but outdated items from all sections come before any
        // current item, in the order hotbar, storage, armor, tools, utility, backpack.
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        scanContainer("hotbar", inv.getHotbar(), outdated, current);
        scanContainer("storage", inv.getStorage(), outdated, current);
        scanContainer("armor", inv.getArmor(), outdated, current);
        scanContainer("tools", inv.getTools(), outdated, current);
        scanContainer("utility", inv.getUtility(), outdated, current);
        scanContainer("backpack", inv.getBackpack(), outdated, current);
        List<ScannedItem> all = new ArrayList<>(outdated.size() + current.size());
        all.addAll(outdated);
        all.addAll(current);
        return all;
    }

    private void scanContainer(String sectionKey, ItemContainer container,
                               List<ScannedItem> outdated, List<ScannedItem> current) {
        // A missing container, such as an absent backpack, contributes no entries.
        if (container == null) return;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ScannedItem entry = scanSlot(sectionKey, container, slot);
            if (entry != null) {
                (entry.outdated ? outdated : current).add(entry);
            }
        }
    }

    /**
     * Single-slot scan behind {@link #scan}: the item, or null for an empty
     * or unreadable slot, an asset-less item or an item without durability.
     */
    private static ScannedItem scanSlot(String sectionKey, ItemContainer container, short slot) {
        ItemStack stack;
        try {
            stack = container.getItemStack(slot);
        } catch (Exception e) {
            // A slot that throws on read is treated like an empty slot rather than aborting the
            // whole scan.
            return null;                          // slot could not be read
        }
        if (stack == null || stack.isEmpty()) return null;
        Item asset = stack.getItem();
        if (asset == null) return null;           // item without asset
        // No durability on either side: nothing to renew.
        if (asset.getMaxDurability() <= 0 && stack.getMaxDurability() <= 0) return null;
        return new ScannedItem(sectionKey, container, slot, stack, asset);
    }

    /**
     * These keys must match the section keys passed to scanContainer in scan(), or updateSlot
     * cannot find the container again.
     */
    private static ItemContainer container(PlayerInventoryAccess inv, String sectionKey) {
        return switch (sectionKey) {
            case "hotbar" -> inv.getHotbar();
            case "storage" -> inv.getStorage();
            case "armor" -> inv.getArmor();
            case "tools" -> inv.getTools();
            case "utility" -> inv.getUtility();
            case "backpack" -> inv.getBackpack();
            default -> null;
        };
    }

    /**
     * Replaces one outdated item with a freshly built stack.
     *
     * <p>Durability values are preserved when they fit into the new maximum
     * and clamped to the new maximum otherwise. See
     * {@link ItemUpdateModel#durabilityAfterUpdate}.</p>
     *
     * @return true if the slot now holds an item that was updated
     */
    public boolean updateItem(PlayerInventoryAccess inv, ScannedItem entry) {
        ItemStack stack;
        try {
            // The slot is re-read because the ScannedItem may be stale, and its cached values are
            // not trusted for the write.
            stack = entry.container.getItemStack(entry.slot);
        } catch (Exception e) {
            return false;
        }
        if (stack == null || stack.isEmpty()) return false;
        // Defensive: slot contents changed since the scan.
        if (!stack.getItemId().equals(entry.itemId)) return false;
        Item asset = stack.getItem();
        // Re-checking the cap makes a repeated update of the same slot return false instead of
        // rebuilding an already current stack.
        if (asset == null || !isOutdated(stack, asset)) return false;

        ItemStack updated = buildUpdatedStack(stack, asset);
        // The slot is written before markChanged so the change pushed to the client includes the
        // new stack.
        entry.container.setItemStackForSlot(entry.slot, updated);
        inv.markChanged();
        // The variable stack still refers to the replaced stack, so the log shows old values
        // against new ones.
        LOGGER.info("[ItemUpdate] " + entry.itemId
                + ": durability " + stack.getDurability() + "/" + stack.getMaxDurability()
                + " -> " + updated.getDurability() + "/" + updated.getMaxDurability());
        return true;
    }

    /**
     * Updates every outdated item.
     *
     * @return number of renewed items
     */
    public int updateAll(Player player) {
        return updateAllDetailed(player).size();
    }

    /**
     * Updates every outdated item and reports each renewed one.
     */
    public List<ItemUpdateModel.Done> updateAllDetailed(Player player) {
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        List<ItemUpdateModel.Done> done = new ArrayList<>();
        // The scan is a snapshot, and each updateItem call re-reads its slot and can still
        // decline.
        for (ScannedItem entry : scan(player)) {
            if (entry.outdated && updateItem(inv, entry)) {
                // The reported durability is computed from the scanned values with the same
                // formula buildUpdatedStack uses on the live stack.
                done.add(doneOf(entry));
            }
        }
        return done;
    }

    // --- Single-slot rescan actions (stable section/slot identity) ---

    /**
     * Renews the item at a stable (section, slot) identity, re-reading the
     * slot from the live inventory instead of reusing the {@link ScannedItem}
     * snapshot the UI was rendered with, so changes to the slot in the
     * meantime are seen. The itemId check rejects slots whose item changed.
     *
     * @return the renewed item, or null when no matching outdated item exists
     */
    public ItemUpdateModel.Done updateSlot(Player player, String sectionKey, short slot, String itemId) {
        // Invalid client input yields null before any inventory access, and the capacity check
        // keeps the slot in range for getItemStack.
        if (sectionKey == null || itemId == null || slot < 0) return null;
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        ItemContainer container = container(inv, sectionKey);
        if (container == null || slot >= container.getCapacity()) return null;
        ScannedItem entry = scanSlot(sectionKey, container, slot);
        // Null is returned unless the live slot is still outdated and still holds the item the UI
        // showed.
        if (entry == null || !entry.outdated || !entry.itemId.equals(itemId)) return null;
        return updateItem(inv, entry) ? doneOf(entry) : null;
    }

    private static ItemUpdateModel.Done doneOf(ScannedItem entry) {
        return new ItemUpdateModel.Done(entry.sectionKey, entry.slot, entry.itemId,
                entry.translationKey,
                ItemUpdateModel.durabilityAfterUpdate(entry.durability, entry.maxDurability,
                        entry.assetMaxDurability),
                entry.assetMaxDurability);
    }

    /**
     * The durability constructor preserves metadata and overrides durability.
     * Items whose asset has no durability get no override and are only
     * re-created with their original metadata.
     */
    private static ItemStack buildUpdatedStack(ItemStack stack, Item asset) {
        double newMax = asset.getMaxDurability();
        // An asset without durability gets no durability override. Id, quantity and any metadata
        // are kept.
        if (newMax <= 0) {
            return stack.getMetadata() != null
                    ? new ItemStack(stack.getItemId(), stack.getQuantity(), stack.getMetadata())
                    : new ItemStack(stack.getItemId(), stack.getQuantity());
        }
        double newDurability = ItemUpdateModel.durabilityAfterUpdate(
                stack.getDurability(), stack.getMaxDurability(), newMax);
        return new ItemStack(stack.getItemId(), stack.getQuantity(),
                newDurability, newMax, stack.getMetadata());
    }

    // --- UI ---

    public void openPage(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                         Store<EntityStore> store, String citizenId) {
        ItemUpdatePage page = new ItemUpdatePage(this, player, playerRef, citizenId);
        player.getPageManager().openCustomPage(ref, store, page);
    }
}
