// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** The changed components of one entity, by network id. */
public class EntityUpdate {
    public int networkId;
    public ComponentUpdate[] updates;

    public EntityUpdate() {
    }

    public EntityUpdate(int networkId, ComponentUpdate[] updates) {
        this.networkId = networkId;
        this.updates = updates;
    }
}
