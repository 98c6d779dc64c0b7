// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

/** An axis-aligned box from {@code min} to {@code max}. */
public class Box {

    public final Vector3d min;
    public final Vector3d max;

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.min = new Vector3d(minX, minY, minZ);
        this.max = new Vector3d(maxX, maxY, maxZ);
    }

    public double width() {
        return max.x - min.x;
    }

    public double height() {
        return max.y - min.y;
    }

    public double depth() {
        return max.z - min.z;
    }
}
