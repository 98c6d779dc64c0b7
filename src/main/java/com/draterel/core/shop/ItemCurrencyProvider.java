package com.draterel.core.shop;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.util.ItemUtils;

/**
 * An item used as money ({@code item:<itemId>}): the balance is the number of plain
 * pieces carried, paying takes them, a refund gives them back.
 */
public class ItemCurrencyProvider implements CurrencyProvider {

    /** Prefix of item currency ids. */
    public static final String PREFIX = "item:";

    private final String itemId;

    public ItemCurrencyProvider(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getCurrencyId() {
        // This is the same key ShopService.getCurrency caches item currencies under, so an id read
        // from a provider resolves back to it.
        return PREFIX + itemId;
    }

    @Override
    public String getDisplayName() {
        return ItemUtils.formatItemName(itemId);
    }

    @Override
    public String getIconItemId() {
        return itemId;
    }

    @Override
    public int getBalance(Player player) {
        return ItemUtils.countItem(player, itemId);
    }

    @Override
    public boolean spend(Player player, int amount) {
        return ItemUtils.removeItem(player, itemId, amount);
    }

    @Override
    public void refund(Player player, int amount) {
        // Unlike tryRefund, this does not tell the caller whether the pieces were placed.
        ItemUtils.grantItemCounted(player, itemId, amount);
    }

    /** All pieces or none: false when they do not fit into the inventory. */
    @Override
    public boolean tryRefund(Player player, int amount) {
        return ItemUtils.grantItem(player, itemId, amount);
    }
}
