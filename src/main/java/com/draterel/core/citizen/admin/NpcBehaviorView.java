/*
 * Fills the Behavior tab of the NPC admin page from one NpcDetail: render reads the draft view,
 * writes labels, pill selections and visibility through the UICommandBuilder, and binds each
 * clickable element to an action string through the Binder. The radius box and the path settings
 * appear only for the movement mode they belong to. Preset rows and path-shape pills are measured
 * against COLUMN_WIDTH to decide which template slots or which wrapped variant they occupy. The
 * waypoint list compares the draft path with the saved one point by point. The live section reads
 * the running entity through CitizenService and falls back to a single state row when there is no
 * entity or the read fails.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Behavior" tab: presets, movement mode, rotation, role override, waypoint path and live entity data.
 */
final class NpcBehaviorView {

    /** The behavior column's content width. */
    static final int COLUMN_WIDTH = 362;
    /** The preset keys per row, in display order; each is also a translation-key suffix. */
    static final String[][] PRESET_ROWS = {
            { "stand", "silent", "patrol" },
            { "w2", "w5", "w10", "w15" }};

    /** The ids the two preset rows are stamped with in the template. */
    private static final String[] PRESET_ROW_IDS = { "A", "B" };
    /** Each preset row's slot counts per template line. */
    private static final int[][] PRESET_SLOTS = { { 3, 2 }, { 4, 3 } };
    /** The gap between two preset pills. */
    private static final int PRESET_GAP = 5;
    /** The gap between the two path-shape pills. */
    private static final int SHAPE_GAP = 6;
    /** The space reserved beside the path title for its "changed" dot. */
    private static final int TITLE_DOT = 12;
    /** The space reserved for the shape "changed" dot. */
    private static final int SHAPE_DOT = 9;

    /** The movement modes, in display order. */
    private static final String[] MOVES = { "IDLE", "WANDER", "PATH" };
    /** The selectable wander radii, in display order. */
    private static final int[] RADII = { 2, 5, 10, 15 };

    private NpcBehaviorView() {}

    /**
     * Every conditional box gets its Visible flag written on every call, whether it is shown or
     * not, so a box left over from an earlier render is hidden again; "changed" dots come from the
     * detail's comparison of view against saved.
     */
    static void render(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d,
                       NpcEnv env, CitizenService svc) {
        NpcForm v = d.view();

        // Named presets.
        ui.set("#VSecPreset.Text", NpcText.t("v.preset"));
        ui.set("#VPresetNote.Text", NpcText.t("v.preset_note"));
        // Each preset row is laid out on its own; the row index picks its keys, its template id
        // and its slot counts.
        for (int r = 0; r < PRESET_ROWS.length; r++) presetRow(ui, b, v, r);

        // Movement mode.
        ui.set("#VSecMove.Text", NpcText.t("v.movement"));
        ui.set("#VMoveDot.Visible", d.changed(NpcField.MOVE));
        // The mode text is matched exactly against MOVES, so an unknown value selects no pill and
        // hides both the radius box and the path box.
        String move = v.text(NpcField.MOVE);
        for (int i = 0; i < MOVES.length; i++) {
            NpcUi.pill(ui, "#VMove" + i, NpcText.t("move." + MOVES[i].toLowerCase()), MOVES[i].equals(move));
            b.action("#VMove" + i, "seg:move:" + MOVES[i]);
        }

        // Wander radius, shown only in WANDER.
        boolean wander = "WANDER".equals(move);
        boolean path = "PATH".equals(move);
        // The box is hidden before the branch, so switching away from WANDER clears it; its
        // contents are only written while it shows.
        ui.set("#VRadiusBox.Visible", wander);
        if (wander) {
            ui.set("#VRadTh.Text", NpcText.t("v.radius"));
            NpcUi.mark(ui, "#VRadTh", "#VRadDot", d.changed(NpcField.RADIUS));
            for (int i = 0; i < RADII.length; i++) {
                // A pill is selected only on an exact match, so a stored radius of 7 selects none
                // of the four.
                NpcUi.pill(ui, "#VRad" + i, String.valueOf(RADII[i]), v.integer(NpcField.RADIUS) == RADII[i]);
                b.action("#VRad" + i, "seg:radius:" + RADII[i]);
            }
            ui.set("#VRadNote.Text", NpcText.t("v.radius_note"));
        }

        // Waypoint movement settings, shown only in PATH.
        ui.set("#VPathBox.Visible", path);
        if (path) {
            ui.set("#VSpeedTh.Text", NpcText.t("v.speed"));
            NpcUi.mark(ui, "#VSpeedTh", "#VSpeedDot", d.changed(NpcField.SPEED));
            // Besides the changed dot, the header is flagged when the admin state holds a problem
            // for this field.
            NpcGeneralView.problemMark(ui, st, "#VSpeedTh", NpcField.SPEED);
            ui.set("#VPauseTh.Text", NpcText.t("v.pause"));
            NpcUi.mark(ui, "#VPauseTh", "#VPauseDot", d.changed(NpcField.WP_PAUSE));
            NpcGeneralView.problemMark(ui, st, "#VPauseTh", NpcField.WP_PAUSE);
            ui.set("#VPauseNew.Text", NpcText.t("v.new"));
            NpcGeneralView.input(ui, b, st, NpcInput.SPEED, v.text(NpcField.SPEED));
            NpcGeneralView.input(ui, b, st, NpcInput.WP_PAUSE, v.text(NpcField.WP_PAUSE));
            ui.set("#VPathNote.Text", NpcText.t("v.path_note"));
        }

        // Rotation.
        NpcUi.toggle(ui, "#VRotate", v.bool(NpcField.ROTATE), NpcText.t("v.rotate"),
                NpcText.t("v.rotate_sub"), d.changed(NpcField.ROTATE));
        b.action("#VRotateBtn", "tg:ROTATE");

        // Role override.
        ui.set("#VSecRole.Text", NpcText.t("v.role"));
        // One dot covers both role fields, lit when either the auto/fixed choice or the role name
        // differs from saved.
        ui.set("#VRoleDot.Visible", d.anyChanged(NpcField.ROLE_FIXED, NpcField.ROLE));
        boolean fixed = v.bool(NpcField.ROLE_FIXED);
        NpcUi.pill(ui, "#VRole0", NpcText.t("v.role_auto"), !fixed);
        NpcUi.pill(ui, "#VRole1", NpcText.t("v.role_fixed"), fixed);
        b.action("#VRole0", "seg:role:auto");
        b.action("#VRole1", "seg:role:fixed");
        ui.set("#VRoleFixedBox.Visible", fixed);
        if (fixed) {
            ui.set("#VRoleLabel.Text",
                    v.text(NpcField.ROLE).isBlank() ? NpcText.t("l.choose") : v.text(NpcField.ROLE));
            b.action("#VRoleBtn", "pick:role");
        }
        // The role actually in effect.
        String eff = NpcRoles.effective(v, d.id());
        NpcRoles.Description desc = NpcRoles.describe(eff);
        ui.set("#VEffRole.Text", eff);
        ui.set("#VEffDesc.Text", NpcText.t("role." + desc.key(), desc.arg()));
        ui.set("#VEffNote.Text", NpcText.t("v.role_note"));

        // Waypoint path.
        path(ui, b, st, d, path, env.comma);

        // Live data, read off the entity right now.
        live(ui, b, d, env, svc);
    }

    /** Whether the path title and the two shape pills, with their dots, no longer fit on one line. */
    static boolean shapesWrap(int titleWidth, int loopWidth, int lineWidth) {
        // Sums the title, its dot, both pills, the gap and the shape dot; for example 200 + 12 +
        // 60 + 6 + 70 + 9 = 357 fits in 362, while a 210-wide title gives 367 and wraps.
        return titleWidth + TITLE_DOT + loopWidth + SHAPE_GAP + lineWidth + SHAPE_DOT > COLUMN_WIDTH;
    }

    /** The slots the pills of the given widths land on in the given preset row. */
    static int[] presetSlots(int row, List<Integer> widths) {
        // Returns one slot index per label, in label order; presetRow treats a negative index as a
        // label that fits no slot.
        return RowFit.slots(widths, COLUMN_WIDTH, PRESET_GAP, PRESET_SLOTS[row]);
    }

    /** One row of the preset strip: labels are measured and placed into the row's slots; a preset that
     *  fits no slot is hidden, and the second line shows only when it is used. */
    private static void presetRow(UICommandBuilder ui, NpcUi.Binder b, NpcForm v, int row) {
        String[] keys = PRESET_ROWS[row];
        String prefix = "#VPre" + PRESET_ROW_IDS[row];
        int[] rowSlots = PRESET_SLOTS[row];
        List<String> labels = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String key : keys) {
            String label = NpcText.t("preset." + key);
            labels.add(label);
            widths.add(NpcUi.pillWidth(label, 70));
        }
        int[] slots = presetSlots(row, widths);
        // Slots no preset landed on are hidden.
        boolean[] used = new boolean[rowSlots[0] + rowSlots[1]];
        for (int i = 0; i < keys.length; i++) {
            NpcPresets.Preset p = NpcPresets.find(keys[i]);
            // A key with no matching preset is skipped like one that did not fit, so its slot
            // stays unused and hidden.
            if (slots[i] < 0 || p == null) continue;
            used[slots[i]] = true;
            String id = prefix + slots[i];
            ui.set(id + ".Visible", true);
            NpcUi.pill(ui, id, labels.get(i), NpcPresets.matches(p, v));
            // Each pill is sized to its measured width at height 26, matching the width used for
            // slot placement.
            NpcUi.size(ui, id, widths.get(i), 26);
            b.action(id, "preset:" + p.key());
        }
        for (int s = 0; s < used.length; s++) {
            if (!used[s]) ui.set(prefix + s + ".Visible", false);
        }
        // The second template line shows only when the placement spilled past the first.
        ui.set("#VPreRow" + PRESET_ROW_IDS[row] + "1.Visible", RowFit.rowsUsed(slots, rowSlots) > 1);
    }

    private static void path(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d,
                             boolean path, boolean comma) {
        // Exactly one of the two boxes is shown; outside PATH only the explanatory title and note
        // are written.
        ui.set("#VWayBox.Visible", path);
        ui.set("#VNoWayBox.Visible", !path);
        if (!path) {
            ui.set("#VNoWayTitle.Text", NpcText.t("v.path"));
            ui.set("#VNoWayNote.Text", NpcText.t("v.no_path_note"));
            return;
        }

        NpcForm v = d.view();
        List<NpcForm.Waypoint> wps = v.list(NpcField.WAYPOINTS);
        List<NpcForm.Waypoint> saved = d.saved().list(NpcField.WAYPOINTS);
        String title = NpcText.t("v.path_count", wps.size());
        ui.set("#VWayTitle.Text", title);
        ui.set("#VWpDot.Visible", d.changed(NpcField.WAYPOINTS));

        String shape = v.text(NpcField.SHAPE);
        // Loop is selected unless the shape is LINE.
        String loop = NpcText.t("v.loop");
        String line = NpcText.t("v.line");
        int loopW = NpcUi.pillWidth(loop, 70);
        int lineW = NpcUi.pillWidth(line, 90);
        // When the line is too wide the pills move to the wrapped ids #VShape2 and #VShape3, and
        // the changed dot moves with them to #VShapeDot2.
        boolean wrap = shapesWrap(NpcUi.capsWidth(title, 9, 3.0f), loopW, lineW);
        String loopId = wrap ? "#VShape2" : "#VShape0";
        String lineId = wrap ? "#VShape3" : "#VShape1";
        ui.set("#VShape0.Visible", !wrap);
        ui.set("#VShape1.Visible", !wrap);
        ui.set("#VShapeWrap.Visible", wrap);
        // Any shape other than LINE, including blank, shows Loop as selected.
        NpcUi.pill(ui, loopId, loop, !"LINE".equals(shape));
        NpcUi.pill(ui, lineId, line, "LINE".equals(shape));
        NpcUi.size(ui, loopId, loopW, 24);
        NpcUi.size(ui, lineId, lineW, 24);
        boolean shapeChanged = d.changed(NpcField.SHAPE);
        ui.set("#VShapeDot.Visible", !wrap && shapeChanged);
        ui.set("#VShapeDot2.Visible", wrap && shapeChanged);
        b.action(loopId, "seg:shape:LOOP");
        b.action(lineId, "seg:shape:LINE");

        // List. Points that differ from the saved path are marked new.
        ui.clear("#VWpList");
        for (int i = 0; i < wps.size(); i++) {
            NpcForm.Waypoint w = wps.get(i);
            String r = "#VWpList[" + i + "]";
            ui.append("#VWpList", "Pages/CitizenAdmin/NpcAdminWp.ui");
            ui.set(r + " #WpNo.Text", String.valueOf(i + 1));
            ui.set(r + " #WpText.Text", NpcFormat.coord(w.x(), comma) + " \u00b7 "
                    + NpcFormat.coord(w.y(), comma) + " \u00b7 " + NpcFormat.coord(w.z(), comma));
            // Compared by position, so a point counts as new past the saved length or when it
            // differs at the same index; with saved [A, B, C] and draft [B, C], both remaining
            // points are marked new.
            boolean isNew = i >= saved.size() || !saved.get(i).equals(w);
            ui.set(r + " #WpNew.Visible", isNew);
            if (isNew) ui.set(r + " #WpNewLabel.Text", NpcText.t("v.wp_new"));
            // The delete action carries the list index, which refers to the list as shown in this
            // render.
            b.action(r + " #WpDel", "wpdel:" + i);
        }
        // The warning shows for an empty or single-point path.
        ui.set("#VWpWarn.Visible", wps.size() < 2);
        ui.set("#VWpWarnText.Text", NpcText.t("v.path_warn"));

        ui.set("#VWpAdd.Text", NpcText.t("v.wp_here"));
        b.action("#VWpAdd", "wpadd");

        // Recording is disabled while the detail carries a refusal, and its action is bound only
        // when enabled; the label switches to the save-and-record text when the draft has changes.
        boolean canRecord = !d.locked();
        NpcUi.button(ui, "#VWpRec", NpcText.t(d.dirty() ? "v.save_record" : "v.record"), canRecord);
        if (canRecord) b.action("#VWpRec", "wprecord");

        ui.set("#VWpClearLabel.Text", NpcText.t("v.wp_clear"));
        b.action("#VWpClear", "wpask");
        // The clear button sends "wpask" and the confirmation is drawn from the admin state's
        // flag; "wpclear" confirms and "wpaskno" cancels.
        ui.set("#VWpAsk.Visible", st.askClearWaypoints);
        if (st.askClearWaypoints) {
            ui.set("#VWpAskText.Text", NpcText.t("v.wp_clear_ask", wps.size()));
            ui.set("#VWpAskNoLabel.Text", NpcText.t("cancel"));
            ui.set("#VWpAskYes.Text", NpcText.t("v.wp_clear_yes"));
            b.action("#VWpAskNo", "wpaskno");
            b.action("#VWpAskYes", "wpclear");
        }
        ui.set("#VWpNote.Text", NpcText.t("v.record_note"));
    }

    private static void live(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d,
                             NpcEnv env, CitizenService svc) {
        ui.set("#VSecLive.Text", NpcText.t("v.live"));
        ui.set("#VLiveRefreshLabel.Text", NpcText.t("v.refresh"));
        b.action("#VLiveRefresh", "liverefresh");

        List<String[]> rows = liveRows(d, env, svc);
        // The template has eight fixed live slots; liveRows yields at most eight rows, and unused
        // slots are hidden.
        for (int i = 0; i < 8; i++) {
            boolean has = i < rows.size();
            ui.set("#VLive" + i + ".Visible", has);
            if (has) {
                ui.set("#VLive" + i + "K.Text", rows.get(i)[0]);
                ui.set("#VLive" + i + "V.Text", rows.get(i)[1]);
            }
        }

        // The role that is actually running; it can differ from the one in effect.
        String effective = NpcRoles.effective(d.view(), d.id());
        // Without live data the running role falls back to the effective one, so the note then
        // reports a single role.
        String running = d.live() != null ? d.live().resolveRoleName() : effective;
        String note;
        // Checks run in order: not ON, then running outside this environment, then whether the
        // running role matches the effective one.
        if (d.state() != NpcListModel.State.ON) note = NpcText.t("v.live_off");
        else if (!env.liveHere(d.live())) note = NpcText.t("v.live_elsewhere");
        else if (running.equals(effective)) note = NpcText.t("v.live_role", running);
        else note = NpcText.t("v.live_role_after", running, effective);
        ui.set("#VLiveNote.Text", note);
    }

    /** The rows of the live section, each a key and the value read off the running entity. */
    private static List<String[]> liveRows(NpcDetail d, NpcEnv env, CitizenService svc) {
        List<String[]> rows = new ArrayList<>();
        CitizenData c = d.live();
        // Any case without a usable entity gives one state row; only HIDDEN reads as hidden, every
        // other state, including ON with the entity elsewhere, reads as not spawned.
        if (c == null || d.state() != NpcListModel.State.ON || !env.liveHere(c)) {
            rows.add(new String[] { NpcText.t("v.k_state"),
                    NpcText.t(d.state() == NpcListModel.State.HIDDEN ? "state.hidden" : "state.not_spawned") });
            return rows;
        }
        try {
            // A missing entity or one without a role yields a single "unknown" state row.
            NPCEntity npc = svc.getNpcEntity(c.id);
            Role role = npc == null ? null : npc.getRole();
            if (role == null) {
                rows.add(new String[] { NpcText.t("v.k_state"), NpcText.t("v.unknown") });
                return rows;
            }
            // The state component is read from the entity itself.
            Ref<EntityStore> ref = c.entityRef;
            // The state component is read only from a present, valid reference; otherwise state
            // shows unknown and busy shows a dash.
            StateSupport ss = ref != null && ref.isValid()
                    ? ref.getStore().getComponent(ref, StateSupport.getComponentType()) : null;
            rows.add(new String[] { NpcText.t("v.k_state"),
                    ss != null ? ss.getStateName() : NpcText.t("v.unknown") });
            rows.add(new String[] { NpcText.t("v.k_busy"),
                    ss != null ? NpcText.t(ss.isInBusyState() ? "yes" : "no") : "—" });
            MotionController mc = role.getActiveMotionController();
            rows.add(new String[] { NpcText.t("v.k_motion"), mc != null ? mc.getType() : "—" });
            rows.add(new String[] { NpcText.t("v.k_health"), String.valueOf(role.getInitialMaxHealth()) });
            // Inertia and collision radius are shown with two decimals, using a comma separator
            // when the environment asks for one.
            rows.add(new String[] { NpcText.t("v.k_inertia"), NpcFormat.fixed(role.getInertia(), 2, env.comma) });
            rows.add(new String[] { NpcText.t("v.k_invulnerable"),
                    NpcText.t(role.isInvulnerable() ? "yes" : "no") });
            rows.add(new String[] { NpcText.t("v.k_collision"),
                    NpcFormat.fixed(role.getCollisionRadius(), 2, env.comma) });
            String drop = role.getDropListId();
            rows.add(new String[] { NpcText.t("v.k_drops"), drop != null ? drop : "—" });
        } catch (Exception e) {
            // A failing read must never take the page with it.
            rows.clear();
            rows.add(new String[] { NpcText.t("v.k_state"), NpcText.t("v.unknown") });
        }
        return rows;
    }
}
