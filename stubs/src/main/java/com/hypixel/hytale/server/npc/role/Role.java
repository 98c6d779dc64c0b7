// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

/**
 * An NPC role (stub-content/NPC/Roles.json): name key, health, motion and the other facts an
 * NPC reads. Path roles ({@code KS_Path_<id>[_Interactable]_Role}) are per NPC and take the
 * {@code KS_Path_Template} entry.
 */
public class Role {

    private static DefaultAssetMap<String, Role> map;

    private final String id;
    private final String nameTranslationKey;
    private final int initialMaxHealth;
    private final double inertia;
    private final boolean invulnerable;
    private final double collisionRadius;
    private final String dropListId;
    private final MotionController motion;

    Role(String id, JsonObject o) {
        this.id = id;
        String key = StubContent.str(o, "NameTranslationKey");
        this.nameTranslationKey = key != null ? key : "server.npcRoles." + id + ".name";
        this.initialMaxHealth = (int) StubContent.num(o, "MaxHealth", 100);
        this.inertia = StubContent.num(o, "Inertia", 1);
        this.invulnerable = StubContent.bool(o, "Invulnerable");
        this.collisionRadius = StubContent.num(o, "CollisionRadius", 0.5);
        this.dropListId = StubContent.str(o, "DropList");
        String motionType = StubContent.str(o, "Motion");
        this.motion = motionType == null ? null : new MotionController(motionType);
    }

    public static synchronized DefaultAssetMap<String, Role> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("NPC/Roles.json")) {
                JsonObject o = e.getAsJsonObject();
                String id = StubContent.str(o, "Id");
                map.put(id, new Role(id, o));
            }
        }
        return map;
    }

    /** The role of that name, or {@code null} when no role (or path template) fits. */
    public static Role forName(String name) {
        if (name == null) {
            return null;
        }
        Role role = getAssetMap().getAsset(name);
        if (role == null && name.startsWith("KS_Path_") && name.endsWith("_Role")) {
            for (JsonElement e : StubContent.array("NPC/Roles.json")) {
                JsonObject o = e.getAsJsonObject();
                if ("KS_Path_Template".equals(StubContent.str(o, "Id"))) {
                    o.remove("NameTranslationKey");
                    return new Role(name, o);
                }
            }
        }
        return role;
    }

    public String getRoleName() {
        return id;
    }

    public String getNameTranslationKey() {
        return nameTranslationKey;
    }

    public MotionController getActiveMotionController() {
        return motion;
    }

    public int getInitialMaxHealth() {
        return initialMaxHealth;
    }

    public double getInertia() {
        return inertia;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public double getCollisionRadius() {
        return collisionRadius;
    }

    public String getDropListId() {
        return dropListId;
    }
}
