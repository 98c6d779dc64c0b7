// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** What a {@link CustomPageEvent} reports. */
public enum CustomPageEventType {
    Data, Dismiss
}
