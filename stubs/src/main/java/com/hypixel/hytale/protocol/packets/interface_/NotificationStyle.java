// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** The look of a notification toast. */
public enum NotificationStyle {
    Default, Danger, Warning, Success
}
