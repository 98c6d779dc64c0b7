package com.draterel.core.admin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Unsaved form drafts of the admin pages, keyed by player, window and field key, so values a player
 * typed survive page rebuilds. Drafts expire {@value #TTL_MILLIS} ms after the last change and can be
 * dropped per player with {@link #clearPlayer(UUID)}.
 */
public final class AdminDrafts {

    /** A draft is forgotten this long after it was last touched. */
    public static final long TTL_MILLIS = 30L * 60L * 1000L;

    /**
     * The TTL clock restarts on every put, so a draft lives TTL_MILLIS after its last change. For
     * example, a put at 1,000 ms expires at 1,801,000 ms.
     */
    private record Entry(Object value, long expiresAt) {
    }

    private static final Map<String, Entry> DRAFTS = new ConcurrentHashMap<>();

    /** Injectable clock so tests can expire drafts without sleeping; production uses the system clock. */
    private static volatile LongSupplier clock = System::currentTimeMillis;

    private AdminDrafts() {
    }

    /**
     * Stores {@code draft} for (player, window, key); a {@code null} draft clears the entry. Touching
     * a draft refreshes its TTL and opportunistically purges expired entries.
     */
    public static void put(UUID player, String window, String key, Object draft) {
        String k = key(player, window, key);
        if (draft == null) {
            DRAFTS.remove(k);
            return;
        }
        // Storing a new Entry replaces any earlier value of another type. A later get with the old
        // type then returns empty.
        DRAFTS.put(k, new Entry(draft, clock.getAsLong() + TTL_MILLIS));
        // Expired entries are removed only here, by a full scan on each non-null put, or one by
        // one in get. Nothing else evicts them.
        purgeExpired();
    }

    /** @return the stored draft cast to {@code type}, or empty when there is none, it expired, or the type differs. */
    public static <T> Optional<T> get(UUID player, String window, String key, Class<T> type) {
        String k = key(player, window, key);
        Entry e = DRAFTS.get(k);
        if (e == null) {
            return Optional.empty();
        }
        if (e.expiresAt() <= clock.getAsLong()) {
            // The two-argument remove deletes only this expired entry. A fresh draft put
            // concurrently under the same key is kept.
            DRAFTS.remove(k, e);
            return Optional.empty();
        }
        return type.isInstance(e.value()) ? Optional.of(type.cast(e.value())) : Optional.empty();
    }

    /** @return whether a non-expired draft exists for (player, window, key). */
    public static boolean has(UUID player, String window, String key) {
        // Object.class accepts every stored value, so this checks presence and expiry only.
        return get(player, window, key, Object.class).isPresent();
    }

    public static void remove(UUID player, String window, String key) {
        DRAFTS.remove(key(player, window, key));
    }

    /** Drops every draft of a player. */
    public static void clearPlayer(UUID player) {
        String prefix = player + "|";
        // The trailing "|" in the prefix limits matches to keys built by key() for exactly this
        // player.
        DRAFTS.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private static void purgeExpired() {
        long now = clock.getAsLong();
        DRAFTS.entrySet().removeIf(en -> en.getValue().expiresAt() <= now);
    }

    private static String key(UUID player, String window, String key) {
        if (player == null || window == null || key == null) {
            throw new IllegalArgumentException("player, window and key are required");
        }
        return player + "|" + window + "|" + key;
    }

    /** Test hook: replace the clock and reset all state. Restore with {@code setClockForTests(null)}. */
    static void setClockForTests(LongSupplier testClock) {
        clock = testClock == null ? System::currentTimeMillis : testClock;
        // Drafts are cleared because their expiresAt values were computed with the previous clock.
        DRAFTS.clear();
    }
}
