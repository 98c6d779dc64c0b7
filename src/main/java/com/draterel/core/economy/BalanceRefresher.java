package com.draterel.core.economy;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Re-reads a player's balance from the backend and stores the result in the cache, but only
 * if no newer change for that player happened while the read was running.
 *
 * <p>Only one refresh runs per player at a time; a request arriving meanwhile is folded into
 * the running one or triggers one more run after it. A {@code null} from the backend is
 * never stored.</p>
 */
final class BalanceRefresher {

    /** Reads one refresh run may perform before it stops. */
    static final int MAX_ROUNDS = 3;

    private final BalanceCache cache;
    private final Function<UUID, Double> backend;
    private final Supplier<Executor> worker;
    /**
     * running holds players with a task submitted or in progress. again holds requests that
     * arrived during that time.
     */
    private final Set<UUID> running = ConcurrentHashMap.newKeySet();
    private final Set<UUID> again = ConcurrentHashMap.newKeySet();

    BalanceRefresher(BalanceCache cache, Function<UUID, Double> backend, Supplier<Executor> worker) {
        this.cache = cache;
        this.backend = backend;
        this.worker = worker;
    }

    /**
     * Reads a player's balance once, on the calling thread, and stores it unless the player
     * was changed meanwhile. Returns the backend's value, {@code null} included; a
     * {@code null} is not stored.
     */
    Double readNow(UUID player) {
        if (player == null) {
            return null;
        }
        // Read before the backend call, so an adjust or remove during the call makes the store
        // fail.
        long seen = cache.version(player);
        Double value = backend.apply(player);
        if (value != null) {
            cache.putIfUnchanged(player, value, seen);
        }
        return value;
    }

    /**
     * Re-reads a player's balance on the worker unless a read is already running for them.
     * A request arriving meanwhile is folded into the running read, so repeated requests
     * cannot queue as many reads as there were events.
     */
    void refresh(UUID player) {
        if (player == null) {
            return;
        }
        // Set.add is atomic, so only the first caller for a player submits a task. Later callers
        // only mark again.
        if (!running.add(player)) {
            again.add(player);
            return;
        }
        Runnable task = () -> {
            try {
                for (int round = 0; round < MAX_ROUNDS; round++) {
                    // Cleared before the read, so a request arriving during this read is still
                    // seen by the check below.
                    again.remove(player);
                    long seen = cache.version(player);
                    Double value = backend.apply(player);
                    // A null read counts as not overtaken. Only a stored-over refusal marks the
                    // round as overtaken.
                    boolean overtaken = value != null && !cache.putIfUnchanged(player, value, seen);
                    // Stop when a newer change removed the player's entry during the read,
                    // or when the read was not overtaken and no further request arrived.
                    if (overtaken && cache.version(player) != seen && cache.get(player) == null
                            || !overtaken && !again.contains(player)) {
                        break;
                    }
                }
            } finally {
                running.remove(player);
            }
            // Checked after running is cleared, so a mark set while the loop ended or rounds ran
            // out starts a new run instead of being dropped.
            if (again.remove(player)) {
                refresh(player);
            }
        };
        try {
            worker.get().execute(task);
        } catch (RejectedExecutionException e) {
            // Clears the running flag so the next request can submit again.
            running.remove(player);
        }
    }
}
