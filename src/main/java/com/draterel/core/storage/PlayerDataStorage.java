package com.draterel.core.storage;

import java.util.UUID;
import java.util.function.Predicate;

public interface PlayerDataStorage {

    /**
     * Read a player's data blob.
     *
     * <p>Returns {@code null} both when nothing is stored and when the store
     * could not be read; use {@link #loadJsonResult} to tell these apart.
     */
    String loadJson(String tableName, UUID playerId);

    /**
     * Read a player's data blob and validate it with the caller's check.
     *
     * @return the accepted JSON, or {@code null} if no blob is stored or the
     *         caller's validation rejects it
     */
    default String loadJson(String tableName, UUID playerId, Predicate<String> isValid) {
        String json = loadJson(tableName, playerId);
        // A null predicate accepts any stored blob. A rejected blob returns null, the same as no
        // blob at all.
        return (json != null && (isValid == null || isValid.test(json))) ? json : null;
    }

    /**
     * Read a player's data blob together with an explicit outcome.
     *
     * <p>The default maps a stored blob to {@code FOUND} and anything else to
     * {@code ABSENT}; implementations that can fail to read override this.
     */
    default LoadResult loadJsonResult(String tableName, UUID playerId) {
        String json = loadJson(tableName, playerId);
        // This default can never answer ERROR, because a failed read is indistinguishable from a
        // missing one here.
        return json != null ? LoadResult.found(json) : LoadResult.absent();
    }

    /**
     * Read the current record for inspection, with an explicit outcome.
     *
     * <p>The default behaves like {@link #loadJsonResult(String, UUID)}.
     */
    default LoadResult peekJson(String tableName, UUID playerId) {
        // This calls loadJson directly, so overriding loadJsonResult alone does not change what
        // peekJson reports.
        String json = loadJson(tableName, playerId);
        return json != null ? LoadResult.found(json) : LoadResult.absent();
    }

    void saveJson(String tableName, UUID playerId, String json, String username);

    void delete(String tableName, UUID playerId);

    boolean exists(String tableName, UUID playerId);

    void ensureTableExists(String tableName);

    void shutdown();

    String getTypeName();
}
