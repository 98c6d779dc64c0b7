/*
 * Paints the reactions tab of the NPC editor into a UICommandBuilder and binds string action ids
 * through the binder. render fills four sections in order: animations, damage and death, nearby
 * reactions, then the per-kind counts. Lists are rebuilt each time by clearing the container and
 * appending one row template per entry, so row i of the UI always matches entry i of the form
 * list, and row actions carry that index (for example "animedit:2"). Open editors come from
 * NpcAdminState: a non-null anim or react editor shows its inline panel, and an editor index below
 * zero means a new entry.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations, damage and death behaviour, nearby reactions and file-only entry counts of the NPC editor,
 * with the animation, death command and reaction editors. Paints the given state and binds the actions.
 */
final class NpcReactView {

    private NpcReactView() {}

    /**
     * Keys for the count rows; position i pairs with d.fileOnly()[i] and the #RFile{i} widgets, so
     * fileOnly() must hold at least as many entries as this array.
     */
    private static final String[] FILE_ONLY = {"schedule", "beacons", "emotes", "looks", "map_menu"};

    static void render(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d, NpcEnv env) {
        animations(ui, b, st, d, env);
        death(ui, b, st, d, env.mayConsole);
        proximity(ui, b, st, d, env);

        ui.set("#RSecFile.Text", NpcText.t("r.file_only"));
        for (int i = 0; i < FILE_ONLY.length; i++) {
            int n = d.fileOnly()[i];
            ui.set("#RFile" + i + "K.Text", NpcText.t("r.fo." + FILE_ONLY[i]));
            // A zero count shows "r.none" in the dimmed colour; for example n = 3 shows the
            // "r.entries" count text for 3 in the normal colour.
            ui.set("#RFile" + i + "V.Text", n == 0 ? NpcText.t("r.none") : NpcText.count("r.entries", n));
            ui.set("#RFile" + i + "V.Style.TextColor", n == 0 ? "#5f6470ff" : "#c9c4baff");
        }
        ui.set("#RFileNote.Text", NpcText.t("r.file_note"));
    }

    private static void animations(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d, NpcEnv env) {
        List<NpcForm.Animation> anims = d.view().list(NpcField.ANIMS);

        ui.set("#RSecAnim.Text", NpcText.t("r.animations"));
        ui.set("#RAnimDot.Visible", d.changed(NpcField.ANIMS));
        // The cap of 8 is written out here and again in canAdd, so the two must change together.
        ui.set("#RAnimCount.Text", anims.size() + "/8");

        boolean canAdd = anims.size() < 8;
        ui.set("#RAnimAddLabel.Text", NpcText.t("r.add_anim"));
        // At the cap no action is bound, so the add button stays on screen but does nothing.
        if (canAdd) b.action("#RAnimAdd", "animnew");

        ui.clear("#RAnimList");
        for (int i = 0; i < anims.size(); i++) {
            NpcForm.Animation a = anims.get(i);
            String r = "#RAnimList[" + i + "]";
            ui.append("#RAnimList", "Pages/CitizenAdmin/NpcAdminRich.ui");

            // The trigger is lowercased to build the text key, with the raw trigger passed as the
            // orElse fallback.
            ui.set(r + " #RiKind.Text", NpcText.orElse("trigger." + a.trigger().toLowerCase(), a.trigger()));
            ui.set(r + " #RiMain.Text", a.name().isBlank() ? "?" : a.name());
            ui.set(r + " #RiDetail.Text", animDetail(a, env.comma));
            // Animation rows never carry the console badge.
            ui.set(r + " #RiCon.Visible", false);

            // A new-entry editor has a negative index, so it highlights no row.
            rich(ui, r, st.anim != null && st.anim.index() == i);

            ui.set(r + " #RiEditLabel.Text", NpcText.t("change"));
            b.action(r + " #RiEdit", "animedit:" + i);
            b.action(r + " #RiDel", "animdel:" + i);
        }
        // The empty note is hidden while an editor is open, so a new animation being drafted does
        // not sit beside "no animations".
        ui.set("#RAnimNone.Visible", anims.isEmpty() && st.anim == null);
        ui.set("#RAnimNone.Text", NpcText.t("r.no_anims"));

        NpcEditors.AnimEdit e = st.anim;
        ui.set("#RAnimEd.Visible", e != null);
        // With no editor open, the panel is hidden and none of its actions are bound.
        if (e == null) return;

        // The title is 1-based: editor index 0 shows "r.anim_edit" with 1.
        ui.set("#RAeTitle.Text", e.index() < 0
                ? NpcText.t("r.anim_new") : NpcText.t("r.anim_edit", e.index() + 1));

        ui.set("#RAeTrigTh.Text", NpcText.t("r.trigger"));
        for (int i = 0; i < NpcEditors.TRIGGERS.size(); i++) {
            String t = NpcEditors.TRIGGERS.get(i);
            // A pill is selected when its trigger string equals the editor's trigger; the bound
            // action carries the trigger name.
            NpcUi.pill(ui, "#RAeT" + i, NpcText.t("trigger." + t.toLowerCase()), t.equals(e.trigger()));
            b.action("#RAeT" + i, "ae:trig:" + t);
        }

        ui.set("#RAeAnimTh.Text", NpcText.t("r.animation"));
        ui.set("#RAeAnimLabel.Text", e.anim().isBlank() ? NpcText.t("l.choose") : e.anim());
        b.action("#RAeAnimBtn", "pick:anim");

        boolean timed = e.timed();
        boolean prox = e.proximity();
        ui.set("#RAeNumThBox.Visible", timed || prox);
        // When both timed and proximity are set, both inputs show but the shared header uses the
        // timed wording "r.every".
        ui.set("#RAeNumTh.Text", NpcText.t(timed ? "r.every" : "r.up_to"));
        ui.set("#RAeIntervalBox.Visible", timed);
        ui.set("#RAeRangeBox.Visible", prox);
        if (timed) NpcGeneralView.input(ui, b, st, NpcInput.AE_INTERVAL, e.interval());
        if (prox) NpcGeneralView.input(ui, b, st, NpcInput.AE_RANGE, e.range());

        ui.set("#RAeSlotTh.Text", NpcText.t("r.layer"));
        for (int i = 0; i < NpcEditors.SLOTS.size(); i++) {
            // Layers are chosen by index, so the action carries the number and selection compares
            // e.slot() with i.
            NpcUi.pill(ui, "#RAeS" + i, NpcText.t("layer." + NpcEditors.SLOTS.get(i)), e.slot() == i);
            b.action("#RAeS" + i, "ae:slot:" + i);
        }

        ui.set("#RAeStopOn.Visible", e.stop());
        ui.set("#RAeStopOff.Visible", !e.stop());
        ui.set("#RAeStopTitle.Text", NpcText.t("r.stops_after"));
        b.action("#RAeStopBtn", "ae:stop");
        // The stop-time input is bound whether or not stopping is on; only the follow-up animation
        // picker below depends on e.stop().
        NpcGeneralView.input(ui, b, st, NpcInput.AE_STOP, e.stopTime());

        ui.set("#RAeAfterBox.Visible", e.stop());
        if (e.stop()) {
            ui.set("#RAeAfterTh.Text", NpcText.t("r.after"));
            ui.set("#RAeAfterLabel.Text", e.stopAnim().isBlank() ? NpcText.t("r.after_none") : e.stopAnim());
            b.action("#RAeAfterBtn", "pick:stop_anim");
        }

        ui.set("#RAeProblem.Visible", st.animProblem != null);
        if (st.animProblem != null) {
            // The problem is stored as a key suffix and shown through the "invalid." text.
            ui.set("#RAeProblem.Text", NpcText.t("invalid." + st.animProblem));
        }

        ui.set("#RAeCancelLabel.Text", NpcText.t("cancel"));
        ui.set("#RAeOk.Text", NpcText.t("apply"));
        b.action("#RAeCancel", "ae:cancel");
        b.action("#RAeOk", "ae:ok");
    }

    static String animDetail(NpcForm.Animation a, boolean comma) {
        List<String> parts = new ArrayList<>();
        // Clamps a stored slot into the SLOTS range before the lookup; with three layers, slot 5
        // becomes 2 and slot -1 becomes 0.
        int slot = Math.max(0, Math.min(NpcEditors.SLOTS.size() - 1, a.slot()));
        parts.add(NpcText.t("layer." + NpcEditors.SLOTS.get(slot)));
        // Both timed triggers show the interval, formatted with no decimals.
        if ("TIMED".equals(a.trigger()) || "TIMED_RANDOM".equals(a.trigger())) {
            parts.add(NpcText.t("r.d_every", NpcFormat.fixed(a.interval(), 0, comma)));
        }
        if ("PROXIMITY".equals(a.trigger())) {
            parts.add(NpcText.t("r.d_range", NpcFormat.fixed(a.range(), 0, comma)));
        }
        if (a.stop()) parts.add(NpcText.t("r.d_stop", NpcFormat.fixed(a.stopTime(), 0, comma)));
        // The layer always comes first; for example a timed, stopping animation yields layer,
        // interval and stop parts joined by " · ".
        return String.join(" · ", parts);
    }

    private static void death(UICommandBuilder ui, NpcUi.Binder b,
                              NpcAdminState st, NpcDetail d, boolean mayConsole) {
        NpcForm v = d.view();

        ui.set("#RSecDeath.Text", NpcText.t("r.damage_death"));
        NpcUi.toggle(ui, "#RDmg", v.bool(NpcField.DAMAGE), NpcText.t("r.takes_damage"),
                NpcText.t("r.takes_damage_sub"), d.changed(NpcField.DAMAGE));
        // The toggle action names the field constant, so it must match NpcField.DAMAGE.
        b.action("#RDmgBtn", "tg:DAMAGE");

        NpcUi.toggle(ui, "#RRespawn", v.bool(NpcField.RESPAWN), NpcText.t("r.returns"),
                NpcText.t("r.returns_sub"), d.anyChanged(NpcField.RESPAWN, NpcField.RESPAWN_DELAY));
        NpcGeneralView.problemMark(ui, st, "#RRespawnTitle", NpcField.RESPAWN_DELAY);
        b.action("#RRespawnBtn", "tg:RESPAWN");
        // The delay input is bound even when respawn is off.
        NpcGeneralView.input(ui, b, st, NpcInput.DELAY, v.text(NpcField.RESPAWN_DELAY));

        List<String> cmds = v.list(NpcField.DEATH_CMDS);
        ui.set("#RDcTh.Text", NpcText.t("r.death_commands"));
        NpcUi.mark(ui, "#RDcTh", "#RDcDot", d.changed(NpcField.DEATH_CMDS));
        ui.set("#RDcCount.Text", cmds.size() + "/" + NpcEditors.MAX_DEATH);

        ui.clear("#RDcList");
        for (int i = 0; i < cmds.size(); i++) {
            String r = "#RDcList[" + i + "]";
            ui.append("#RDcList", "Pages/CitizenAdmin/NpcAdminLine.ui");
            // Every death command runs from the console, so each row shows the badge.
            ui.set(r + " #LnCon.Visible", true);
            ui.set(r + " #LnConLabel.Text", NpcText.t("console"));
            ui.set(r + " #LnText.Text", cmds.get(i));
            // st.deathLine is read without a null check here and below, so it must always be set.
            NpcTalkView.editing(ui, r, st.deathLine.index() == i);
            ui.set(r + " #LnEditLabel.Text", NpcText.t("change"));
            b.action(r + " #LnEdit", "dcedit:" + i);
            b.action(r + " #LnDel", "dcdel:" + i);
        }
        ui.set("#RDcNone.Visible", cmds.isEmpty());
        ui.set("#RDcNone.Text", NpcText.t("r.no_death"));

        NpcEditors.Line line = st.deathLine;
        // Full only blocks adding: at MAX_DEATH commands an open edit can still be applied, since
        // it replaces a line rather than adding one.
        boolean full = !line.editing() && cmds.size() >= NpcEditors.MAX_DEATH;
        ui.set("#RDcEditTh.Visible", line.editing());
        if (line.editing()) {
            ui.set("#RDcEditTh.Text", NpcText.t("r.death_edit", line.index() + 1));
        }
        // One input serves both adding and editing; its text comes from the line editor.
        NpcGeneralView.input(ui, b, st, NpcInput.DEATH, line.text());
        ui.set("#TDeath.PlaceholderText", full
                ? NpcText.t("a.max_lines", NpcEditors.MAX_DEATH) : NpcText.t("a.command_hint"));
        // Without console permission the button is disabled, no action is bound, and the note
        // below shows "r.death_locked" in place of the placeholder help.
        boolean canAdd = !full && mayConsole;
        NpcUi.button(ui, "#RDcOk", NpcText.t(line.editing() ? "apply" : "a.add"), canAdd);
        if (canAdd) b.action("#RDcOk", "dcok");
        ui.set("#RDcCancelBox.Visible", line.editing());
        if (line.editing()) b.action("#RDcCancel", "dccancel");
        ui.set("#RDcNote.Text", mayConsole
                ? NpcText.t("r.death_note", NpcTalkView.placeholders(true)) : NpcText.t("r.death_locked"));
    }

    private static void proximity(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st,
                                  NpcDetail d, NpcEnv env) {
        List<NpcForm.Reaction> list = d.view().list(NpcField.PROX);

        ui.set("#RSecProx.Text", NpcText.t("r.nearby"));
        ui.set("#RProxDot.Visible", d.changed(NpcField.PROX));
        ui.set("#RProxCount.Text", list.size() + "/" + NpcEditors.MAX_REACTIONS);
        ui.set("#RProxAddLabel.Text", NpcText.t("r.add_reaction"));
        // Same pattern as animations, with the cap taken from MAX_REACTIONS.
        if (list.size() < NpcEditors.MAX_REACTIONS) b.action("#RProxAdd", "pxnew");

        ui.clear("#RProxList");
        for (int i = 0; i < list.size(); i++) {
            NpcForm.Reaction p = list.get(i);
            String r = "#RProxList[" + i + "]";
            ui.append("#RProxList", "Pages/CitizenAdmin/NpcAdminRich.ui");

            ui.set(r + " #RiKind.Text", NpcText.orElse("ptype." + p.type(), p.type()));
            ui.set(r + " #RiMain.Text", p.value());
            // Both flags give "r.both", exit alone gives "r.on_exit", and every other case,
            // including neither flag, gives "r.on_enter".
            String when = p.enter() && p.exit() ? NpcText.t("r.both")
                    : p.exit() ? NpcText.t("r.on_exit") : NpcText.t("r.on_enter");
            ui.set(r + " #RiDetail.Text", NpcText.t("r.d_prox",
                    NpcFormat.fixed(p.range(), 0, env.comma), when, p.cooldown()));

            // Only console reactions show the badge, and only then is its label set.
            ui.set(r + " #RiCon.Visible", p.console());
            if (p.console()) ui.set(r + " #RiConLabel.Text", NpcText.t("console"));

            // Highlights the row whose index matches the open reaction editor.
            rich(ui, r, st.react != null && st.react.index() == i);

            ui.set(r + " #RiEditLabel.Text", NpcText.t("change"));
            b.action(r + " #RiEdit", "pxedit:" + i);
            b.action(r + " #RiDel", "pxdel:" + i);
        }
        ui.set("#RProxNone.Visible", list.isEmpty() && st.react == null);
        ui.set("#RProxNone.Text", NpcText.t("r.no_reactions"));
        ui.set("#RProxNote.Text", NpcText.t("r.prox_note", NpcTalkView.placeholders(false)));

        NpcEditors.ReactionEdit e = st.react;
        ui.set("#RProxEd.Visible", e != null);
        if (e == null) return;

        ui.set("#RPeTitle.Text", e.index() < 0
                ? NpcText.t("r.reaction_new") : NpcText.t("r.reaction_edit", e.index() + 1));

        ui.set("#RPeTypeTh.Text", NpcText.t("r.kind"));
        for (int i = 0; i < NpcEditors.REACTION_TYPES.size(); i++) {
            String t = NpcEditors.REACTION_TYPES.get(i);
            // The command kind gets the console pill style; all other kinds use the plain pill.
            if ("command".equals(t)) {
                NpcUi.consolePill(ui, "#RPeT" + i, NpcText.t("ptype." + t), t.equals(e.type()));
            } else {
                NpcUi.pill(ui, "#RPeT" + i, NpcText.t("ptype." + t), t.equals(e.type()));
            }
            b.action("#RPeT" + i, "pe:type:" + t);
        }

        // Header and placeholder are keyed by the selected kind; a missing placeholder text falls
        // back to empty.
        ui.set("#RPeValueTh.Text", NpcText.orElse("r.value_" + e.type(), e.type()));
        NpcGeneralView.input(ui, b, st, NpcInput.PE_VALUE, e.value());
        ui.set("#TPeValue.PlaceholderText", NpcText.orElse("r.value_hint_" + e.type(), ""));

        boolean console = "command".equals(e.type());
        // The warning appears only for the command kind, and its text depends on whether console
        // commands are allowed.
        ui.set("#RPeWarn.Visible", console);
        ui.set("#RPeWarnGap.Visible", console);
        ui.set("#RPeWarnText.Text", NpcText.t(env.mayConsole ? "r.console_warn" : "r.console_locked"));

        ui.set("#RPeRangeTh.Text", NpcText.t("r.range"));
        ui.set("#RPeCdTh.Text", NpcText.t("r.cooldown"));
        NpcGeneralView.input(ui, b, st, NpcInput.PE_RANGE, e.range());
        NpcGeneralView.input(ui, b, st, NpcInput.PE_CD, e.cooldown());

        // Enter and exit are independent toggles, each painted as an on/off pair.
        ui.set("#RPeEnterOn.Visible", e.enter());
        ui.set("#RPeEnterOff.Visible", !e.enter());
        ui.set("#RPeEnterTitle.Text", NpcText.t("r.on_enter_t"));
        ui.set("#RPeExitOn.Visible", e.exit());
        ui.set("#RPeExitOff.Visible", !e.exit());
        ui.set("#RPeExitTitle.Text", NpcText.t("r.on_exit_t"));
        b.action("#RPeEnter", "pe:enter");
        b.action("#RPeExit", "pe:exit");

        // Shown only while a reaction problem key is stored.
        ui.set("#RPeProblem.Visible", st.reactProblem != null);
        if (st.reactProblem != null) {
            ui.set("#RPeProblem.Text", NpcText.t("invalid." + st.reactProblem));
        }

        ui.set("#RPeCancelLabel.Text", NpcText.t("cancel"));
        ui.set("#RPeOk.Text", NpcText.t("apply"));
        b.action("#RPeCancel", "pe:cancel");
        b.action("#RPeOk", "pe:ok");
    }

    /** Outlines the row being edited. */
    private static void rich(UICommandBuilder ui, String r, boolean editing) {
        // Gold frame for the edited row, the dark base colour otherwise.
        NpcUi.color(ui, r + " #RiFrame", editing ? "#8a7444ff" : "#1a212dff");
    }
}
