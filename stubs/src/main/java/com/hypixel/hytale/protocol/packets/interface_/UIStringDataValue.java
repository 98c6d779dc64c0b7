// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** A String value. */
public class UIStringDataValue extends UIDataValue {
    public String value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
