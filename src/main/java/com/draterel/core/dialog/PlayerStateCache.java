package com.draterel.core.dialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Keeps one state object per player. Loads and writes run on one lazily started,
 * single-threaded daemon worker, or inline when the worker is not available.
 */
final class PlayerStateCache<S> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

    /** Worker thread name and log prefix. */
    private final String name;
    /** How long a miss waits for one shared load before it keeps loading and yields. */
    private final long waitMillis;
    private final Function<UUID, S> loader;
    private final Map<UUID, S> cache = new ConcurrentHashMap<>();
    /** In-flight loads, so a miss never runs the same query twice. */
    private final Map<UUID, CompletableFuture<S>> loading = new ConcurrentHashMap<>();
    /** Players whose load outran {@link #waitMillis} - their next miss yields without waiting. */
    private final Map<UUID, Boolean> slow = new ConcurrentHashMap<>();
    /** Per player: number of write tasks not yet finished. */
    private final Map<UUID, Integer> pendingWrites = new HashMap<>();
    /**
     * worker and closed are guarded by this, through worker() and shutdown().
     */
    private ExecutorService worker;
    private boolean closed;

    PlayerStateCache(String name, long waitMillis, Function<UUID, S> loader) {
        this.name = name;
        this.waitMillis = waitMillis;
        this.loader = loader;
    }

    /**
     * Starts the player's one shared load when it is not cached yet; the caller
     * continues immediately and the result lands in the cache.
     */
    void prefetch(UUID player) {
        if (player != null && !cache.containsKey(player)) {
            startLoad(player);
        }
    }

    boolean isCached(UUID player) {
        return player != null && cache.containsKey(player);
    }

    /**
     * The player's state, or {@code null} when it is unknown right now. A cached
     * answer is returned directly. A miss shares one load across every concurrent
     * caller and waits at most {@link #waitMillis} for it. A player whose earlier load
     * outran that bound pays no second wait while the load is still running.
     */
    S known(UUID player) {
        if (player == null) {
            return null;
        }
        S s = cache.get(player);
        if (s != null) {
            return s;
        }
        CompletableFuture<S> load = startLoad(player);
        // A player already flagged slow skips the wait until the load finishes. A finished load is
        // read at once.
        if (load.isDone() || !slow.containsKey(player)) {
            try {
                return load.get(waitMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // The flag stays set until the load task clears it.
                slow.put(player, Boolean.TRUE);
                LOGGER.fine(name + ": state of " + player + " is still loading");
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                // The loader threw, and this is logged on every miss that reads the failed future.
                LOGGER.warning(name + ": state of " + player + " could not be loaded: " + e.getCause());
                return null;
            }
        }
        return null;
    }

    /** Runs {@code op} on the player's state - inline when known, queued behind the load otherwise. */
    void withState(UUID player, Consumer<S> op) {
        if (player == null) {
            return;
        }
        S s = known(player);
        if (s != null) {
            op.accept(s);
        } else {
            // The op runs on the worker after tasks queued earlier. loadNow returns the cached
            // state or loads it itself.
            Runnable later = () -> op.accept(loadNow(player));
            if (!submit(later)) {
                // After shutdown, loading and the op both run on the calling thread.
                later.run();
            }
        }
    }

    /**
     * Marks a pending write for the player, caches {@code state} if nothing is cached
     * yet, and runs {@code save} on the worker (inline when the worker is unavailable).
     */
    void write(UUID player, S state, Runnable save) {
        synchronized (pendingWrites) {
            // The count is raised before the task is queued, under the lock the drop task in
            // clearPlayer checks.
            pendingWrites.merge(player, 1, Integer::sum);
            // An already cached state is kept, and the one passed in is ignored.
            cache.putIfAbsent(player, state);
        }
        Runnable task = () -> {
            try {
                save.run();
            } finally {
                // The finally block lowers the count even when the save throws, so clearPlayer is
                // not blocked forever.
                writeDone(player);
            }
        };
        if (!submit(task)) {
            task.run();
        }
    }

    /**
     * Drops the cached state once the queued tasks before it have run, unless a write
     * is still pending; the next interaction then reloads.
     */
    void clearPlayer(UUID player) {
        if (player == null) {
            return;
        }
        // The single worker runs tasks in order, so the drop sees every write queued before it.
        Runnable drop = () -> {
            synchronized (pendingWrites) {
                // A pending write keeps the cache entry, so the newer state is not lost.
                if (!pendingWrites.containsKey(player)) {
                    cache.remove(player);
                }
            }
        };
        if (!submit(drop)) {
            cache.remove(player);
        }
    }

    /** Stops the worker after draining queued writes and forgets its thread. Idempotent. */
    void shutdown() {
        ExecutorService out;
        synchronized (this) {
            // Once closed is set, worker() returns null and later tasks run inline on the caller.
            out = worker;
            worker = null;
            closed = true;
        }
        if (out == null) {
            return;
        }
        out.shutdown();
        try {
            // Writes still queued after 5 seconds are abandoned. The daemon thread does not hold
            // the JVM open.
            if (!out.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warning(name + ": some writes did not finish before shutdown");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every concurrent caller awaits the same in-flight task instead of querying the store again. */
    private CompletableFuture<S> startLoad(UUID player) {
        CompletableFuture<S> fresh = new CompletableFuture<>();
        // Only the caller that installs its own future starts the task. Everyone else gets the
        // running one.
        CompletableFuture<S> running = loading.putIfAbsent(player, fresh);
        if (running != null) {
            return running;
        }
        Runnable task = () -> {
            S result;
            RuntimeException error = null;
            try {
                result = loadNow(player);
            } catch (RuntimeException e) {
                result = null;
                error = e;
            }
            // The two-argument remove only takes out this load's own future.
            loading.remove(player, fresh);
            slow.remove(player);
            if (error != null) {
                fresh.completeExceptionally(error);
            } else {
                fresh.complete(result);
            }
        };
        if (!submit(task)) {
            task.run();
        }
        return fresh;
    }

    /** Blocking load-through, run on the worker or inline after a refused submit. */
    private S loadNow(UUID player) {
        // A write may have cached a state since the load was queued, and that state wins.
        S s = cache.get(player);
        if (s != null) {
            return s;
        }
        S loaded = loader.apply(player);
        // If a state was cached during the load, the loaded one is discarded so all callers share
        // one object.
        S raced = cache.putIfAbsent(player, loaded);
        return raced != null ? raced : loaded;
    }

    /** A write finished; drops the marker once the count reaches zero. */
    private void writeDone(UUID player) {
        synchronized (pendingWrites) {
            // For example, two pending writes count 2, then 1. At zero the entry is removed,
            // because the function returns null.
            pendingWrites.computeIfPresent(player, (k, n) -> n > 1 ? n - 1 : null);
        }
    }

    /** Queues {@code task} on the worker; {@code false} after {@link #shutdown()} or on rejection (run inline). */
    private boolean submit(Runnable task) {
        ExecutorService out = worker();
        if (out == null) {
            return false;
        }
        try {
            out.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Creates the worker lazily on first use. */
    private synchronized ExecutorService worker() {
        if (closed) {
            return null;
        }
        if (worker == null) {
            // A single thread keeps loads, writes and drops in submission order.
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }
}
