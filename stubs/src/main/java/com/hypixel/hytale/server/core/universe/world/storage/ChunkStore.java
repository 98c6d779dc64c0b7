// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chunk side of a world. A chunk is a 32x32 column (index = x chunk in the high 32 bits,
 * z chunk in the low 32 bits); it is an entity carrying a {@link WorldChunk}, and each of its
 * 32-high sections is an entity as well. Chunks within two chunks of the origin are loaded
 * with the world; others load on request.
 */
public class ChunkStore {

    public static final int SIZE = 32;
    public static final int HEIGHT = 320;

    /** The component kinds of chunk stores. */
    public static final Registry REGISTRY = new Registry();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
        for (int cx = -2; cx < 2; cx++) {
            for (int cz = -2; cz < 2; cz++) {
                load(indexChunk(cx, cz));
            }
        }
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int x, int z) {
        return indexChunk(Math.floorDiv(x, SIZE), Math.floorDiv(z, SIZE));
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The loaded chunk's ref, or {@code null}. */
    public Ref<ChunkStore> getChunkReference(long index) {
        return chunks.get(index);
    }

    /** Loads the chunk if needed. */
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index, int flags) {
        return CompletableFuture.completedFuture(load(index));
    }

    /** The section holding that block, or {@code null} when its chunk is not loaded or y is out of range. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        long index = indexChunkFromBlock(x, z);
        if (!chunks.containsKey(index) || y < 0 || y >= HEIGHT) {
            return null;
        }
        long key = index * 31 + Math.floorDiv(y, SIZE);
        return sections.computeIfAbsent(key, k -> {
            Holder<ChunkStore> holder = new Holder<>();
            holder.addComponent(REGISTRY.sectionType, new Section(index, Math.floorDiv(y, SIZE)));
            return store.addEntity(holder, AddReason.LOAD);
        });
    }

    public <T> T getChunkComponent(long index, ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> ref = chunks.get(index);
        return ref == null ? null : store.getComponent(ref, type);
    }

    /** The loaded chunk holding that block, or {@code null}. */
    public WorldChunk getChunkAtBlock(int x, int z) {
        return getChunkComponent(indexChunkFromBlock(x, z), WorldChunk.getComponentType());
    }

    private Ref<ChunkStore> load(long index) {
        return chunks.computeIfAbsent(index, i -> {
            Holder<ChunkStore> holder = new Holder<>();
            holder.addComponent(WorldChunk.getComponentType(), new WorldChunk(world, i));
            return store.addEntity(holder, AddReason.LOAD);
        });
    }

    /** Which section of which chunk a section entity is. */
    public record Section(long chunkIndex, int sectionY) {
    }

    /** The component kinds of chunk stores. */
    public static final class Registry {

        private final ComponentType<ChunkStore, NonTicking> nonTicking = new ComponentType<>(NonTicking.class);
        final ComponentType<ChunkStore, Section> sectionType = new ComponentType<>(Section.class);

        public ComponentType<ChunkStore, NonTicking> getNonTickingComponentType() {
            return nonTicking;
        }
    }

    /** Marks a chunk entity that does not tick. */
    public static final class NonTicking {
    }
}
