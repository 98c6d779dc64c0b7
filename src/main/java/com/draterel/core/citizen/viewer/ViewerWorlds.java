package com.draterel.core.citizen.viewer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.NpcViewerEntry;
import com.draterel.core.dialog.view.DialogStagePackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * The viewer's touches on the live world, gathered in one place. Each method
 * is a world touch that can fail and must never throw onto the render path.
 */
public final class ViewerWorlds {

    /**
     * Failures log at fine level only, so they stay quiet at the default level.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel NPC Viewer");

    /** The one modelAssetId that means "it's a player skin, not a creature model". */
    private static final String MODEL_PLAYER = "Player";

    private ViewerWorlds() {}

    /**
     * The world rail's rows: every loaded world, the one being browsed and the
     * viewer's own marked, plus the per-world totals from {@code counts}.
     */
    public static List<ViewerView.WorldItem> worldItems(String shownWorld, String myWorld,
                                                        Map<String, int[]> counts) {
        List<ViewerView.WorldItem> out = new ArrayList<>();
        try {
            // The keys are copied so that sorting leaves the universe's map untouched.
            List<String> names = new ArrayList<>(Universe.get().getWorlds().keySet());
            names.sort(String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                // If the lookup returns null, the listed key name is used instead.
                World w = Universe.get().getWorld(name);
                String shown = w != null ? w.getName() : name;
                // Counts are looked up by exact name, while the shown and own marks ignore case.
                int[] c = counts.get(shown);
                out.add(new ViewerView.WorldItem(
                    shown,
                    shown.equalsIgnoreCase(shownWorld),
                    shown.equalsIgnoreCase(myWorld),
                    c != null ? c[0] : null,
                    c != null ? c[1] : null));
            }
        } catch (Exception e) {
            LOGGER.fine("World list unavailable: " + e.getMessage());
        }
        return out;
    }

    /**
     * Where an NPC is standing right now, read off its live transform.
     * Null when it can't be found.
     */
    public static Vector3d livePosition(World world, UUID uuid) {
        try {
            Ref<EntityStore> ref = world.getEntityRef(uuid);
            // A missing or stale ref means the entity isn't loaded, and the result is null.
            if (ref == null || !ref.isValid()) return null;
            TransformComponent t = world.getEntityStore().getStore()
                .getComponent(ref, TransformComponent.getComponentType());
            // A new vector is built from the position, so the caller never holds the transform's
            // own instance.
            return t != null && t.getPosition() != null ? new Vector3d(t.getPosition()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The 3D portrait a card renders: the assigned Citizen's portrait first,
     * else a loose record's captured skin, else its captured creature model.
     * Null means no portrait, never an exception on the render path.
     */
    public static BuilderToolPrefabPreview portrait(NpcViewerEntry e, CitizenService citizens) {
        try {
            // The Citizen portrait is tried only with a service. A null packet falls through to
            // the skin.
            if (e.citizenId() != null && citizens != null) {
                BuilderToolPrefabPreview p = DialogStagePackets.forCitizen(
                    citizens.getCitizen(e.citizenId()), citizens.getSkinManager());
                if (p != null) return p;
            }
            if (e.skin() != null) {
                // A captured skin wins over any model id.
                return DialogStagePackets.forSkin(e.skin(), false);
            }
            // A "Player" model without a captured skin has no creature model to draw, so no
            // portrait is shown.
            if (e.modelId() != null && !MODEL_PLAYER.equals(e.modelId())) {
                return DialogStagePackets.forEntityModel(e.modelId(), e.attachments());
            }
            return null;
        } catch (Exception ex) {
            LOGGER.fine("NPC portrait failed: " + ex.getMessage());
            return null;
        }
    }
}
