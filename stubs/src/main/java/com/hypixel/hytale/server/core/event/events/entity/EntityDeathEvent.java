// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An entity died; it is removed from its store after the handlers ran. Fired on the world's thread. */
public class EntityDeathEvent {

    private final Ref<EntityStore> ref;
    private final PlayerRef killer;

    public EntityDeathEvent(Ref<EntityStore> ref, PlayerRef killer) {
        this.ref = ref;
        this.killer = killer;
    }

    public Ref<EntityStore> getRef() {
        return ref;
    }

    /** The player who killed it, or {@code null}. */
    public PlayerRef getKiller() {
        return killer;
    }
}
