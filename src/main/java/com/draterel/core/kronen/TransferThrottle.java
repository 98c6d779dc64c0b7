package com.draterel.core.kronen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-sender cooldown gate for Kronen transfers. Caps how fast one player can
 * push transfers.
 *
 * <p>All access to the internal map is synchronized.
 */
final class TransferThrottle {

    /** Cooldown between a single sender's transfers, in ms. */
    static final long COOLDOWN_MS = 1_000L;

    private final Map<UUID, Long> last = new HashMap<>();

    /**
     * Atomically reserve the next transfer slot for {@code sender} if the
     * cooldown elapsed. Returns the previous "last transfer" timestamp the
     * caller can hand to {@link #giveBack} to undo a reservation when the
     * transaction never actually happened.
     *
     * @return previously known timestamp on success ({@code 0} when none, or
     *         for a null sender), or {@code null} when the player is still
     *         cooling down
     */
    Long reserve(UUID sender, long now) {
        // A null sender is never throttled and gets the same 0 as a first transfer.
        if (sender == null) return 0L;
        synchronized (last) {
            Long before = last.get(sender);
            // Starting at before 5000, the call at 5999 is refused and the one at 6000 succeeds. A
            // clock that went backwards (now < before) lets the transfer through instead of
            // blocking.
            if (before != null && now >= before && now - before < COOLDOWN_MS) {
                return null;
            }
            last.put(sender, now);
            // 0 doubles as "no entry", which giveBack turns into a removal. A real timestamp of 0
            // is therefore treated as absent.
            return before == null ? Long.valueOf(0L) : before;
        }
    }

    /**
     * Undo a reservation. Only resets the timestamp when {@code now} is still
     * the current entry — if a concurrent caller already replaced it, their
     * window must not be clipped by our cleanup.
     *
     * @param before the previous timestamp returned by {@link #reserve}
     *               ({@code 0} when no prior entry existed)
     */
    void giveBack(UUID sender, long now, long before) {
        if (sender == null) return;
        synchronized (last) {
            Long current = last.get(sender);
            // current is unboxed here, so the comparison is numeric rather than by reference.
            if (current == null || current != now) return;
            if (before == 0L) {
                last.remove(sender);
            } else {
                last.put(sender, before);
            }
        }
    }

    /** Drop the last-transfer timestamp for {@code sender}. */
    void forget(UUID sender) {
        synchronized (last) {
            last.remove(sender);
        }
    }
}
