// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.buildertools;

import com.hypixel.hytale.protocol.Packet;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The 3D preview shown beside a UI page; an empty one clears it. */
public class BuilderToolPrefabPreview implements Packet {
    public ClipboardEntityChange[] entityChanges;
    public int spinSpeed;
    public int previewScale;

    /** What a viewer would notice: {@code BuilderToolPrefabPreview Player [Hair/Long_Braid, ...] scale 100%}, or a clear. */
    @Override
    public String toString() {
        if (entityChanges == null || entityChanges.length == 0) {
            return "BuilderToolPrefabPreview clear";
        }
        StringBuilder sb = new StringBuilder("BuilderToolPrefabPreview");
        for (ClipboardEntityChange e : entityChanges) {
            sb.append(' ').append(e.model != null ? e.model.assetId : "no model");
            if (e.model != null && e.model.attachments != null && e.model.attachments.length > 0) {
                // Each part as its model's folder/name, e.g. Characters/Hair/Long_Braid.blockymodel -> Hair/Long_Braid.
                sb.append(Arrays.stream(e.model.attachments).map(a -> a.model.replaceAll("^.*?([^/]+/)?([^/]+)\\.blockymodel$", "$1$2"))
                        .collect(Collectors.joining(", ", " [", "]")));
            }
        }
        return sb.append(" scale ").append(previewScale).append('%').toString();
    }
}
