// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** A typed value of a server-side UI command. */
public abstract class UIDataValue {
}
