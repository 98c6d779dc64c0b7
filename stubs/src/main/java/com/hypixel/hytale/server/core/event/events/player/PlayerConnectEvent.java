// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A player has connected and has an entity in a world. */
public class PlayerConnectEvent {

    private final PlayerRef playerRef;
    private final Player player;

    public PlayerConnectEvent(PlayerRef playerRef, Player player) {
        this.playerRef = playerRef;
        this.player = player;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public Player getPlayer() {
        return player;
    }
}
