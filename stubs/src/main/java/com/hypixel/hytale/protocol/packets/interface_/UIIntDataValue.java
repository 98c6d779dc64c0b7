// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** A int value. */
public class UIIntDataValue extends UIDataValue {
    public int value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
