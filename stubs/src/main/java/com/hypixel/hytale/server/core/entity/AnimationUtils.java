// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Plays and stops animations on an entity; the host prints what the players would see. */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animationId,
                                     boolean sendToSelf, Store<EntityStore> store) {
        if (ref == null || !ref.isValid() || animationId == null) {
            return;
        }
        HytaleServer.print("[entity] #" + ref.getIndex() + " plays " + animationId + " (" + slot + ")");
    }

    public static void stopAnimation(Ref<EntityStore> ref, AnimationSlot slot, Store<EntityStore> store) {
        if (ref == null || !ref.isValid()) {
            return;
        }
        HytaleServer.print("[entity] #" + ref.getIndex() + " stops " + slot);
    }
}
