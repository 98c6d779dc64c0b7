package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The toaster: one queue per player, shown one toast at a time. A full queue spills its
 * oldest entry to chat; toasts that cannot be shown go to chat instead. The timer runs on
 * the server's scheduled executor; the world thread only paints.
 */
final class KronenToasts {

    /** The row offset used when hiding the card. */
    static final int FIRST_TOP = 68;

    /**
     * How long each toast stays up, and how long its row is claimed.
     */
    static final long SHOW_MS = 6000L;

    /** A loading claim expires after this long, so toasts are not held forever if
     *  {@link #ready} never fires. */
    static final long LOADING_MAX_MS = 60_000L;

    /** At most this many toasts waiting; beyond that the oldest spills to chat. */
    static final int MAX_QUEUED = 4;

    private record Queued(KronenToastHud.Card card, KronenText chat) {}

    private final KronenHost host;
    private final Logger logger;
    private final Map<UUID, Deque<Queued>> queues = new ConcurrentHashMap<>();
    private final Map<UUID, KronenToastHud> huds = new ConcurrentHashMap<>();
    /** Absent = idle (the next show may start the chain), present = a chain is running. */
    private final Map<UUID, Boolean> showing = new ConcurrentHashMap<>();
    /** Players between {@link #loading} and {@link #ready}: their toasts wait in the queue. */
    private final Map<UUID, Long> loading = new ConcurrentHashMap<>();

    KronenToasts(KronenHost host) {
        this.host = host;
        this.logger = host.logger();
    }

    /** Enqueues a toast and starts the display if idle. While loading, the toast waits.
     *  Returns false if the player has no usable world. A full queue spills its oldest
     *  entry to chat. */
    boolean show(UUID player, KronenToastHud.Card card, KronenText chat) {
        // While loading, the world is not looked up; the toast only queues and waits for ready.
        boolean waiting = isLoading(player);
        World world = waiting ? null : worldOf(player);
        if (!waiting && world == null) {
            return false;
        }
        Deque<Queued> queue = queues.computeIfAbsent(player, k -> new ArrayDeque<>());
        Queued dropped = null;
        synchronized (queue) {
            // With MAX_QUEUED = 4, a fifth waiting toast pushes out the oldest, so at most four
            // wait.
            if (queue.size() >= MAX_QUEUED) {
                dropped = queue.pollFirst();
            }
            queue.addLast(new Queued(card, chat));
        }
        if (dropped != null) {
            host.tell(player, dropped.chat());
        }
        if (!waiting) {
            start(player, world);
        }
        return true;
    }

    private void start(UUID player, World world) {
        // Only the caller that sets the flag schedules next; later callers just enqueue, and the
        // running chain picks their toasts up.
        if (showing.putIfAbsent(player, Boolean.TRUE) == null
                && !run(world, () -> next(player))) {
            // Scheduling failed: release the running flag and spill the queue to chat.
            showing.remove(player);
            // This spills the toast just added as well; show still returns true.
            toChat(player);
        }
    }

    /** Loading begins: toasts wait until {@link #ready}. */
    void loading(UUID player) {
        // A repeated call restarts the expiry clock.
        loading.put(player, host.now());
    }

    /** Loading ended: waiting toasts start now, or spill to chat without a usable world. */
    void ready(UUID player) {
        // No claim means nothing is waiting on it: either loading was never called, or an expired
        // claim was dropped by a show that then started the chain.
        if (loading.remove(player) == null) {
            return;
        }
        Deque<Queued> queue = queues.get(player);
        if (queue == null) {
            return;
        }
        boolean waiting;
        synchronized (queue) {
            waiting = !queue.isEmpty();
        }
        World world = waiting ? worldOf(player) : null;
        if (world != null) {
            start(player, world);
        } else if (waiting) {
            toChat(player); // queued, but no usable world
        }
    }

    /** Whether the player is loading; a claim older than the limit expires. */
    private boolean isLoading(UUID player) {
        Long since = loading.get(player);
        if (since == null) {
            return false;
        }
        // Example: loading at 0 and a show at 60_001 drop the claim, and that toast is shown at
        // once.
        if (host.now() - since > LOADING_MAX_MS) {
            loading.remove(player);
            return false;
        }
        return true;
    }

    /**
     * Removing the queue is what stops a scheduled chain: next finds no queue and ends.
     */
    void forget(UUID player) {
        queues.remove(player);
        huds.remove(player);
        showing.remove(player);
        loading.remove(player);
        host.releaseToastRow(player);
    }

    /** Removes every mounted toast HUD and clears the queues. */
    void shutdown() {
        for (UUID id : huds.keySet()) {
            World world = worldOf(id);
            if (world != null) {
                run(world, () -> {
                    var player = player(id);
                    var ref = playerRef(id);
                    if (player != null && ref != null
                            && player.getHudManager().getCustomHud(KronenToastHud.HUD_KEY) != null) {
                        player.getHudManager().removeCustomHud(ref, KronenToastHud.HUD_KEY);
                    }
                });
            }
        }
        // The removal tasks above look players up by id only, so clearing the maps here does not
        // affect them.
        queues.clear();
        huds.clear();
        showing.clear();
    }

    /** Spills every queued toast to chat. */
    private void toChat(UUID id) {
        Deque<Queued> queue = queues.get(id);
        if (queue == null) {
            return;
        }
        List<Queued> waiting;
        synchronized (queue) {
            // Copied and cleared under the lock; chat goes out after it is released.
            waiting = new ArrayList<>(queue);
            queue.clear();
        }
        for (Queued q : waiting) {
            host.tell(id, q.chat());
        }
    }

    // ---- world thread ------------------------------------------------------------------

    private void next(UUID id) {
        Deque<Queued> queue = queues.get(id);
        if (queue == null) { // player was forgotten in the meantime
            showing.remove(id);
            return;
        }
        Queued q;
        synchronized (queue) {
            q = queue.pollFirst();
        }
        var player = player(id);
        var ref = playerRef(id);
        // The polled toast is told first so chat keeps the queue order.
        if (player == null || ref == null) {
            // Player no longer available: spill the rest to chat and clean up.
            if (q != null) {
                host.tell(id, q.chat());
            }
            toChat(id);
            forget(id);
            return;
        }
        try {
            if (q == null) {
                // An empty poll ends the chain: the card hides, its row is released, and the flag
                // drops.
                hide(id, player);
                showing.remove(id);
                // A toast enqueued between the empty poll and the flag release: restart.
                if (!queue.isEmpty() && showing.putIfAbsent(id, Boolean.TRUE) == null) {
                    // Runs on this world thread right away instead of waiting another SHOW_MS.
                    next(id);
                }
                return;
            }
            // The row is claimed for SHOW_MS from now; the returned offset places the card.
            int top = host.claimToastRow(id, KronenToastHud.HEIGHT, SHOW_MS, host.now());
            var hud = huds.get(id);
            // Reuse the HUD only if it is the one currently mounted; otherwise mount a new one.
            if (hud != null && player.getHudManager().getCustomHud(KronenToastHud.HUD_KEY) == hud) {
                hud.push(q.card(), top);
            } else {
                hud = new KronenToastHud(ref, q.card(), top);
                player.getHudManager().addCustomHud(ref, hud);
                huds.put(id, hud);
            }
        } catch (RuntimeException e) {
            logger.log(Level.FINE, "[Kronen] Toast not shown", e);
            // A failed toast still goes to chat, and the chain goes on after SHOW_MS.
            host.tell(id, q.chat());
        }
        // Reached only after a toast was taken, so one more step after the last toast hides the
        // card.
        later(id, SHOW_MS);
    }

    private void hide(UUID id, Player player) {
        var hud = huds.get(id);
        host.releaseToastRow(id);
        // Only touch a HUD that is still the mounted instance.
        if (hud != null && player.getHudManager().getCustomHud(KronenToastHud.HUD_KEY) == hud) {
            hud.push(null, KronenToasts.FIRST_TOP); // hides the card; the slot stays mounted
        }
    }

    /** Schedules the next step after {@code delayMs}. */
    private void later(UUID id, long delayMs) {
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                World world = worldOf(id);
                // The timer thread only finds the world; next always runs on the world thread.
                if (world == null || !run(world, () -> next(id))) {
                    // No usable world or scheduling failed: spill to chat and clean up.
                    toChat(id);
                    forget(id);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            logger.log(Level.FINE, "[Kronen] Toast timer not scheduled", e);
            // Release the running flag and spill the queue to chat.
            showing.remove(id);
            toChat(id);
        }
    }

    /** Work marshalled to the world thread; reports whether the scheduling succeeded. */
    private boolean run(World world, Runnable task) {
        try {
            // True means the task was handed to the world, not that it ran without error.
            world.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logger.log(Level.FINE, "[Kronen] Toast update failed", e);
                }
            });
            return true;
        } catch (RuntimeException e) {
            logger.log(Level.FINE, "[Kronen] Toast update not scheduled", e);
            return false;
        }
    }

    // ---- lookups -----------------------------------------------------------------------

    private static PlayerRef playerRef(UUID id) {
        Universe universe = Universe.get();
        return universe == null || id == null ? null : universe.getPlayer(id);
    }

    private static World worldOf(UUID id) {
        PlayerRef ref = playerRef(id);
        Ref<EntityStore> entity = ref == null ? null : ref.getReference();
        // A missing or invalid entity counts as no usable world.
        if (entity == null || !entity.isValid()) {
            return null;
        }
        World world = entity.getStore().getExternalData().getWorld();
        // A world that is no longer alive counts as none.
        return world != null && world.isAlive() ? world : null;
    }

    private static Player player(UUID id) {
        PlayerRef ref = playerRef(id);
        Ref<EntityStore> entity = ref == null ? null : ref.getReference();
        if (entity == null || !entity.isValid()) {
            return null;
        }
        Player p = entity.getStore().getComponent(entity, Player.getComponentType());
        // A removed player counts as gone.
        return p == null || p.wasRemoved() ? null : p;
    }
}
