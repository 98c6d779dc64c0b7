/*
 * Starts a console host, joins one player and feeds inbound world-map visibility packets through
 * the packet filter. It checks that the filter lets them pass, that a per-player open flag follows
 * them, and that observers hear only real changes. It also checks that leaving clears the flag.
 */
package com.draterel.core.registry;

import com.hypixel.hytale.protocol.packets.worldmap.UpdateWorldMapVisible;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The map-visibility observation registered at start: each change reported once, packets never held back. */
class HudVisibilityServiceTest {

    @TempDir
    Path folder;

    /**
     * Stays null unless the test starts a host, which lets quit skip stop.
     */
    private HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void mapPacketsReportEachChangeOnceAndPassThrough() {
        host = HytaleServer.start(folder);
        host.run("join Alex");
        // Alex is the only player joined, so the first player in the universe is Alex.
        PlayerRef alex = Universe.get().getPlayers().iterator().next();
        UUID id = alex.getUuid();
        List<Boolean> seen = new ArrayList<>();
        // The observer keeps only the new open value, in the order of arrival.
        HudVisibilityService.addObserver((ref, open) -> seen.add(open));

        // A false result means the filter did not hold the packet back.
        assertFalse(PacketAdapters.filterInbound(alex.getPacketHandler(), new UpdateWorldMapVisible(true)));
        // A repeated true is no change, so the observer must not hear it; seen ends as [true,
        // false], not [true, true, false].
        PacketAdapters.filterInbound(alex.getPacketHandler(), new UpdateWorldMapVisible(true));
        assertTrue(HudVisibilityService.isMapOpen(id));
        PacketAdapters.filterInbound(alex.getPacketHandler(), new UpdateWorldMapVisible(false));
        assertEquals(List.of(true, false), seen);

        PacketAdapters.filterInbound(alex.getPacketHandler(), new UpdateWorldMapVisible(true));
        // Alex leaves with the map open, so the leave itself has to clear the flag.
        host.run("leave Alex");
        assertFalse(HudVisibilityService.isMapOpen(id));
    }
}
