package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Pure model for the "new NPC" wizard: which creation mode (<b>clean</b> vs
 * <b>copy of an existing NPC</b>), the per-field user overrides, and the
 * <b>where</b> decision (the next free spot vs where the admin is).
 * No UI &mdash; everything is record-backed, so the decisions (which id a field
 * shows, what a create would produce, whether a commit is allowed, which tab to
 * jump to) live in one place.
 *
 * <p><b>id:</b> a typed {@link State#id()} is user-owned in either mode. Otherwise
 * a Copy derives its id from the source id, and a Clean NPC from the slug of the
 * effective name. Once the admin manually edits the id it stops auto-following
 * &mdash; their explicit choice survives later name edits.
 *
 * <p><b>Duplicate avoidance:</b> a Copy's default id resolves through
 * {@link NpcIdRules#copyId} against the ids the flow passes in. A manually typed
 * id is NOT bumped but is reported by {@link #idCheck}, so {@link #canCreate}
 * refuses it when it is not usable.
 */
public final class NewNpcFlow {

    public enum Mode {

        /** A brand-new bare NPC with default values. */
        EMPTY,

        /** A duplicate of an existing NPC &mdash; inherits its model/behavior. */
        COPY
    }

    /** What a clean/empty NPC does once spawned. */
    public enum Task {

        /** Just there: idle, no shop/bank/dialog. */
        STAND,

        /** Opens a shop. */
        SHOP,

        /** Opens the bank. */
        BANK,

        /** Plays a dialog. */
        TALK,

        /** Walks a path. */
        GUARD,

        /** Wanders around the spawn point. */
        WANDER
    }

    /** Where a spawn goes: the next free slot vs where the admin stands. */
    public enum Where {
        /** The next free slot. */
        NEXT,
        /** At the admin's own position. */
        ME
    }

    /**
     * Immutable form state. Built fresh from a mode; the per-field setters return
     * modified copies.
     *
     * @param mode        creation mode.
     * @param name        typed name; blank = not provided.
     * @param nameTyped   true once the admin typed a name (distinguishes "" from "not yet").
     * @param id          typed id; blank = derive from the effective name.
     * @param idTyped     true once the admin manually edited the id (freezes auto-follow).
     * @param group       typed group; blank = ungrouped / inherit.
     * @param groupTyped  true once the admin typed a group (Copy defers to the source otherwise).
     * @param playerModel player-model (skin) vs custom-creature mode.
     * @param creature    chosen custom creature id (when {@code !playerModel}).
     * @param task        clean-mode task.
     * @param shop        shop id (when {@link Task#SHOP}).
     * @param dialog      dialog id (when {@link Task#TALK}).
     * @param radius      wander radius (when {@link Task#WANDER}).
     * @param where       next-free slot vs the admin's position.
     */
    public record State(Mode mode, String name, boolean nameTyped, String id, boolean idTyped, String group,
                        boolean groupTyped, boolean playerModel, String creature, Task task, String shop,
                        String dialog, int radius, Where where) {

        /** A fresh state for {@code mode} with the wizard's starting values. */
        public static State fresh(Mode mode) {

            return new State(mode, "", false, "", false, "", false, true, "Kweebec_Sapling", Task.STAND, "",
                    "", 5, Where.NEXT);
        }

        /** A fresh state for the new mode; all other values reset to their starting values. */
        public State withMode(Mode m) {

            // Switching mode resets every field, including idTyped, so an id typed before the
            // switch is dropped and auto-follow resumes.
            return fresh(m);
        }

        public State withName(String n) {

            // This marks the name as typed even for an empty string, so a Copy whose name was
            // cleared shows a blank name instead of the source's. The build and copy steps then
            // fall back to the id.
            return new State(mode, n, true, id, idTyped, group, groupTyped, playerModel, creature, task, shop, dialog,
                    radius, where);
        }

        public State withId(String i) {

            // Any edit freezes the id. The typed value is only trimmed, never slugged or bumped,
            // so a clash is left for idCheck and canCreate to refuse.
            return new State(mode, name, nameTyped, i, true, group, groupTyped, playerModel, creature, task, shop,
                    dialog, radius, where);
        }

        public State withGroup(String g) {

            return new State(mode, name, nameTyped, id, idTyped, g, true, playerModel, creature, task, shop, dialog,
                    radius, where);
        }

        public State withPlayerModel(boolean p) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, p, creature, task, shop, dialog,
                    radius, where);
        }

        public State withCreature(String c) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, c, task, shop, dialog,
                    radius, where);
        }

        public State withTask(Task t) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, creature, t, shop,
                    dialog, radius, where);
        }

        public State withShop(String s) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, creature, task, s,
                    dialog, radius, where);
        }

        public State withDialog(String d) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, creature, task, shop,
                    d, radius, where);
        }

        public State withRadius(int r) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, creature, task, shop,
                    dialog, r, where);
        }

        public State withWhere(Where w) {

            return new State(mode, name, nameTyped, id, idTyped, group, groupTyped, playerModel, creature, task, shop,
                    dialog, radius, w);
        }
    }

    /** The source a Copy run duplicates. */
    public record Source(String id, String name, String group) {
    }

    /**
     * Static helpers only, so no instances are made.
     */
    private NewNpcFlow() {

    }

    /**
     * The effective display name. In <b>Copy</b> mode it mirrors the source
     * (untyped name → source's, typed → typed); in <b>Clean</b> mode it is the
     * typed name.
     */
    public static String name(State s, Source src) {

        // Without a source, a Copy falls back to the typed name. canCreate refuses that state
        // anyway.
        return s.mode() == Mode.COPY && !s.nameTyped() && src != null ? nz(src.name()) : nz(s.name());
    }

    /**
     * The effective group. Same Copy-mirror rule as {@link #name} (a Copy
     * inherits the source group until the admin types one).
     */
    public static String group(State s, Source src) {

        return s.mode() == Mode.COPY && !s.groupTyped() && src != null ? nz(src.group()) : nz(s.group());
    }

    /**
     * The id the current field state resolves to: a manually edited id wins as
     * typed; otherwise Copy follows the deduped source id and Clean the slug of
     * the effective name.
     *
     * @param taken tells whether an id is already in use.
     * @return the id to use.
     */
    public static String id(State s, Source src, Predicate<String> taken) {

        if (s.idTyped()) {

            // A typed id that is blank resolves to "" and is left to the duplicate check.
            return nz(s.id()).trim();
        }
        if (s.mode() == Mode.COPY && src != null) {

            // Only the derived Copy id is checked against taken ids and bumped. A Copy with no
            // source falls through to the slug of the typed name.
            return NpcIdRules.copyId(src.id(), taken);
        }

        return NpcIdRules.slug(name(s, src));
    }

    /** The resolved id's duplicate-check result. */
    public static NpcIdRules.Check idCheck(State s, Source src, Predicate<String> taken) {

        return NpcIdRules.check(id(s, src, taken), null, taken);
    }

    /**
     * Whether the wizard may commit: the mode has its required input (a Copy
     * needs a source) AND the resolved id is usable. Empty mode additionally
     * needs a creature when the player model is off.
     */
    public static boolean canCreate(State s, Source src, Predicate<String> taken) {

        // A missing Copy source is refused before the id is checked, because without a source the
        // id silently falls back to the slug of the typed name.
        if (s.mode() == Mode.COPY && src == null) {

            return false;
        }
        // Only a Clean NPC needs a creature. A Copy keeps the source's visuals, since copy() never
        // touches them. Fresh states start with a creature preset, so this fails only once the
        // field is cleared.
        if (s.mode() == Mode.EMPTY && !s.playerModel() && nz(s.creature()).isBlank()) {

            return false;
        }

        return NpcIdRules.usable(idCheck(s, src, taken));
    }

    /**
     * The tab a just-spawned NPC opens as next. Copy inherits its behavior, so it
     * stays on the general tab. A clean NPC routes by task: shop/bank/dialog on
     * Talk, guard/wander on Behavior, "just there" on the general tab.
     */
    public static NpcTab nextTab(State s) {

        if (s.mode() == Mode.COPY) {

            return NpcTab.GENERAL;
        }

        // This switch expression has no default, so adding a Task constant stops compiling here
        // until it is routed to a tab.
        return switch (s.task()) {

            case STAND -> NpcTab.GENERAL;

            case SHOP, BANK, TALK -> NpcTab.TALK;

            case GUARD, WANDER -> NpcTab.BEHAVIOR;
        };
    }

    /**
     * Builds the {@link CitizenData} for a new NPC from the wizard {@code s} in
     * <b>Clean</b> mode. A <b>Copy</b> source uses {@link #copy} instead.
     *
     * <p>Every new NPC gets the same base values; only the task layer differs:
     * shop/bank/dialog for a talking NPC, {@code PATH} movement for a guard,
     * {@code WANDER} movement for a wanderer.
     *
     * @param id       the resolved id ({@link #id}).
     * @param name     the effective name ({@link #name}); blank = use the id.
     * @param group    the group; blank = ungrouped.
     * @param world    the spawn world.
     * @param x        spawn x.
     * @param y        spawn y.
     * @param z        spawn z.
     * @param rotY     spawn body yaw.
     * @param adminName the admin's name &mdash; becomes the skin when
     *                 {@link State#playerModel()} is on.
     * @return the new NPC as a {@link CitizenData}.
     */
    public static CitizenData build(State s, String id, String name, String group, String world, double x, double y,
                                    double z, float rotY, String adminName) {

        CitizenData c = new CitizenData();

        c.id = id;
        // The name must be non-null; the effective name from name() never is. For example, "  "
        // becomes the id, and " Bob " becomes "Bob".
        c.name = name.isBlank() ? id : name.trim();
        c.group = NpcFormat.emptyToNull(group);
        c.worldName = world;
        c.posX = x;
        c.posY = y;
        c.posZ = z;
        c.rotY = rotY;

        c.attitude = "PASSIVE";

        // Visuals: player-model + admin's skin OR a chosen creature.
        c.isPlayerModel = s.playerModel();

        if (s.playerModel()) {

            // The admin's name becomes the skin. A blank name leaves no skin set.
            c.skinUsername = NpcFormat.emptyToNull(adminName);
        } else {

            // Only one visual is set: the skin for a player model, the creature id otherwise.
            c.entityTypeId = NpcFormat.emptyToNull(s.creature());
        }

        c.scale = 1.0f;
        c.invulnerable = true;
        c.messageSelectionMode = "RANDOM";
        c.fKeyInteractionEnabled = true;

        // The task layer.
        c.movementType = "IDLE";

        switch (s.task()) {

            case SHOP -> {

                // A blank shop field gives a SHOP NPC with no shop id. canCreate does not look at
                // it.
                c.shopId = NpcFormat.emptyToNull(s.shop());
            }

            case BANK -> {

                c.bankingEnabled = true;
            }

            case TALK -> {

                String d = NpcFormat.emptyToNull(s.dialog());

                // With a blank dialog, no dialog list is assigned and the NPC keeps CitizenData's
                // default.
                if (d != null) {

                    CitizenData.ConditionalDialog cd = new CitizenData.ConditionalDialog();

                    cd.dialogId = d;
                    c.dialogs = new ArrayList<>();
                    c.dialogs.add(cd);
                }
            }

            case GUARD -> {

                c.movementType = "PATH";
            }

            case WANDER -> {

                c.movementType = "WANDER";
                // The radius is taken as stored, with no range check. A fresh state uses 5.
                c.movementRadius = s.radius();
            }

            case STAND -> { /* nothing — idle */ }

        }

        return c;
    }

    /**
     * Duplicates {@code source} into a new NPC: every authored behavior/visual/
     * interaction field is inherited from the source; the identity (id/name/group),
     * placement and the source's {@code customSourceFile} are replaced or cleared.
     * The copy always starts visible.
     *
     * <p>The role id of a PATH NPC, and any role starting with {@code KS_Path_},
     * is cleared rather than carried, since it belongs to the original.
     *
     * @param source   the NPC to duplicate; mutated in place and returned.
     * @param id       the resolved id ({@link #id}).
     * @param name     the effective name ({@link #name}); blank = use the id.
     * @param group    the group; blank = ungrouped.
     * @param world    the spawn world.
     * @param x        spawn x.
     * @param y        spawn y.
     * @param z        spawn z.
     * @param relative whether the spawn position is relative.
     * @return the same instance, now describing the copy.
     */
    public static CitizenData copy(CitizenData source, String id, String name, String group, String world, double x,
                                   double y, double z, boolean relative) {

        // The source is changed in place and returned, so a caller that still needs the original
        // NPC must pass an instance it owns and not a shared or cached one.
        source.id = id;
        source.name = name.isBlank() ? id : name.trim();
        source.group = NpcFormat.emptyToNull(group);
        source.worldName = world;
        source.posX = x;
        source.posY = y;
        source.posZ = z;
        source.spawnRelative = relative;
        // The copy starts visible even when the source was hidden.
        source.hideNpc = false;

        // The source file must not be duplicated.
        source.customSourceFile = null;

        // The PATH role belongs to the original id.
        if (source.getMovementType() == CitizenData.MovementType.PATH
                || (source.npcRoleId != null && source.npcRoleId.startsWith("KS_Path_"))) {

            source.npcRoleId = null;
        }

        // Runtime/identity leftovers belong to the source's instance.
        source.spawnedEntityUUID = null;
        source.entityRef = null;
        source.cachedNetworkId = 0;
        source.createdAt = 0;

        return source;
    }

    /**
     * The effective name, group and typed id are never null, because the build steps call isBlank
     * and trim on them.
     */
    private static String nz(String s) {

        return s != null ? s : "";
    }
}
