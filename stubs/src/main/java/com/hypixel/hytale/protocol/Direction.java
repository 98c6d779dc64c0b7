// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** A rotation: yaw, pitch and roll in radians. */
public class Direction {
    public float yaw;
    public float pitch;
    public float roll;

    public Direction() {
    }

    public Direction(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
