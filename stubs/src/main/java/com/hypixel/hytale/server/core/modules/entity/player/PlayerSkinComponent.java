// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player skin an entity wears. */
public class PlayerSkinComponent {

    private static final ComponentType<EntityStore, PlayerSkinComponent> TYPE = new ComponentType<>(PlayerSkinComponent.class);

    private final PlayerSkin playerSkin;

    public PlayerSkinComponent(PlayerSkin playerSkin) {
        this.playerSkin = playerSkin;
    }

    public static ComponentType<EntityStore, PlayerSkinComponent> getComponentType() {
        return TYPE;
    }

    public PlayerSkin getPlayerSkin() {
        return playerSkin;
    }
}
