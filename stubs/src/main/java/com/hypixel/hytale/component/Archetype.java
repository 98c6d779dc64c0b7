// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

import java.util.Set;

/** The set of component kinds an entity currently carries. */
public final class Archetype<ECS> {

    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = types;
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }
}
