// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's client has loaded the world and is ready. */
public class PlayerReadyEvent {

    private final Ref<EntityStore> playerRef;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> playerRef, Player player) {
        this.playerRef = playerRef;
        this.player = player;
    }

    /** The player's entity. */
    public Ref<EntityStore> getPlayerRef() {
        return playerRef;
    }

    public Player getPlayer() {
        return player;
    }
}
