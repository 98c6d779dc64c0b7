// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The id clients know an entity by (used in entity update packets). */
public class NetworkId {

    private static final ComponentType<EntityStore, NetworkId> TYPE = new ComponentType<>(NetworkId.class);

    private final int id;

    public NetworkId(int id) {
        this.id = id;
    }

    public static ComponentType<EntityStore, NetworkId> getComponentType() {
        return TYPE;
    }

    public int getId() {
        return id;
    }
}
