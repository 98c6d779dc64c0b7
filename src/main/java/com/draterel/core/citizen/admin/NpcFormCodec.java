/*
 * Converts an NPC record into the flat field map the dashboard edits and writes edits back. read
 * copies each record value into a display form, turning null text into empty strings and numbers
 * into locale-formatted strings. apply compares the edited form with the form captured when the
 * editor opened, so read must run before editing and its result must be kept as base. Only the
 * changed fields are written through applyOne. validate is separate and is not called by apply, so
 * callers must run it first if they need its checks.
 */
package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps between a {@link CitizenData} and the {@link NpcForm} the dashboard edits.
 *
 * <p>{@link #apply(NpcForm, NpcForm, CitizenData)} writes back ONLY the fields the
 * editor changed, so record data the form does not touch is left as it is.
 */
public final class NpcFormCodec {
    /**
     * Values of the movement dropdown; moveOf and applyOne compare against the same literals, so
     * these strings must stay in step with them.
     */
    public static final String MOVE_IDLE = "IDLE";
    public static final String MOVE_WANDER = "WANDER";
    public static final String MOVE_PATH = "PATH";

    /**
     * Static helpers only; no instances.
     */
    private NpcFormCodec() {}

    // ---------------- read: record -> form ----------------

    /**
     * @param names  name map for the form, supplied by the caller since it is not
     *               editable record data.
     * @param comma  whether the player's language writes {@code ,} as the decimal sign.
     */
    public static NpcForm read(CitizenData c, Map<String, String> names, boolean comma) {
        // Each form field gets exactly one value here, and nulls are replaced first so the form
        // can treat a missing value as "" or an empty list.
        EnumMap<NpcField, Object> v = new EnumMap<>(NpcField.class);
        v.put(NpcField.NAME,  nz(c.name));
        v.put(NpcField.GROUP, nz(c.group));
        v.put(NpcField.WORLD, nz(c.worldName));
        // Coordinates use the canonical coord form, for example 5 with comma becomes "5,0", so an
        // untouched coordinate compares equal to base on apply.
        v.put(NpcField.POS_X, NpcFormat.coord(c.posX, comma));
        v.put(NpcField.POS_Y, NpcFormat.coord(c.posY, comma));
        v.put(NpcField.POS_Z, NpcFormat.coord(c.posZ, comma));
        v.put(NpcField.RELATIVE, c.spawnRelative);
        // The names map is not record data; a null is replaced by an empty immutable map.
        v.put(NpcField.NAMES, names != null ? names : Map.of());

        v.put(NpcField.PLAYER_MODEL, c.isPlayerModel);
        v.put(NpcField.SKIN, nz(c.skinUsername));
        v.put(NpcField.CUSTOM_SKIN, NpcSkinRule.stamp(c.customSkin));
        v.put(NpcField.CREATURE, nz(c.entityTypeId));
        // Scale gets two fixed decimals, so 1.0 is shown as "1,00" or "1.00"; durations and delays
        // below get one.
        v.put(NpcField.SCALE, NpcFormat.fixed(c.scale, 2, comma));
        v.put(NpcField.FX_IN,  nz(c.spawnParticles));
        v.put(NpcField.FX_IN_DUR,  NpcFormat.fixed(c.spawnFxDuration, 1, comma));
        v.put(NpcField.FX_OUT, nz(c.despawnParticles));
        v.put(NpcField.FX_OUT_DUR, NpcFormat.fixed(c.despawnFxDuration, 1, comma));
        // Attachments become one editable line such as "slot:model, slot2:model2", which
        // parseAttachments splits back on apply.
        v.put(NpcField.ATTACH, NpcFormat.attachments(c.attachmentIds));

        v.put(NpcField.EQ_HEAD,  nz(c.helmet));
        v.put(NpcField.EQ_CHEST, nz(c.chest));
        v.put(NpcField.EQ_HANDS, nz(c.gloves));
        v.put(NpcField.EQ_LEGS,  nz(c.leggings));
        v.put(NpcField.EQ_MAIN,  nz(c.mainHand));
        v.put(NpcField.EQ_OFF,   nz(c.offHand));
        v.put(NpcField.TAG_FORMAT, nz(c.nametagFormat));
        v.put(NpcField.TAG_OFFSET, NpcFormat.fixed(c.nametagOffset, 1, comma));
        v.put(NpcField.TAG_HIDE, c.hideNametag);

        // The record's movement type and radius are reduced to dropdown choices, so the form can
        // show less detail than the record, for example WANDER_3 as WANDER or 4.5 as 5.
        v.put(NpcField.MOVE, moveOf(c.movementType));
        v.put(NpcField.RADIUS, snapRadius(c.movementRadius));
        v.put(NpcField.SPEED, NpcFormat.fixed(c.walkSpeed, 1, comma));
        v.put(NpcField.WP_PAUSE, NpcFormat.fixed(c.waypointPause, 1, comma));
        v.put(NpcField.ROTATE, c.rotateTowardsPlayer);
        boolean fixedRole = isFixedRole(c.npcRoleId);
        v.put(NpcField.ROLE_FIXED, fixedRole);
        // Empty_Role is never shown as a fixed role
        v.put(NpcField.ROLE, fixedRole ? c.npcRoleId : "");
        // Only "LINE", in any letter case, is kept; null or any other shape is shown as LOOP.
        v.put(NpcField.SHAPE, "LINE".equalsIgnoreCase(c.pathShape) ? "LINE" : "LOOP");
        v.put(NpcField.WAYPOINTS, waypoints(c.waypoints));

        v.put(NpcField.FKEY, c.fKeyInteractionEnabled);
        v.put(NpcField.PERM, nz(c.permission));
        v.put(NpcField.NOPERM, nz(c.noPermissionMessage));
        v.put(NpcField.DIALOGS, dialogs(c.dialogs));
        v.put(NpcField.SHOP, nz(c.shopId));
        v.put(NpcField.BANK, c.bankingEnabled);

        v.put(NpcField.ITEM_UPDATE, c.itemUpdateEnabled);
        v.put(NpcField.CMDS, commands(c));
        // Null messages are dropped and the result is immutable, so the form cannot change the
        // record's list through it.
        v.put(NpcField.MSGS, c.messages != null ? List.copyOf(c.messages.stream().filter(m -> m != null).toList()) : List.of());
        v.put(NpcField.MSG_MODE, msgModeOf(c.messageSelectionMode));
        v.put(NpcField.MSG_DELAY, NpcFormat.fixed(c.messageDelay, 1, comma));

        v.put(NpcField.ANIMS, animations(c.animations));
        v.put(NpcField.PROX, reactions(c.proximityReactions));
        v.put(NpcField.DAMAGE, c.takesDamage);
        v.put(NpcField.RESPAWN, c.respawnOnDeath);
        v.put(NpcField.RESPAWN_DELAY, NpcFormat.fixed(c.respawnDelay, 1, comma));
        v.put(NpcField.DEATH_CMDS, deathCommands(c.deathCommands));

        // The map is handed to an empty form through withAll; the result also serves as the base
        // for a later apply.
        return NpcForm.empty().withAll(v);
    }

    /** Movement dropdown value for a record's movement type (WANDER_3 -> WANDER). */
    public static String moveOf(String movementType) {
        // A null movement type reads as IDLE.
        if (movementType == null) return "IDLE";
        String m = movementType.toUpperCase();
        // Any WANDER variant collapses to WANDER, while PATH must match exactly, so "PATHX" reads
        // as IDLE.
        if (m.startsWith("WANDER")) return "WANDER";
        if (m.equals("PATH")) return "PATH";
        return "IDLE";
    }

    /** Snap a free-form radius to the dropdown's fixed steps. */
    public static int snapRadius(float radius) {
        // Bands are half-open, so 2.9 becomes 2, 3 becomes 5, 11.9 becomes 10, and any value from
        // 12 up becomes 15; a negative radius becomes 2.
        if (radius < 3) return 2;
        if (radius < 7) return 5;
        if (radius < 12) return 10;
        return 15;
    }

    /** External role ids count as fixed; the default role is never surfaced. */
    public static boolean isFixedRole(String roleId) {
        // Null, empty and Empty_Role all count as not fixed.
        return roleId != null && !roleId.isEmpty() && !"Empty_Role".equals(roleId);
    }

    /** The message-rotation dropdown's mode: SEQUENTIAL or ALL, anything else is RANDOM. */
    public static String msgModeOf(String mode) {
        if (mode == null) return "RANDOM";
        String m = mode.toUpperCase();
        // The mode is upper-cased before the check, so "sequential" becomes "SEQUENTIAL", and null
        // or "shuffle" becomes "RANDOM".
        return (m.equals("SEQUENTIAL") || m.equals("ALL")) ? m : "RANDOM";
    }

    // ---------------- write: form -> record (changed fields only) ----------------

    /**
     * Write the edited form into {@code target}, changed fields only.
     *
     * @param base   what {@code target} showed when the editor was opened
     * @param edited the editor's current state
     */
    public static void apply(NpcForm base, NpcForm edited, CitizenData target) {
        // A field outside this set is never written, so a record value the editor did not change
        // survives even if it differs from base.
        Set<NpcField> changed = edited.changedAgainst(base);
        for (NpcField f : changed) applyOne(f, edited, target);

        // A movement or F-key change without a fixed role drops any stored role id.
        if ((changed.contains(NpcField.MOVE) || changed.contains(NpcField.FKEY)) && !edited.bool(NpcField.ROLE_FIXED)) {
            target.npcRoleId = null;
        }
    }

    private static void applyOne(NpcField f, NpcForm e, CitizenData t) {
        switch (f) {
            case NAME -> t.name = NpcFormat.emptyToNull(e.text(f));
            case GROUP -> t.group = NpcFormat.emptyToNull(e.text(f));
            case WORLD -> t.worldName = NpcFormat.emptyToNull(e.text(f));
            case POS_X -> t.posX = num(e, f);
            case POS_Y -> t.posY = num(e, f);
            case POS_Z -> t.posZ = num(e, f);
            case RELATIVE -> t.spawnRelative = e.bool(f);

            // Turning the player model on clears the creature id; turning it off leaves the stored
            // id as it is.
            case PLAYER_MODEL -> {
                t.isPlayerModel = e.bool(f);
                if (t.isPlayerModel) t.entityTypeId = null;
            }
            case SKIN -> t.skinUsername = NpcFormat.emptyToNull(e.text(f));
            case CREATURE -> {
                // The check reads the edited form, not the record, so the result does not depend
                // on whether PLAYER_MODEL or CREATURE is handled first.
                if (!e.bool(NpcField.PLAYER_MODEL)) t.entityTypeId = NpcFormat.emptyToNull(e.text(f));
            }
            // num gives 0 for unparsable text, so an unvalidated "abc" scale is stored as 0.
            case SCALE -> t.scale = (float) num(e, f);
            case FX_IN -> t.spawnParticles = NpcFormat.emptyToNull(e.text(f));
            // Negative durations are clamped, so -2 is stored as 0.
            case FX_IN_DUR -> t.spawnFxDuration = (float) Math.max(0, num(e, f));
            case FX_OUT -> t.despawnParticles = NpcFormat.emptyToNull(e.text(f));
            case FX_OUT_DUR -> t.despawnFxDuration = (float) Math.max(0, num(e, f));
            case ATTACH -> t.attachmentIds = NpcFormat.parseAttachments(e.text(f));

            case EQ_HEAD -> t.helmet = NpcFormat.emptyToNull(e.text(f));
            case EQ_CHEST -> t.chest = NpcFormat.emptyToNull(e.text(f));
            case EQ_HANDS -> t.gloves = NpcFormat.emptyToNull(e.text(f));
            case EQ_LEGS -> t.leggings = NpcFormat.emptyToNull(e.text(f));
            case EQ_MAIN -> t.mainHand = NpcFormat.emptyToNull(e.text(f));
            case EQ_OFF -> t.offHand = NpcFormat.emptyToNull(e.text(f));
            case TAG_FORMAT -> t.nametagFormat = NpcFormat.emptyToNull(e.text(f));
            case TAG_OFFSET -> t.nametagOffset = (float) num(e, f);
            case TAG_HIDE -> t.hideNametag = e.bool(f);

            case MOVE -> {
                String move = e.text(f);
                // Never flatten a customised WANDER_2 back to WANDER.
                if ("WANDER".equals(move) && "WANDER".equals(moveOf(t.movementType))) break;
                t.movementType = move;
            }
            // The record receives the snapped dropdown step, for example 5, not the original free
            // value.
            case RADIUS -> t.movementRadius = e.integer(f);
            case SPEED -> t.walkSpeed = (float) num(e, f);
            case WP_PAUSE -> t.waypointPause = (float) Math.max(0, num(e, f));
            case ROTATE -> t.rotateTowardsPlayer = e.bool(f);
            // Both cases compute the same value from the edited form, so the write is the same
            // whether one or both fields changed.
            case ROLE_FIXED, ROLE -> {
                // fixed: the chosen role; default: the role id is cleared.
                t.npcRoleId = e.bool(NpcField.ROLE_FIXED) ? NpcFormat.emptyToNull(e.text(NpcField.ROLE)) : null;
            }
            // The shape is stored as given, without emptyToNull.
            case SHAPE -> t.pathShape = e.text(f);
            case WAYPOINTS -> t.waypoints = toWaypointData(e.list(f));

            case FKEY -> t.fKeyInteractionEnabled = e.bool(f);
            case PERM -> t.permission = NpcFormat.emptyToNull(e.text(f));
            case NOPERM -> t.noPermissionMessage = NpcFormat.emptyToNull(e.text(f));
            case DIALOGS -> t.dialogs = toDialogs(e.list(f));
            case SHOP -> t.shopId = NpcFormat.emptyToNull(e.text(f));
            case BANK -> t.bankingEnabled = e.bool(f);
            case ITEM_UPDATE -> t.itemUpdateEnabled = e.bool(f);

            case CMDS -> {
                t.commandActions = toCommands(e.list(f));
                // the legacy command list is replaced by commandActions
                t.interactCommands = null;
            }
            case MSGS -> {
                List<String> msgs = e.list(f);
                // An empty list is stored as null, and a non-empty one is copied so the record
                // does not share the form's list.
                t.messages = msgs.isEmpty() ? null : new ArrayList<>(msgs);
            }
            case MSG_MODE -> t.messageSelectionMode = e.text(f);
            case MSG_DELAY -> t.messageDelay = (float) num(e, f);

            case ANIMS -> t.animations = toAnimations(e.list(f));
            case PROX -> t.proximityReactions = toReactions(e.list(f));
            case DAMAGE -> {
                t.takesDamage = e.bool(f);
                // Enabling damage also clears invulnerable, but disabling it leaves invulnerable
                // unchanged.
                if (t.takesDamage) t.invulnerable = false;
            }
            case RESPAWN -> t.respawnOnDeath = e.bool(f);
            case RESPAWN_DELAY -> t.respawnDelay = (float) Math.max(0, num(e, f));
            case DEATH_CMDS -> t.deathCommands = toDeathCommands(e.list(f));

            // Of the fields read fills, NAMES and CUSTOM_SKIN land here, so edits to them never
            // reach the record.
            default -> { /* fields without a record counterpart */ }
        }
    }

    // ---------------- validation ----------------

    /** @param field the offending field. @param key i18n key ("world", "number", "scale", …). */
    public record Problem(NpcField field, String key) {}

    /**
     * Hard errors that make an apply meaningless, all collected so a submit can refuse
     * once and mark everything. Name uniqueness is not checked here.
     */
    public static List<Problem> validate(NpcForm f) {
        List<Problem> out = new ArrayList<>();
        // Only the world is required as text; the remaining text fields may be blank.
        if (f.text(NpcField.WORLD).isBlank()) out.add(new Problem(NpcField.WORLD, "world"));
        for (NpcField p : List.of(NpcField.POS_X, NpcField.POS_Y, NpcField.POS_Z)) {
            // A coordinate only has to parse, with either decimal sign, and has no range limit.
            if (NpcFormat.parse(f.text(p)) == null) out.add(new Problem(p, "number"));
        }
        // Bounds are inclusive, so a scale of "10" passes and "0,05" gives a "scale" problem;
        // unparsable text also fails.
        range(out, f, NpcField.SCALE, 0.1, 10, "scale");
        range(out, f, NpcField.FX_IN_DUR, 0, 600, "duration");
        range(out, f, NpcField.FX_OUT_DUR, 0, 600, "duration");
        range(out, f, NpcField.TAG_OFFSET, -20, 20, "offset");
        range(out, f, NpcField.WP_PAUSE, 0, 600, "pause");
        range(out, f, NpcField.MSG_DELAY, 0, 60, "delay");
        range(out, f, NpcField.RESPAWN_DELAY, 0, 3600, "respawn");
        Double speed = NpcFormat.parse(f.text(NpcField.SPEED));
        // Speed has an exclusive lower bound, unlike range, so 0 is rejected while 20 is accepted.
        if (speed == null || speed <= 0 || speed > 20) out.add(new Problem(NpcField.SPEED, "speed"));
        // A creature id is only required when the player model is off.
        if (!f.bool(NpcField.PLAYER_MODEL) && f.text(NpcField.CREATURE).isBlank())
            out.add(new Problem(NpcField.CREATURE, "creature"));
        // A role is only required when a fixed role is selected.
        if (f.bool(NpcField.ROLE_FIXED) && f.text(NpcField.ROLE).isBlank())
            out.add(new Problem(NpcField.ROLE, "role"));
        return out;
    }

    /**
     * Adds one problem when the text does not parse or lies outside lo to hi, ends included.
     */
    private static void range(List<Problem> out, NpcForm f, NpcField p, double lo, double hi, String key) {
        Double v = NpcFormat.parse(f.text(p));
        if (v == null || v < lo || v > hi) out.add(new Problem(p, key));
    }

    // ---------------- conversions ----------------

    private static String nz(String s) { return s != null ? s : ""; }
    /**
     * Turns parse failure into 0, so apply never fails on bad numeric text.
     */
    private static double num(NpcForm f, NpcField p) { Double v = NpcFormat.parse(f.text(p)); return v != null ? v : 0; }

    /**
     * Null entries are skipped, and a null list becomes an empty immutable list.
     */
    private static List<NpcForm.Waypoint> waypoints(List<CitizenData.WaypointData> in) {
        if (in == null) return List.of();
        List<NpcForm.Waypoint> out = new ArrayList<>();
        for (CitizenData.WaypointData w : in) if (w != null) out.add(new NpcForm.Waypoint(w.x, w.y, w.z, w.rotY, w.pauseTime));
        return out;
    }

    /**
     * An empty list is stored as null, the same none value used by the other list fields on write.
     */
    private static List<CitizenData.WaypointData> toWaypointData(List<NpcForm.Waypoint> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.WaypointData> out = new ArrayList<>();
        for (NpcForm.Waypoint w : in) out.add(new CitizenData.WaypointData(w.x(), w.y(), w.z(), w.rotY(), w.pause()));
        return out;
    }

    /**
     * Entries with a null or blank dialog id are dropped; a missing condition stays null in the
     * form.
     */
    private static List<NpcForm.DialogLink> dialogs(List<CitizenData.ConditionalDialog> in) {
        if (in == null) return List.of();
        List<NpcForm.DialogLink> out = new ArrayList<>();
        for (CitizenData.ConditionalDialog d : in) {
            if (d == null || d.dialogId == null || d.dialogId.isBlank()) continue;
            NpcForm.Condition c = d.condition != null
                ? new NpcForm.Condition(d.condition.type, d.condition.value, d.condition.negate) : null;
            out.add(new NpcForm.DialogLink(d.dialogId, c));
        }
        return out;
    }

    /**
     * Each link becomes a new record object; the condition is only attached when the form has one.
     */
    private static List<CitizenData.ConditionalDialog> toDialogs(List<NpcForm.DialogLink> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.ConditionalDialog> out = new ArrayList<>();
        for (NpcForm.DialogLink l : in) {
            CitizenData.ConditionalDialog d = new CitizenData.ConditionalDialog();
            d.dialogId = l.id();
            if (l.condition() != null) {
                CitizenData.DialogCondition c = new CitizenData.DialogCondition();
                c.type = l.condition().type();
                c.value = l.condition().value();
                c.negate = l.condition().negate();
                d.condition = c;
            }
            out.add(d);
        }
        return out;
    }

    /**
     * A non-null commandActions list, even an empty one, hides interactCommands entirely.
     */
    private static List<NpcForm.Command> commands(CitizenData c) {
        List<NpcForm.Command> out = new ArrayList<>();
        if (c.commandActions != null) {
            // commandActions takes precedence over the legacy interactCommands list
            for (CitizenData.CommandAction a : c.commandActions)
                if (a != null && a.command != null && !a.command.isBlank())
                    out.add(new NpcForm.Command(a.command, a.runAsServer));
        } else if (c.interactCommands != null) {
            // Legacy commands are trimmed and shown with true as their second value, the same slot
            // filled from runAsServer above.
            for (String s : c.interactCommands)
                if (s != null && !s.isBlank()) out.add(new NpcForm.Command(s.trim(), true));
        }
        return out;
    }

    /**
     * Writes the form's console flag as the second constructor argument, the slot read from
     * runAsServer.
     */
    private static List<CitizenData.CommandAction> toCommands(List<NpcForm.Command> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.CommandAction> out = new ArrayList<>();
        for (NpcForm.Command c : in) out.add(new CitizenData.CommandAction(c.text(), c.console()));
        return out;
    }

    /**
     * Only the command text reaches the form; blank and null entries are dropped.
     */
    private static List<String> deathCommands(List<CitizenData.CommandAction> in) {
        if (in == null) return List.of();
        List<String> out = new ArrayList<>();
        for (CitizenData.CommandAction a : in) if (a != null && a.command != null && !a.command.isBlank()) out.add(a.command);
        return out;
    }

    /**
     * Every death command is written back with true as its second argument.
     */
    private static List<CitizenData.CommandAction> toDeathCommands(List<String> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.CommandAction> out = new ArrayList<>();
        for (String s : in) out.add(new CitizenData.CommandAction(s, true));
        return out;
    }

    /**
     * Null entries are skipped, a null type is shown as ON_INTERACT, and null names are shown as
     * "".
     */
    private static List<NpcForm.Animation> animations(List<CitizenData.AnimationConfig> in) {
        if (in == null) return List.of();
        List<NpcForm.Animation> out = new ArrayList<>();
        for (CitizenData.AnimationConfig a : in) {
            if (a == null) continue;
            out.add(new NpcForm.Animation(
                a.type != null ? a.type : "ON_INTERACT",
                nz(a.animationName), a.animationSlot, a.interval, a.proximityRange,
                a.stopAfterTime, a.stopTime, nz(a.stopAnimation)));
        }
        return out;
    }

    /**
     * Only stopAnimation goes back through emptyToNull; an empty animation name is stored as "".
     */
    private static List<CitizenData.AnimationConfig> toAnimations(List<NpcForm.Animation> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.AnimationConfig> out = new ArrayList<>();
        for (NpcForm.Animation a : in) {
            CitizenData.AnimationConfig c = new CitizenData.AnimationConfig();
            c.type = a.trigger();
            c.animationName = a.name();
            c.animationSlot = a.slot();
            c.interval = a.interval();
            c.proximityRange = a.range();
            c.stopAfterTime = a.stop();
            c.stopTime = a.stopTime();
            c.stopAnimation = NpcFormat.emptyToNull(a.stopAnim());
            out.add(c);
        }
        return out;
    }

    /**
     * Entries without a type are dropped, and the type is lower-cased for the form, so "SOUND" is
     * shown as "sound".
     */
    private static List<NpcForm.Reaction> reactions(List<CitizenData.ProximityReaction> in) {
        if (in == null) return List.of();
        List<NpcForm.Reaction> out = new ArrayList<>();
        for (CitizenData.ProximityReaction r : in) {
            if (r == null || r.type == null) continue;
            out.add(new NpcForm.Reaction(r.type.toLowerCase(), nz(r.value), r.range,
                r.cooldownSeconds, r.onEnter, r.onExit));
        }
        return out;
    }

    /**
     * The type is written exactly as the form holds it, so a type read as "SOUND" is stored as
     * "sound" once PROX changes.
     */
    private static List<CitizenData.ProximityReaction> toReactions(List<NpcForm.Reaction> in) {
        if (in.isEmpty()) return null;
        List<CitizenData.ProximityReaction> out = new ArrayList<>();
        for (NpcForm.Reaction r : in) {
            CitizenData.ProximityReaction p = new CitizenData.ProximityReaction();
            p.type = r.type();
            p.value = r.value();
            p.range = r.range();
            p.cooldownSeconds = r.cooldown();
            p.onEnter = r.enter();
            p.onExit = r.exit();
            out.add(p);
        }
        return out;
    }
}
