// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A packet filter that sees the player a packet comes from or goes to; {@code true} consumes it. */
@FunctionalInterface
public interface PlayerPacketFilter {
    boolean test(PlayerRef playerRef, Packet packet);
}
