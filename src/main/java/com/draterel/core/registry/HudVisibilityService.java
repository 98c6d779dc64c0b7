package com.draterel.core.registry;

import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Tracks whether each player has the world map open, from the client's
 * {@code UpdateWorldMapVisible} packets, and tells observers once per change
 * (e.g. to hide a HUD while the map covers the screen).
 */
public final class HudVisibilityService {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    private static final HudVisibilityState STATE = new HudVisibilityState();
    private static final List<BiConsumer<PlayerRef, Boolean>> OBSERVERS = new CopyOnWriteArrayList<>();

    /**
     * Volatile so a read outside the lock sees the current filter; only setup and shutdown change
     * it, and both hold the class lock.
     */
    private static volatile PacketFilter filter;

    private HudVisibilityService() {
    }

    /** Registers the packet filter; does nothing when it is already registered. */
    public static synchronized void setup() {
        if (filter == null) {
            filter = PacketAdapters.registerInbound(new HudVisibilityPacketFilter());
        }
    }

    /** Removes the packet filter and forgets the observers. */
    public static synchronized void shutdown() {
        // The field is cleared before deregistering, so a later setup always registers a new
        // filter.
        PacketFilter f = filter;
        filter = null;
        if (f != null) {
            PacketAdapters.deregisterInbound(f);
        }
        OBSERVERS.clear();
    }

    /** Adds an observer called with (player, map open) on every change. */
    public static void addObserver(BiConsumer<PlayerRef, Boolean> observer) {
        if (observer != null) {
            OBSERVERS.add(observer);
        }
    }

    public static void removeObserver(BiConsumer<PlayerRef, Boolean> observer) {
        OBSERVERS.remove(observer);
    }

    /** Whether the player has the world map open. */
    public static boolean isMapOpen(UUID playerId) {
        // A null id reads as map closed.
        return playerId != null && STATE.isOpen(playerId);
    }

    /** Forgets a player's state (on leave). */
    public static void clear(UUID playerId) {
        if (playerId != null) {
            STATE.clear(playerId);
        }
    }

    static void onMapVisibilityPacket(PlayerRef playerRef, boolean visible) {
        UUID id = playerRef.getUuid();
        // Observers hear about the packet only when report accepts it and takePending then hands
        // out a value; otherwise nobody is called.
        if (!STATE.report(id, visible, HudVisibilityState.Source.PACKET)) {
            return;
        }
        Boolean open = STATE.takePending(id);
        if (open == null) {
            return;
        }
        // The copy-on-write list lets an observer add or remove observers during this loop. An
        // exception from one observer skips the rest and leaves this method.
        for (BiConsumer<PlayerRef, Boolean> observer : OBSERVERS) {
            observer.accept(playerRef, open);
        }
    }

    static void logPacketError(Throwable t) {
        LOGGER.fine("[Core] Map visibility packet handling failed: " + t);
    }
}
