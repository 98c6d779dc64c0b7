// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.entities;

import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.Packet;

/** Entity changes sent to one viewer. */
public class EntityUpdates implements Packet {
    public EntityUpdate[] updates;

    public EntityUpdates() {
    }

    public EntityUpdates(EntityUpdate[] updates) {
        this.updates = updates;
    }

    /** What a viewer would notice: {@code EntityUpdates #7 nameplate "Mira"}, per entity. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EntityUpdates");
        for (EntityUpdate u : updates != null ? updates : new EntityUpdate[0]) {
            sb.append(" #").append(u.networkId);
            for (com.hypixel.hytale.protocol.ComponentUpdate c : u.updates != null ? u.updates
                    : new com.hypixel.hytale.protocol.ComponentUpdate[0]) {
                if (c instanceof com.hypixel.hytale.protocol.NameplateUpdate n) {
                    sb.append(" nameplate \"").append(n.text).append('"');
                }
            }
        }
        return sb.toString();
    }
}
