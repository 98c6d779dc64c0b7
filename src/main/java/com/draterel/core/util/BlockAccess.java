package com.draterel.core.util;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * World-block reads + writes via {@link SectionReader} + {@link BlockOperations}.
 */
public final class BlockAccess {

    private BlockAccess() {}

    /**
     * Reads the block ID at a world position.
     *
     * @param world the world to read from (non-null)
     * @param x     block X coordinate (integer)
     * @param y     block Y coordinate (integer)
     * @param z     block Z coordinate (integer)
     * @return registry block ID, negative when no block could be read
     */
    public static int getBlockId(@Nonnull World world, int x, int y, int z) {
        // A new SectionReader is built on every call, so reading many positions pays that
        // construction cost once per position.
        return new SectionReader(world.getChunkStore()).getBlock(x, y, z);
    }

    /**
     * Reads the {@link BlockType} at a world position.
     *
     * @param world the world to read from (non-null)
     * @param x     block X coordinate (integer)
     * @param y     block Y coordinate (integer)
     * @param z     block Z coordinate (integer)
     * @return the {@link BlockType}, or {@code null} when the block ID is negative
     *         or has no asset
     */
    @Nullable
    public static BlockType getBlockType(@Nonnull World world, int x, int y, int z) {
        int id = getBlockId(world, x, y, z);
        // Negative IDs never reach the asset map. Any other ID is passed to the map as-is, and a
        // null from the map is returned unchanged.
        return id < 0 ? null : BlockType.getAssetMap().getAsset(id);
    }

    /**
     * Vector overload of {@link #getBlockType(World, int, int, int)}.
     *
     * @param world the world to read from (non-null)
     * @param pos   block position vector (non-null)
     * @return the {@link BlockType}, or {@code null} when none could be resolved
     */
    @Nullable
    public static BlockType getBlockType(@Nonnull World world, @Nonnull Vector3i pos) {
        return getBlockType(world, pos.x, pos.y, pos.z);
    }

    /**
     * Reads the block's rotation index (orientation).
     *
     * @param world the world to read from (non-null)
     * @param x     block X coordinate (integer)
     * @param y     block Y coordinate (integer)
     * @param z     block Z coordinate (integer)
     * @return the block's rotation index
     */
    public static int getRotationIndex(@Nonnull World world, int x, int y, int z) {
        return new SectionReader(world.getChunkStore()).getRotationIndex(x, y, z);
    }

    /**
     * Reads the fluid ID at a world position.
     *
     * @param world the world to read from (non-null)
     * @param x     block X coordinate (integer)
     * @param y     block Y coordinate (integer)
     * @param z     block Z coordinate (integer)
     * @return the fluid registry ID
     */
    public static int getFluidId(@Nonnull World world, int x, int y, int z) {
        return new SectionReader(world.getChunkStore()).getFluidId(x, y, z);
    }

    /**
     * Reads the block-component holder at a world position.
     *
     * @param world the world to read from (non-null)
     * @param x     block X coordinate (integer)
     * @param y     block Y coordinate (integer)
     * @param z     block Z coordinate (integer)
     * @return the component holder, or {@code null} if there is none
     */
    @Nullable
    public static Holder<ChunkStore> getBlockComponentHolder(@Nonnull World world, int x, int y, int z) {
        return new SectionReader(world.getChunkStore()).getBlockComponentHolder(x, y, z);
    }

    /**
     * Sets a block by raw block ID + rotation index.
     *
     * @param world    the world to write to
     * @param x        world X coordinate
     * @param y        world Y coordinate
     * @param z        world Z coordinate
     * @param blockId  raw block registry ID
     * @param rotation rotation index
     * @param settings block-set flags mask
     * @return {@code true} if the write was applied; {@code false} for an unknown
     *         block ID or when the chunk section is not available
     */
    public static boolean setBlock(@Nonnull World world, int x, int y, int z, int blockId, int rotation, int settings) {
        // The ID is resolved before the chunk is touched, so an unknown ID returns false with no
        // world access. The resolved type is then passed alongside the raw ID, so the two always
        // match.
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        if (type == null) {
            return false;
        }
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        // This method only writes into a section whose reference is already present and valid. A
        // null or stale reference returns false with no write; it does not wait for a chunk to
        // load.
        if (sectionRef != null && sectionRef.isValid()) {
            return BlockOperations.setBlock(chunkStore, sectionRef, x, y, z, blockId, type, rotation, 0, settings);
        }
        return false;
    }

    /**
     * Sets a block by raw block ID, no rotation.
     *
     * @param world    the world to write to
     * @param x        world X coordinate
     * @param y        world Y coordinate
     * @param z        world Z coordinate
     * @param blockId  raw block registry ID
     * @param settings block-set flags mask
     * @return {@code true} if the write was applied
     */
    public static boolean setBlock(@Nonnull World world, int x, int y, int z, int blockId, int settings) {
        // Passes rotation index 0 and forwards the settings mask unchanged.
        return setBlock(world, x, y, z, blockId, 0, settings);
    }

    /**
     * Sets a block by registry key. Resolves the key to a block ID via
     * {@link BlockType#getAssetMap()}; a {@code null} key maps to ID {@code 0}.
     *
     * @param world    the world to write to (non-null)
     * @param x        block X coordinate (integer)
     * @param y        block Y coordinate (integer)
     * @param z        block Z coordinate (integer)
     * @param blockKey registry key, or {@code null}
     * @return {@code true} if the write was applied
     */
    public static boolean setBlock(
            @Nonnull World world,
            int x, int y, int z,
            @Nullable String blockKey
    ) {
        // A null key skips the asset map and becomes ID 0. ID 0 must still resolve to an asset in
        // the raw-ID overload, or the call returns false.
        int id = blockKey == null
                ? 0
                : BlockType.getAssetMap().getIndex(blockKey);
        // A negative index from the key lookup means the key was not found. It returns false
        // before any world access.
        if (id < 0) {
            return false;
        }
        // The key form always writes rotation 0 and a settings mask of 0; use the raw-ID overload
        // for other values.
        return setBlock(world, x, y, z, id, 0, 0);
    }

    /**
     * Requests the chunk reference for the given chunk index asynchronously.
     *
     * @param world      the world whose chunk store is queried
     * @param chunkIndex packed chunk index
     * @return a Future resolving to the chunk-store reference
     */
    @Nonnull
    public static CompletableFuture<Ref<ChunkStore>> loadChunk(@Nonnull World world, long chunkIndex) {
        // The store's future is returned directly, with no timeout or exception handling, so
        // callers see its failures. The second argument is fixed at 4 for every call.
        return world.getChunkStore().getChunkReferenceAsync(chunkIndex, 4);
    }
}
