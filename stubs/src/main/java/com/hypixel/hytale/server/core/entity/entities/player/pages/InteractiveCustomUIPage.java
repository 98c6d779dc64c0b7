// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A page whose event bindings send data: the event JSON is decoded with the page's codec. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {

    protected final BuilderCodec<T> eventDataCodec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    /** One event of the page, decoded; runs on the world thread. */
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    /** Decodes the event JSON and hands it to {@link #handleDataEvent}. */
    void handleRawData(Ref<EntityStore> ref, Store<EntityStore> store, String json) {
        handleDataEvent(ref, store, eventDataCodec.decodeJson(json));
    }
}
