// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.math.vector;

/** A rotation as pitch (x), yaw (y) and roll (z), in radians. */
public class Rotation3f {

    public float x;
    public float y;
    public float z;

    public Rotation3f() {
    }

    public Rotation3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Rotation3f(Rotation3f other) {
        this(other.x, other.y, other.z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
