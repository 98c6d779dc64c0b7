// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player hit an entity that is not invulnerable; the damage follows the handlers. Fired on the world's thread. */
public class EntityDamageEvent {

    private final Ref<EntityStore> ref;

    public EntityDamageEvent(Ref<EntityStore> ref) {
        this.ref = ref;
    }

    public Ref<EntityStore> getRef() {
        return ref;
    }
}
