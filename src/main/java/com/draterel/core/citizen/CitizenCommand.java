/*
 * Registers `/kscitizen` with a `reload` sub-command and three waypoint verbs. The bare command
 * scans every citizen in the player's world for the one nearest the line of sight and opens the
 * NPC admin page preselected on it. `reload` works from any sender. The waypoint verbs share one
 * class that switches on its name and work on the recording `CitizenService` keeps per player
 * UUID. `wpdone` turns that recording into a changed copy of the citizen, restored through the
 * service.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.text.CitizenNames;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;

import java.util.List;
import java.util.Locale;

import org.joml.Vector3d;

/**
 * {@code /kscitizen}: without arguments it opens the NPC admin window on the
 * NPC the player looks at; {@code reload} reloads the citizen files (also from
 * the console); {@code wpadd}, {@code wpundo} and {@code wpdone} record a
 * path, started from the admin window's Behavior tab.
 */
public class CitizenCommand extends AbstractPlayerCommand {

    /** How far away a looked-at NPC is found. */
    static final double LOOK_RANGE = 16.0;
    /** How far off the line of sight (radians) a looked-at NPC may be. */
    static final double LOOK_ANGLE = Math.toRadians(12);

    /**
     * Reply colours: green for success, red for refusals and errors.
     */
    private static final String OK = "#55FF55";
    private static final String BAD = "#FF5555";

    private final CorePlugin plugin;

    public CitizenCommand(CorePlugin plugin) {
        super("kscitizen", "Open the NPC admin, reload the NPC files, record NPC paths");
        // Framework checks are off on every sub-command; rights are checked inside through
        // `CitizenAdminAccess`: `mayView` to open the window, `mayWrite` for reload and waypoints.
        requireNoPermission();
        this.plugin = plugin;
        addSubCommand(new Reload(plugin));
        // The three waypoint commands are one class; the verb passed here picks the branch in
        // `execute`.
        addSubCommand(new Waypoint(plugin, "wpadd", "Add your position to the path being recorded"));
        addSubCommand(new Waypoint(plugin, "wpundo", "Remove the last recorded path point"));
        addSubCommand(new Waypoint(plugin, "wpdone", "Store the recorded path on the NPC"));
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                           PlayerRef playerRef, World world) {
        I18nContext.run(playerRef, () -> {
            CitizenService svc = plugin.getCitizenService();
            // A missing service (NPC module off) gets the same refusal as a missing right.
            if (svc == null || !CitizenAdminAccess.mayView(playerRef)) {
                reply(playerRef, BAD, "citizen.op.no_admin", CitizenAdminAccess.PERMISSION);
                return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            CitizenAdminPage page = new CitizenAdminPage(plugin, player, playerRef);
            CitizenData looked = lookedAt(svc, store, ref, world);
            // No citizen in sight still opens the window, just without a preselected NPC.
            if (looked != null) page.openedByLook(looked.id, CitizenNames.forViewer(looked, playerRef));
            else page.openedWithoutTarget();
            player.getPageManager().openCustomPage(ref, store, page);
        });
    }

    /**
     * The citizen in the player's line of sight: the one within
     * {@link #LOOK_RANGE} whose direction is closest to where the player looks,
     * at most {@link #LOOK_ANGLE} off.
     */
    static CitizenData lookedAt(CitizenService svc, Store<EntityStore> store, Ref<EntityStore> ref, World world) {
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return null;
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        // Yaw comes from the head rotation when present, else from the body. Without a head, pitch
        // is 0, so the look stays horizontal.
        float yaw = head != null ? head.getRotation().y : t.getRotation().y;
        float pitch = head != null ? head.getRotation().x : 0f;
        // A unit vector: yaw 0 and pitch 0 give (0, 0, 1), and yaw π/2 with pitch 0 gives (1, 0,
        // 0).
        Vector3d look = new Vector3d(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Directions and distances are measured from the entity's transform position.
        Vector3d eye = t.getPosition();
        CitizenData best = null;
        // Starting at `LOOK_ANGLE` means only citizens within 12° can win. With `<=`, a later
        // citizen at an equal angle replaces the earlier one: of citizens at 5° and 9°, the 5° one
        // stays.
        double bestAngle = LOOK_ANGLE;
        for (CitizenData c : svc.getAllCitizens()) {
            // Compared by reference: only citizens whose live world is this very world object
            // count.
            if (CitizenWorldScope.liveWorld(c) != world) continue;
            Vector3d to = new Vector3d(c.resolvedPosX - eye.x, c.resolvedPosY - eye.y, c.resolvedPosZ - eye.z);
            double dist = to.length();
            // The range is inclusive: a citizen exactly 16 blocks away is still checked.
            if (dist > LOOK_RANGE) continue;
            // The angle to a zero-length vector is undefined, so a citizen at the player's own
            // position counts as straight ahead.
            double angle = dist < 1e-6 ? 0 : look.angle(to);
            if (angle <= bestAngle) {
                bestAngle = angle;
                best = c;
            }
        }
        return best;
    }

    /**
     * Used by `reload`, whose sender may be the console; the `PlayerRef` overload below serves the
     * player commands.
     */
    private static void reply(CommandSender to, String color, String key, Object... args) {
        to.sendMessage(Message.raw(CoreI18n.getInstance().get(key, args)).color(color));
    }

    private static void reply(PlayerRef to, String color, String key, Object... args) {
        to.sendMessage(Message.raw(CoreI18n.getInstance().get(key, args)).color(color));
    }

    // ── /kscitizen reload ───────────────────────────────────────────────

    /** Reloads the citizen files and respawns the NPCs; reports files that stay locked. */
    static final class Reload extends CommandBase {

        private final CorePlugin plugin;

        Reload(CorePlugin plugin) {
            super("reload", "Reload the NPC files");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            CommandSender sender = ctx.sender();
            CitizenService svc = plugin.getCitizenService();
            // With the NPC module off, nothing is done and nothing is answered.
            if (svc == null) return;
            // A player reads the replies in their own language.
            PlayerRef reader = sender instanceof Player p ? p.getPlayerRef() : null;
            // For the console, `reader` is `null` and the run gets no player language.
            I18nContext.run(reader, () -> {
                // Only players need the write right; the console always may reload.
                if (reader != null && !CitizenAdminAccess.mayWrite(reader)) {
                    reply(sender, BAD, "citizen.op.no_admin", CitizenAdminAccess.PERMISSION);
                    return;
                }
                svc.reloadAllWorlds();
                // Read after the reload, so the locked list and the count both reflect the new
                // load.
                List<String> locked = svc.getLockedFileNames();
                reply(sender, OK, "citizen.op.reloaded", svc.getAllCitizens().size());
                if (!locked.isEmpty()) {
                    reply(sender, BAD, "citizen.op.reload_locked", String.join(", ", locked));
                }
            });
        }
    }

    // ── /kscitizen wpadd | wpundo | wpdone ──────────────────────────────

    /** One verb of the waypoint recording started in the admin window. */
    static final class Waypoint extends AbstractPlayerCommand {

        private final CorePlugin plugin;
        private final String verb;

        Waypoint(CorePlugin plugin, String verb, String description) {
            super(verb, description);
            requireNoPermission();
            this.plugin = plugin;
            this.verb = verb;
        }

        @Override
        protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                               PlayerRef playerRef, World world) {
            I18nContext.run(playerRef, () -> {
                CitizenService svc = plugin.getCitizenService();
                if (svc == null || !CitizenAdminAccess.mayWrite(playerRef)) {
                    reply(playerRef, BAD, "citizen.op.no_admin", CitizenAdminAccess.PERMISSION);
                    return;
                }
                // No recording, or a recording whose citizen no longer exists, ends here.
                // `endRecording` drops any stale recording first.
                CitizenService.Recording rec = svc.recording(playerRef.getUuid());
                CitizenData c = rec != null ? svc.getCitizen(rec.citizenId()) : null;
                if (c == null) {
                    svc.endRecording(playerRef.getUuid());
                    reply(playerRef, BAD, "citizen.op.wp_not_recording");
                    return;
                }
                // Any verb other than `wpadd` and `wpundo` falls to `done`; the constructor
                // registers only `wpdone` besides those two.
                switch (verb) {
                    case "wpadd" -> add(rec, store, ref, playerRef);
                    case "wpundo" -> {
                        if (rec.points().isEmpty()) {
                            reply(playerRef, BAD, "citizen.op.wp_empty");
                            return;
                        }
                        // Drops the newest point; with three points recorded the reply reports 2.
                        rec.points().remove(rec.points().size() - 1);
                        reply(playerRef, OK, "citizen.op.wp_removed", rec.points().size());
                    }
                    default -> done(svc, rec, c, playerRef, world);
                }
            });
        }

        private void add(CitizenService.Recording rec, Store<EntityStore> store, Ref<EntityStore> ref,
                         PlayerRef playerRef) {
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null || t.getPosition() == null) {
                reply(playerRef, BAD, "citizen.op.no_position", "");
                return;
            }
            Vector3d p = t.getPosition();
            // The body yaw is stored, with 0 as the last waypoint value.
            float rotY = t.getRotation() != null ? t.getRotation().y : 0f;
            rec.points().add(new CitizenData.WaypointData(p.x, p.y, p.z, rotY, 0f));
            // `Locale.ROOT` keeps a dot as decimal mark whatever the server locale; 12.345 is
            // shown as "12.3".
            reply(playerRef, OK, "citizen.op.wp_added", rec.points().size(),
                    String.format(Locale.ROOT, "%.1f %.1f %.1f", p.x, p.y, p.z));
        }

        /** Stores the points as the citizen's path; two or more points make it walk the path. */
        private void done(CitizenService svc, CitizenService.Recording rec, CitizenData c,
                          PlayerRef playerRef, World world) {
            // The live citizen is not touched: the change goes into a copy that only `restore`
            // applies.
            CitizenData target = CitizenSnapshots.copy(c);
            // An empty recording stores `null`, removing the path. `List.copyOf` makes the stored
            // list independent of later edits to the recording.
            target.waypoints = rec.points().isEmpty() ? null : List.copyOf(rec.points());
            // A single point is stored but leaves the movement type as it was.
            if (rec.points().size() >= 2) target.movementType = "PATH";
            CitizenOpResult r = svc.restore(target, world);
            if (!r.ok()) {
                // The failure message from the result is sent as is, and the recording is kept so
                // the player can try again.
                playerRef.sendMessage(Message.raw(r.message()).color(BAD));
                return;
            }
            // The recording ends only after `restore` succeeded.
            svc.endRecording(playerRef.getUuid());
            reply(playerRef, OK, "citizen.op.wp_saved", rec.points().size(), c.getDisplayName());
        }
    }
}
