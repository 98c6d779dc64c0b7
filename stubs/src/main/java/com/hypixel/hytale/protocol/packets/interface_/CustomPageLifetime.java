// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Whether the player may dismiss a custom page (Esc) or close it by interacting. */
public enum CustomPageLifetime {
    CantClose, CanDismiss, CanDismissOrCloseThroughInteraction
}
