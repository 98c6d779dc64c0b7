package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.citizen.text.CitizenPlaceholders;
import com.draterel.core.registry.ModMenuRegistry;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Reden-Tab: F-Key-/Bank-/Item-Update-/Quest-Switches, Permission/NoPermission, Dialog-Verweise, Shop,
 * die kompakte Befehls-Liste und die Nachrichten.
 */
final class NpcTalkView {

    private NpcTalkView() {
    }

    /**
     * Order matters: index i names the pill #AMsgMode<i>, the lower-cased value builds the text
     * key, and the raw value is sent in the action and compared with the stored mode.
     */
    private static final String[] MSG_MODES = {"RANDOM", "SEQUENTIAL", "ALL"};

    /**
     * Actions bound here are only collected. Binder stamps the inputs at flush, so every action on
     * this tab carries all inputs declared by then, whatever order they are declared in.
     */
    static void render(UICommandBuilder ui, NpcUi.Binder binder, NpcAdminState state,
                       NpcDetail detail, NpcEnv env) {
        NpcForm form = detail.view();

        // Eigener F-Key-Start.
        ui.set("#ASecTalk.Text", NpcText.t("a.talk"));
        NpcUi.toggle(ui, "#AFkey", form.bool(NpcField.FKEY), NpcText.t("a.fkey"),
                NpcText.t("a.fkey_sub"), detail.changed(NpcField.FKEY));
        binder.action("#AFkeyBtn", "tg:FKEY");

        // Permission / NoPermission: wer den NPC benutzen darf.
        // Ist die Permission gesperrt, wird der Wert nur schreibgeschuetzt angezeigt.
        boolean permLocked = NpcConsole.permissionLocked(form, env.mayConsole);
        ui.set("#APermTh.Text", NpcText.t(permLocked ? "a.permission_locked" : "a.permission"));
        NpcUi.mark(ui, "#APermTh", "#APermDot", detail.changed(NpcField.PERM));
        // When locked, the value is written straight into the field and NpcGeneralView.input is
        // not called for PERM.
        ui.set("#TPerm.IsReadOnly", permLocked);
        if (permLocked) {
            ui.set("#TPerm.Value", form.text(NpcField.PERM));
        } else {
            NpcGeneralView.input(ui, binder, state, NpcInput.PERM, form.text(NpcField.PERM));
        }
        ui.set("#TPerm.PlaceholderText", NpcText.t("a.permission_hint"));
        ui.set("#ANoPermTh.Text", NpcText.t("a.no_permission"));
        NpcUi.mark(ui, "#ANoPermTh", "#ANoPermDot", detail.changed(NpcField.NOPERM));
        NpcGeneralView.input(ui, binder, state, NpcInput.NOPERM, form.text(NpcField.NOPERM));
        ui.set("#TNoPerm.PlaceholderText", NpcText.t("a.no_permission_hint"));

        // Opens: the capabilities the NPC brings to an interaction.
        ui.set("#ASecOpens.Text", NpcText.t("a.opens"));

        // Dialog references and the editor link.
        dialogs(ui, binder, state, detail, env);

        // Shop: free text field plus a picker action.
        ui.set("#AShopTh.Text", NpcText.t("a.shop"));
        NpcUi.mark(ui, "#AShopTh", "#AShopDot", detail.changed(NpcField.SHOP));
        NpcGeneralView.input(ui, binder, state, NpcInput.SHOP, form.text(NpcField.SHOP));
        ui.set("#TShop.PlaceholderText", NpcText.t("a.no_shop"));
        ui.set("#AShopPickLabel.Text", NpcText.t("a.choose"));
        binder.action("#AShopPick", "pick:shop");

        // Bank / Item-update switches and the quest profile button.
        NpcUi.toggle(ui, "#ABank", form.bool(NpcField.BANK), NpcText.t("a.bank"), NpcText.t("a.bank_sub"),
                detail.changed(NpcField.BANK));
        binder.action("#ABankBtn", "tg:BANK");
        NpcUi.toggle(ui, "#AItemUpd", form.bool(NpcField.ITEM_UPDATE), NpcText.t("a.itemupd"),
                NpcText.t("a.itemupd_sub"), detail.changed(NpcField.ITEM_UPDATE));
        binder.action("#AItemUpdBtn", "tg:ITEM_UPDATE");

        // Without a profile editor the button shows its disabled dummy and no questprofile action
        // is bound, so clicking it fires nothing.
        boolean quest = ModMenuRegistry.hasNpcProfileEditor();
        NpcUi.button(ui, "#AQuestBtn", NpcText.t("a.quest"), quest);
        if (quest) binder.action("#AQuestBtn", "questprofile");
        ui.set("#AQuestNote.Text", NpcText.t(quest ? "a.quest_note" : "a.quest_off"));
        ui.set("#AOrderNote.Text", NpcText.t("a.order"));

        // Commands and messages render last, after every other field and action of the tab.
        commands(ui, binder, state, detail, env.mayConsole);
        messages(ui, binder, state, detail);
    }

    /** Dialog reference: one stamped {@code NpcAdminDlg} row per linked dialog ({@code dlgdel:&lt;i&gt;}
     *  removes it), a text input + {@code dlgadd} for a manual id, and the editor link/hint according to
     *  whether the dialog editor is active. */
    private static void dialogs(UICommandBuilder ui, NpcUi.Binder binder, NpcAdminState state,
                                NpcDetail detail, NpcEnv env) {
        List<NpcForm.DialogLink> dlgs = detail.view().list(NpcField.DIALOGS);
        ui.set("#ADlgTh.Text", NpcText.t("a.dialogs"));
        NpcUi.mark(ui, "#ADlgTh", "#ADlgDot", detail.changed(NpcField.DIALOGS));

        // Rows are addressed by position, so the list is rebuilt from empty each render. After the
        // clear, the i-th append becomes #ADlgList[i].
        ui.clear("#ADlgList");
        for (int i = 0; i < dlgs.size(); i++) {
            NpcForm.DialogLink d = dlgs.get(i);
            String row = "#ADlgList[" + i + "]";
            ui.append("#ADlgList", NpcUi.DLG);
            ui.set(row + " #DlgId.Text", d.id());
            // Conditional dialog: show the marker.
            ui.set(row + " #DlgCond.Visible", d.conditional());
            if (d.conditional()) {
                ui.set(row + " #DlgCondLabel.Text", NpcText.t("a.conditional"));
            }
            // The index is the row's position in this render's list. A delete removes whatever
            // sits at that position in the list that was shown.
            binder.action(row + " #DlgDel", "dlgdel:" + i);
        }
        ui.set("#ADlgNone.Visible", dlgs.isEmpty());
        ui.set("#ADlgNone.Text", NpcText.t("a.no_dialog"));

        // Manual id field with the picker and the add button.
        NpcGeneralView.input(ui, binder, state, NpcInput.DLG_NEW, state.dlgInput);
        ui.set("#TDlgNew.PlaceholderText", NpcText.t("a.dialog_id"));
        ui.set("#ADlgPickLabel.Text", NpcText.t("a.choose"));
        ui.set("#ADlgAddLabel.Text", NpcText.t("a.add"));
        binder.action("#ADlgPick", "pick:dialog");
        binder.action("#ADlgAdd", "dlgadd");

        // Only an active editor lets you jump there.
        boolean editor = env.dialogsOn();
        ui.set("#ADlgEditor.Visible", editor);
        ui.set("#ADlgEditorOff.Visible", !editor);
        ui.set("#ADlgEditorLabel.Text", NpcText.t("a.editor"));
        // Both labels get the same text because only one of the two boxes is visible.
        ui.set("#ADlgEditorOffLabel.Text", NpcText.t("a.editor"));
        if (editor) binder.action("#ADlgEditor", "dialogeditor");
        ui.set("#ADlgNote.Text", NpcText.t(editor ? "a.dialog_note" : "a.dialogs_off"));
        // The note turns amber when the dialog editor is off.
        ui.set("#ADlgNote.Style.TextColor", editor ? NpcUi.MUTED : NpcUi.AMBER);
    }

    /** Commands: kompakte Live-Liste (Zeilen mit Als-Spieler/Als-Konsole-Pille, {@code cmdedit} /
     *  {@code cmddel}) plus ein kompakter Eingabebereich (Zeile + Als-Spieler/Als-Konsole-Auswahl,
     *  {@code cmdok} fuegt hinzu bzw. uebernimmt beim Aendern). Die Mode-Pille setzt nur den Modus der
     *  Eingabe ({@code cmdmode:&lt;player|console&gt;}). */
    private static void commands(UICommandBuilder ui, NpcUi.Binder binder, NpcAdminState state,
                                 NpcDetail detail, boolean mayConsole) {
        List<NpcForm.Command> cmds = detail.view().list(NpcField.CMDS);
        ui.set("#ASecCmds.Text", NpcText.t("a.commands"));
        // Gold dot only when the command list itself changed.
        ui.set("#ACmdDot.Visible", detail.changed(NpcField.CMDS));
        // Shows the count against the limit, e.g. 3 lines with a limit of 8 reads "3/8".
        ui.set("#ACmdCount.Text", cmds.size() + "/" + NpcEditors.MAX_LINES);
        // The console count drives both the badge here and the warning further down.
        long console = cmds.stream().filter(NpcForm.Command::console).count();
        // Badge with the number of console commands.
        ui.set("#ACmdConBadge.Visible", console > 0);
        // NpcText.count uses the ".one" text for exactly one console command and ".many" with the
        // number otherwise.
        if (console > 0) ui.set("#ACmdConText.Text", NpcText.count("a.console_count", (int) console));

        ui.clear("#ACmdList");
        for (int i = 0; i < cmds.size(); i++) {
            NpcForm.Command c = cmds.get(i);
            String row = "#ACmdList[" + i + "]";
            ui.append("#ACmdList", NpcUi.LINE);
            // A console line shows the console badge, a player line the player badge.
            ui.set(row + " #LnCon.Visible", c.console());
            ui.set(row + " #LnPl.Visible", !c.console());
            ui.set(row + " #LnConLabel.Text", NpcText.t("console"));
            ui.set(row + " #LnPlLabel.Text", NpcText.t("player"));
            ui.set(row + " #LnText.Text", c.text());
            // Editing this line marks it in place (the input row below is anonymous).
            editing(ui, row, state.cmdLine.index() == i);

            ui.set(row + " #LnEditLabel.Text", NpcText.t("change"));
            binder.action(row + " #LnEdit", "cmdedit:" + i);
            binder.action(row + " #LnDel", "cmddel:" + i);
        }
        ui.set("#ACmdNone.Visible", cmds.isEmpty());
        ui.set("#ACmdNone.Text", NpcText.t("a.no_commands"));

        NpcEditors.Line l = state.cmdLine;
        // Full once the list holds 8 lines and no line is being edited.
        boolean full = !l.editing() && cmds.size() >= NpcEditors.MAX_LINES;
        ui.set("#ACmdEditTh.Visible", l.editing());
        if (l.editing()) ui.set("#ACmdEditTh.Text", NpcText.t("a.command_edit", l.index() + 1));
        NpcGeneralView.input(ui, binder, state, NpcInput.CMD, l.text());
        ui.set("#TCmd.PlaceholderText", full ? NpcText.t("a.max_lines", NpcEditors.MAX_LINES)
                : NpcText.t("a.command_hint"));
        // When full, the disabled dummy is shown and cmdok is not bound, so no line can be added.
        NpcUi.button(ui, "#ACmdOk", NpcText.t(l.editing() ? "apply" : "a.add"), !full);
        if (!full) binder.action("#ACmdOk", "cmdok");
        ui.set("#ACmdCancelBox.Visible", l.editing());
        if (l.editing()) binder.action("#ACmdCancel", "cmdcancel");

        // Modus: Als Spieler / Als Konsole umschalten - nur die Auswahl.
        ui.set("#ACmdRunTh.Text", NpcText.t("a.runs"));
        NpcUi.pill(ui, "#ACmdPl", NpcText.t("a.as_player"), !l.console());
        NpcUi.consolePill(ui, "#ACmdCo", NpcText.t("a.as_console"), l.console());
        binder.action("#ACmdPl", "cmdmode:player");
        binder.action("#ACmdCo", "cmdmode:console");
        // Die Warnung erscheint bei Konsolen-Eingabe oder, fuer Viewer ohne Konsolen-Recht, sobald
        // Konsolen-Befehle vorhanden sind; der Text unterscheidet Warnung und Sperre.
        ui.set("#ACmdWarn.Visible", l.console() || !mayConsole && console > 0);
        // The text depends only on the viewer's console right, not on why the warning is visible.
        ui.set("#ACmdWarnText.Text", NpcText.t(mayConsole ? "a.console_warn" : "a.console_locked"));
        // false leaves out the death-only placeholders.
        ui.set("#ACmdNote.Text", NpcText.t("a.command_note", placeholders(false)));
    }

    /** Messages: the compact live list of the chat lines. Same row pattern as the command list: N
     *  rows (numbered, single tone), {@code msgedit:&lt;i&gt;} / {@code msgdel:&lt;i&gt;}; an anonymous input row
     *  below + Add / change / revert writes it. */
    private static void messages(UICommandBuilder ui, NpcUi.Binder binder, NpcAdminState state, NpcDetail detail) {
        NpcForm form = detail.view();
        List<String> msgs = form.list(NpcField.MSGS);
        ui.set("#ASecMsgs.Text", NpcText.t("a.messages"));
        // Lit when ANY of the three speaking tiers changed: the lines, how they are picked, the timing.
        ui.set("#AMsgDot.Visible", detail.anyChanged(NpcField.MSGS, NpcField.MSG_MODE, NpcField.MSG_DELAY));
        ui.set("#AMsgCount.Text", msgs.size() + "/" + NpcEditors.MAX_LINES);

        // The timing tier: the delay between lines. The label turns gold on a pending change and
        // carries the problem marker of the field.
        ui.set("#AMsgDelayTh.Text", NpcText.t("a.delay"));
        // The delay label is coloured directly rather than through NpcUi.mark, so it has no dot.
        ui.set("#AMsgDelayTh.Style.TextColor",
                detail.changed(NpcField.MSG_DELAY) ? NpcUi.CHAMPAGNE : NpcUi.MUTED);
        NpcGeneralView.problemMark(ui, state, "#AMsgDelayTh", NpcField.MSG_DELAY);
        NpcGeneralView.input(ui, binder, state, NpcInput.MSG_DELAY, form.text(NpcField.MSG_DELAY));

        // The selection mode tier: three pills ({@code seg:msgmode:&lt;MODE&gt;}); only the
        // active one carries the selected colour.
        String mode = form.text(NpcField.MSG_MODE);
        for (int i = 0; i < MSG_MODES.length; i++) {
            NpcUi.pill(ui, "#AMsgMode" + i, NpcText.t("msgmode." + MSG_MODES[i].toLowerCase()),
                    MSG_MODES[i].equals(mode));
            binder.action("#AMsgMode" + i, "seg:msgmode:" + MSG_MODES[i]);
        }
        ui.clear("#AMsgList");
        for (int i = 0; i < msgs.size(); i++) {
            String row = "#AMsgList[" + i + "]";
            ui.append("#AMsgList", NpcUi.LINE);
            // Numbered instead of Console/Player - a message carries no dispatch target.
            ui.set(row + " #LnNo.Visible", true);
            // Numbering is 1-based, matching the edit title.
            ui.set(row + " #LnNo.Text", String.valueOf(i + 1));
            ui.set(row + " #LnGap.Visible", false);
            ui.set(row + " #LnText.Text", msgs.get(i));
            // Editing this line marks it in place (input row below is anonymous).
            editing(ui, row, state.msgLine.index() == i);
            ui.set(row + " #LnEditLabel.Text", NpcText.t("change"));
            binder.action(row + " #LnEdit", "msgedit:" + i);
            binder.action(row + " #LnDel", "msgdel:" + i);
        }
        ui.set("#AMsgNone.Visible", msgs.isEmpty());
        ui.set("#AMsgNone.Text", NpcText.t("a.no_messages"));

        NpcEditors.Line l = state.msgLine;
        // Full once the list holds 8 lines and no line is being edited.
        boolean full = !l.editing() && msgs.size() >= NpcEditors.MAX_LINES;
        ui.set("#AMsgEditTh.Visible", l.editing());
        if (l.editing()) ui.set("#AMsgEditTh.Text", NpcText.t("a.message_edit", l.index() + 1));
        NpcGeneralView.input(ui, binder, state, NpcInput.MSG, l.text());
        ui.set("#TMsg.PlaceholderText", full ? NpcText.t("a.max_lines", NpcEditors.MAX_LINES)
                : NpcText.t("a.message_hint"));
        NpcUi.button(ui, "#AMsgOk", NpcText.t(l.editing() ? "apply" : "a.add"), !full);
        if (!full) binder.action("#AMsgOk", "msgok");
        ui.set("#AMsgCancelBox.Visible", l.editing());
        if (l.editing()) binder.action("#AMsgCancel", "msgcancel");

        ui.set("#AMsgNote.Text", NpcText.t("a.message_note", placeholders(false)));
    }

    /** The editing line sits in gold instead of the neutral slate. */
    static void editing(UICommandBuilder ui, String row, boolean on) {
        NpcUi.color(ui, row + " #LnFrame", on ? NpcUi.GOLD_DIM : NpcUi.LINE_WEAK);
        NpcUi.color(ui, row + " #LnFill", on ? NpcUi.FILL_ED : NpcUi.FILL);
    }

    /** The placeholder reference sentence fed to the Hinweis note; death placeholders only where they apply. */
    static String placeholders(boolean death) {
        // Tokens keep the order of CitizenPlaceholders.DOCUMENTED and are joined by single spaces.
        // If no placeholder passes the filter, the result is empty.
        return CitizenPlaceholders.DOCUMENTED.stream()
                .filter(p -> death || !p.deathCommandsOnly())
                .map(CitizenPlaceholders.Placeholder::token)
                .collect(Collectors.joining(" "));
    }
}
