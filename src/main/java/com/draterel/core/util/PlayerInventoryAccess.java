/*
 * Resolves a player's entity reference and component store once, at construction, and lets each
 * section getter fetch one inventory component from that store. Callers write into the returned
 * containers directly and then call markChanged, which is the only use of the kept player.
 */
package com.draterel.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * The sections of a player's inventory, read from the player's inventory components.
 * <p>
 * Each getter returns the section's container, or null when the player has no such
 * section (or no live entity). After changing a container, {@link #markChanged()}
 * sends the inventory to the client.
 */
public final class PlayerInventoryAccess {

    /**
     * May be null; only markChanged reads it.
     */
    private final Player player;
    private final Ref<EntityStore> ref;
    private final Store<EntityStore> store;

    private PlayerInventoryAccess(Player player) {
        this.player = player;
        Ref<EntityStore> r = player != null ? player.getReference() : null;
        // Validity is checked only here, so a wrapper kept past this point still holds the old
        // reference; build a fresh one with of(...) for each use.
        this.ref = r != null && r.isValid() ? r : null;
        // The store is non-null only when the reference is, so the getters guard on the store
        // alone before passing the reference.
        this.store = this.ref != null ? this.ref.getStore() : null;
    }

    public static PlayerInventoryAccess of(Player player) {
        return new PlayerInventoryAccess(player);
    }

    public ItemContainer getHotbar() {
        if (store == null) return null;
        // A player without this component gets a null container rather than an exception, as with
        // every other getter here.
        InventoryComponent.Hotbar c = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    public ItemContainer getStorage() {
        if (store == null) return null;
        InventoryComponent.Storage c = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    public ItemContainer getArmor() {
        if (store == null) return null;
        InventoryComponent.Armor c = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    public ItemContainer getTools() {
        if (store == null) return null;
        InventoryComponent.Tool c = store.getComponent(ref, InventoryComponent.Tool.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    public ItemContainer getUtility() {
        if (store == null) return null;
        InventoryComponent.Utility c = store.getComponent(ref, InventoryComponent.Utility.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    public ItemContainer getBackpack() {
        if (store == null) return null;
        InventoryComponent.Backpack c = store.getComponent(ref, InventoryComponent.Backpack.getComponentType());
        return c != null ? c.getInventory() : null;
    }

    /** Sends the changed inventory to the client. */
    public void markChanged() {
        // Sends even when the reference was invalid at construction; only a null player skips it.
        if (player != null) player.sendInventory();
    }
}
