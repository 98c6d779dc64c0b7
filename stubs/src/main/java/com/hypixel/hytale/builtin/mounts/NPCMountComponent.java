// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an NPC a player has tamed as a mount: its owner (rider) and the role it had before. */
public class NPCMountComponent {

    private static final ComponentType<EntityStore, NPCMountComponent> TYPE = new ComponentType<>(NPCMountComponent.class);

    private final PlayerRef ownerPlayerRef;
    private final int originalRoleIndex;

    public NPCMountComponent(PlayerRef ownerPlayerRef, int originalRoleIndex) {
        this.ownerPlayerRef = ownerPlayerRef;
        this.originalRoleIndex = originalRoleIndex;
    }

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() {
        return TYPE;
    }

    /** The riding player, or {@code null} while nobody rides it. */
    public PlayerRef getOwnerPlayerRef() {
        return ownerPlayerRef;
    }

    public int getOriginalRoleIndex() {
        return originalRoleIndex;
    }
}
