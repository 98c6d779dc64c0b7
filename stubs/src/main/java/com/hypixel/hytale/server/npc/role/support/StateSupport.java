// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An NPC's current behaviour state. */
public class StateSupport {

    private static final ComponentType<EntityStore, StateSupport> TYPE = new ComponentType<>(StateSupport.class);

    private volatile String stateName = "Idle";
    private volatile boolean busy;

    public static ComponentType<EntityStore, StateSupport> getComponentType() {
        return TYPE;
    }

    public String getStateName() {
        return stateName;
    }

    public boolean isInBusyState() {
        return busy;
    }

    public void setState(String name, boolean busy) {
        this.stateName = name;
        this.busy = busy;
    }
}
