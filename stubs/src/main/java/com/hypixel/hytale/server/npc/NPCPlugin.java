// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.StateSupport;

import java.util.UUID;

import org.joml.Vector3d;

/** Spawns NPCs by role. */
public class NPCPlugin {

    private static final NPCPlugin INSTANCE = new NPCPlugin();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** The name of the role with that index, or {@code null}. */
    public String getName(int roleIndex) {
        Role role = Role.getAssetMap().getAsset(roleIndex);
        return role == null ? null : role.getRoleName();
    }

    /**
     * Spawns an NPC of that role into the store (call on the store's world thread). The entity
     * gets a fresh UUID, position, rotation, an (empty) nameplate and its role (invulnerable when the role is).
     *
     * @return the entity, or {@code null} when the role is unknown
     */
    public Ref<EntityStore> spawnNPC(Store<EntityStore> store, String roleName, Vector3d position, Rotation3f rotation) {
        Role role = Role.forName(roleName);
        if (role == null) {
            return null;
        }
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(rotation));
        holder.addComponent(NPCEntity.getComponentType(), new NPCEntity(roleName, role));
        holder.addComponent(StateSupport.getComponentType(), new StateSupport());
        holder.addComponent(Nameplate.getComponentType(), new Nameplate(""));
        if (role.isInvulnerable()) {
            holder.addComponent(Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        }
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        HytaleServer.print("[entity] #" + ref.getIndex() + " " + roleName + " spawned in "
                + store.getExternalData().getWorld().getName()
                + String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f", position.x, position.y, position.z));
        return ref;
    }
}
