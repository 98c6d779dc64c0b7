// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** The player component of a player's entity; also the command sender of a player. */
public class Player implements CommandSender {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final PlayerRef playerRef;
    private final PageManager pageManager;
    private final HudManager hudManager;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
        this.pageManager = new PageManager(playerRef);
        this.hudManager = new HudManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    /** The player's entity. */
    public Ref<EntityStore> getReference() {
        return playerRef.getReference();
    }

    /** The world the player is in. */
    public World getWorld() {
        Universe universe = Universe.get();
        return universe == null ? null : universe.getWorld(playerRef.getWorldUuid());
    }

    @Override
    public UUID getUuid() {
        return playerRef.getUuid();
    }

    @Override
    public String getDisplayName() {
        return playerRef.getUsername();
    }

    @Override
    public void sendMessage(Message message) {
        playerRef.sendMessage(message);
    }

    @Override
    public boolean hasPermission(String node) {
        return playerRef.hasPermission(node);
    }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) {
        return playerRef.hasPermission(node, defaultValue);
    }

    /** Whether this player's entity has left its store (the player left or moved on). */
    public boolean wasRemoved() {
        Ref<EntityStore> ref = playerRef.getReference();
        return ref == null || !ref.isValid() || ref.getStore().getComponent(ref, TYPE) != this;
    }

    /**
     * Sends the inventory to the client. The stand-in's client keeps no inventory view, so
     * nothing is shown; the inventory components are the truth.
     */
    public void sendInventory() {
    }

    @Override
    public String toString() {
        return "Player[" + playerRef.getUsername() + "]";
    }
}
