// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A world: its own thread with a task queue ({@link #execute}), an entity store and a chunk store.
 * Stores of a world are only touched on the world's thread.
 */
public class World {

    private final String name;
    private final WorldConfig config = new WorldConfig(UUID.randomUUID());
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final List<PlayerRef> playerRefs = new CopyOnWriteArrayList<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final List<Runnable> afterTask = new CopyOnWriteArrayList<>();
    private final ExecutorService thread;
    private volatile Thread worldThread;
    private volatile boolean alive = true;

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return config;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public boolean isAlive() {
        return alive;
    }

    /** Whether the caller runs on this world's thread. */
    public boolean isInThread() {
        return Thread.currentThread() == worldThread;
    }

    /** Queues a task for the world's thread. Tasks to a stopped world are dropped. */
    public void execute(Runnable task) {
        if (!alive) {
            return;
        }
        pending.incrementAndGet();
        try {
            thread.execute(() -> {
                try {
                    task.run();
                    for (Runnable r : afterTask) {
                        r.run();
                    }
                } catch (Throwable t) {
                    System.err.println("[world " + name + "] task failed: " + t);
                    t.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RuntimeException rejected) {
            pending.decrementAndGet();
        }
    }

    /** Host use: a system run after each task on the world thread (e.g. pending teleports). */
    public void addSystem(Runnable system) {
        afterTask.add(system);
    }

    /** Host use: whether no task is queued or running. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    /** Players currently in this world. */
    public List<PlayerRef> getPlayerRefs() {
        return new ArrayList<>(playerRefs);
    }

    public int getPlayerCount() {
        return playerRefs.size();
    }

    /** Host use. */
    public void addPlayerRef(PlayerRef ref) {
        if (!playerRefs.contains(ref)) {
            playerRefs.add(ref);
        }
    }

    /** Host use. */
    public void removePlayerRef(PlayerRef ref) {
        playerRefs.remove(ref);
    }

    /** The entity with that UUID in this world, or {@code null}. */
    public Ref<EntityStore> getEntityRef(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && uuid.equals(id.getUuid())) {
                return ref;
            }
        }
        return null;
    }

    /** Host use: stops the world thread after the queued tasks. */
    public void stop() {
        alive = false;
        thread.shutdown();
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }
}
