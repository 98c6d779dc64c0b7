// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * A server-driven UI page. {@link #build} writes the page when it opens; {@link #sendUpdate}
 * changes it while it is the player's open page; {@link #onDismiss} runs on every way it goes away.
 */
public abstract class CustomUIPage {

    protected final PlayerRef playerRef;
    protected CustomPageLifetime lifetime;

    /** Set by the {@link PageManager} that opened the page. */
    PageManager manager;
    Ref<EntityStore> ref;
    Store<EntityStore> store;

    public CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events,
                               Store<EntityStore> store);

    /** The page went away (closed, dismissed by the player, or replaced by another page). */
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    public CustomPageLifetime getLifetime() {
        return lifetime;
    }

    /** Closes the page if it is still the open one. */
    protected void close() {
        if (manager != null) {
            manager.close(this);
        }
    }

    protected void sendUpdate(UICommandBuilder ui, boolean clear) {
        sendUpdate(ui, null, clear);
    }

    /** Sends commands and new event bindings to the open page; ignored once the page is gone. */
    protected void sendUpdate(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        if (manager != null) {
            manager.update(this, ui, events, clear);
        }
    }
}
