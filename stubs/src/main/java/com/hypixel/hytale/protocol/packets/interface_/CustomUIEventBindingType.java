// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** The element event a binding listens to. */
public enum CustomUIEventBindingType {
    Activating, ValueChanged, Validating
}
