package com.draterel.core.api;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps stacked toasts from sitting on top of each other.
 *
 * This lane hands out vertical rows per player. A toast {@link #claim}s a row for its lifetime and drops it when it is
 * done; the row returned is the first gap below {@link #FIRST_TOP} that is free, so simultaneous toasts stack instead of
 * colliding.
 *
 * Thread-safe: every public mutation is synchronized.
 */
public final class ToastLane {

    /** Where the first row starts. */
    public static final int FIRST_TOP = 68;

    /** How long a claim outlives its toast's duration. */
    public static final long GRACE_MS = 2000L;

    /**
     * One lane shared by every caller, so all toasts stack against the same rows.
     */
    private static final ToastLane SHARED = new ToastLane();

    /** One row, valid until {@code until}. {@code owner} lets a caller release only its own. */
    private record Claim(String owner, int top, int height, long until) {
    }

    /**
     * HashMap gives no locking itself; every access goes through the synchronized public methods.
     */
    private final Map<UUID, List<Claim>> claims = new HashMap<>();

    /** The single lane every toast negotiates through. */
    public static ToastLane shared() {
        return SHARED;
    }

    /**
     * Reserves a row for {@code owner} and returns its top offset.
     *
     * Any earlier claim by the same owner is replaced. The row is held for the duration plus {@link #GRACE_MS}.
     */
    public synchronized int claim(UUID player, String owner, int height, long durationMs, long nowMs) {
        if (player == null || owner == null || owner.isBlank()) {
            throw new IllegalArgumentException("player and owner are required");
        }
        // A zero or negative height is treated as 1, so every claim still takes space.
        int h = Math.max(1, height);
        List<Claim> active = live(player, nowMs);
        // The owner's old row is dropped before the scan, so a re-claim can land in its own former
        // place.
        active.removeIf(c -> c.owner().equals(owner));

        int top = firstFree(active, h);
        // A negative duration counts as zero; with now 10000 and a 3000 ms duration, the row is
        // held until 15000.
        active.add(new Claim(owner, top, h, nowMs + Math.max(0L, durationMs) + GRACE_MS));
        return top;
    }

    /** Returns a row early, e.g. when its owner is closed by an action rather than by expiry. */
    public synchronized void release(UUID player, String owner) {
        List<Claim> active = claims.get(player);
        if (active == null) {
            return;
        }
        active.removeIf(c -> c.owner().equals(owner));
        // Empty lists are removed so the map does not keep entries for players with no toasts.
        if (active.isEmpty()) {
            claims.remove(player);
        }
    }

    /** Drops everything a player holds. */
    public synchronized void forget(UUID player) {
        claims.remove(player);
    }

    /** The anchor a toast needs to sit on a given row, stretched across the full width. */
    public static Anchor rowAnchor(int top, int height) {
        Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(0));
        anchor.setRight(Value.of(0));
        anchor.setTop(Value.of(top));
        anchor.setHeight(Value.of(height));
        return anchor;
    }

    /** Live rows for a player, pruning expired ones as a side effect. */
    private List<Claim> live(UUID player, long nowMs) {
        List<Claim> active = claims.computeIfAbsent(player, k -> new ArrayList<>());
        // A claim expires exactly at its until time, not after it.
        active.removeIf(c -> c.until() <= nowMs);
        return active;
    }

    /** Scans downward for the first gap thick enough to hold a row of this height. */
    private static int firstFree(List<Claim> active, int height) {
        List<Claim> sorted = new ArrayList<>(active);
        sorted.sort(Comparator.comparingInt(Claim::top));

        int top = FIRST_TOP;
        for (Claim c : sorted) {
            // Rows are scanned in top order; with rows at 68 (height 40) and 140 (height 30), a
            // height-30 toast moves to 108 and fits there, since 108 + 30 <= 140.
            if (top + height <= c.top()) {
                break;
            }
            // Using max keeps the candidate from moving back up past a row that ends above the
            // current one.
            top = Math.max(top, c.top() + c.height());
        }
        return top;
    }
}
