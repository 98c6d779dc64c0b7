// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

/** Updates the UI mounted at a client-side anchor. */
public class UpdateAnchorUI implements Packet {
    public String anchorId;
    public boolean clear;
    public CustomUICommand[] commands;
    public CustomUIEventBinding[] eventBindings;

    @Override
    public String toString() {
        return "UpdateAnchorUI " + anchorId + (clear ? " clear" : "") + " "
                + (commands == null ? 0 : commands.length) + " commands";
    }
}
