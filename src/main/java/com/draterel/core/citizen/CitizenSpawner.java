package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.NameplateUpdate;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.core.citizen.text.CitizenNames;
import com.draterel.core.citizen.text.CitizenNametagFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * The entity side of {@link CitizenService}: spawning a citizen's NPC
 * (role, model or player skin, equipment, damage, name tag, position, spawn
 * effect, DEFAULT animation), removing it (despawn effect), and sending
 * its name tag to the players of its world. Entity work always runs on the
 * world's thread.
 */
final class CitizenSpawner {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    private final CitizenService service;
    /** Citizens with a spawn queued on a world thread. */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /** Citizens that died and stay away (until their respawn, a reload or an admin respawn). */
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();
    /** Citizens whose role could not be spawned, warned once. */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    CitizenSpawner(CitizenService service) {
        this.service = service;
    }

    /** Runs {@code task} now when on the world's thread, else queues it there. */
    void onWorld(World world, Runnable task) {
        // Inline on the world thread, so a despawn called from spawnNow on the same world
        // completes before the new entity is spawned.
        if (world.isInThread()) task.run();
        else world.execute(task);
    }

    /** Spawns the citizen into {@code world} (replacing an entity it still has). */
    void spawn(CitizenData c, World world) {
        if (c == null || world == null) return;
        // Marked before scheduling so spawnMissing does not queue a second spawn while this one
        // waits. The mark is cleared as the task starts.
        queued.add(c.id);
        onWorld(world, () -> {
            queued.remove(c.id);
            spawnNow(c, world);
        });
    }

    /** Citizens that should stand in a loaded world but have no entity are spawned there. */
    void spawnMissing(Collection<CitizenData> citizens) {
        for (CitizenData c : citizens) {
            // Hidden, dead-and-waiting, already queued or failed-role citizens are never respawned
            // here; failed ones stay skipped until clearWaiting.
            if (c.hideNpc || waiting.contains(c.id) || queued.contains(c.id) || failed.contains(c.id)) continue;
            if (isLive(c)) continue;
            World w = service.findCitizenWorld(c);
            if (w != null) spawn(c, w);
        }
    }

    /** The citizen's entity is valid and its world still loaded. */
    static boolean isLive(CitizenData c) {
        World w = CitizenWorldScope.liveWorld(c);
        Universe u = Universe.get();
        // A world can still be referenced after it was unloaded, so it must also be one the
        // universe currently holds.
        return w != null && u != null && u.getWorlds().containsValue(w);
    }

    private void spawnNow(CitizenData c, World world) {
        // Identity check: a spawn queued for a citizen that was since removed or replaced by
        // another object is dropped.
        if (c.hideNpc || service.getCitizen(c.id) != c) return;
        World old = CitizenWorldScope.liveWorld(c);
        // An existing entity is removed first. If it lives in another world, that removal is only
        // queued there.
        if (old != null) despawn(c, old);
        Vector3d pos = service.resolvePosition(c, world);
        Store<EntityStore> store = world.getEntityStore().getStore();
        String role = c.resolveRoleName();
        Ref<EntityStore> ref = NPCPlugin.get().spawnNPC(store, role, pos, new Rotation3f(c.rotX, c.rotY, c.rotZ));
        if (ref == null) {
            // Set.add is true only the first time, so an unknown role is warned once until
            // clearWaiting.
            if (failed.add(c.id)) {
                LOGGER.warning("Citizen " + c.id + " not spawned: unknown role " + role);
            }
            return;
        }
        failed.remove(c.id);
        int networkId = world.getEntityStore().takeNextNetworkId();
        store.addComponent(ref, NetworkId.getComponentType(), new NetworkId(networkId));
        applyModel(c, store, ref);
        applyEquipment(c, store, ref);
        // Invulnerable unless the citizen both takes damage and is not flagged invulnerable.
        if (c.takesDamage && !c.invulnerable) store.tryRemoveComponent(ref, Invulnerable.getComponentType());
        else store.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
        // The runtime fields must be set before applyNametag, which reads entityRef and
        // cachedNetworkId.
        c.entityRef = ref;
        c.spawnedEntityUUID = uuid != null ? uuid.getUuid() : null;
        c.cachedNetworkId = networkId;
        c.resolvedPosX = pos.x;
        c.resolvedPosY = pos.y;
        c.resolvedPosZ = pos.z;
        applyNametag(c, world);
        effect(c, c.spawnParticles, c.spawnFxDuration, world);
        CitizenAnimations.trigger(c, "DEFAULT");
    }

    /** Armor in the head, chest, hands and legs slots; the main hand in the first hotbar slot, the off hand in the first utility slot. */
    private static void applyEquipment(CitizenData c, Store<EntityStore> store, Ref<EntityStore> ref) {
        store.putComponent(ref, InventoryComponent.Armor.getComponentType(),
                equip(new InventoryComponent.Armor(), c.helmet, c.chest, c.gloves, c.leggings));
        store.putComponent(ref, InventoryComponent.Hotbar.getComponentType(), equip(new InventoryComponent.Hotbar(), c.mainHand));
        store.putComponent(ref, InventoryComponent.Utility.getComponentType(), equip(new InventoryComponent.Utility(), c.offHand));
    }

    private static <T extends InventoryComponent> T equip(T section, String... itemIds) {
        // The slot is the argument's position, e.g. chest goes to armor slot 1. Null or blank ids
        // leave their slot empty.
        for (short slot = 0; slot < itemIds.length; slot++) {
            if (itemIds[slot] != null && !itemIds[slot].isBlank()) {
                section.getInventory().setItemStackForSlot(slot, new ItemStack(itemIds[slot].trim(), 1));
            }
        }
        return section;
    }

    /** Shows a particle effect at the citizen to the players of its world, again every second of its duration. */
    private static void effect(CitizenData c, String particleSystemId, float seconds, World world) {
        if (particleSystemId == null || particleSystemId.isBlank()) return;
        SpawnParticleSystem packet = new SpawnParticleSystem(particleSystemId.trim(), CitizenSounds.positionOf(c));
        // Count is max(1, ceil(seconds)). For example, 2.5 s sends at 0, 1 and 2 s, and 0 or a
        // negative value sends once at 0 s.
        for (int i = 0; i < Math.max(1, Math.ceil(seconds)); i++) {
            // Each send hops back onto the world thread to read that moment's players. All sends
            // share one packet at the spawn-time position.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                for (PlayerRef player : world.getPlayerRefs()) player.getPacketHandler().write(packet);
            }), i, TimeUnit.SECONDS);
        }
    }

    /** A player model wears its own skin or the cached skin of its username; a creature its model. */
    private void applyModel(CitizenData c, Store<EntityStore> store, Ref<EntityStore> ref) {
        // A scale of zero or below falls back to 1.
        float scale = c.scale > 0 ? c.scale : 1f;
        try {
            if (c.isPlayerModel) {
                PlayerSkin skin = c.customSkin;
                // A custom skin wins over the username. The username's skin comes from the cache
                // only, never fetched here.
                if (skin == null && c.skinUsername != null) skin = service.getSkinManager().getCachedSkin(c.skinUsername);
                // With no skin, the role's own model is left as it is.
                if (skin == null) return;
                store.addComponent(ref, PlayerSkinComponent.getComponentType(), new PlayerSkinComponent(new PlayerSkin(skin)));
                CosmeticsModule cosmetics = CosmeticsModule.get();
                // Without the cosmetics module, only the skin component is added.
                Model model = cosmetics != null ? cosmetics.createModel(skin, scale) : null;
                if (model != null) store.addComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
            } else if (c.entityTypeId != null && !c.entityTypeId.isBlank()) {
                Model model = new Model.ModelReference(c.entityTypeId, scale,
                        c.attachmentIds != null ? new HashMap<>(c.attachmentIds) : new HashMap<>()).toModel();
                if (model != null) store.addComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
                else LOGGER.warning("Citizen " + c.id + ": unknown model " + c.entityTypeId);
            }
        } catch (Exception e) {
            LOGGER.warning("Citizen " + c.id + ": model not applied: " + e.getMessage());
        }
    }

    /** Removes the citizen's entity from its world (on that world's thread); the citizen stays. */
    void despawn(CitizenData c, World world) {
        Ref<EntityStore> ref = c.entityRef;
        World live = CitizenWorldScope.liveWorld(c);
        // The world the entity actually lives in wins over the one passed in.
        World target = live != null ? live : world;
        if (target == null) return;
        onWorld(target, () -> {
            // The despawn effect plays only when an entity was really removed.
            if (ref != null && ref.isValid()) {
                ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
                effect(c, c.despawnParticles, c.despawnFxDuration, target);
            }
            // Cleared only if no newer entity replaced this one meanwhile, such as a spawn that
            // ran before this queued removal.
            if (c.entityRef == ref) clearRuntime(c);
        });
    }

    /** Forgets the citizen's entity (it was removed or died). */
    void clearRuntime(CitizenData c) {
        CitizenNametagFilter.forget(c.id);
        c.entityRef = null;
        c.spawnedEntityUUID = null;
        // 0 means "no entity"; sendNametags skips such citizens.
        c.cachedNetworkId = 0;
    }

    /** Keeps a dead citizen away until {@link #forgetWaiting}. */
    void markWaiting(String id) {
        waiting.add(id);
    }

    void forgetWaiting(String id) {
        waiting.remove(id);
    }

    void clearWaiting() {
        waiting.clear();
        failed.clear();
    }

    /**
     * Sets the server-language name tag on the entity, remembers it for the
     * per-viewer rewrite and sends it to the world's players.
     */
    void applyNametag(CitizenData c, World world) {
        Ref<EntityStore> ref = c.entityRef;
        if (ref == null || !ref.isValid()) return;
        // A hidden name tag is sent as empty text.
        String text = c.hideNametag ? "" : CitizenNames.nametag(c, com.draterel.core.i18n.KsLanguage.getServerLanguage());
        Nameplate plate = ref.getStore().getComponent(ref, Nameplate.getComponentType());
        if (plate != null) plate.setText(text);
        else ref.getStore().addComponent(ref, Nameplate.getComponentType(), new Nameplate(text));
        CitizenNametagFilter.rememberServerText(c.id, world.getWorldConfig().getUuid(), c.cachedNetworkId, text);
        sendNametags(world, List.of(c), world.getPlayerRefs());
    }

    /**
     * Sends the name tags of the given citizens that live in {@code world} to
     * each viewer, one packet per viewer (the outbound filter rewrites it for
     * that viewer's language).
     */
    void sendNametags(World world, Collection<CitizenData> citizens, Collection<PlayerRef> viewers) {
        List<CitizenData> here = new ArrayList<>();
        for (CitizenData c : citizens) {
            // Only citizens with a network id whose entity lives in this world are sent.
            if (c.cachedNetworkId != 0 && CitizenWorldScope.liveWorld(c) == world) here.add(c);
        }
        if (here.isEmpty()) return;
        for (PlayerRef viewer : viewers) {
            // A fresh array and fresh updates per viewer, so no packet object is shared between
            // viewers.
            EntityUpdate[] updates = new EntityUpdate[here.size()];
            for (int i = 0; i < here.size(); i++) {
                CitizenData c = here.get(i);
                Ref<EntityStore> ref = c.entityRef;
                Nameplate plate = ref != null && ref.isValid()
                        ? ref.getStore().getComponent(ref, Nameplate.getComponentType()) : null;
                // A missing name plate is sent as empty text.
                updates[i] = new EntityUpdate(c.cachedNetworkId,
                        new ComponentUpdate[] {new NameplateUpdate(plate != null ? plate.getText() : "")});
            }
            try {
                viewer.getPacketHandler().write(new EntityUpdates(updates));
            } catch (Exception e) {
                LOGGER.fine("Name tags not sent to " + viewer.getUsername() + ": " + e.getMessage());
            }
        }
    }

    /** What the entity is, for adoption; {@code null} when it is gone. Call on the world's thread. */
    CitizenAdoption.EntityFacts facts(World world, UUID uuid) {
        Ref<EntityStore> ref = world != null ? world.getEntityRef(uuid) : null;
        if (ref == null || !ref.isValid()) return null;
        Store<EntityStore> store = ref.getStore();
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
        Nameplate plate = store.getComponent(ref, Nameplate.getComponentType());
        Model m = model != null ? model.getModel() : null;
        String role = npc != null ? npc.getRoleName() : null;
        return new CitizenAdoption.EntityFacts(role, role,
                m != null ? m.getModelAssetId() : null,
                m != null ? m.getScale() : 1f,
                m != null ? m.getAttachments() : null,
                store.getComponent(ref, PlayerSkinComponent.getComponentType()) != null,
                plate != null ? plate.getText() : null);
    }
}
