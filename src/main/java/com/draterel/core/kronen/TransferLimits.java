package com.draterel.core.kronen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-transfer and rolling 24h sent-cap accounting. Pure integer-cent totals
 * over a timestamped sent-ledger per player, so the cap stays exact and the
 * window rolls with real time.
 */
final class TransferLimits {

    static final long DAY_MS = 86_400_000L;

    private record Sent(long time, long amount) {}

    private final Map<UUID, Deque<Sent>> sent = new ConcurrentHashMap<>();

    /**
     * @return {@code null} if the transfer fits, else the matching violation.
     *         A per-transfer cap of 0 disables that cap; a daily cap of 0
     *         disables its cap
     */
    static BookingResult.Outcome check(long amount, long maxPerTransfer,
                                       long maxPerDay, long sentToday) {
        // The comparison is strict, so an amount equal to the cap passes.
        if (maxPerTransfer > 0 && amount > maxPerTransfer) {
            return BookingResult.Outcome.LIMIT_PER_TRANSFER;
        }
        if (maxPerDay > 0 && sentToday + amount > maxPerDay) {
            return BookingResult.Outcome.LIMIT_PER_DAY;
        }
        return null;
    }

    /** Total cents this player sent within the last 24 hours (pruning expired entries). */
    long sentInLastDay(UUID sender, long now) {
        Deque<Sent> list = sent.get(sender);
        if (list == null) return 0L;
        // The map only guards lookup; each sender's deque needs its own lock for iteration and
        // removal.
        synchronized (list) {
            // An entry exactly 24h old is expired. Pruning only from the head relies on record
            // being called with non-decreasing times.
            while (!list.isEmpty() && list.peekFirst().time() <= now - DAY_MS) {
                list.pollFirst();
            }
            long total = 0L;
            for (Sent s : list) total += s.amount();
            return total;
        }
    }

    void record(UUID sender, long time, long amount) {
        // computeIfAbsent gives one shared deque per sender, so record and sentInLastDay lock the
        // same object.
        Deque<Sent> list = sent.computeIfAbsent(sender, k -> new ArrayDeque<>());
        synchronized (list) {
            list.addLast(new Sent(time, amount));
        }
    }

    void clear() {
        sent.clear();
    }
}
