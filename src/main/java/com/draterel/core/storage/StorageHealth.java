package com.draterel.core.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory health snapshots for storage wrappers that intentionally refuse
 * writes after an uncertain read.
 */
public final class StorageHealth {

    /**
     * A player whose saves are withheld until a storage read succeeds.
     */
    public record PausedSave(String tableName, UUID playerId) {}

    /**
     * Keys include the guard id. The same table and player can appear once per guard in
     * pausedSaves.
     */
    private static final Map<String, PausedSave> PAUSED = new ConcurrentHashMap<>();

    private StorageHealth() {}

    static void paused(int guardId, String tableName, UUID playerId) {
        // Null table or player is ignored, never stored.
        if (tableName == null || playerId == null) return;
        PAUSED.put(key(guardId, tableName, playerId), new PausedSave(tableName, playerId));
    }

    static void resumed(int guardId, String tableName, UUID playerId) {
        if (tableName == null || playerId == null) return;
        PAUSED.remove(key(guardId, tableName, playerId));
    }

    /**
     * Current deliberate save holds in stable table/UUID order.
     */
    public static List<PausedSave> pausedSaves() {
        List<PausedSave> list = new ArrayList<>(PAUSED.values());
        // The order is by table name, then UUID text, so output is stable across calls.
        list.sort(Comparator.comparing(PausedSave::tableName)
                .thenComparing(p -> p.playerId().toString()));
        return list;
    }

    private static String key(int guardId, String tableName, UUID playerId) {
        return guardId + "/" + tableName + "/" + playerId;
    }
}
