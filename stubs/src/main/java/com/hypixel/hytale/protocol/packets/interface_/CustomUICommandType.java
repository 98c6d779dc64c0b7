// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** The kind of a {@link CustomUICommand}. */
public enum CustomUICommandType {
    Append, Set, Clear, Remove
}
