// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player used (F key) an entity. Fired on the world's thread. */
public class PlayerInteractEntityEvent {

    private final PlayerRef playerRef;
    private final Player player;
    private final Ref<EntityStore> target;

    public PlayerInteractEntityEvent(PlayerRef playerRef, Player player, Ref<EntityStore> target) {
        this.playerRef = playerRef;
        this.player = player;
        this.target = target;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public Player getPlayer() {
        return player;
    }

    public Ref<EntityStore> getTarget() {
        return target;
    }
}
