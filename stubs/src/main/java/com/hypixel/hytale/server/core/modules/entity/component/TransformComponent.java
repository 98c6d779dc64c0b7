// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** An entity's position and body rotation. */
public class TransformComponent {

    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class);

    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    /** Moves the entity to {@code p} at once. */
    public void teleportPosition(Vector3d p) {
        position.set(p);
    }

    public void setPosition(Vector3d p) {
        position.set(p);
    }

    public void setRotation(Rotation3f r) {
        rotation.x = r.x;
        rotation.y = r.y;
        rotation.z = r.z;
    }
}
