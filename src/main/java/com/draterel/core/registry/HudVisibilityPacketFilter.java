package com.draterel.core.registry;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.worldmap.UpdateWorldMapVisible;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Packet filter that captures map visibility packets for HUD state.
 * It never filters packets; it only observes packet data.
 */
final class HudVisibilityPacketFilter implements PlayerPacketFilter {

    @Override
    public boolean test(@Nonnull PlayerRef playerRef, @Nonnull Packet packet) {
        if (packet instanceof UpdateWorldMapVisible map) {
            // Throwable is caught so that a failing observer never disturbs packet handling.
            try {
                HudVisibilityService.onMapVisibilityPacket(playerRef, map.visible);
            } catch (Throwable t) {
                // log only: never let a failure break the packet flow
                HudVisibilityService.logPacketError(t);
            }
        }
        // This is always false; the packet is only observed and passed on.
        return false;
    }
}
