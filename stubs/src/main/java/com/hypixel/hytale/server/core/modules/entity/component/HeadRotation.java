// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Where an entity's head looks (pitch x, yaw y). */
public class HeadRotation {

    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>(HeadRotation.class);

    private final Rotation3f rotation;

    public HeadRotation(Rotation3f rotation) {
        this.rotation = new Rotation3f(rotation);
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(Rotation3f r) {
        rotation.x = r.x;
        rotation.y = r.y;
        rotation.z = r.z;
    }
}
