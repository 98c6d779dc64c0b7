package com.draterel.core.citizen;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One citizen (NPC) as it is stored in the citizen files, plus the runtime
 * state of its spawned entity.
 *
 * <p>Every public non-static, non-transient field is saved and copied (see
 * {@link CitizenSnapshots}); the runtime fields are transient.</p>
 */
public class CitizenData {

    /** How a citizen moves. */
    public enum MovementType { IDLE, WANDER, PATH }

    /**
     * Matched against the upper-cased movementType with matches(), so the whole string must fit:
     * "wander_8" gives 8, while "WANDER" or "WANDER_x" gives no radius.
     */
    private static final Pattern WANDER_RADIUS = Pattern.compile("WANDER_(\\d+)");

    // ---- identity ---------------------------------------------------------

    public String id;
    public String name;
    public String group;
    public long createdAt;

    /** The custom file this citizen was loaded from; null means the base file. Not saved. */
    public transient String customSourceFile;

    // ---- placement --------------------------------------------------------

    public String worldName;
    public double posX;
    public double posY;
    public double posZ;
    public float rotX;
    public float rotY;
    public float rotZ;
    /** Position is relative to the world spawn. */
    public boolean spawnRelative;

    // ---- look -------------------------------------------------------------

    public boolean isPlayerModel;
    public String skinUsername;
    public PlayerSkin customSkin;
    public String entityTypeId;
    public String modelId;
    public float scale = 1.0f;
    public Map<String, String> attachmentIds;

    public String spawnParticles;
    public float spawnFxDuration;
    public String despawnParticles;
    public float despawnFxDuration;

    public String helmet;
    public String chest;
    public String leggings;
    public String gloves;
    public String mainHand;
    public String offHand;

    /** Name tag format, {@code {name}} is the name; null = the plain name. */
    public String nametagFormat;
    public float nametagOffset;
    public boolean hideNametag;
    /** Hidden citizens are kept in the file but not spawned. */
    public boolean hideNpc;

    // ---- behaviour --------------------------------------------------------

    /** IDLE, WANDER (or WANDER_n with the radius n) or PATH. */
    public String movementType = "IDLE";
    public float movementRadius;
    public float walkSpeed = 1.0f;
    public float waypointPause;
    public boolean rotateTowardsPlayer;
    /** A fixed role; null resolves the role from the movement (see {@link #resolveRoleName}). */
    public String npcRoleId;
    /** LOOP or LINE. */
    public String pathShape = "LOOP";
    public List<WaypointData> waypoints;

    public String attitude = "PASSIVE";
    public boolean takesDamage;
    public boolean invulnerable;
    public boolean respawnOnDeath;
    /** Seconds until a killed citizen comes back. */
    public float respawnDelay = 5.0f;

    // ---- interaction ------------------------------------------------------

    public boolean fKeyInteractionEnabled = true;
    public String permission;
    public String noPermissionMessage;

    public List<ConditionalDialog> dialogs;
    public String shopId;
    public String sellShopId;
    public boolean bankingEnabled;
    public boolean itemUpdateEnabled;

    public List<CommandAction> commandActions;
    /** Legacy command list (run by the console); replaced by {@link #commandActions}, see {@link #migrateCommands}. */
    public List<String> interactCommands;
    public List<String> messages;
    /** RANDOM, SEQUENTIAL or ALL. */
    public String messageSelectionMode = "RANDOM";
    /** Seconds between the lines of the ALL mode. */
    public float messageDelay;

    public List<AnimationConfig> animations;
    public List<ProximityReaction> proximityReactions;
    public List<CommandAction> deathCommands;

    // ---- file-only collections (kept as written) ---------------------------

    public List<JsonObject> schedule;
    public List<JsonObject> beaconReactions;
    public List<JsonObject> emoteReactions;
    public List<JsonObject> appearanceOverrides;
    public List<ContextMenuAction> mapContextActions;

    // ---- runtime ----------------------------------------------------------

    public transient Ref<EntityStore> entityRef;
    public transient UUID spawnedEntityUUID;
    public transient int cachedNetworkId;
    public transient double resolvedPosX;
    public transient double resolvedPosY;
    public transient double resolvedPosZ;
    /** Per-player runtime markers (message rotation, proximity state, cooldowns). */
    public transient Map<String, Long> playerMarkers = new ConcurrentHashMap<>();

    public CitizenData() {
    }

    /** The movement as an enum; unknown values are IDLE. */
    public MovementType getMovementType() {
        if (movementType == null) return MovementType.IDLE;
        String m = movementType.toUpperCase(Locale.ROOT);
        // A prefix test, so any value starting with WANDER counts, WANDER_n included. Locale.ROOT
        // keeps the upper-casing independent of the server's default locale.
        if (m.startsWith("WANDER")) return MovementType.WANDER;
        if (m.equals("PATH")) return MovementType.PATH;
        return MovementType.IDLE;
    }

    /**
     * The NPC role this citizen runs: the fixed role when one is set, otherwise
     * {@code KS_Path_<id>[_Interactable]_Role} for a path,
     * {@code KS_NPC_Wander[I]_R<n>[_Interactable]_Role} for wandering (radius
     * snapped to 2, 5, 10 or 15) and {@code KS_NPC_Interactable_Role} /
     * {@code KS_NPC_Idle_Role} for standing.
     */
    public String resolveRoleName() {
        // "Empty_Role" counts as unset, the same as null or an empty string.
        if (npcRoleId != null && !npcRoleId.isEmpty() && !"Empty_Role".equals(npcRoleId)) {
            return npcRoleId;
        }
        boolean f = fKeyInteractionEnabled;
        switch (getMovementType()) {
            case PATH:
                // A citizen without an id still gets a path role, using "npc" in place of the id.
                return "KS_Path_" + (id != null ? id : "npc") + (f ? "_Interactable_Role" : "_Role");
            case WANDER: {
                // Example: WANDER_8 with F interaction enabled gives radius 8, snapped to 10, so
                // the role is KS_NPC_WanderI_R10_Interactable_Role.
                int r = snapRadius(wanderRadius());
                return f ? "KS_NPC_WanderI_R" + r + "_Interactable_Role" : "KS_NPC_Wander_R" + r + "_Role";
            }
            default:
                return f ? "KS_NPC_Interactable_Role" : "KS_NPC_Idle_Role";
        }
    }

    /** The wander radius: the n of WANDER_n, else {@link #movementRadius}. */
    private float wanderRadius() {
        Matcher m = movementType != null
                ? WANDER_RADIUS.matcher(movementType.toUpperCase(Locale.ROOT)) : null;
        // The radius from the type string takes precedence over movementRadius.
        if (m != null && m.matches()) return Integer.parseInt(m.group(1));
        return movementRadius;
    }

    /**
     * Bands are below 3 to 2, 3 up to below 7 to 5, 7 up to below 12 to 10, and anything else to
     * 15. Negative radii give 2, and NaN fails every test and gives 15.
     */
    private static int snapRadius(float radius) {
        if (radius < 3) return 2;
        if (radius < 7) return 5;
        if (radius < 12) return 10;
        return 15;
    }

    /**
     * Moves the legacy {@link #interactCommands} into {@link #commandActions}
     * (as console commands). When both exist, {@link #commandActions} wins and
     * the legacy list is dropped.
     */
    public void migrateCommands() {
        if (interactCommands == null) return;
        // An existing commandActions list is kept as it is, even when it is empty.
        if (commandActions == null) {
            List<CommandAction> out = new ArrayList<>();
            for (String s : interactCommands) {
                // Blank entries are dropped and the rest are trimmed. Every migrated command runs
                // as the console.
                if (s != null && !s.isBlank()) out.add(new CommandAction(s.trim(), true));
            }
            // A legacy list holding only blank entries leaves commandActions null rather than an
            // empty list.
            commandActions = out.isEmpty() ? null : out;
        }
        // Clearing the legacy list makes a second call a no-op.
        interactCommands = null;
    }

    /** The stored name, or the id when it has none. */
    public String getDisplayName() {
        if (name != null && !name.isBlank()) return name;
        // Never returns null. With neither a name nor an id the result is an empty string.
        return id != null ? id : "";
    }

    // ---- nested types -----------------------------------------------------

    /** A command run on interaction or death, as the player or as the console. */
    public static class CommandAction {
        public String command;
        /**
         * True sends the command as "server"; false sends it as the interacting player.
         */
        public boolean runAsServer;

        public CommandAction() {
        }

        public CommandAction(String command, boolean runAsServer) {
            this.command = command;
            this.runAsServer = runAsServer;
        }
    }

    /** A dialog link with an optional assignment condition. */
    public static class ConditionalDialog {
        public String dialogId;
        public DialogCondition condition;
    }

    /** The condition of a {@link ConditionalDialog}. */
    public static class DialogCondition {
        public String type;
        public String value;
        public boolean negate;
    }

    /** A path point. */
    public static class WaypointData {
        public double x;
        public double y;
        public double z;
        public float rotY;
        /** Seconds to stand at this point; 0 uses the citizen's {@link #waypointPause}. */
        public float pauseTime;

        public WaypointData() {
        }

        public WaypointData(double x, double y, double z, float rotY, float pauseTime) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.rotY = rotY;
            this.pauseTime = pauseTime;
        }
    }

    /** An animation played on a trigger (ON_INTERACT, TIMED, TIMED_RANDOM, PROXIMITY, ON_ATTACK, DEFAULT). */
    public static class AnimationConfig {
        public String type;
        public String animationName;
        public int animationSlot;
        public float interval;
        public float proximityRange;
        public boolean stopAfterTime;
        public float stopTime;
        public String stopAnimation;
    }

    /** A reaction to a player coming within range: message, command, emote or sound. */
    public static class ProximityReaction {
        public String type;
        public String value;
        public float range;
        public int cooldownSeconds;
        /**
         * A reaction fires on entering by default. Exit firing has to be turned on.
         */
        public boolean onEnter = true;
        public boolean onExit;
    }

    /** A map context-menu entry (file only). */
    public static class ContextMenuAction {
        public String command;
    }
}
