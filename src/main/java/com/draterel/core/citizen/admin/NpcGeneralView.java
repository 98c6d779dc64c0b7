/*
 * Writes the General tab into one UI command batch: label texts, current values, changed-field
 * dots and action bindings, all read from an NpcDetail and its form. render fills the Identity and
 * Place sections from the detail's view form, hands the live state and the hint list to their own
 * helpers, then fills the File section. Change dots come from the detail's changed checks, while
 * the problem colour comes from the field set in NpcAdminState.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.citizen.CitizenHints;

import java.util.List;

/**
 * The General tab. Five sections top to bottom: Identity (ID, name, languages,
 * group), Place (world, position, the my-position button, the relative switch),
 * In game (live state), Hints (recommendations bound to tabs) and File (name,
 * origin, lock state, last save).
 *
 * The form underneath is NpcForm; this class only projects it onto widgets.
 */
final class NpcGeneralView {

    /**
     * No instances; every member is static.
     */
    private NpcGeneralView() { }

    static void render(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d,
                       NpcEnv env, String savedWhen) {
        // The view form is what the editing admin sees, draft over saved, so the inputs below show
        // unsaved edits.
        NpcForm v = d.view();

        ui.set("#GSecId.Text", NpcText.t("g.identity"));
        ui.set("#GIdTh.Text", NpcText.t("g.id"));
        ui.set("#GIdValue.Text", d.id());
        ui.set("#GIdBtnLabel.Text", NpcText.t("g.change_id"));
        b.action("#GIdBtn", "modal:id");

        ui.set("#GNameTh.Text", NpcText.t("g.name"));
        NpcUi.mark(ui, "#GNameTh", "#GNameDot", d.changed(NpcField.NAME));
        input(ui, b, st, NpcInput.NAME, v.text(NpcField.NAME));
        // With an empty name the input shows the citizen's id as its placeholder.
        ui.set("#TName.PlaceholderText", d.id());

        // The language label counts the entries in the NAMES map, so a map of three translations
        // gives a count of three.
        int own = v.map(NpcField.NAMES).size();
        ui.set("#GLangLabel.Text", NpcText.t("g.languages", own));
        ui.set("#GLangDot.Visible", d.changed(NpcField.NAMES));
        b.action("#GLangBtn", "modal:lang");

        ui.set("#GGroupTh.Text", NpcText.t("g.group"));
        NpcUi.mark(ui, "#GGroupTh", "#GGroupDot", d.changed(NpcField.GROUP));
        input(ui, b, st, NpcInput.GROUP, v.text(NpcField.GROUP));
        ui.set("#TGroup.PlaceholderText", NpcText.t("g.no_group"));

        ui.set("#GSecPlace.Text", NpcText.t("g.place"));
        ui.set("#GWorldTh.Text", NpcText.t("g.world"));
        NpcUi.mark(ui, "#GWorldTh", "#GWorldDot", d.changed(NpcField.WORLD));
        String world = v.text(NpcField.WORLD);
        // A blank world name is shown as "?", and the loaded check below runs on this same,
        // possibly edited, world name.
        ui.set("#GWorldLabel.Text", world.isBlank() ? "?" : world);
        ui.set("#GWorldSub.Text", NpcText.t(env.worldLoaded(world) ? "g.loaded" : "g.not_loaded"));
        b.action("#GWorldBtn", "pick:world");

        ui.set("#GPosTh.Text", NpcText.t("g.position"));
        // One dot covers all three axes: it lights when any of X, Y or Z differs from the saved
        // row.
        NpcUi.mark(ui, "#GPosTh", "#GPosDot", d.anyChanged(NpcField.POS_X, NpcField.POS_Y, NpcField.POS_Z));
        // This runs after mark, so its colour is the later write to the position header in this
        // batch.
        problemMark(ui, st, "#GPosTh", NpcField.POS_X, NpcField.POS_Y, NpcField.POS_Z);
        input(ui, b, st, NpcInput.X, v.text(NpcField.POS_X));
        input(ui, b, st, NpcInput.Y, v.text(NpcField.POS_Y));
        input(ui, b, st, NpcInput.Z, v.text(NpcField.POS_Z));
        ui.set("#GMyPosLabel.Text", NpcText.t("g.my_position"));
        b.action("#GMyPosBtn", "mypos");

        NpcUi.toggle(ui, "#GRel", v.bool(NpcField.RELATIVE),
                NpcText.t("g.relative"), NpcText.t("g.relative_sub"), d.changed(NpcField.RELATIVE));
        b.action("#GRelBtn", "tg:RELATIVE");
        ui.set("#GPlaceNote.Text", NpcText.t("g.place_note"));

        live(ui, d, env);
        hints(ui, b, st, d.hints());

        ui.set("#GSecFile.Text", NpcText.t("g.file"));
        ui.set("#GFile0K.Text", NpcText.t("g.file_name"));
        ui.set("#GFile0V.Text", d.file());
        // A locked file name is drawn in the same colour that problemMark uses for validation
        // problems.
        ui.set("#GFile0V.Style.TextColor", d.locked() ? "#f18da0ff" : "#c9c4baff");
        ui.set("#GFile1K.Text", NpcText.t("g.origin"));
        ui.set("#GFile1V.Text", NpcText.t(d.base() ? "g.origin_base" : "g.origin_custom"));
        ui.set("#GFile2K.Text", NpcText.t("g.last_saved"));
        // A null save time shows the "unknown" text instead.
        ui.set("#GFile2V.Text", savedWhen != null ? savedWhen : NpcText.t("g.unknown"));
        ui.set("#GFileNote.Text", NpcText.t("g.backup_note"));
    }

    private static void live(UICommandBuilder ui, NpcDetail d, NpcEnv env) {
        ui.set("#GSecLive.Text", NpcText.t("g.in_game"));
        String label, color, dot, where;
        // ON, HIDDEN and any other state each pick a label, colour, dot texture and location line.
        switch (d.state()) {
            case ON -> {
                label = NpcText.t("state.on");
                color = "#43c98bff";
                dot = "Pages/CoreAdmin/hub-dot-ok.png";
                // The live section reads the saved world, not the edited one. A distance of 12.6
                // is rounded to 13 for the near text.
                String w = d.saved().text(NpcField.WORLD);
                where = d.distance() != null
                        ? NpcText.t("g.where_near", w, Math.round(d.distance()))
                        : NpcText.t("g.where", w);
            }
            case HIDDEN -> {
                label = NpcText.t("state.hidden");
                color = "#6fa8f5ff";
                dot = "Pages/CitizenAdmin/npc-dot-blue.png";
                where = NpcText.t("g.where_hidden");
            }
            // Every state other than ON and HIDDEN is shown as not spawned, with the location line
            // chosen by whether the world is loaded.
            default -> {
                label = NpcText.t("state.not_spawned");
                color = "#938f86ff";
                dot = "Pages/CoreAdmin/hub-dot-off.png";
                where = NpcText.t(d.worldLoaded() ? "g.where_chunk" : "g.where_no_world");
            }
        }
        ui.set("#GLiveLabel.Text", label);
        ui.set("#GLiveLabel.Style.TextColor", color);
        ui.set("#GLiveWhere.Text", where);
        NpcUi.texture(ui, "#GLiveDot", dot);
        ui.set("#GLiveNote.Text", d.worldLoaded()
                ? NpcText.t("g.live_note")
                : NpcText.t("g.live_no_world", d.saved().text(NpcField.WORLD)));
    }

    private static void hints(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, List<CitizenHints.Hint> hints) {
        ui.set("#GSecHints.Text", NpcText.t("g.hints"));
        ui.set("#GHintCount.Text", String.valueOf(hints.size()));
        // The list is cleared before appending so a re-render does not stack rows. Each row's
        // selector uses its append index, so the third hint is addressed as "#GHintList[2]".
        ui.clear("#GHintList");
        for (int i = 0; i < hints.size(); i++) {
            CitizenHints.Hint h = hints.get(i);
            NpcTab tab = tabOf(h.tab());
            String r = "#GHintList[" + i + "]";
            ui.append("#GHintList", "Pages/CitizenAdmin/NpcAdminHint.ui");
            ui.set(r + " #HintText.Text", NpcText.key(h.key(), h.args()));
            // A hint bound to the tab already open says "here" instead of naming a tab; its go
            // button is still bound.
            ui.set(r + " #HintGoLabel.Text", tab == st.tab ? NpcText.t("g.here") : NpcText.t("tab." + tabKey(tab)));
            b.action(r + " #HintGo", "tab:" + tab.id());
        }
        // The no-hints row is shown only when the list is empty.
        ui.set("#GHintNone.Visible", hints.isEmpty());
        ui.set("#GHintNone.Text", NpcText.t("g.no_hints"));
    }

    /** A hint's tab, mapped onto the editor's tabs; anything else goes to General. */
    static NpcTab tabOf(CitizenHints.Tab t) {
        // BEHAVIOUR, TALK and REACTIONS map to their editor tabs, and every other hint tab falls
        // back to GENERAL.
        return switch (t) {
            case BEHAVIOUR -> NpcTab.BEHAVIOR;
            case TALK -> NpcTab.TALK;
            case REACTIONS -> NpcTab.REACT;
            default -> NpcTab.GENERAL;
        };
    }

    /** The text key suffix for a tab's label. */
    static String tabKey(NpcTab t) {
        // LOOK, BEHAVIOR, TALK and REACT have their own keys, and GENERAL or any other tab uses
        // "general".
        return switch (t) {
            case LOOK -> "look";
            case BEHAVIOR -> "behavior";
            case TALK -> "talk";
            case REACT -> "react";
            default -> "general";
        };
    }

    // ---- shared widget helpers --------------------------------------------

    /**
     * Bind an input and, when {@code st.pushInputs} is set, write its value in
     * the same command batch (an empty string for null).
     */
    static void input(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcInput in, String value) {
        b.input(in);
        // When pushInputs is off, the input is only bound and no value is written.
        if (st.pushInputs) {
            ui.set(in.selector() + ".Value", value != null ? value : "");
        }
    }

    /** Paint the problem colour on a column header (a validation mark). */
    static void problemMark(UICommandBuilder ui, NpcAdminState st, String thId, NpcField... fields) {
        // The first field found in the problem set colours the header and stops the loop. If none
        // matches, nothing is written, so this never resets a colour.
        for (NpcField f : fields) {
            if (st.problems.contains(f)) {
                ui.set(thId + ".Style.TextColor", "#f18da0ff");
                return;
            }
        }
    }
}
