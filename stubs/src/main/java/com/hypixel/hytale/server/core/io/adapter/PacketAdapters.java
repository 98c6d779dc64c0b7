// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The packet filters of the server: inbound ones see every packet a client sends, outbound
 * ones every packet the server writes. A filter returning {@code true} consumes the packet.
 */
public final class PacketAdapters {

    private static final Logger LOGGER = Logger.getLogger("PacketAdapters");
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();
    private static final List<PacketFilter> OUTBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static PacketFilter registerInbound(PlayerPacketFilter filter) {
        PacketFilter registered = (handler, packet) -> filter.test(handler.getPlayerRef(), packet);
        INBOUND.add(registered);
        return registered;
    }

    public static PacketFilter registerOutbound(PlayerPacketFilter filter) {
        PacketFilter registered = (handler, packet) -> filter.test(handler.getPlayerRef(), packet);
        OUTBOUND.add(registered);
        return registered;
    }

    public static void deregisterInbound(PacketFilter filter) {
        INBOUND.remove(filter);
    }

    public static void deregisterOutbound(PacketFilter filter) {
        OUTBOUND.remove(filter);
    }

    /** Runs the inbound filters; {@code true} when one consumed the packet. */
    public static boolean filterInbound(PacketHandler handler, Packet packet) {
        return run(INBOUND, handler, packet);
    }

    /** Runs the outbound filters; {@code true} when one consumed the packet. */
    public static boolean filterOutbound(PacketHandler handler, Packet packet) {
        return run(OUTBOUND, handler, packet);
    }

    private static boolean run(List<PacketFilter> filters, PacketHandler handler, Packet packet) {
        for (PacketFilter filter : filters) {
            try {
                if (filter.test(handler, packet)) {
                    return true;
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Packet filter failed", e);
            }
        }
        return false;
    }
}
