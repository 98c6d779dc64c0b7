/*
 * Remembers, per table and player, that the last read failed, and makes refuseSave block writes
 * for those keys until a later successful read calls clear. The read paths report through record
 * or recordProbe, and the write path asks refuseSave first. Each pause and resume is mirrored into
 * StorageHealth under this guard's id.
 */
package com.draterel.core.storage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Tracks keys whose last storage read failed, so the same caller cannot turn a
 * reader fallback into a later destructive write.
 */
final class ReadFailureGuard {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /**
     * A distinct id for each instance, so two guards holding the same table/player key keep
     * separate StorageHealth entries and one cannot resume the other's pause.
     */
    private final int id = NEXT_ID.incrementAndGet();
    private final Logger logger;
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final Set<String> fullReadOnly = ConcurrentHashMap.newKeySet();

    ReadFailureGuard(Logger logger) {
        this.logger = logger;
    }

    LoadResult record(String tableName, UUID playerId, LoadResult result) {
        if (result.isError()) {
            markFailed(tableName, playerId);
        } else {
            clear(tableName, playerId);
        }
        return result;
    }

    /**
     * Like {@link #record}, but a successful probe does not lift a block that
     * waits for a full read.
     */
    LoadResult recordProbe(String tableName, UUID playerId, LoadResult result) {
        // A successful probe returns without clearing a key that waits for a full read. A failed
        // probe still falls through and marks the key failed.
        if (!result.isError() && fullReadOnly.contains(key(tableName, playerId))) {
            return result;
        }
        return record(tableName, playerId, result);
    }

    void markFailed(String tableName, UUID playerId) {
        failed.add(key(tableName, playerId));
        StorageHealth.paused(id, tableName, playerId);
    }

    /**
     * Keep save paused until a full-row reader answers successfully.
     */
    void markFailedUntilFullRead(String tableName, UUID playerId) {
        String key = key(tableName, playerId);
        failed.add(key);
        fullReadOnly.add(key);
        StorageHealth.paused(id, tableName, playerId);
    }

    void clear(String tableName, UUID playerId) {
        String key = key(tableName, playerId);
        failed.remove(key);
        reported.remove(key);
        fullReadOnly.remove(key);
        StorageHealth.resumed(id, tableName, playerId);
    }

    boolean isBlocked(String tableName, UUID playerId) {
        return failed.contains(key(tableName, playerId));
    }

    boolean refuseSave(String tableName, UUID playerId) {
        String key = key(tableName, playerId);
        if (!failed.contains(key)) return false;
        // Set.add is true only the first time, so the severe message is logged once per key until
        // clear removes it from reported.
        if (reported.add(key)) {
            logger.severe("Not saving " + tableName + " data of " + playerId
                    + ": the last read of it failed, so the stored data is kept instead of"
                    + " being replaced. Saving resumes after the next successful read (usually"
                    + " the player's next join).");
        }
        return true;
    }

    /**
     * Table "a" and a player's UUID give the key "a/" followed by the UUID text.
     */
    private static String key(String tableName, UUID playerId) {
        return tableName + "/" + playerId;
    }
}
