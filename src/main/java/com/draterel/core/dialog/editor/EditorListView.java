/*
 * Renders and wires the dialog editor's left panel: a filtered dialog list with an inline "new
 * dialog" box, and a structure panel showing the selected dialog's nodes in flow order. render
 * writes text, colors and visibility through the command builder, and bind registers events
 * against the same row positions. Both rebuild their row lists from the shared EditorCtx through
 * visibleDialogs and flowRows, so row i means the same entry in both. Row templates are
 * re-appended only when a signature kept in the context cache changes, while each row's content is
 * rewritten on every render. A clicked node row sends its index, which nodeAtRow turns back into a
 * node.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogIds;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Left list panel: the file list with the inline "new dialog" box, and the
 * structure panel (settings row + node rows in flow execution order).
 */
final class EditorListView {

    private EditorListView() {}

    /** Filtered dialog rows; {@code null} entries are group headers. Own dialogs first. */
    static List<EditorCtx.Entry> visibleDialogs(EditorCtx c) {
        // A null search counts as empty; trimming and lowercasing with the root locale makes the
        // match case-insensitive on any default locale.
        String q = c.st().search == null ? "" : c.st().search.trim().toLowerCase(Locale.ROOT);
        List<EditorCtx.Entry> own = new ArrayList<>();
        List<EditorCtx.Entry> gen = new ArrayList<>();
        for (EditorCtx.Entry e : c.entries()) {
            // An entry is kept when the query is empty, or when the query is found in its id or in
            // its non-null speaker; for example, "guard" matches an id "town_guard" or a speaker
            // "Guard Captain".
            if (!q.isEmpty()
                    && !e.id().toLowerCase(Locale.ROOT).contains(q)
                    && (e.speaker() == null || !e.speaker().toLowerCase(Locale.ROOT).contains(q))) {
                continue;
            }
            (e.quests() ? gen : own).add(e);
        }
        // Non-quest entries come first in their original order; a single null header row and the
        // quest entries follow only when at least one quest entry matched.
        List<EditorCtx.Entry> rows = new ArrayList<>(own);
        if (!gen.isEmpty()) {
            rows.add(null);
            rows.addAll(gen);
        }
        return rows;
    }

    static void render(UICommandBuilder ui, EditorCtx c) {
        EditorState st = c.st();

        EditorUi.text(ui, "#DeDlgSec", c.t("dialog.editor.list.title"));
        // The count is the total number of entries, not the filtered row count.
        EditorUi.text(ui, "#DeDlgCount", String.valueOf(c.entries().size()));
        EditorUi.action(ui, "#DeNew",
                st.creating ? c.t("dialog.editor.list.cancel") : c.t("dialog.editor.list.new"), false);
        renderNewBox(ui, c);

        EditorUi.plainField(ui, "DeSearch", st.search, c.t("dialog.editor.list.search"), c.setValues());

        List<EditorCtx.Entry> rows = visibleDialogs(c);
        // The no-hit label also appears when there are no entries at all, even with an empty
        // search.
        EditorUi.vis(ui, "#DeDlgNoHit", rows.isEmpty());
        if (rows.isEmpty()) {
            EditorUi.text(ui, "#DeDlgNoHit", c.t("dialog.editor.list.nohit",
                    st.search == null ? "" : st.search.trim()));
        }
        // While the creation box is open, the list is shortened from 206 to 104 so both fit.
        EditorUi.size(ui, "#DeDlgList", null, st.creating ? 104 : 206, null);
        // Only rebuild the rows when the list actually changed (the signature
        // tracks membership + group headers).
        StringBuilder sig = new StringBuilder();
        // The signature joins the row ids with "#" for the header, so rows [a, header, b] give
        // "a\n#\nb\n"; selection, status and dirty changes leave it unchanged and are applied per
        // row below.
        for (EditorCtx.Entry e : rows) {
            sig.append(e == null ? "#" : e.id()).append('\n');
        }
        if (c.cache().changed("dlg", sig.toString())) {
            ui.clear("#DeDlgList");
            for (EditorCtx.Entry e : rows) {
                ui.append("#DeDlgList", e == null
                        ? "Pages/Dialog/DialogEditorListHead.ui"
                        : "Pages/Dialog/DialogEditorDlgRow.ui");
            }
        }
        // Row selectors address the children of #DeDlgList by position, so this loop must follow
        // the same order used for appending.
        for (int i = 0; i < rows.size(); i++) {
            EditorCtx.Entry e = rows.get(i);
            String r = "#DeDlgList[" + i + "] ";
            if (e == null) {
                EditorUi.text(ui, r + "#LhL", c.t("dialog.editor.list.quests"));
                continue;
            }
            boolean on = e.id().equals(st.dialogId);
            EditorUi.vis(ui, r + "#DrSel", on);
            EditorUi.text(ui, r + "#DrId", e.id());
            EditorUi.color(ui, r + "#DrId", on ? "#e9d3a0" : "#eef0f4");
            // A missing tree or node list counts as zero nodes.
            int nodes = e.tree() != null && e.tree().nodes != null ? e.tree().nodes.size() : 0;
            String speaker = e.speaker() != null && !e.speaker().isBlank()
                    ? e.speaker() : c.t("dialog.editor.list.no_speaker");
            EditorUi.text(ui, r + "#DrMeta", c.t("dialog.editor.list.meta", speaker, nodes));
            // status dot: quests dialogs get the "off" dot, others error > warning > ok
            String dot = e.quests() ? "#DrOff" : e.errors() > 0 ? "#DrBad" : e.warnings() > 0 ? "#DrWarn" : "#DrOk";
            EditorUi.dot(ui, r + dot, r + "#DrOk", r + "#DrWarn", r + "#DrBad", r + "#DrOff");
            // When an entry is both a quest entry and dirty, the quest "read-only" styling wins
            // over "draft".
            boolean chip = e.quests() || e.dirty();
            EditorUi.vis(ui, r + "#DrChip", chip);
            if (chip) {
                EditorUi.text(ui, r + "#DrChipL", e.quests()
                        ? c.t("dialog.editor.list.readonly") : c.t("dialog.editor.list.draft"));
                EditorUi.color(ui, r + "#DrChipL", e.quests() ? "#938f86" : "#e9d3a0");
                // quests chip is wider ("read-only") than the draft chip.
                EditorUi.fill(ui, r + "#DrChip", e.quests() ? "#2a3240ff" : "#8a7444ff");
                EditorUi.size(ui, r + "#DrChip", e.quests() ? 74 : 62, 17, 10);
            }
        }

        renderFlow(ui, c);
    }

    private static void renderNewBox(UICommandBuilder ui, EditorCtx c) {
        EditorState st = c.st();
        EditorUi.vis(ui, "#DeNewBox", st.creating);
        if (!st.creating) return;

        // Creatability needs a non-empty sanitized id that is not used by any entry (checked
        // against all entries, not only the filtered rows) and is not a Windows reserved name,
        // plus the context's create permission.
        String clean = DialogService.sanitizeId(st.newId);
        boolean taken = !clean.isEmpty() && c.entries().stream().anyMatch(e -> e.id().equals(clean));
        boolean reserved = DialogIds.isWindowsReserved(clean);
        boolean ok = !clean.isEmpty() && !taken && !reserved && c.canCreate();

        EditorUi.plainField(ui, "DeNewId", st.newId, c.t("dialog.editor.new.ph"), c.setValues());
        // the trigger button only appears when the id is actually creatable.
        EditorUi.vis(ui, "#DeCreateBtn", ok);
        EditorUi.vis(ui, "#DeCreateOff", !ok);
        ui.set("#DeCreateBtn.Text", c.t("dialog.editor.new.create"));
        EditorUi.text(ui, "#DeCreateOffL", c.t("dialog.editor.new.create"));

        // Template pills are addressed by their position in DIALOG_KEYS (#DeNt0, #DeNt1, …), and
        // bind uses the same positions; the pill whose key equals st.newTemplate is marked
        // selected.
        for (int i = 0; i < EditorTemplates.DIALOG_KEYS.size(); i++) {
            String key = EditorTemplates.DIALOG_KEYS.get(i);
            EditorUi.pill(ui, "#DeNt" + i, c.t("dialog.editor.new.tpl." + key), key.equals(st.newTemplate), false);
        }
        EditorUi.text(ui, "#DeNewTplHint", c.t("dialog.editor.new.tpl." + st.newTemplate + ".hint"));

        String hint;
        // The first matching case sets the hint: empty, then taken, then reserved, then "cleaned"
        // when sanitizing changed the trimmed input, so the user sees the id that would be saved.
        if (clean.isEmpty()) {
            hint = c.t("dialog.editor.new.hint.file");
        } else if (taken) {
            hint = c.t("dialog.editor.new.hint.taken");
        } else if (reserved) {
            hint = c.t("dialog.editor.err.reserved_id", clean);
        } else if (!clean.equals(st.newId.trim())) {
            hint = c.t("dialog.editor.new.hint.cleaned", clean);
        } else {
            hint = c.t("dialog.editor.new.hint.ok", clean);
        }
        EditorUi.text(ui, "#DeNewHint", hint);
        // Only taken or reserved ids get the alert color; all other hints stay grey.
        EditorUi.color(ui, "#DeNewHint", taken || reserved ? "#f18da0" : "#5f6470");
    }

    /** Structure-panel rows: nodes in execution order + unreachable group. */
    static List<DialogNode> flowRows(DialogTree tree) {
        // Reachable nodes keep their execution order; a null header and the unreachable nodes are
        // added only when any exist, the same layout visibleDialogs uses.
        EditorOps.Flow flow = EditorOps.flow(tree);
        List<DialogNode> rows = new ArrayList<>(flow.ordered());
        if (!flow.unreachable().isEmpty()) {
            rows.add(null); // group head
            rows.addAll(flow.unreachable());
        }
        return rows;
    }

    private static void renderFlow(UICommandBuilder ui, EditorCtx c) {
        boolean has = c.hasDialog();
        EditorUi.vis(ui, "#DeFlowBox", has);
        EditorUi.vis(ui, "#DeNoDlg", !has);
        if (!has) {
            EditorUi.text(ui, "#DeNoDlg", c.t("dialog.editor.flow.none"));
            // only touch the row list on a has-dialog transition.
            if (c.cache().changed("nodes", "")) ui.clear("#DeNodeList");
            return;
        }
        EditorState st = c.st();
        DialogTree tree = c.tree();

        EditorUi.text(ui, "#DeFlowSec", c.t("dialog.editor.flow.title"));
        EditorUi.text(ui, "#DeFlowCount", c.t("dialog.editor.flow.count", EditorOps.nodes(tree).size()));
        EditorUi.vis(ui, "#DeAddNodeBtn", c.canEdit());
        EditorUi.action(ui, "#DeAddNode", c.t("dialog.editor.flow.add"), false);

        // settings row
        boolean setOn = st.view == EditorState.View.EDIT && c.node() == null;
        EditorUi.vis(ui, "#DeSetRowSel", setOn);
        EditorUi.text(ui, "#DeSetRowTitle", c.t("dialog.editor.flow.settings"));
        EditorUi.color(ui, "#DeSetRowTitle", setOn ? "#e9d3a0" : "#eef0f4");
        EditorUi.text(ui, "#DeSetRowMeta", c.t("dialog.editor.flow.settings.meta"));
        // "__dlg" is the node key under which dialog-level issues are reported.
        String setDot = issueDot(c, "__dlg");
        EditorUi.vis(ui, "#DeSetRowErr", "err".equals(setDot));
        EditorUi.vis(ui, "#DeSetRowWarn", "warn".equals(setDot));

        // node rows, rebuilt only when the signature changes
        List<DialogNode> rows = flowRows(tree);
        // Only the tree id and the row shape are tracked; for example, three reachable nodes and
        // one unreachable node give "id\nn\nn\nn\n#\nn\n". Reordering rows with the same shape
        // reuses the existing rows, because their content is rewritten below.
        StringBuilder sig = new StringBuilder(String.valueOf(tree.id)).append('\n');
        for (DialogNode n : rows) {
            sig.append(n == null ? "#" : "n").append('\n');
        }
        if (c.cache().changed("nodes", sig.toString())) {
            ui.clear("#DeNodeList");
            for (DialogNode n : rows) {
                ui.append("#DeNodeList", n == null
                        ? "Pages/Dialog/DialogEditorListHead.ui" : "Pages/Dialog/DialogEditorNodeRow.ui");
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            DialogNode n = rows.get(i);
            String r = "#DeNodeList[" + i + "] ";
            if (n == null) {
                EditorUi.text(ui, r + "#LhL", c.t("dialog.editor.flow.unreachable"));
                continue;
            }
            // Selection compares object identity with the context's current node.
            boolean on = st.view == EditorState.View.EDIT && c.node() == n;
            // A node with a null id is never marked as the start node.
            boolean start = n.nodeId != null && n.nodeId.equals(tree.startNode);
            EditorUi.vis(ui, r + "#NrSel", on);
            EditorUi.text(ui, r + "#NrLetter", c.t("dialog.editor.type." + typeKey(n) + ".letter"));
            EditorUi.color(ui, r + "#NrLetter", start ? "#e9d3a0" : "#938f86");
            EditorUi.text(ui, r + "#NrId", n.nodeId);
            EditorUi.color(ui, r + "#NrId", on ? "#e9d3a0" : "#eef0f4");
            EditorUi.vis(ui, r + "#NrStart", start);
            if (start) EditorUi.text(ui, r + "#NrStartL", c.t("dialog.editor.flow.start"));
            EditorUi.text(ui, r + "#NrTargets", "» " + targets(c, n));
            String d = issueDot(c, n.nodeId);
            EditorUi.vis(ui, r + "#NrErr", "err".equals(d));
            EditorUi.vis(ui, r + "#NrWarn", "warn".equals(d));
        }
    }

    static String typeKey(DialogNode n) {
        // The choice check comes before the input check; any other node is shown as text.
        if (EditorOps.isChoice(n)) return "choice";
        if (EditorOps.isInput(n)) return "input";
        return "text";
    }

    /** Outgoing-target summary for a node row, targets joined by " · ". */
    static String targets(EditorCtx c, DialogNode n) {
        // A choice node without answers shows a notice instead of an empty target list.
        if (EditorOps.isChoice(n) && (n.choices == null || n.choices.isEmpty())) {
            return c.t("dialog.editor.flow.no_answers");
        }
        List<String> outs = new ArrayList<>();
        if (EditorOps.isChoice(n)) {
            // Repeated targets are listed once, at their first position, and a null next becomes
            // the end label; for example, answers pointing to "a", null and "a" give "a · "
            // followed by the end label.
            for (DialogChoice ch : n.choices) {
                String o = ch.next == null ? c.t("dialog.editor.end") : ch.next;
                if (!outs.contains(o)) outs.add(o);
            }
        } else {
            // A non-choice node always has exactly one outgoing entry.
            outs.add(n.next == null ? c.t("dialog.editor.end") : n.next);
        }
        return String.join(" · ", outs);
    }

    /** Worst issue color for a scope: "err" > "warn" > null. */
    static String issueDot(EditorCtx c, String nodeId) {
        // The first ERROR returns "err" at once, while a WARNING only records "warn"; issues
        // [WARNING, ERROR] therefore give "err". A null nodeId matches nothing and gives null.
        String out = null;
        for (DialogCheck.Issue i : c.issues()) {
            if (nodeId == null || !nodeId.equals(i.node())) continue;
            if (i.severity() == DialogCheck.Severity.ERROR) return "err";
            if (i.severity() == DialogCheck.Severity.WARNING) out = "warn";
        }
        return out;
    }

    /** Binds the list-panel buttons. */
    static void bind(UIEventBuilder ev, EditorCtx c) {
        EditorState st = c.st();
        EditorUi.click(ev, "#DeNewBtn", "new");
        EditorUi.typed(ev, "DeSearch", "f:search");
        // Creation-box events are bound only while creating, the same condition under which
        // renderNewBox shows the box.
        if (st.creating) {
            EditorUi.typed(ev, "DeNewId", "f:newid");
            // Enter in the "new dialog" field commits a creation too.
            EditorUi.entered(ev, "DeNewId", "create");
            EditorUi.click(ev, "#DeCreateBtn", "create");
            for (int i = 0; i < EditorTemplates.DIALOG_KEYS.size(); i++) {
                EditorUi.click(ev, "#DeNt" + i, "newtpl:" + EditorTemplates.DIALOG_KEYS.get(i));
            }
        }
        // The rows are recomputed in the same way as in render, so each click index matches the
        // displayed row; header rows get no click.
        List<EditorCtx.Entry> rows = visibleDialogs(c);
        for (int i = 0; i < rows.size(); i++) {
            EditorCtx.Entry e = rows.get(i);
            if (e != null) EditorUi.click(ev, "#DeDlgList[" + i + "] #DrB", "dlg:" + e.id());
        }
        // With no dialog loaded, no settings, add-node or node-row events are bound.
        if (!c.hasDialog()) return;
        EditorUi.click(ev, "#DeSetRow", "settings");
        if (c.canEdit()) EditorUi.click(ev, "#DeAddNodeBtn", "addnode");
        List<DialogNode> nodes = flowRows(c.tree());
        for (int i = 0; i < nodes.size(); i++) {
            DialogNode n = nodes.get(i);
            // The event carries the row index rather than the node id; nodeAtRow turns it back
            // into a node.
            if (n != null) EditorUi.click(ev, "#DeNodeList[" + i + "] #NrB", "node:" + i);
        }
    }

    /** Resolves a node-list row to its node (null for group headers or an out-of-range row). */
    static DialogNode nodeAtRow(DialogTree tree, int row) {
        // The rows are recomputed from the tree, so a negative or too-large index gives null, and
        // so does a header row, which is stored as null.
        List<DialogNode> rows = flowRows(tree);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
}
