// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A loaded chunk column and its blocks (unset blocks are air, id 0). */
public class WorldChunk {

    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>(WorldChunk.class);

    private final World world;
    private final long index;
    private final Map<Integer, int[]> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, Holder<ChunkStore>> blockHolders = new ConcurrentHashMap<>();

    public WorldChunk(World world, long index) {
        this.world = world;
        this.index = index;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public World getWorld() {
        return world;
    }

    public long getIndex() {
        return index;
    }

    public int getX() {
        return (int) (index >> 32);
    }

    public int getZ() {
        return (int) index;
    }

    private static int local(int x, int y, int z) {
        return (Math.floorMod(x, ChunkStore.SIZE) * ChunkStore.SIZE + Math.floorMod(z, ChunkStore.SIZE)) * ChunkStore.HEIGHT + y;
    }

    public int getBlock(int x, int y, int z) {
        int[] b = blocks.get(local(x, y, z));
        return b == null ? 0 : b[0];
    }

    public int getRotationIndex(int x, int y, int z) {
        int[] b = blocks.get(local(x, y, z));
        return b == null ? 0 : b[1];
    }

    public int getFluidId(int x, int y, int z) {
        int[] b = blocks.get(local(x, y, z));
        return b == null ? 0 : b[2];
    }

    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        return blockHolders.get(local(x, y, z));
    }

    /** Sets a block; id 0 clears it. */
    public void setBlock(int x, int y, int z, int id, int rotation) {
        int key = local(x, y, z);
        if (id == 0) {
            blocks.remove(key);
            blockHolders.remove(key);
        } else {
            int[] old = blocks.get(key);
            blocks.put(key, new int[] {id, rotation, old == null ? 0 : old[2]});
        }
    }
}
