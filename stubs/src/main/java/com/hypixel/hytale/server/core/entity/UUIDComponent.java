// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** An entity's lasting id. */
public class UUIDComponent {

    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>(UUIDComponent.class);

    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
