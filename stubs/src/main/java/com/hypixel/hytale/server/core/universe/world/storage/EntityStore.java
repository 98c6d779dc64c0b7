// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

/** The entity side of a world: owns the world's entity {@link Store}. */
public class EntityStore {

    private final World world;
    private final Store<EntityStore> store;
    private final java.util.concurrent.atomic.AtomicInteger nextNetworkId = new java.util.concurrent.atomic.AtomicInteger(1);

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    /** A fresh network id for an entity of this world. */
    public int takeNextNetworkId() {
        return nextNetworkId.getAndIncrement();
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }
}
