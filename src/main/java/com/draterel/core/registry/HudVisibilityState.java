package com.draterel.core.registry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lock-free open/closed map state per player with exactly-once change
 * detection: a changed state stays pending until it is taken.
 */
final class HudVisibilityState {

    /**
     * Origin of an observed open/closed state. Once a player's state came
     * from a packet, states reported by polling no longer overwrite it.
     */
    enum Source { PACKET, POLL }

    /** open, last state reported to observers, whether a packet ever set the state. */
    private record Entry(boolean open, boolean notified, boolean fromPacket) {
    }

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Records an observed state and reports whether it differs from the
     * last reported state (i.e. whether an update must run).
     */
    boolean report(UUID playerId, boolean open, Source source) {
        boolean packet = source == Source.PACKET;
        // compute is atomic per key, so concurrent packet and poll reports for one player are
        // serialized.
        Entry next = entries.compute(playerId, (id, old) -> {
            if (old == null) {
                // A new entry starts with notified false, so a first "open" is pending and a first
                // "closed" is not.
                return new Entry(open, false, packet);
            }
            if (!packet && old.fromPacket) {
                return old;
            }
            // notified is carried over. If the state flips back to the last reported value before
            // being taken, the pending change cancels.
            return new Entry(open, old.notified, old.fromPacket || packet);
        });
        // The result is read from the stored entry, so a dropped poll report still returns true
        // while an earlier change is pending.
        return next.open != next.notified;
    }

    /**
     * Marks the pending state as reported and returns it, or null when no
     * update is pending.
     */
    Boolean takePending(UUID playerId) {
        // A one-element array carries the value out of the lambda, which cannot assign a local.
        Boolean[] taken = new Boolean[1];
        entries.computeIfPresent(playerId, (id, e) -> {
            if (e.open == e.notified) {
                return e;
            }
            taken[0] = e.open;
            // Setting notified to open marks it reported inside the atomic update, so only one
            // concurrent caller receives the value.
            return new Entry(e.open, e.open, e.fromPacket);
        });
        return taken[0];
    }

    /** Whether a state change is pending, without marking it as reported. */
    boolean hasPending(UUID playerId) {
        Entry e = entries.get(playerId);
        return e != null && e.open != e.notified;
    }

    boolean isOpen(UUID playerId) {
        Entry e = entries.get(playerId);
        return e != null && e.open;
    }

    /** Whether the player's state has been set by a packet. */
    boolean isPacketDriven(UUID playerId) {
        Entry e = entries.get(playerId);
        return e != null && e.fromPacket;
    }

    void clear(UUID playerId) {
        entries.remove(playerId);
    }
}
