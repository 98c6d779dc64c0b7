// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity that takes no damage. */
public final class Invulnerable {

    public static final Invulnerable INSTANCE = new Invulnerable();

    private static final ComponentType<EntityStore, Invulnerable> TYPE = new ComponentType<>(Invulnerable.class);

    private Invulnerable() {
    }

    public static ComponentType<EntityStore, Invulnerable> getComponentType() {
        return TYPE;
    }
}
