// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** A float value. */
public class UIFloatDataValue extends UIDataValue {
    public float value;

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
