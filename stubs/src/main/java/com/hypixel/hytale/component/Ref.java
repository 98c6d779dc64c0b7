// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

/** A handle to one entity of a store; invalid once the entity is removed. */
public final class Ref<ECS> {

    private final Store<ECS> store;
    private final int index;
    volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return "Ref#" + index;
    }
}
