// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Writes blocks into loaded chunk sections. */
public final class BlockOperations {

    private BlockOperations() {
    }

    /** Sets the block at x/y/z of the given section; false when the section is gone or the block is outside it. */
    public static boolean setBlock(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z,
                                   int blockId, BlockType type, int rotation, int filler, int settings) {
        if (sectionRef == null || !sectionRef.isValid() || type == null) {
            return false;
        }
        if (sectionRef != chunkStore.getChunkSectionReferenceAtBlock(x, y, z)) {
            return false;
        }
        chunkStore.getChunkAtBlock(x, z).setBlock(x, y, z, blockId, rotation);
        return true;
    }
}
