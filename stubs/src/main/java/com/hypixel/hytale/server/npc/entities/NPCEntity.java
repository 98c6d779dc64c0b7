// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** The NPC part of an entity: its role and health. */
public class NPCEntity {

    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(NPCEntity.class);

    private final String roleName;
    private final Role role;
    private float health;

    public NPCEntity(String roleName, Role role) {
        this.roleName = roleName;
        this.role = role;
        this.health = role.getInitialMaxHealth();
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getRoleName() {
        return roleName;
    }

    public Role getRole() {
        return role;
    }

    /** Host use: takes that much health; returns what is left. */
    public float damage(float amount) {
        health = Math.max(0, health - amount);
        return health;
    }
}
