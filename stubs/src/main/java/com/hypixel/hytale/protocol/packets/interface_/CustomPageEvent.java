// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

/** Client to server: an event of the open custom page; {@code data} is the event JSON. */
public class CustomPageEvent implements Packet {
    public CustomPageEventType type;
    public String data;

    public CustomPageEvent() {
    }

    public CustomPageEvent(CustomPageEventType type, String data) {
        this.type = type;
        this.data = data;
    }
}
