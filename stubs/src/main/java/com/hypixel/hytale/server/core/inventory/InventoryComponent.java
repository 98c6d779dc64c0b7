// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One section of an entity's inventory, each its own component kind. */
public abstract class InventoryComponent {

    private final ItemContainer inventory;

    protected InventoryComponent(short capacity) {
        this.inventory = new ItemContainer(capacity);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    /** The quick-bar (9 slots). */
    public static class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>(Hotbar.class);

        public Hotbar() {
            super((short) 9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }
    }

    /** The main storage (36 slots). */
    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE = new ComponentType<>(Storage.class);

        public Storage() {
            super((short) 36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }

    /** Worn armor: head, chest, hands, legs. */
    public static class Armor extends InventoryComponent {
        private static final ComponentType<EntityStore, Armor> TYPE = new ComponentType<>(Armor.class);

        public Armor() {
            super((short) 4);
        }

        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }
    }

    /** Tools (9 slots). */
    public static class Tool extends InventoryComponent {
        private static final ComponentType<EntityStore, Tool> TYPE = new ComponentType<>(Tool.class);

        public Tool() {
            super((short) 9);
        }

        public static ComponentType<EntityStore, Tool> getComponentType() {
            return TYPE;
        }
    }

    /** The off-hand utility slots (4). */
    public static class Utility extends InventoryComponent {
        private static final ComponentType<EntityStore, Utility> TYPE = new ComponentType<>(Utility.class);

        public Utility() {
            super((short) 4);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return TYPE;
        }
    }

    /** The backpack (none until equipped: 0 slots). */
    public static class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE = new ComponentType<>(Backpack.class);

        public Backpack() {
            super((short) 0);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return TYPE;
        }
    }
}
