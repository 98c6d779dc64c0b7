/*
 * Builds the editor's dialog-level settings panel and registers its events. render fills the id
 * and file labels, the duplicate and delete controls, a legacy conversion prompt, the speaker name
 * and role fields in the current language and the start-node dropdown. It then calls renderUsedBy
 * for the NPC assignment list and assign strip, and renderSide for node statistics and translation
 * coverage. Everything is read from EditorCtx: the tree, the open doc, and EditorState for the
 * language, pending confirmation and assignment buffers. bind must mirror what render shows,
 * because row and confirmation events are bound by the same indexes and state checks.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogConditions;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogNpcLinks;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.LocalText;
import com.draterel.core.i18n.KsLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Dialog settings incl. dialog-used-by + overview. */
final class EditorSettingsView {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private EditorSettingsView() {
    }

    // ── Dialog settings (no node selected) ────────────────────────────────

    static void render(UICommandBuilder ui, EditorCtx c) {
        DialogTree tree = c.tree();
        EditorState st = c.st();
        boolean quests = c.doc() != null && c.doc().readOnly();
        EditorUi.text(ui, "#DeSetId", tree.id);
        EditorUi.text(ui, "#DeSetFile", quests ? c.t("dialog.editor.set.memory")
                : "dialogs/" + c.fileOf(tree.id));
        String dup = quests ? c.t("dialog.editor.set.dup_quests")
                : c.t("dialog.editor.set.dup");
        EditorUi.action(ui, "#DeDup", dup, !c.canWrite());
        EditorUi.size(ui, "#DeDupBtn", quests ? 220 : 120, 26, 2);
        // Delete the whole dialog, with a confirmation naming the assigned NPCs.
        EditorUi.vis(ui, "#DeDelDlgBtn", c.canEdit());
        EditorUi.vis(ui, "#DeDelDlgGap", c.canEdit());
        EditorUi.text(ui, "#DeDelDlgL", c.t("dialog.editor.set.delete"));
        // The confirmation box appears only while the state holds DEL_DIALOG and the user can
        // still edit; bind applies the same state check before wiring Cancel and Ok.
        boolean confirmDel = st.confirm == EditorState.Confirm.DEL_DIALOG && c.canEdit();
        EditorUi.vis(ui, "#DeDelDlgBox", confirmDel);
        if (confirmDel) {
            List<EditorDoc.Assign> by = c.doc().assigns();
            List<String> names = new java.util.ArrayList<>();
            // Names are de-duplicated in first-seen order, so two assignments of one NPC produce a
            // single entry. An unknown citizen id falls back to the raw id through npcName.
            for (EditorDoc.Assign a : by) {
                String n = npcName(c, a.citizenId());
                if (!names.contains(n)) names.add(n);
            }
            // With no assignments the plain question is used; otherwise the NPC variant receives
            // the comma-joined names, for example "Guard, Smith".
            EditorUi.text(ui, "#DeDelDlgText", names.isEmpty()
                    ? c.t("dialog.editor.set.delete.q", tree.id, c.fileOf(tree.id))
                    : c.t("dialog.editor.set.delete.q_npcs", tree.id,
                    c.fileOf(tree.id), String.join(", ", names)));
            ui.set("#DeDelDlgCancel.Text", c.t("dialog.editor.cancel"));
            ui.set("#DeDelDlgOk.Text", c.t("dialog.editor.delete"));
        }
        // The legacy prompt and its convert button show only for editable trees that
        // EditorOps.usesKeys reports; their texts are set only when visible.
        boolean legacy = c.canEdit() && EditorOps.usesKeys(tree);
        EditorUi.vis(ui, "#DeSetLegacy", legacy);
        if (legacy) {
            EditorUi.text(ui, "#DeSetLegacyText", c.t("dialog.editor.legacy.text"));
            ui.set("#DeSetConvertBtn.Text", c.t("dialog.editor.legacy.convert"));
        }
        String lang = st.lang;
        String langName = KsLanguage.nativeName(lang);
        EditorUi.text(ui, "#DeSpkSec", c.t("dialog.editor.set.speaker"));
        // One dot style per language, in LocalText.LANGUAGES order, as computed by coverageDots.
        EditorUi.langBar(ui, "#DeSetLangs", lang, coverageDots(tree));
        EditorUi.text(ui, "#DeSpkNameTh", c.t("dialog.editor.set.name", langName));
        EditorUi.text(ui, "#DeSpkRoleTh", c.t("dialog.editor.set.role", langName));
        textField(ui, c, "DeSpkName", tree.speakerName, tree.speakerNameI18n,
                c.t("dialog.editor.set.name.empty"));
        textField(ui, c, "DeSpkRole", tree.speakerRole, tree.speakerRoleI18n,
                c.t("dialog.editor.set.role.empty"));
        EditorUi.text(ui, "#DeSpkHint", c.t("dialog.editor.set.speaker.hint"));

        EditorUi.text(ui, "#DeStartSec", c.t("dialog.editor.set.start"));
        // Passing a null self excludes no node, and false adds no "__new" entry. A null startNode
        // selects the "" none option, and a startNode naming a missing node still appears through
        // the missing-reference option.
        EditorUi.dropdown(ui, "#DeStartDd",
                nodeOptions(c, tree.startNode, null, c.t("dialog.editor.set.start.none"), false),
                tree.startNode == null ? "" : tree.startNode);
        EditorUi.text(ui, "#DeStartHint", c.t("dialog.editor.set.start.hint"));

        renderUsedBy(ui, c);
        renderSide(ui, c);
    }

    /** Translatable setting: a text field with the own-language value.
     *  Key references show the resolved text read-only. */
    static void textField(UICommandBuilder ui, EditorCtx c, String id, String key,
                          java.util.Map<String, String> inline, String emptyHint) {
        String lang = c.st().lang;
        // For key references the field shows the text resolved for the current language and is
        // always read-only, whatever canEdit says. The method returns before any inline lookup.
        boolean keyText = EditorOps.isKeyText(key, inline);
        if (keyText) {
            EditorUi.field(ui, id, c.keyText().apply(key, lang), emptyHint, true, c.setValues());
            return;
        }
        // exact gives only this language's own value, with null meaning absent, while resolve
        // gives the text that would be shown, which may come from another language. For example, a
        // missing de-DE value with a non-empty resolved text leaves the field empty and puts that
        // text into the missing_shows placeholder.
        String own = LocalText.exact(inline, lang);
        String shown = LocalText.resolve(inline, lang);
        // Without an own-language value, show the fallback text as placeholder
        // so missing translations stand out.
        String placeholder = own == null && !shown.isEmpty()
                ? c.t("dialog.editor.missing_shows", shown) : emptyHint;
        // The field is read-only whenever the user cannot edit.
        EditorUi.field(ui, id, own == null ? "" : own, placeholder, !c.canEdit(), c.setValues());
    }

    /** Per-language coverage dots: ok = fully translated, warn/off below. */
    static String[] coverageDots(DialogTree tree) {
        String[] dots = new String[LocalText.LANGUAGES.size()];
        for (int i = 0; i < dots.length; i++) {
            int[] cov = EditorOps.coverage(tree, LocalText.LANGUAGES.get(i));
            // The first coverage element is compared against the second. {0,0} and {5,5} give DOk,
            // {3,5} gives DWarn, and {0,5} gives DOff.
            dots[i] = cov[1] == 0 || cov[0] >= cov[1] ? "DOk" : cov[0] > 0 ? "DWarn" : "DOff";
        }
        return dots;
    }

    /** Dropdown options for a node-id: "", real nodes, an added missing
     *  reference (current, so it stays visible), and optionally NEW. */
    static List<EditorUi.Option> nodeOptions(EditorCtx c, String current, DialogNode self,
                                             String noneLabel, boolean newNode) {
        List<EditorUi.Option> out = new ArrayList<>();
        // The "" entry always comes first, so an unset value maps to noneLabel.
        out.add(new EditorUi.Option("", noneLabel));
        for (DialogNode n : EditorOps.nodes(c.tree())) {
            // Skips the node itself so it cannot target itself, skips nodes without an id, and
            // skips ids already listed, so the first node with a given id wins.
            if (n == self || n.nodeId == null
                    || out.stream().anyMatch(o -> o.value().equals(n.nodeId))) {
                continue;
            }
            out.add(new EditorUi.Option(n.nodeId,
                    n.nodeId + "  ·  " + c.t("dialog.editor.type." + EditorListView.typeKey(n))));
        }
        // A current id that no longer exists is appended so the dropdown can still show the
        // selected value. A null current adds nothing.
        if (current != null && !EditorOps.exists(c.tree(), current)) {
            out.add(new EditorUi.Option(current, c.t("dialog.editor.node_missing", current)));
        }
        // The "__new" sentinel goes last and only when requested and editable.
        if (newNode && c.canEdit()) {
            out.add(new EditorUi.Option("__new",
                    c.t("dialog.editor.node_new")));
        }
        return out;
    }

    static String npcName(EditorCtx c, String citizenId) {
        // A linear scan that returns the first matching NPC's name, or the raw citizen id when no
        // NPC matches.
        for (DialogNpcLinks.Npc n : c.npcs()) {
            if (n.id().equals(citizenId)) {
                return n.name();
            }
        }
        return citizenId;
    }

    private static String npcPlace(EditorCtx c, String citizenId) {
        // Same scan as npcName, but an unknown id yields "" so callers can omit the place.
        for (DialogNpcLinks.Npc n : c.npcs()) {
            if (n.id().equals(citizenId)) {
                return n.place();
            }
        }
        return "";
    }

    /** Human one-liner for a saved assignment condition: registry label
     *  + value, negated wording when negated; empty type = unconditional. */
    static String condLabel(EditorCtx c, String type, String value, boolean negate) {
        // A null or blank type means the assignment is unconditional. An unregistered type shows
        // its raw id, a value is appended only when non-blank, and negation wraps the whole text,
        // for example cond.not("<label> sword").
        if (type == null || type.isBlank()) {
            return c.t("dialog.editor.asg.no_cond");
        }
        DialogConditions.Type known = DialogConditions.find(type);
        String name = known != null ? c.t(known.labelKey()) : type;
        String text = name + (value != null && !value.isBlank() ? " " + value : "");
        return negate ? c.t("dialog.editor.cond.not", text) : text;
    }

    // ── shared: dialog-used-by strip (settings panel) ─────────────────────

    private static void renderUsedBy(UICommandBuilder ui, EditorCtx c) {
        EditorState st = c.st();
        EditorUi.text(ui, "#DeUsedSec", c.t("dialog.editor.set.used"));
        // A missing doc is treated as having no assignments.
        List<EditorDoc.Assign> by = c.doc() != null ? c.doc().assigns() : List.of();
        StringBuilder sig = new StringBuilder();
        for (EditorDoc.Assign a : by) {
            sig.append(a).append('\n');
        }
        // The signature joins each assignment's string form with newlines. Rows are cleared and
        // re-appended only when the cache reports a change under "used"; otherwise the existing
        // rows are refilled in place.
        if (c.cache().changed("used", sig.toString())) {
            ui.clear("#DeUsedList");
            for (int i = 0; i < by.size(); i++) {
                ui.append("#DeUsedList", "Pages/Dialog/DialogEditorUsedRow.ui");
            }
        }
        // Size the list from the row count.
        EditorUi.size(ui, "#DeUsedList", null, by.size() * 36, null);
        for (int i = 0; i < by.size(); i++) {
            EditorDoc.Assign a = by.get(i);
            // The trailing space separates the row selector from its child id. Row index i matches
            // the "asgdel:" index bound in bind.
            String r = "#DeUsedList[" + i + "] ";
            EditorUi.text(ui, r + "#UrName", npcName(c, a.citizenId()));
            String place = npcPlace(c, a.citizenId());
            String cond = condLabel(c, a.condType(), a.condValue(), a.negate());
            // The meta line is "place · condition", or only the condition when the NPC has no
            // place.
            EditorUi.text(ui, r + "#UrMeta", place.isEmpty() ? cond
                    : place + " · " + cond);
            EditorUi.vis(ui, r + "#UrDel", c.canEdit());
        }
        // Read-only quest dialogs get their own empty text.
        boolean quests = c.doc() != null && c.doc().readOnly();
        EditorUi.vis(ui, "#DeUsedNone", by.isEmpty());
        if (by.isEmpty()) {
            EditorUi.text(ui, "#DeUsedNone", quests ? c.t("dialog.editor.set.used.quests")
                    : c.t("dialog.editor.set.used.none"));
        }
        // Assign strip: NPC dropdown + condition, only for editable docs.
        EditorUi.vis(ui, "#DeAsgBox", c.canEdit() && !c.npcs().isEmpty());
        if (c.canEdit() && !c.npcs().isEmpty()) {
            List<EditorUi.Option> npcs = new ArrayList<>();
            npcs.add(new EditorUi.Option("", c.t("dialog.editor.asg.pick")));
            for (DialogNpcLinks.Npc n : c.npcs()) {
                // NPCs that already have an assignment are left out, so each NPC can be picked
                // only once.
                boolean used = by.stream().anyMatch(a -> a.citizenId().equals(n.id()));
                if (used) continue; // one assignment per NPC
                npcs.add(new EditorUi.Option(n.id(), n.place().isEmpty() ? n.name()
                        : n.name() + "  ·  " + n.place()));
            }
            // A null selected NPC maps to the "" pick option.
            EditorUi.dropdown(ui, "#DeAsgNpc", npcs, st.asgNpc == null ? "" : st.asgNpc);
            List<EditorUi.Option> conds = new ArrayList<>();
            conds.add(new EditorUi.Option("", c.t("dialog.editor.asg.no_cond")));
            for (DialogConditions.Type t : DialogConditions.all()) {
                conds.add(new EditorUi.Option(t.id(),
                        c.t(t.labelKey()) + "  ·  " + c.t(t.provider())));
            }
            EditorUi.dropdown(ui, "#DeAsgCond", conds, st.asgCond == null ? "" : st.asgCond);
            ui.set("#DeAsgBtn.Text", c.t("dialog.editor.asg.assign"));
            // The value field shows once a condition is picked.
            boolean hasVal = st.asgCond != null && !st.asgCond.isBlank();
            EditorUi.vis(ui, "#DeAsgValRow", hasVal);
            if (hasVal) {
                DialogConditions.Type t = DialogConditions.find(st.asgCond);
                EditorUi.text(ui, "#DeAsgValLabel", t != null ? c.t(t.valueKey())
                        : c.t("dialog.editor.cond.v.value"));
                EditorUi.plainField(ui, "DeAsgVal", st.asgValue,
                        t != null ? c.t(t.hintKey()) : "", c.setValues());
            }
            EditorUi.text(ui, "#DeAsgHint", c.t("dialog.editor.asg.hint"));
        }
    }

    // ── shared: overview + translation coverage ───────────────────────────

    private static void renderSide(UICommandBuilder ui, EditorCtx c) {
        DialogTree tree = c.tree();
        int answers = 0;
        int actions = 0;
        int commands = 0;
        int console = 0;
        // Each node contributes its own macro, plus the macro of every answer when it is a choice
        // node with a non-null choice list. Answers are counted only for those choice nodes.
        for (DialogNode n : EditorOps.nodes(tree)) {
            List<DialogMacro> macros = new ArrayList<>();
            macros.add(n.macro);
            if (EditorOps.isChoice(n) && n.choices != null) {
                answers += n.choices.size();
                for (DialogChoice ch : n.choices) {
                    macros.add(ch.macro);
                }
            }
            for (DialogMacro m : macros) {
                // Nodes or answers without a macro add nothing.
                if (m == null) {
                    continue;
                }
                if (m.actions != null) {
                    actions += m.actions.size();
                }
                // Only non-null, non-blank commands count, and those in runAsServer macros also
                // count toward console. For example, ["say hi", "", null] with runAsServer adds 1
                // to both totals.
                int k = 0;
                if (m.commands != null) {
                    for (String cmd : m.commands) {
                        if (cmd != null && !cmd.isBlank()) {
                            k++;
                        }
                    }
                }
                commands += k;
                if (m.runAsServer) {
                    console += k;
                }
            }
        }
        EditorUi.text(ui, "#DeStatSec", c.t("dialog.editor.set.overview"));
        // Four rows in fixed order; the color step below relies on the commands row being index 3.
        // When console is positive, that row shows the formatted pair of total and console counts.
        String[][] stats = {
                {c.t("dialog.editor.set.stat.nodes"), String.valueOf(EditorOps.nodes(tree).size())},
                {c.t("dialog.editor.set.stat.answers"), String.valueOf(answers)},
                {c.t("dialog.editor.set.stat.actions"), String.valueOf(actions)},
                {c.t("dialog.editor.set.stat.commands"), console > 0
                        ? c.t("dialog.editor.set.stat.console", commands, console)
                        : String.valueOf(commands)},
        };
        for (int i = 0; i < stats.length; i++) {
            EditorUi.text(ui, "#DeStat" + i + "K", stats[i][0]);
            EditorUi.text(ui, "#DeStat" + i + "V", stats[i][1]);
            // Highlight the commands row when some of them run as the server.
            EditorUi.color(ui, "#DeStat" + i + "V", i == 3 && console > 0 ? "#e0a23c" : "#eef0f4");
        }

        EditorUi.text(ui, "#DeCovSec", c.t("dialog.editor.set.translated"));
        for (int i = 0; i < LocalText.LANGUAGES.size(); i++) {
            String code = LocalText.LANGUAGES.get(i);
            int[] cov = EditorOps.coverage(tree, code);
            // An empty total counts as 100. Otherwise the share is rounded, so 2 of 3 gives 67 and
            // 1 of 200 gives 1. The color is green at 100, amber above 0 and grey at 0.
            int pct = cov[1] == 0 ? 100 : (int) Math.round(cov[0] * 100.0 / cov[1]);
            String color = pct >= 100 ? "#43c98b" : pct > 0 ? "#e0a23c" : "#5f6470";
            EditorUi.text(ui, "#DeCov" + i + "N", KsLanguage.nativeName(code));
            // The bar fill is the percentage as a 0–1 fraction, and its color gets the "ff" suffix
            // appended.
            EditorUi.bar(ui, "#DeCov" + i + "F", pct / 100.0, color + "ff");
            EditorUi.text(ui, "#DeCov" + i + "P", pct + " %");
            EditorUi.color(ui, "#DeCov" + i + "P", color);
        }
        EditorUi.text(ui, "#DeCovHint", EditorOps.usesKeys(tree)
                ? c.t("dialog.editor.set.cov.keys") : c.t("dialog.editor.set.cov.hint"));
    }

    // ── Events ────────────────────────────────────────────────────────────

    static void bind(UIEventBuilder ev, EditorCtx c) {
        // Duplicate and the language bar are bound even for read-only docs; every other event is
        // bound only when editable.
        EditorUi.click(ev, "#DeDupBtn", "dup");
        EditorUi.bindLangBar(ev, "#DeSetLangs", "lang:");
        if (!c.canEdit()) return;
        EditorUi.click(ev, "#DeDelDlgBtn", "deldlg");
        // Cancel and the distinct "deldlg!" confirm action are bound only while the delete
        // confirmation is pending, matching what render shows.
        if (c.st().confirm == EditorState.Confirm.DEL_DIALOG) {
            EditorUi.click(ev, "#DeDelDlgCancel", "cancel");
            EditorUi.click(ev, "#DeDelDlgOk",
                    "deldlg!");
        }
        EditorUi.click(ev, "#DeSetConvertBtn", "convert");
        EditorUi.typed(ev, "DeSpkName", "f:spk");
        EditorUi.typed(ev, "DeSpkRole", "f:role");
        EditorUi.picked(ev, "#DeStartDd", "d:start");
        // Delete bindings follow the same index order as the rendered rows, so "asgdel:i" refers
        // to position i in assigns() as last rendered.
        List<EditorDoc.Assign> by = c.doc() != null ? c.doc().assigns() : List.of();
        for (int i = 0; i < by.size(); i++) {
            EditorUi.click(ev, "#DeUsedList[" + i + "] #UrDel", "asgdel:" + i);
        }
        if (!c.npcs().isEmpty()) {
            EditorUi.picked(ev, "#DeAsgNpc", "d:asgnpc");
            EditorUi.picked(ev, "#DeAsgCond", "d:asgcond");
            EditorUi.typed(ev, "DeAsgVal", "f:asgval");
            EditorUi.click(ev, "#DeAsgBtn", "asg");
        }
    }
}
