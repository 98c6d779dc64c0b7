// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The text shown above an entity. */
public class Nameplate {

    private static final ComponentType<EntityStore, Nameplate> TYPE = new ComponentType<>(Nameplate.class);

    private volatile String text;

    public Nameplate(String text) {
        this.text = text;
    }

    public static ComponentType<EntityStore, Nameplate> getComponentType() {
        return TYPE;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
