// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.buildertools;

import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Model;

/** One entity inside a prefab preview. */
public class ClipboardEntityChange {
    public float x;
    public float y;
    public float z;
    public Model model;
    public Direction bodyOrientation;
}
