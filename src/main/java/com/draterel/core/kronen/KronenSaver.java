package com.draterel.core.kronen;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/**
 * Writes the ledger to disk every 5 seconds, off the game thread, and checks once a minute that
 * the carrier lock still names this server.
 */
final class KronenSaver {

    /** How often the ledger reaches the disk. A 5s gap bounds what a crash can lose. */
    private static final long INTERVAL_MILLIS = 5_000L;

    private final Runnable flush;
    private final BooleanSupplier beat;
    private final Logger logger;
    private final String folder;
    private ScheduledExecutorService thread;
    /**
     * Volatile because heartbeat writes it on the save thread. It is never cleared, so only the
     * first loss is reported, even if the lock comes back and is lost again.
     */
    private volatile boolean lostTold;

    /**
     * @param flush  the save action
     * @param beat   the carrier-lock heartbeat; {@code false} means another server owns the data
     * @param logger where a lost lock is reported
     * @param folder the data folder the lock defends, for the message
     */
    KronenSaver(Runnable flush, BooleanSupplier beat, Logger logger, String folder) {
        this.flush = flush;
        this.beat = beat;
        this.logger = logger;
        this.folder = folder;
    }

    /** Starts the save loop; idempotent, a running loop is left alone. */
    synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            var worker = new Thread(runnable, "KS-Kronen-Save");
            // Daemon, so this thread never keeps the JVM alive at shutdown.
            worker.setDaemon(true);
            return worker;
        });
        // Both tasks share the one worker thread, so a slow flush delays the heartbeat. Fixed
        // delay means a long save pushes the next one back rather than piling up. A run that
        // throws ends its repetition, so flush must handle its own errors.
        thread.scheduleWithFixedDelay(flush, INTERVAL_MILLIS, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        thread.scheduleWithFixedDelay(this::heartbeat, CarrierLock.HEARTBEAT_MS, CarrierLock.HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops the save loop; the final save itself is the caller's job. */
    synchronized void stop() {
        if (thread != null) {
            // Already-running work may finish, but this call does not wait for it, and pending
            // periodic runs are dropped.
            thread.shutdown();
            // Cleared so a later start() builds a fresh executor instead of returning early.
            thread = null;
        }
    }

    /** Reports once when the carrier lock no longer names this server. */
    private void heartbeat() {
        // beat is still polled on every tick after the loss was reported; only the log line is
        // suppressed.
        if (!beat.getAsBoolean() && !lostTold) {
            lostTold = true;
            logger.severe("[Kronen] carrier.lock no longer names this server - another process took the data folder. Two servers must never share " + folder);
        }
    }

    /**
     * Tells the log what a takeover replaced, so nobody wonders later why another machine's lock
     * disappeared from the folder. Silent when no lock was replaced.
     *
     * @param logger where to report
     * @param claim  what the acquisition did
     * @param now    the current instant
     */
    static void logTakeover(Logger logger, CarrierLock.Claim claim, long now) {
        var old = claim.replaced();
        if (old != null) {
            // Negative gaps from clock skew clamp to 0. Integer division rounds down, so 179_999
            // ms reads as 2 min.
            logger.warning("[Kronen] Took over a stale carrier.lock of " + old.carrier()
                    + " (pid " + old.pid() + ", held for " + Math.max(0, now - old.since()) / 60_000L
                    + " min, last heartbeat " + Math.max(0, now - old.beat()) / 60_000L
                    + " min ago): " + claim.why());
        }
    }
}
