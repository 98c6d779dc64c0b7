// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.accessor;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Reads blocks of loaded chunks; a block of an unloaded chunk reads as -1. */
public class SectionReader {

    private final ChunkStore chunkStore;

    public SectionReader(ChunkStore chunkStore) {
        this.chunkStore = chunkStore;
    }

    private WorldChunk chunk(int x, int y, int z) {
        return y < 0 || y >= ChunkStore.HEIGHT ? null : chunkStore.getChunkAtBlock(x, z);
    }

    public int getBlock(int x, int y, int z) {
        WorldChunk c = chunk(x, y, z);
        return c == null ? -1 : c.getBlock(x, y, z);
    }

    public int getRotationIndex(int x, int y, int z) {
        WorldChunk c = chunk(x, y, z);
        return c == null ? -1 : c.getRotationIndex(x, y, z);
    }

    public int getFluidId(int x, int y, int z) {
        WorldChunk c = chunk(x, y, z);
        return c == null ? -1 : c.getFluidId(x, y, z);
    }

    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        WorldChunk c = chunk(x, y, z);
        return c == null ? null : c.getBlockComponentHolder(x, y, z);
    }
}
