// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Packet;

/** The client opened or closed its world map. */
public class UpdateWorldMapVisible implements Packet {
    public boolean visible;

    public UpdateWorldMapVisible() {
    }

    public UpdateWorldMapVisible(boolean visible) {
        this.visible = visible;
    }
}
