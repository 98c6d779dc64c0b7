// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

/** A world is about to leave the universe. */
public class RemoveWorldEvent {

    private final World world;

    public RemoveWorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
