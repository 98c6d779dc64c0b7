/*
 * Draws the create-NPC modal from a NewNpcFlow.State and, in copy mode, a source NPC. render shows
 * the mode pills and the name, group and id fields, then either the setup steps through steps or
 * the source's description, and finally enables the create button only when nothing blocks it and
 * NewNpcFlow.canCreate agrees. Copy mode applies only when the state asks for it and a source
 * exists. known colours typed shop and dialog ids against the environment's id sets, and summary
 * turns an NpcForm into a comma-joined description string.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Renders the create modal: an empty NPC set up in three steps, or a copy of an
 * existing one with a summary of what comes along.
 */
final class NpcNewView {

    // Task pills, in enum order.
    private static final NewNpcFlow.Task[] TASKS = NewNpcFlow.Task.values();
    /**
     * Wander radius choices offered as pills; a radius not in this list leaves every pill
     * unselected.
     */
    private static final int[] RADII = { 2, 5, 10, 15 };

    private NpcNewView() {}

    static void render(UICommandBuilder ui, NpcUi.Binder b, NewNpcFlow.State s, NewNpcFlow.Source src,
            String srcSummary, int srcConsole, Predicate<String> taken, NpcEnv env,
            String blockedKey, boolean push) {
        NpcModalView.title(ui, b, "m.new.title");

        // A COPY state without a source falls back to the empty layout.
        boolean copy = s.mode() == NewNpcFlow.Mode.COPY && src != null;
        NpcUi.pill(ui, "#NwMode0", NpcText.t("m.new.empty"), !copy);
        NpcUi.pill(ui, "#NwMode1", src != null ? NpcText.t("m.new.copy_of", src.name())
                : NpcText.t("m.new.copy"), copy);
        b.action("#NwMode0", "nw:mode:EMPTY");
        // Without a source the copy pill is drawn with its generic label but gets no action, so it
        // cannot be selected.
        if (src != null) {
            b.action("#NwMode1", "nw:mode:COPY");
        }

        // --- step 1: name / group / id -----------------------------------
        // The step 1 box is only shown for an empty NPC.
        ui.set("#NwStep1Box.Visible", !copy);
        ui.set("#NwStep1.Text", NpcText.t("m.new.step1"));
        ui.set("#NwNameTh.Text", NpcText.t("g.name"));
        ui.set("#NwGroupTh.Text", NpcText.t("g.group"));
        ui.set("#NwIdTh.Text", NpcText.t("g.id"));
        ui.set("#NwPlaceTh.Text", NpcText.t("g.place"));

        String name = NewNpcFlow.name(s, src);
        String id = NewNpcFlow.id(s, src, taken);
        b.input(NpcInput.NW_NAME);
        b.input(NpcInput.NW_ID);
        b.input(NpcInput.NW_GROUP);
        // Name and group are written only on push, so passes without push keep what the admin has
        // typed.
        if (push) {
            ui.set("#TNwName.Value", name);
            ui.set("#TNwGroup.Value", NewNpcFlow.group(s, src));
        }
        // The id field is refreshed until the id has been typed by hand.
        if (push || !s.idTyped()) {
            ui.set("#TNwId.Value", id);
        }
        ui.set("#TNwName.PlaceholderText", NpcText.t("m.new.name_hint"));
        ui.set("#TNwGroup.PlaceholderText", NpcText.t("g.no_group"));
        // false marks the create case for idMessage, which shares the rename dialog's key and
        // colour mapping.
        NpcModalView.idMessage(ui, "#NwIdMsg", NewNpcFlow.idCheck(s, src, taken), false);

        // A copy chooses between placing it next to the source or at the admin; an empty NPC shows
        // the admin's position instead.
        ui.set("#NwWhereRow.Visible", copy);
        ui.set("#NwPos.Visible", !copy);
        if (copy) {
            NpcUi.pill(ui, "#NwWhere0", NpcText.t("m.new.next_to"), s.where() == NewNpcFlow.Where.NEXT);
            NpcUi.pill(ui, "#NwWhere1", NpcText.t("m.new.at_me"), s.where() == NewNpcFlow.Where.ME);
            b.action("#NwWhere0", "nw:where:NEXT");
            b.action("#NwWhere1", "nw:where:ME");
        } else {
            // An unknown position gets its own text; otherwise the world name and each coordinate,
            // formatted by NpcFormat.coord with env.comma, fill the message.
            ui.set("#NwPos.Text", env.pos == null ? NpcText.t("m.new.pos_unknown")
                    : NpcText.t("m.new.pos", env.worldName,
                    NpcFormat.coord(env.pos.x, env.comma), NpcFormat.coord(env.pos.y, env.comma),
                    NpcFormat.coord(env.pos.z, env.comma)));
        }

        // --- the three steps only exist for an empty NPC -----------------
        ui.set("#NwEmptyBox.Visible", !copy);
        ui.set("#NwCopyBox.Visible", copy);
        if (!copy) {
            steps(ui, b, s, env, push);
        } else {
            // copy is only true when src is non-null, so src can be dereferenced here.
            ui.set("#NwSrcInitial.Text", NpcUi.initial(src.name()));
            ui.set("#NwSrcName.Text", NpcText.t("m.new.copy_title", src.name()));
            ui.set("#NwSrcSummary.Text", NpcText.t("m.new.copy_summary", srcSummary));
            // The console warning appears only for a positive count, which NpcText.count words.
            ui.set("#NwConWarn.Visible", srcConsole > 0);
            if (srcConsole > 0) {
                ui.set("#NwConText.Text", NpcText.count("m.new.copy_console", srcConsole));
            }
        }

        ui.set("#NwBlocked.Visible", blockedKey != null);
        if (blockedKey != null) {
            ui.set("#NwBlockedText.Text", NpcText.t(blockedKey));
        }

        ui.set("#NwFootNote.Text", NpcText.t("m.new.foot"));
        ui.set("#NwCancel.Text", NpcText.t("cancel"));
        b.action("#NwCancel", "modal:close");

        // As in the rename dialog, the button is drawn disabled rather than hidden and gets an
        // action only when ok.
        boolean ok = blockedKey == null && NewNpcFlow.canCreate(s, src, taken);
        NpcUi.button(ui, "#NwOk", NpcText.t("m.new.ok"), ok);
        if (ok) {
            b.action("#NwOk", "nw:ok");
        }
    }

    /**
     * Fills the model and task steps of the empty layout; only the boxes for the chosen model and
     * task are made visible.
     */
    private static void steps(UICommandBuilder ui, NpcUi.Binder b, NewNpcFlow.State s, NpcEnv env, boolean push) {
        ui.set("#NwStep2.Text", NpcText.t("m.new.step2"));
        NpcUi.pill(ui, "#NwModel0", NpcText.t("l.player_model"), s.playerModel());
        NpcUi.pill(ui, "#NwModel1", NpcText.t("l.creature_model"), !s.playerModel());
        b.action("#NwModel0", "nw:model:player");
        b.action("#NwModel1", "nw:model:creature");
        ui.set("#NwCreatureBox.Visible", !s.playerModel());
        ui.set("#NwSkinBox.Visible", s.playerModel());
        if (s.playerModel()) {
            ui.set("#NwSkinNote.Text", NpcText.t("m.new.skin_note", env.adminName));
        } else {
            // A null or blank creature shows the choose prompt, and the button sends
            // pick:new_creature.
            ui.set("#NwCreatureLabel.Text", s.creature() == null || s.creature().isBlank()
                    ? NpcText.t("l.choose") : s.creature());
            b.action("#NwCreatureBtn", "pick:new_creature");
        }

        ui.set("#NwStep3.Text", NpcText.t("m.new.step3"));
        // Pill i stands for TASKS[i], so the document needs one #NwTask pill per enum constant in
        // declaration order; SHOP, for example, is labelled from task.shop.
        for (int i = 0; i < TASKS.length; i++) {
            NpcUi.pill(ui, "#NwTask" + i, NpcText.t("task." + TASKS[i].name().toLowerCase()),
                    s.task() == TASKS[i]);
            b.action("#NwTask" + i, "nw:task:" + TASKS[i].name());
        }

        // Only SHOP, TALK and WANDER have extra inputs; any other task shows just the pills and
        // the note.
        boolean shop = s.task() == NewNpcFlow.Task.SHOP;
        boolean talk = s.task() == NewNpcFlow.Task.TALK;
        boolean wander = s.task() == NewNpcFlow.Task.WANDER;
        ui.set("#NwShopBox.Visible", shop);
        ui.set("#NwDlgBox.Visible", talk);
        ui.set("#NwRadBox.Visible", wander);
        if (shop) {
            ui.set("#NwShopTh.Text", NpcText.t("m.new.shop_id"));
            b.input(NpcInput.NW_SHOP);
            if (push) {
                ui.set("#TNwShop.Value", s.shop());
            }
            ui.set("#TNwShop.PlaceholderText", NpcText.t("m.new.shop_hint"));
            // The typed shop id is checked against env.shopIds, and against nothing when that set
            // is null.
            known(ui, "#NwShopMsg", s.shop(), env.shopIds, "m.new.shop_exists", "m.new.shop_missing");
            ui.set("#NwShopPickLabel.Text", NpcText.t("a.choose"));
            b.action("#NwShopPick", "pick:new_shop");
        }
        if (talk) {
            ui.set("#NwDlgTh.Text", NpcText.t("m.new.dialog_id"));
            b.input(NpcInput.NW_DLG);
            if (push) {
                ui.set("#TNwDlg.Value", s.dialog());
            }
            ui.set("#TNwDlg.PlaceholderText", NpcText.t("m.new.dialog_hint"));
            known(ui, "#NwDlgMsg", s.dialog(), env.dialogIds, "m.new.dialog_exists", "m.new.dialog_missing");
            ui.set("#NwDlgPickLabel.Text", NpcText.t("a.choose"));
            b.action("#NwDlgPick", "pick:new_dialog");
        }
        if (wander) {
            ui.set("#NwRadTh.Text", NpcText.t("v.radius"));
            for (int i = 0; i < RADII.length; i++) {
                NpcUi.pill(ui, "#NwRad" + i, String.valueOf(RADII[i]), s.radius() == RADII[i]);
                b.action("#NwRad" + i, "nw:radius:" + RADII[i]);
            }
        }
        // The note key follows the task name, so TALK reads task_note.talk; s.task() must be
        // non-null here.
        ui.set("#NwTaskNote.Text", NpcText.t("task_note." + s.task().name().toLowerCase()));
    }

    /**
     * Shows whether a typed shop or dialog id is known. When {@code ids} is null
     * there is nothing to check against, and any non-empty id counts as known.
     */
    private static void known(UICommandBuilder ui, String id, String value, Set<String> ids,
            String okKey, String missingKey) {
        // Null and whitespace-only values both count as empty, and the trimmed value is what is
        // looked up, so " shop1 " matches shop1.
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            ui.set(id + ".Text", NpcText.t("m.new.empty_value"));
            ui.set(id + ".Style.TextColor", "#5f6470ff");
        } else if (ids == null || ids.contains(v)) {
            ui.set(id + ".Text", NpcText.t(okKey));
            ui.set(id + ".Style.TextColor", "#43c98bff");
        } else {
            ui.set(id + ".Text", NpcText.t(missingKey));
            ui.set(id + ".Style.TextColor", "#e0a23cff");
        }
    }

    /** A source's short description: model, behaviour, the attached work that will be copied. */
    static String summary(NpcForm f) {
        List<String> parts = new ArrayList<>();
        // The first part is the player-model label, or else the creature text as stored.
        parts.add(f.bool(NpcField.PLAYER_MODEL) ? NpcText.t("l.player_model") : f.text(NpcField.CREATURE));
        String move = f.text(NpcField.MOVE);
        // Any MOVE other than PATH or WANDER, including an empty one, reads as idle.
        if ("PATH".equals(move)) {
            parts.add(NpcText.t("m.new.s_path", f.list(NpcField.WAYPOINTS).size()));
        } else if ("WANDER".equals(move)) {
            parts.add(NpcText.t("m.new.s_wander", f.integer(NpcField.RADIUS)));
        } else {
            parts.add(NpcText.t("move.idle"));
        }
        // Each count is added only when above zero; PATH with 3 waypoints and 2 dialogs gives the
        // model, the path text with 3, then the dialogs count.
        int dlg = f.list(NpcField.DIALOGS).size();
        if (dlg > 0) {
            parts.add(NpcText.count("m.new.s_dialogs", dlg));
        }
        int cmd = f.list(NpcField.CMDS).size();
        if (cmd > 0) {
            parts.add(NpcText.count("m.new.s_commands", cmd));
        }
        int msg = f.list(NpcField.MSGS).size();
        if (msg > 0) {
            parts.add(NpcText.count("m.new.s_messages", msg));
        }
        int anim = f.list(NpcField.ANIMS).size();
        if (anim > 0) {
            parts.add(NpcText.count("m.new.s_anims", anim));
        }
        // Parts keep the order model, movement, dialogs, commands, messages, animations.
        return String.join(", ", parts);
    }

}
