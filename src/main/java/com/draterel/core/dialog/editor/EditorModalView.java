/*
 * Renders and wires the dialog editor's modal overlays from the shared EditorCtx state. render
 * picks the open modal from st().modal and the editor's rights, sets the visibility of the
 * backdrop and each panel, and then fills the visible panel. bind registers event ids for the same
 * controls under the same conditions, so the two methods must agree on what is shown and editable.
 * The macro modal reads the selected choice through choice(c) and otherwise uses the node's own
 * macro, and the action and command helpers both draw from that one macro. Read-only editors get
 * text but no edit events, and a server-run macro is locked for an editor without console
 * permission.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.LocalText;
import com.draterel.core.dialog.action.ActionValues;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.dialog.action.RepeatRule;
import com.draterel.core.i18n.KsLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's modals: the choice/macro editor, the node-template browser and the unsaved-changes
 * close confirm. The macro modal edits one choice: its text, where it leads, its tag, its
 * availability condition, and its macro (actions, run mode and commands).
 */
final class EditorModalView {

    /** Command rows available in the macro modal. */
    static final int CMD_ROWS = 8;
    private static final int ACT_H = 43;   // height of one action row

    private EditorModalView() {}

    /** The selected choice while the macro modal is editing one, else {@code null} (reach node / closed). */
    static DialogChoice choice(EditorCtx c) {
        DialogNode n = c.node();
        int i = c.st().modalChoice;
        // Any out-of-range index yields null rather than an exception, for example -1 or an index
        // left past the end after a deletion. A non-CHOICE modal also yields null, so callers can
        // rely on null meaning there is no choice to edit.
        if (n == null || c.st().modal != EditorState.Modal.CHOICE || n.choices == null
                || i < 0 || i >= n.choices.size()) return null;
        return n.choices.get(i);
    }

    /** The macro the modal is editing: the choice's, or the node's own macro. */
    static DialogMacro macro(EditorCtx c) {
        DialogChoice ch = choice(c);
        if (ch != null) return ch.macro;
        // The result is null when there is no node or the node has no macro, and the render and
        // bind code treat that as an empty macro.
        return c.node() != null ? c.node().macro : null;
    }

    /** Whether the macro modal is on screen — a choice, or the no-choice node's dismiss macro. */
    static boolean macroOpen(EditorCtx c) {
        EditorState.Modal m = c.st().modal;
        // A CHOICE modal with a stale index counts as closed, so render hides it and bind
        // registers none of its events. The MACRO modal needs only a selected node.
        return c.node() != null && ((m == EditorState.Modal.CHOICE && choice(c) != null) || m == EditorState.Modal.MACRO);
    }

    /** Locked when the macro runs as the server but the editor lacks console permission. */
    static boolean consoleLocked(EditorCtx c, DialogMacro m) {
        // A null macro is never locked, so a node or choice without a macro stays editable.
        return !c.mayConsole() && m != null && m.runAsServer;
    }

    /**
     * Visibility is set for the backdrop and every panel on each call, so switching modals hides
     * the previous one. The templates panel also needs edit rights, so a read-only editor whose
     * state says TEMPLATES sees no modal at all.
     */
    static void render(UICommandBuilder ui, EditorCtx c) {
        EditorState st = c.st();
        boolean mac = macroOpen(c);
        boolean tpl = st.modal == EditorState.Modal.TEMPLATES && c.canEdit();
        boolean close = st.modal == EditorState.Modal.CLOSE;
        EditorUi.vis(ui, "#DeModal", mac || tpl || close);
        EditorUi.vis(ui, "#DeMacModal", mac);
        EditorUi.vis(ui, "#DeTplModal", tpl);
        EditorUi.vis(ui, "#DeCloseModal", close);
        if (mac) renderMacro(ui, c);
        if (tpl) renderTemplates(ui, c);
        if (close) renderClose(ui, c);
    }

    private static void renderMacro(UICommandBuilder ui, EditorCtx c) {
        EditorState st = c.st();
        DialogNode n = c.node();
        DialogChoice ch = choice(c);
        boolean isChoice = ch != null;
        // Display number is one-based, for example modalChoice 0 shows as 1. It only matters when
        // a choice is being edited.
        int num = st.modalChoice + 1;

        // ── header ──
        EditorUi.text(ui, "#DeMTitle", isChoice
                ? c.t(c.canEdit() ? "dialog.editor.m.title.edit" : "dialog.editor.m.title.view", num)
                : c.t("dialog.editor.m.title.reach"));
        // n is not null here because render only calls renderMacro when macroOpen has confirmed a
        // node.
        EditorUi.text(ui, "#DeMSub", isChoice
                ? c.t("dialog.editor.m.sub.choice", n.nodeId, c.t("dialog.editor.type." + EditorListView.typeKey(n)))
                : c.t("dialog.editor.m.sub.reach", n.nodeId));

        // ── Fields (choice only): text, target, tag and condition ──
        EditorUi.vis(ui, "#DeMChoicePart", isChoice);
        if (isChoice) {
            String lang = st.lang;
            EditorUi.text(ui, "#DeMTextSec", c.t("dialog.editor.node.text"));
            // Coverage dots come from the whole tree, not just this choice.
            EditorUi.langBar(ui, "#DeMacLangs", lang, EditorSettingsView.coverageDots(c.tree()));
            EditorUi.text(ui, "#DeMNum", String.valueOf(num));
            EditorSettingsView.textField(ui, c, "DeMText", ch.text, ch.textI18n,
                    c.t("dialog.editor.m.text.empty"));
            EditorUi.text(ui, "#DeMToTh", c.t("dialog.editor.m.target"));
            // A null target is passed as the empty selection value.
            EditorUi.dropdown(ui, "#DeMToDd",
                    EditorSettingsView.nodeOptions(c, ch.next, null, c.t("dialog.editor.end"), true),
                    ch.next == null ? "" : ch.next);
            EditorUi.text(ui, "#DeMToHint", c.t("dialog.editor.m.target.hint"));
            EditorUi.text(ui, "#DeMTagTh", c.t("dialog.editor.m.tag", KsLanguage.nativeName(lang)));
            // Precedence of the automatic tag preview: a shop-opening macro wins over an ending
            // choice. A choice that opens a shop and has no next node therefore previews the shop
            // tag, and the none text appears only when neither applies.
            String auto = EditorNodeView.opensShop(ch.macro) ? c.t("dialog.ui.choice.tag.shop")
                    : ch.next == null ? c.t("dialog.ui.choice.tag.end") : null;
            EditorSettingsView.textField(ui, c, "DeMTag", ch.tag, ch.tagI18n, auto != null
                    ? c.t("dialog.editor.m.tag.auto", auto) : c.t("dialog.editor.m.tag.none"));
            EditorUi.text(ui, "#DeMTagHint", c.t("dialog.editor.m.tag.hint"));
            EditorUi.text(ui, "#DeMCondSec", c.t("dialog.editor.cond.title"));
            EditorNodeView.renderCondition(ui, c, ch.condition, "#DeMCondDd", "#DeMCondValRow", "#DeMCondValL",
                    "DeMCondVal", "#DeMCondNeg", "#DeMCondHint", "#DeMCondNone", true);
            EditorUi.vis(ui, "#DeMCondNegRow", ch.condition != null); // negate only once a condition is set
        }

        // ── Actions: list, type picker, value and add ──
        renderActions(ui, c, macro(c));

        // ── Commands: run mode and command rows ──
        renderCommands(ui, c, macro(c));

        // ── footer ──
        EditorUi.vis(ui, "#DeMDelBtn", isChoice && c.canEdit());
        EditorUi.text(ui, "#DeMDelL", c.t("dialog.editor.m.delete"));
        // The footer hint is blanked for read-only viewers, while the done button keeps its label.
        EditorUi.text(ui, "#DeMFootHint", c.canEdit() ? c.t("dialog.editor.m.foot") : "");
        ui.set("#DeMDone.Text", c.t("dialog.editor.m.done"));
    }

    /** The macro's actions as removable rows plus the type picker for the next one. */
    private static void renderActions(UICommandBuilder ui, EditorCtx c, DialogMacro m) {
        EditorState st = c.st();
        String lang = st.lang;
        EditorUi.text(ui, "#DeMActSec", c.t("dialog.editor.m.actions"));
        EditorUi.text(ui, "#DeMActHint", c.t("dialog.editor.m.actions.hint"));
        // A missing macro or action list is treated as empty, so the row count, height and the
        // none label all follow from zero.
        List<DialogAction> acts = m != null && m.actions != null ? m.actions : List.of();

        // Rows are rebuilt only when the action count changes, tracked under the cache key acts.
        // Otherwise the existing rows are updated in place. That is why every per-row text, colour
        // and visibility below is set again on each render.
        if (c.cache().changed("acts", String.valueOf(acts.size()))) {
            ui.clear("#DeMActList");
            for (int i = 0; i < acts.size(); i++) ui.append("#DeMActList", "Pages/Dialog/DialogEditorActRow.ui");
        }
        // List height grows with the row count, for example 3 actions give 3 × 43 = 129.
        EditorUi.size(ui, "#DeMActList", null, acts.size() * ACT_H, null);
        for (int i = 0; i < acts.size(); i++) {
            DialogAction a = acts.get(i);
            // Selector prefix for the i-th appended row. The trailing space makes the child ids
            // that follow descendant lookups inside that row.
            String r = "#DeMActList[" + i + "] ";
            DialogActionType type = DialogActions.get(a.type);
            // An unknown type id is shown raw in the warning colour instead of a label.
            EditorUi.text(ui, r + "#ArLabel", type != null ? type.label(lang) : String.valueOf(a.type));
            EditorUi.color(ui, r + "#ArLabel", type != null ? "#e9d3a0" : "#f18da0");
            boolean empty = a.value == null || a.value.isBlank();
            EditorUi.text(ui, r + "#ArVal", empty ? c.t("dialog.editor.m.act.no_value") : a.value);
            EditorUi.color(ui, r + "#ArVal", empty ? "#f18da0" : "#c9c4ba");
            // Note precedence: an unknown type note first, then the type's unavailable reason,
            // then its ordinary note, which may be null and is then shown as empty.
            String note = type == null ? c.t("dialog.editor.m.act.unknown")
                    : type.unavailable(lang) != null ? type.unavailable(lang) : type.note(lang);
            EditorUi.text(ui, r + "#ArNote", note == null ? "" : note);
            EditorUi.color(ui, r + "#ArNote",
                    type == null || type.unavailable(lang) != null ? "#e0a23c" : "#5f6470");
            // Item icon only for a valid item value.
            ActionValues.ItemAmount item = isItem(a.type) && type != null && type.validate(a.value, lang) == null
                    ? ActionValues.item(a.value) : null;
            // The item icon and the fallback diamond are mutually exclusive, so each row shows
            // exactly one of them.
            EditorUi.vis(ui, r + "#ArIcon", item != null);
            EditorUi.vis(ui, r + "#ArDia", item == null);
            if (item != null) ui.set(r + "#ArIcon.ItemId", item.itemId());
            // The repeat rule; ALWAYS shows no badge.
            RepeatRule rule = a.repeatRule();
            // Example: a rule other than ALWAYS shows the badge and a gold label, while ALWAYS
            // hides the badge and greys the label.
            ui.set(r + "#ArRepOn.Visible", rule != RepeatRule.ALWAYS);
            EditorUi.text(ui, r + "#ArRepL", c.t("dialog.editor.repeat." + rule.id()));
            EditorUi.color(ui, r + "#ArRepL", rule != RepeatRule.ALWAYS ? "#e9d3a0" : "#938f86");
            EditorUi.vis(ui, r + "#ArDel", c.canEdit());
        }
        EditorUi.vis(ui, "#DeMActNone", acts.isEmpty());
        EditorUi.text(ui, "#DeMActNone", c.t("dialog.editor.m.actions.none"));

        // Adding needs edit rights and fewer than MAX_ACTIONS actions. bind applies the same cap
        // to its add events, so the picker and its events appear and disappear together.
        boolean canAdd = c.canEdit() && acts.size() < EditorOps.MAX_ACTIONS;
        EditorUi.vis(ui, "#DeMActAdd", canAdd);
        // This is null when no type is selected or the stored id is unknown, and every use below
        // checks for that.
        DialogActionType chosen = DialogActions.get(st.actType);
        if (canAdd) {
            List<EditorUi.Option> opts = new ArrayList<>();
            for (DialogActionType t : DialogActions.all()) {
                String label = t.label(lang);
                // Unavailable types stay in the list but get a marked label, so they remain
                // selectable with their reason shown below.
                if (t.unavailable(lang) != null) label = c.t("dialog.editor.m.act.unavailable_opt", label);
                opts.add(new EditorUi.Option(t.id(), label));
            }
            EditorUi.dropdown(ui, "#DeMActDd", opts, st.actType);
            // The field shows the pending value held in the editor state, with a hint taken from
            // the chosen type.
            EditorUi.plainField(ui, "DeMActVal", st.actValue,
                    chosen != null ? chosen.valueHint(lang) : "", c.setValues());
            // The item picker is offered only for item types, and bind binds its click under the
            // same test.
            boolean pickable = isItem(st.actType);
            EditorUi.vis(ui, "#DeMActPickBox", pickable);
            if (pickable) ui.set("#DeMActPick.Text", c.t("dialog.editor.m.act.pick"));
            ui.set("#DeMActAddBtn.Text", c.t("dialog.editor.m.act.add"));
        }
        // The selected type's note, or why it is unavailable.
        String info = chosen == null || !canAdd ? "" :
                chosen.unavailable(lang) != null ? chosen.unavailable(lang)
                : chosen.note(lang) != null ? chosen.note(lang) : "";
        // The info line is hidden when adding is not possible or there is nothing to say. Its text
        // and colour are still written either way.
        EditorUi.vis(ui, "#DeMActInfo", canAdd && !info.isEmpty());
        EditorUi.text(ui, "#DeMActInfo", info);
        EditorUi.color(ui, "#DeMActInfo",
                chosen != null && chosen.unavailable(lang) != null ? "#e0a23c" : "#5f6470");
    }

    /**
     * Exact id match. A null type gives false because equals is called on the literal.
     */
    static boolean isItem(String type) {
        return "give_item".equals(type) || "take_item".equals(type);
    }

    private static void renderCommands(UICommandBuilder ui, EditorCtx c, DialogMacro m) {
        // console follows the macro's run mode, while locked adds the missing permission on top of
        // it.
        boolean console = m != null && m.runAsServer;
        boolean locked = consoleLocked(c, m);
        EditorUi.text(ui, "#DeMCmdSec", c.t("dialog.editor.m.cmds"));
        EditorUi.text(ui, "#DeMNoCheck", c.t("dialog.editor.m.cmds.unchecked"));
        // Once locked, the player pill is disabled as well, so only an editor with console rights
        // can move the macro back to player mode. The console pill is disabled for anyone without
        // that permission.
        EditorUi.pill(ui, "#DeMRunPlayer", c.t("dialog.editor.m.run.player"), !console, !c.canEdit() || locked);
        EditorUi.pill(ui, "#DeMRunConsole", c.t("dialog.editor.m.run.console"), console, !c.canEdit() || !c.mayConsole());
        List<String> cmds = m != null && m.commands != null ? m.commands : List.of();
        // All CMD_ROWS fixed rows are visited so rows beyond the list are hidden. Commands past
        // the eighth have no row.
        for (int i = 0; i < CMD_ROWS; i++) {
            boolean has = i < cmds.size();
            EditorUi.vis(ui, "#DeMCmd" + i, has);
            if (has) {
                EditorUi.field(ui, "DeMCmd" + i + "F", cmds.get(i),
                        c.t("dialog.editor.m.cmd.ph"), !c.canEdit() || locked, c.setValues());
                EditorUi.vis(ui, "#DeMCmd" + i + "Del", c.canEdit() && !locked);
            }
        }
        EditorUi.vis(ui, "#DeMCmdNone", cmds.isEmpty());
        EditorUi.text(ui, "#DeMCmdNone", c.t("dialog.editor.m.cmds.none"));
        // The add row needs edit rights, an unlocked macro and a free row out of CMD_ROWS.
        boolean canAdd = c.canEdit() && !locked && cmds.size() < CMD_ROWS;
        EditorUi.vis(ui, "#DeMCmdAdd", canAdd);
        EditorUi.vis(ui, "#DeMCmdAddGap", canAdd);
        EditorUi.action(ui, "#DeMCmdAdd", c.t("dialog.editor.m.cmd.add"), false);
        EditorUi.text(ui, "#DeMCmdHint", c.t("dialog.editor.m.cmds.hint"));
        // Permission status: on / off with console rights, lock / none without.
        String state = c.mayConsole() ? (console ? "on" : "off") : (console ? "lock" : "none");
        EditorUi.text(ui, "#DeMPermText", c.t("dialog.editor.m.perm." + state));
        // The default covers both off and none, which share the grey text.
        String color = switch (state) { case "on" -> "#e0a23c"; case "lock" -> "#f18da0"; default -> "#938f86"; };
        EditorUi.color(ui, "#DeMPermText", color);
        EditorUi.fill(ui, "#DeMPerm", "on".equals(state)
                ? "#5a4420ff" : "lock".equals(state) ? "#9a3346ff" : "#2a3240ff");
        EditorUi.fill(ui, "#DeMPermFill", "on".equals(state)
                ? "#1a160eff" : "lock".equals(state) ? "#1e0b11ff" : "#0f141dff");
    }

    // ── node templates ────────────────────────────────────────────────────────

    private static void renderTemplates(UICommandBuilder ui, EditorCtx c) {
        EditorUi.text(ui, "#DeTTitle", c.t("dialog.editor.t.title"));
        EditorUi.text(ui, "#DeTSub", c.t("dialog.editor.t.sub"));
        // Template rows are matched by index, so #DeTpl i shows NODE_KEYS entry i. bind sends tpl
        // plus the same key for that row.
        for (int i = 0; i < EditorTemplates.NODE_KEYS.size(); i++) {
            String key = EditorTemplates.NODE_KEYS.get(i);
            String p = "#DeTpl" + i;
            // The letter key is lowercased to build the per-type letter text key.
            EditorUi.text(ui, p + "Letter", c.t("dialog.editor.type."
                    + EditorTemplates.letterKey(key).toLowerCase() + ".letter"));
            EditorUi.text(ui, p + "Title", c.t("dialog.editor.t." + key));
            EditorUi.text(ui, p + "Desc", c.t("dialog.editor.t." + key + ".desc"));
            EditorUi.text(ui, p + "Makes", c.t("dialog.editor.t." + key + ".makes"));
        }
        // Auto-wiring: the toggle works against the currently selected node, unless it is a choice node.
        DialogNode cur = c.node();
        boolean wireable = cur != null && !EditorOps.isChoice(cur);
        // The toggle only shows on when the stored flag is set and a wireable node is selected.
        // The flag itself is left as it is.
        boolean on = c.st().wire && wireable;
        EditorUi.vis(ui, "#DeWireOn", on);
        EditorUi.vis(ui, "#DeWireOff", !on);
        EditorUi.text(ui, "#DeWireTitle", wireable
                ? c.t("dialog.editor.t.wire.after", cur.nodeId) : c.t("dialog.editor.t.wire"));
        EditorUi.color(ui, "#DeWireTitle", wireable ? "#eef0f4" : "#938f86");
        // A start node id that names no existing node counts as having no start.
        boolean noStart = c.tree().startNode == null || !EditorOps.exists(c.tree(), c.tree().startNode);
        // Which message is shown: a selected choice node gives the choice text; no selection gives
        // the start or pick text, depending on whether a valid start exists; a wireable node gives
        // the then text when it has a next node and the end text otherwise.
        String text = !wireable
                ? (cur != null ? c.t("dialog.editor.t.wire.choice")
                : noStart ? c.t("dialog.editor.t.wire.start") : c.t("dialog.editor.t.wire.pick"))
                : cur.next != null ? c.t("dialog.editor.t.wire.then", cur.nodeId, cur.next)
                : c.t("dialog.editor.t.wire.end", cur.nodeId);
        EditorUi.text(ui, "#DeWireText", text);
        EditorUi.text(ui, "#DeTFootHint", c.t("dialog.editor.t.foot"));
        ui.set("#DeTCancel.Text", c.t("dialog.editor.cancel"));
    }

    // ── close confirm ─────────────────────────────────────────────────────────

    private static void renderClose(UICommandBuilder ui, EditorCtx c) {
        // Collects the ids of every unsaved document in the iteration order of the docs map.
        List<String> dirty = new ArrayList<>();
        for (EditorDoc d : c.st().docs.values()) if (d.dirty()) dirty.add(d.dialogId());
        EditorUi.text(ui, "#DeCTitle", c.t("dialog.editor.close.title"));
        // One dirty document names it alone. Any other count uses the many text, which gets the
        // count and a comma-joined list of ids.
        EditorUi.text(ui, "#DeCText", dirty.size() == 1
                ? c.t("dialog.editor.close.one", dirty.get(0))
                : c.t("dialog.editor.close.many", dirty.size(), String.join(", ", dirty)));
        ui.set("#DeCBack.Text", c.t("dialog.editor.close.back"));
        ui.set("#DeCDiscard.Text", c.t("dialog.editor.close.discard"));
        ui.set("#DeCSave.Text", c.t("dialog.editor.close.save"));
    }

    // ── events ────────────────────────────────────────────────────────────────

    static void bind(UIEventBuilder ev, EditorCtx c) {
        EditorState st = c.st();
        // Each modal branch returns, so events for at most one modal are registered per bind.
        if (macroOpen(c)) {
            EditorUi.click(ev, "#DeMClose", "modal:close");
            EditorUi.click(ev, "#DeMDone", "modal:close");
            // The modal's own language selector switches the choice-text display language.
            DialogChoice ch = choice(c);
            // The language bar is bound only for a choice, matching render, which shows the choice
            // fields only then.
            if (ch != null) EditorUi.bindLangBar(ev, "#DeMacLangs", "lang:");
            // Close, done and language switching stay available to read-only viewers, and
            // everything below requires edit rights.
            if (!c.canEdit()) return;    // read-only: no edit events
            DialogMacro m = macro(c);
            if (ch != null) {
                EditorUi.click(ev, "#DeMDelBtn", "m:del");
                EditorUi.typed(ev, "DeMText", "f:mtext");
                EditorUi.picked(ev, "#DeMToDd", "d:mto");
                EditorUi.typed(ev, "DeMTag", "f:mtag");
                EditorUi.picked(ev, "#DeMCondDd", "d:mcond");
                if (ch.condition != null) {    // only once a condition is chosen
                    EditorUi.typed(ev, "DeMCondVal", "f:mcval");
                    EditorUi.click(ev, "#DeMCondNeg", "m:neg");
                }
            }
            // The action count comes from the same macro as render's rows, so each index names an
            // existing row.
            int acts = m != null && m.actions != null ? m.actions.size() : 0;
            for (int i = 0; i < acts; i++) {
                EditorUi.click(ev, "#DeMActList[" + i + "] #ArRep", "m:rep:" + i);
                EditorUi.click(ev, "#DeMActList[" + i + "] #ArDel", "m:actdel:" + i);
            }
            if (acts < EditorOps.MAX_ACTIONS) {    // the add controls exist only below the action cap
                EditorUi.picked(ev, "#DeMActDd", "d:acttype");
                EditorUi.typed(ev, "DeMActVal", "f:actval");
                // Enter in the value field adds the action.
                EditorUi.entered(ev, "DeMActVal", "m:actadd");
                // The click carries the current value field contents, in the same way the Enter
                // binding does.
                EditorUi.clickWith(ev, "#DeMActAddBtn", "m:actadd", "DeMActVal");
                if (isItem(st.actType))
                    EditorUi.clickWith(ev, "#DeMActPick", "pick", "DeMActVal");
            }
            // The console commands: run-mode toggle + one TextField per row + per-row delete.
            EditorUi.click(ev, "#DeMRunPlayer", "m:run:player");
            EditorUi.click(ev, "#DeMRunConsole", "m:run:console");
            // A locked macro gets no command edit, delete or add events. Its run pills are still
            // bound, though render shows them disabled.
            if (!consoleLocked(c, m)) {
                // Bind only the rows that exist, up to the row limit.
                int cmds = m != null && m.commands != null ? m.commands.size() : 0;
                // The bound rows are capped at CMD_ROWS because render only builds that many rows.
                for (int i = 0; i < Math.min(cmds, CMD_ROWS); i++) {
                    EditorUi.typed(ev, "DeMCmd" + i + "F", "f:cmd:" + i);
                    EditorUi.click(ev, "#DeMCmd" + i + "Del", "m:cmddel:" + i);
                }
                EditorUi.click(ev, "#DeMCmdAdd", "m:cmdadd");
            }
            return;
        }
        // Templates events need edit rights, which is the same test render uses to show this
        // panel.
        if (st.modal == EditorState.Modal.TEMPLATES && c.canEdit()) {
            EditorUi.click(ev, "#DeTClose", "modal:close");
            EditorUi.click(ev, "#DeTCancel", "modal:close");
            for (int i = 0; i < EditorTemplates.NODE_KEYS.size(); i++)
                EditorUi.click(ev, "#DeTpl" + i, "tpl:" + EditorTemplates.NODE_KEYS.get(i));
            EditorUi.click(ev, "#DeWireTog", "wire");
            return;
        }
        // The close confirm is bound without an edit check, matching render.
        if (st.modal == EditorState.Modal.CLOSE) {
            EditorUi.click(ev, "#DeCBack", "modal:close");
            EditorUi.click(ev, "#DeCDiscard", "close:discard");
            EditorUi.click(ev, "#DeCSave", "close:save");
        }
    }

    /** The active modal UI language: the editor's own selector, English fallback. */
    static String lang(EditorCtx c) {
        // A language outside LocalText.LANGUAGES falls back to en-US.
        return LocalText.LANGUAGES.contains(c.st().lang) ? c.st().lang : "en-US";
    }
}
