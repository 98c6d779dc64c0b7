package com.draterel.core.util;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.draterel.core.shop.view.ShopText;

import java.util.ArrayList;
import java.util.List;

/**
 * Counting, fitting, giving and taking items in a player's carried inventory
 * (hotbar, storage and backpack; worn and equipped sections are left alone).
 * <p>
 * Giving and taking only touch plain pieces: a stack that is worn (durability below
 * its maximum) or carries metadata is never merged into, taken or counted by
 * {@link #countItem}. {@link #countItemAnyState} counts those as well.
 */
public final class ItemUtils {

    private ItemUtils() {}

    /** The item's English name, or its id made readable. */
    public static String formatItemName(String itemId) {
        return ShopText.itemName(itemId, null);
    }

    /** Plain pieces of the item the player carries. */
    public static int countItem(Player player, String itemId) {
        return count(player, itemId, true);
    }

    /** Every piece of the item the player carries, worn or modified ones included. */
    public static int countItemAnyState(Player player, String itemId) {
        return count(player, itemId, false);
    }

    /** Whether {@code amount} pieces fit into the carried inventory. */
    public static boolean canFit(Player player, String itemId, int amount) {
        // A zero or negative amount always fits.
        return amount <= 0 || room(player, itemId) >= amount;
    }

    /**
     * How many bundles of {@code perBundle} pieces fit, at most {@code maxBundles}.
     */
    public static int maxBundlesFit(Player player, String itemId, int perBundle, int maxBundles) {
        // A perBundle below 1 is treated as 1. With room for 130 and 64 per bundle, 2 bundles fit.
        // The result is clamped to 0..maxBundles, so a negative maxBundles gives 0.
        long bundles = room(player, itemId) / Math.max(1, perBundle);
        return (int) Math.max(0, Math.min(maxBundles, bundles));
    }

    /** Empty slots in the carried inventory. */
    public static int freeSlots(Player player) {
        int free = 0;
        for (ItemContainer c : carried(player)) {
            for (short slot = 0; slot < c.getCapacity(); slot++) {
                if (empty(c.getItemStack(slot))) free++;
            }
        }
        return free;
    }

    /** Gives all {@code amount} pieces, or nothing when they do not all fit. */
    public static boolean grantItem(Player player, String itemId, int amount) {
        if (amount <= 0) return true;
        if (!canFit(player, itemId, amount)) return false;
        // The fit check comes first, so nothing is given when not everything fits. room counts the
        // same slots the grant fills.
        return grantItemCounted(player, itemId, amount) == amount;
    }

    /**
     * Gives as many of {@code amount} pieces as fit: first onto plain stacks of the
     * item, then into empty slots.
     *
     * @return how many pieces were given
     */
    public static int grantItemCounted(Player player, String itemId, int amount) {
        int max = maxStack(itemId);
        // An unknown item or a null id has a stack size of 0 and gives nothing.
        if (amount <= 0 || max <= 0) return 0;
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        List<ItemContainer> containers = carried(inv);
        int left = amount;
        for (ItemContainer c : containers) {
            // Two passes: existing plain stacks are topped up before any empty slot is used. With
            // a stack size of 64 and a stack of 50, granting 30 puts 14 on that stack and 16 into
            // the first empty slot.
            for (short slot = 0; slot < c.getCapacity() && left > 0; slot++) {
                ItemStack s = c.getItemStack(slot);
                if (!empty(s) && itemId.equals(s.getItemId()) && plain(s) && s.getQuantity() < max) {
                    int add = Math.min(left, max - s.getQuantity());
                    // The slot gets a fresh stack. Only plain stacks reach this point, so no
                    // metadata or durability is lost.
                    c.setItemStackForSlot(slot, new ItemStack(itemId, s.getQuantity() + add));
                    left -= add;
                }
            }
        }
        for (ItemContainer c : containers) {
            for (short slot = 0; slot < c.getCapacity() && left > 0; slot++) {
                if (empty(c.getItemStack(slot))) {
                    int add = Math.min(left, max);
                    c.setItemStackForSlot(slot, new ItemStack(itemId, add));
                    left -= add;
                }
            }
        }
        // The inventory is only sent when at least one piece was placed.
        if (left < amount) inv.markChanged();
        return amount - left;
    }

    /** Takes {@code amount} plain pieces, or nothing when the player has fewer. */
    public static boolean removeItem(Player player, String itemId, int amount) {
        if (amount <= 0) return true;
        // Counting first keeps removal all-or-nothing. A null id counts 0, so any positive amount
        // is refused.
        if (countItem(player, itemId) < amount) return false;
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        int left = amount;
        for (ItemContainer c : carried(inv)) {
            for (short slot = 0; slot < c.getCapacity() && left > 0; slot++) {
                ItemStack s = c.getItemStack(slot);
                if (empty(s) || !itemId.equals(s.getItemId()) || !plain(s)) continue;
                int take = Math.min(left, s.getQuantity());
                // A fully taken stack leaves the slot null, which empty() treats as free.
                c.setItemStackForSlot(slot, take == s.getQuantity() ? null
                        : new ItemStack(itemId, s.getQuantity() - take));
                left -= take;
            }
        }
        // Reaching here with a positive amount and enough pieces means at least one slot changed.
        inv.markChanged();
        return left == 0;
    }

    /** The distinct ids of the items carried, in inventory order. */
    public static List<String> carriedItemIds(Player player) {
        List<String> out = new ArrayList<>();
        for (ItemContainer c : carried(player)) {
            for (short slot = 0; slot < c.getCapacity(); slot++) {
                ItemStack s = c.getItemStack(slot);
                // Worn and modified stacks are listed too. The order is first appearance across
                // hotbar, storage, backpack.
                if (!empty(s) && !out.contains(s.getItemId())) out.add(s.getItemId());
            }
        }
        return out;
    }

    // --- internals ---

    private static int count(Player player, String itemId, boolean plainOnly) {
        if (itemId == null) return 0;
        int n = 0;
        for (ItemContainer c : carried(player)) {
            for (short slot = 0; slot < c.getCapacity(); slot++) {
                ItemStack s = c.getItemStack(slot);
                if (!empty(s) && itemId.equals(s.getItemId()) && (!plainOnly || plain(s))) {
                    n += s.getQuantity();
                }
            }
        }
        return n;
    }

    /** Pieces of the item that still fit: the free room on plain stacks plus empty slots. */
    private static long room(Player player, String itemId) {
        int max = maxStack(itemId);
        if (max <= 0) return 0;
        long room = 0;
        for (ItemContainer c : carried(player)) {
            for (short slot = 0; slot < c.getCapacity(); slot++) {
                ItemStack s = c.getItemStack(slot);
                // Each empty slot offers a full stack of room. The sum is a long, so many large
                // stacks cannot overflow it.
                if (empty(s)) room += max;
                else if (itemId.equals(s.getItemId()) && plain(s)) room += Math.max(0, max - s.getQuantity());
            }
        }
        return room;
    }

    /** The item's stack size; 0 for an unknown item. */
    private static int maxStack(String itemId) {
        if (itemId == null) return 0;
        Item item = Item.getAssetMap().getAsset(itemId);
        // A known item always stacks to at least 1, even if its asset reports 0.
        return item == null ? 0 : Math.max(1, item.getMaxStack());
    }

    /** Neither worn nor carrying metadata. */
    private static boolean plain(ItemStack s) {
        // An item without durability (maximum 0) never counts as worn.
        return s.getMetadata() == null
                && !(s.getMaxDurability() > 0 && s.getDurability() < s.getMaxDurability());
    }

    private static boolean empty(ItemStack s) {
        return s == null || s.isEmpty();
    }

    private static List<ItemContainer> carried(Player player) {
        return carried(PlayerInventoryAccess.of(player));
    }

    private static List<ItemContainer> carried(PlayerInventoryAccess inv) {
        List<ItemContainer> out = new ArrayList<>(3);
        // This order (hotbar, storage, backpack) decides which slots are filled and drained first.
        // Missing sections are skipped, so a player without a live entity has no containers at
        // all.
        for (ItemContainer c : new ItemContainer[] {inv.getHotbar(), inv.getStorage(), inv.getBackpack()}) {
            if (c != null) out.add(c);
        }
        return out;
    }
}
