package com.draterel.core.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * A per-player balance snapshot that lets calls be answered without a backend round trip.
 *
 * <p>Freshness is decided per call by the age of an entry against {@code freshMillis}. Once
 * an entry is older than that, the caller has to ask the backend again.</p>
 *
 * <p>Versioned so that a late response cannot undo a newer change: {@link #adjust} and
 * {@link #remove} bump the player's version, and {@link #putIfUnchanged} only stores a value
 * read under the current version.</p>
 */
final class BalanceCache {

    /** The decision that needs no backend round trip: allow, deny, or ask the backend. */
    enum Decision { ALLOW, DENY, ASK }

    /** A cached balance and when it was read, against the injected clock. */
    record Entry(double balance, long at) {}

    /**
     * An entry exactly freshMillis old already counts as stale. With freshMillis 0 every entry is
     * stale, so decide never denies.
     */
    private final long freshMillis;
    private final LongSupplier clock;
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * A player never adjusted or removed reads as version 0. Counters outlive remove, so a read
     * started under an older version is still refused.
     */
    private final Map<UUID, Long> versions = new ConcurrentHashMap<>();

    BalanceCache(long freshMillis, LongSupplier clock) {
        this.freshMillis = freshMillis;
        this.clock = clock;
    }

    Entry get(UUID player) {
        return player != null ? entries.get(player) : null;
    }

    /** Whether the backend has to be asked again before the cached value is trusted. */
    boolean stale(UUID player) {
        Entry e = get(player);
        // Example: with freshMillis 5000, an entry read at 1000 is fresh up to 5999 and stale from
        // 6000.
        return e == null || clock.getAsLong() - e.at() >= freshMillis;
    }

    /** The player's version counter, bumped by {@link #adjust} and {@link #remove}. */
    long version(UUID player) {
        return player != null ? versions.getOrDefault(player, 0L) : 0L;
    }

    /** Stores a reading from the backend, stamped with the current time. Non-finite values are ignored. */
    synchronized void put(UUID player, double balance) {
        if (player == null || !Double.isFinite(balance)) {
            return;
        }
        entries.put(player, new Entry(balance, clock.getAsLong()));
    }

    /** {@link #put}, unless an {@link #adjust} or {@link #remove} has touched the player since {@code seenVersion}. */
    synchronized boolean putIfUnchanged(UUID player, double balance, long seenVersion) {
        // The check and the store share the lock with adjust and remove, so a version bump cannot
        // fall between them.
        if (player == null || !Double.isFinite(balance) || version(player) != seenVersion) {
            return false;
        }
        entries.put(player, new Entry(balance, clock.getAsLong()));
        return true;
    }

    /**
     * Applies a confirmed change by its amount to whatever is cached now and bumps the
     * player's version, so that a read started before the change is not stored over it.
     * A player that has no entry yet stays without one; the entry keeps its read time.
     */
    synchronized void adjust(UUID player, double delta) {
        if (player == null || !Double.isFinite(delta)) {
            return;
        }
        // Bumped even when nothing is cached, so a read in flight for an uncached player cannot
        // store its older value.
        versions.merge(player, 1L, Long::sum);
        // Keeps the old read time, so an adjusted value never looks fresher than the reading it
        // was built on.
        entries.computeIfPresent(player, (k, e) -> new Entry(e.balance() + delta, e.at()));
    }

    /** Forgets a player and supersedes whatever refresh was in flight for them, so that it cannot re-add them. */
    synchronized void remove(UUID player) {
        if (player == null) {
            return;
        }
        versions.merge(player, 1L, Long::sum);
        entries.remove(player);
    }

    /**
     * Answers from the cache alone where it settles the question: a cached balance that
     * covers the amount allows, a fresh one that does not denies, anything else asks the
     * backend.
     */
    Decision decide(UUID player, double amount) {
        Entry e = get(player);
        if (e == null) {
            return Decision.ASK;
        }
        // A covering balance allows even when stale. Example: balance 50 against amount 30 allows
        // at any age.
        if (e.balance() >= amount) {
            return Decision.ALLOW;
        }
        // A short balance denies only while fresh. A stale one asks the backend, since the real
        // balance may have grown.
        return clock.getAsLong() - e.at() < freshMillis ? Decision.DENY : Decision.ASK;
    }
}
