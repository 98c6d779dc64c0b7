// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Where a player (re)spawns in a world. */
public interface ISpawnProvider {

    CompletableFuture<Transform> getSpawnPointAsync(World world, UUID player);
}
