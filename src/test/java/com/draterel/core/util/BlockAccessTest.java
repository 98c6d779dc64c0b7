/*
 * Writes blocks through BlockAccess in a started host's default world and reads them back. It then
 * checks that ChunkLookup and BlockAccess report a far chunk as unloaded until
 * BlockAccess.loadChunk brings it in, after which writes there succeed.
 */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Blocks written and read back through BlockAccess, chunk state through ChunkLookup. */
class BlockAccessTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    @Test
    void writtenBlockReadsBackAndUnloadedChunkIsReported() {
        host = HytaleServer.start(folder);
        World world = Universe.get().getWorld("default");

        assertTrue(BlockAccess.setBlock(world, 5, 64, 7, "Ore_Gold"));
        assertEquals("Ore_Gold", BlockAccess.getBlockType(world, new Vector3i(5, 64, 7)).getId());
        // The torch is placed by asset index with rotation 2, and the id and the rotation are read
        // back separately.
        int torch = BlockType.getAssetMap().getIndex("Furniture_Crude_Torch");
        assertTrue(BlockAccess.setBlock(world, -3, 70, 2, torch, 2, 0));
        assertEquals(torch, BlockAccess.getBlockId(world, -3, 70, 2));
        assertEquals(2, BlockAccess.getRotationIndex(world, -3, 70, 2));
        // An unknown block name is refused with false.
        assertFalse(BlockAccess.setBlock(world, 5, 64, 7, "No_Such_Block"));
        assertTrue(ChunkLookup.isLoaded(world, ChunkStore.indexChunkFromBlock(5, 7)));
        // Takes double coordinates; these fall inside the chunk checked as loaded just above.
        assertTrue(ChunkLookup.isTicking(world, 5.5, 64.2, 7.9));

        // The chunk at block 3200,3200 is not loaded after start, so every access there reports
        // nothing: a negative id, a null type and a refused write.
        long far = ChunkStore.indexChunkFromBlock(3200, 3200);
        assertFalse(ChunkLookup.isLoaded(world, far));
        assertNull(ChunkLookup.getLoaded(world, far));
        assertFalse(ChunkLookup.isTicking(world, 3200, 64, 3200));
        assertTrue(BlockAccess.getBlockId(world, 3200, 64, 3200) < 0);
        assertNull(BlockAccess.getBlockType(world, 3200, 64, 3200));
        assertFalse(BlockAccess.setBlock(world, 3200, 64, 3200, "Rock_Stone"));

        // loadChunk returns a future; join waits until the chunk is in, and from then on the same
        // write succeeds.
        assertNotNull(BlockAccess.loadChunk(world, far).join());
        assertNotNull(ChunkLookup.getLoaded(world, far));
        assertTrue(BlockAccess.setBlock(world, 3200, 64, 3200, "Rock_Stone"));
        assertEquals("Rock_Stone", BlockAccess.getBlockType(world, 3200, 64, 3200).getId());
    }
}
