// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/**
 * A pending move: added to an entity, it is carried out after the current world task (into
 * another world when one is given) and then removed.
 */
public class Teleport {

    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>(Teleport.class);

    private final World world;
    private final Vector3d position;
    private final Rotation3f rotation;

    private Teleport(World world, Vector3d position, Rotation3f rotation) {
        this.world = world;
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    /** A move within the current world. */
    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(null, position, rotation);
    }

    /** A move into {@code world}. */
    public static Teleport createForPlayer(World world, Vector3d position, Rotation3f rotation) {
        return new Teleport(world, position, rotation);
    }

    /** The target world, or {@code null} for the entity's own. */
    public World getWorld() {
        return world;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }
}
