// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

/** A world was added to the universe. */
public class AddWorldEvent {

    private final World world;

    public AddWorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
