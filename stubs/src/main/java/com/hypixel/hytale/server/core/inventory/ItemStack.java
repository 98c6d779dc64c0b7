// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.inventory;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

/**
 * An immutable stack of one item: id, quantity, durability, maximum durability and optional
 * metadata. Without explicit durability a stack takes its item asset's maximum, full.
 */
public class ItemStack {

    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final JsonObject metadata;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    public ItemStack(String itemId, int quantity, JsonObject metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        Item asset = Item.getAssetMap().getAsset(itemId);
        this.maxDurability = asset == null ? 0 : asset.getMaxDurability();
        this.durability = this.maxDurability;
        this.metadata = metadata;
    }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, JsonObject metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    /** The item asset, or {@code null} when the id is unknown. */
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(itemId).append(" x").append(quantity);
        if (maxDurability > 0) {
            sb.append(" (").append(durability).append('/').append(maxDurability).append(')');
        }
        if (metadata != null) {
            sb.append(' ').append(metadata);
        }
        return sb.toString();
    }
}
