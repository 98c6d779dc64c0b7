// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A fixed number of slots, each empty ({@code null}) or holding a stack. */
public class ItemContainer {

    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    /** Puts the stack into the slot; {@code null} or an empty stack clears it. */
    public synchronized void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
    }
}
