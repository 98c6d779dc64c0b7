// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** A double value. */
public class UIDoubleDataValue extends UIDataValue {
    public double value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
