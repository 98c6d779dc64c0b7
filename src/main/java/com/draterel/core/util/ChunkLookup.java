package com.draterel.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chunk side: loaded vs. ticking state, plus chunk-component access by
 * chunk index.
 *
 * <ul>
 *   <li>{@link #isLoaded(World, long)} &mdash; the chunk reference is
 *       non-null and valid.</li>
 *   <li>{@link #isTicking(World, double, double, double)} &mdash; the
 *       section at the position is valid and lacks the non-ticking
 *       component.</li>
 * </ul>
 */
public final class ChunkLookup {

    private ChunkLookup() {}

    /**
     * True when the chunk for the given index is currently loaded.
     *
     * @param world the world to inspect (non-null)
     * @param chunkIndex packed chunk index
     * @return {@code true} when the chunk reference is non-null + valid
     */
    public static boolean isLoaded(@Nonnull World world, long chunkIndex) {
        // This checks only that a reference exists and is valid; a loaded chunk may still be
        // non-ticking.
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(chunkIndex);
        return ref != null && ref.isValid();
    }

    /**
     * True when the chunk section at the given coordinates is ticking, i.e.
     * its archetype does not contain the non-ticking component type from
     * {@link ChunkStore#REGISTRY}.
     *
     * @param world the world to inspect (non-null)
     * @param x     world X coordinate (may be fractional)
     * @param y     world Y coordinate (may be fractional)
     * @param z     world Z coordinate (may be fractional)
     * @return {@code true} when the section is valid and ticking
     */
    public static boolean isTicking(@Nonnull World world, double x, double y, double z) {
        // Math.floor comes before the int cast so negative fractions land in the block that
        // contains them: -0.5 floors to -1, whereas a plain cast would give 0.
        Ref<ChunkStore> section = world.getChunkStore().getChunkSectionReferenceAtBlock(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // A missing or invalid section counts as not ticking rather than raising an error.
        if (section == null || !section.isValid()) {
            return false;
        }
        return !world.getChunkStore().getStore()
                .getArchetype(section)
                .contains(ChunkStore.REGISTRY.getNonTickingComponentType());
    }

    /**
     * Returns the {@link WorldChunk} component for the chunk index, or
     * {@code null} if the chunk isn't loaded.
     *
     * @param world the world to inspect (non-null)
     * @param chunkIndex packed chunk index
     * @return the chunk's {@link WorldChunk} component, or {@code null} for unloaded
     */
    @Nullable
    public static WorldChunk getLoaded(@Nonnull World world, long chunkIndex) {
        // The loaded check comes first, so an unloaded index returns null without asking the store
        // for the component.
        if (!isLoaded(world, chunkIndex)) {
            return null;
        }
        return world.getChunkStore().getChunkComponent(chunkIndex, WorldChunk.getComponentType());
    }

    /**
     * Synchronous spawn-point read for an {@link ISpawnProvider}. Returns
     * the spawn point if the {@link CompletableFuture} returned by
     * {@link ISpawnProvider#getSpawnPointAsync(World, UUID)} has already
     * completed normally at the moment of the call &mdash; otherwise returns
     * {@code null} instead of blocking.
     *
     * @param provider the spawn provider to query (non-null)
     * @param world    the world to anchor at
     * @param uuid     the player UUID requesting spawn
     * @return the completed spawn point, or {@code null} if the future
     *         has not resolved yet or failed
     */
    @Nullable
    public static Transform spawnPointNow(
            @Nonnull ISpawnProvider provider,
            @Nonnull World world,
            @Nonnull UUID uuid
    ) {
        // Every call starts a fresh request; if it has not finished yet, the result is discarded.
        CompletableFuture<Transform> future = provider.getSpawnPointAsync(world, uuid);
        // isDone is also true for failed or cancelled futures. The exceptional check keeps getNow
        // from throwing, and both of those cases return null.
        return future.isDone() && !future.isCompletedExceptionally()
                ? future.getNow(null)
                : null;
    }
}
