// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;

/** A world's settings: its id and its spawn point. */
public class WorldConfig {

    private final UUID uuid;
    private volatile Transform spawn = new Transform(new Vector3d(0, 64, 0), new Rotation3f());

    WorldConfig(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The world's spawn, the same for every player. */
    public ISpawnProvider getSpawnProvider() {
        return (world, player) -> CompletableFuture.completedFuture(spawn);
    }

    /** Host use. */
    public void setSpawn(Transform spawn) {
        this.spawn = spawn;
    }
}
