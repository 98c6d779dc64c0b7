// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.buildertools;

import com.hypixel.hytale.protocol.Packet;

/** The 3D preview shown beside a UI page; an empty one clears it. */
public class BuilderToolPrefabPreview implements Packet {
    public ClipboardEntityChange[] entityChanges;
    public int spinSpeed;
    public int previewScale;
}
