// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

/** A registered packet filter; {@code true} consumes the packet. */
@FunctionalInterface
public interface PacketFilter {
    boolean test(PacketHandler handler, Packet packet);
}
