/*
 * Reads every NPC of one world into viewer rows in two passes: scan first collects the refs of all
 * entities carrying an NPC component, then entry reads each ref's components into one row. The
 * state comes from ViewerModel.classify, fed by the citizen lookup, isRidden, the mod-protected
 * set and isCitizenRole. The name falls back from citizen to name tag to role. An entity that
 * throws while being read is logged and left out, so the rest of the world still appears.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.core.citizen.viewer.ViewerModel;
import com.draterel.core.citizen.viewer.ViewerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Reads one world's NPC entities into detached {@link NpcViewerEntry} rows.
 * Runs on that world's thread; the rows can be used anywhere afterwards.
 */
public final class NpcViewerScanner {

    private static final Logger LOGGER = Logger.getLogger("DrateRel NPC Viewer");

    /** The prefixes of the roles this plugin's citizens run. */
    private static final String[] CITIZEN_ROLE_PREFIXES = {"KS_NPC_", "KS_Path_"};

    private NpcViewerScanner() {}

    /**
     * Every NPC entity of {@code world}, classified. {@code language} names the
     * roles for display; {@code null} when only the counts are wanted, which
     * skips the name lookups.
     */
    public static List<NpcViewerEntry> scan(World world, CitizenService citizens, String language) {
        List<NpcViewerEntry> out = new ArrayList<>();
        // A missing world or service gives an empty list, not an exception.
        if (world == null || citizens == null) return out;
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Fetched once per scan and shared by every entry call.
        Set<UUID> protectedByMods = citizens.getProtectedNpcUuids();
        List<Ref<EntityStore>> refs = new ArrayList<>();
        // Only refs are gathered inside the chunk callback; all component reads happen afterwards
        // in the loop below.
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) refs.add(chunk.getReferenceTo(i));
        });
        for (Ref<EntityStore> ref : refs) {
            try {
                NpcViewerEntry e = entry(world, store, ref, citizens, protectedByMods, language);
                if (e != null) out.add(e);
            } catch (Exception ex) {
                // One unreadable entity must not hide the rest of the world.
                LOGGER.fine("NPC viewer: entity skipped: " + ex.getMessage());
            }
        }
        return out;
    }

    private static NpcViewerEntry entry(World world, Store<EntityStore> store, Ref<EntityStore> ref,
                                        CitizenService citizens, Set<UUID> protectedByMods, String language) {
        // A ref that is no longer valid gives no row.
        if (ref == null || !ref.isValid()) return null;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
        // An entity lacking either the NPC or the UUID component gives no row.
        if (npc == null || id == null) return null;
        UUID uuid = id.getUuid();
        String role = npc.getRoleName();

        CitizenData citizen = citizens.getCitizenByUUID(uuid);
        NPCMountComponent mount = store.getComponent(ref, NPCMountComponent.getComponentType());
        PlayerRef riderRef = mount != null ? mount.getOwnerPlayerRef() : null;
        String rider = riderRef != null ? riderRef.getUsername() : null;
        // The mount stores its pre-mount role as an index, which NPCPlugin turns back into a role
        // name.
        String originalRole = mount != null ? NPCPlugin.get().getName(mount.getOriginalRoleIndex()) : null;

        Nameplate plate = store.getComponent(ref, Nameplate.getComponentType());
        // A blank name tag counts as none, so naming falls through to the role.
        String nameplate = plate != null && plate.getText() != null && !plate.getText().isBlank()
                ? plate.getText() : null;

        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform the row reports 0, 0, 0.
        double x = 0, y = 0, z = 0;
        if (t != null && t.getPosition() != null) {
            x = t.getPosition().x;
            y = t.getPosition().y;
            z = t.getPosition().z;
        }

        ModelComponent mc = store.getComponent(ref, ModelComponent.getComponentType());
        Model model = mc != null ? mc.getModel() : null;
        String modelId = model != null ? model.getModelAssetId() : null;
        // Copied into a fresh map and empty when there is no model, so the row's attachments are
        // never null.
        Map<String, String> attachments = model != null && model.getAttachments() != null
                ? new HashMap<>(model.getAttachments()) : new HashMap<>();

        PlayerSkinComponent skinComponent = store.getComponent(ref, PlayerSkinComponent.getComponentType());
        // A new PlayerSkin is built from the component's skin, so the row does not hold the
        // component's own object.
        PlayerSkin skin = skinComponent != null && skinComponent.getPlayerSkin() != null
                ? new PlayerSkin(skinComponent.getPlayerSkin()) : null;

        NpcViewerEntry.State state = ViewerModel.classify(citizen != null, isRidden(store, ref),
                protectedByMods.contains(uuid), isCitizenRole(role));

        String name;
        if (citizen != null) {
            // A citizen with a blank or null name is shown by its id.
            name = citizen.name != null && !citizen.name.isBlank() ? citizen.name : citizen.id;
        } else if (nameplate != null) {
            name = nameplate;
        } else {
            // With no language the raw role name is used and the display-name lookup is skipped.
            name = language != null ? ViewerNames.roleName(npc, role, language) : role;
        }

        // The type it was spawned as: a mount's original role, else the role it runs.
        String npcTypeId = originalRole != null ? originalRole : role;
        // skinUsername is passed only for a citizen without a custom skin, and playerSkin is true
        // exactly when a skin was captured.
        return new NpcViewerEntry(uuid, world.getName(), name, role, npcTypeId,
                citizen != null ? citizen.id : null, rider, originalRole, nameplate,
                x, y, z, skin != null, modelId,
                citizen != null && citizen.customSkin == null ? citizen.skinUsername : null, skin, attachments, state);
    }

    /** Whether the role is one this plugin's citizens run ({@code KS_NPC_*}, {@code KS_Path_*}). */
    public static boolean isCitizenRole(String roleName) {
        // A null role is never a citizen role.
        if (roleName == null) return false;
        for (String prefix : CITIZEN_ROLE_PREFIXES) {
            // Case-sensitive prefix test: "KS_NPC_Guard" matches, "ks_npc_Guard" does not.
            if (roleName.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Whether a player is riding the entity right now. */
    public static boolean isRidden(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) return false;
        NPCMountComponent mount = store.getComponent(ref, NPCMountComponent.getComponentType());
        // A mount component with no owning player counts as not ridden.
        return mount != null && mount.getOwnerPlayerRef() != null;
    }
}
