/*
 * Renders the dialog editor's check pane: the left side holds the issues grouped by severity, and
 * the right side sums up the open draft's changes. rows() is the one layout source, and render(),
 * bind() and ordered() all derive from it. So the list index used in UI selectors and the counter
 * behind the go:k buttons stay aligned whenever the three get the same issues list. List templates
 * are re-appended only when a signature in the shared render cache changes, while the texts are
 * set again on every render.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;

/** Check pane — the issues grouped by severity on the left, the open
 *  draft's change summary on the right. Issues tied to a node carry a
 *  show-it button. */
final class EditorCheckView {

    /**
     * Fixed display order; an issue whose severity is not listed here never gets a row.
     */
    private static final DialogCheck.Severity[] ORDER = {
            DialogCheck.Severity.ERROR, DialogCheck.Severity.WARNING, DialogCheck.Severity.HINT };

    private EditorCheckView() {}

    /** Flattened list: a heading row (null issue) then its issues. */
    private record Row(DialogCheck.Severity heading, int count, DialogCheck.Issue issue) {}

    /**
     * For each severity in ORDER, keeps the matching issues in input order, skips empty groups,
     * and emits a heading row carrying the count followed by one row per issue; e.g. [WARNING a,
     * ERROR b, WARNING c] gives ERROR(1), b, WARNING(2), a, c.
     */
    private static List<Row> rows(List<DialogCheck.Issue> issues) {
        List<Row> out = new ArrayList<>();
        for (DialogCheck.Severity s : ORDER) {
            List<DialogCheck.Issue> of = new ArrayList<>();
            for (DialogCheck.Issue i : issues) if (i.severity() == s) of.add(i);
            if (of.isEmpty()) continue;
            out.add(new Row(s, of.size(), null));
            for (DialogCheck.Issue i : of) out.add(new Row(null, 0, i));
        }
        return out;
    }

    /** The issues in display order — what the go:N buttons index into. */
    static List<DialogCheck.Issue> ordered(List<DialogCheck.Issue> issues) {
        // Same traversal as bind() with the heading rows skipped, so position k here is the issue
        // behind the go:k button.
        List<DialogCheck.Issue> out = new ArrayList<>();
        for (Row r : rows(issues)) if (r.issue() != null) out.add(r.issue());
        return out;
    }

    static void render(UICommandBuilder ui, EditorCtx c,
                       List<DialogCheck.Issue> issues, int ownDialogs) {
        EditorState st = c.st();
        // Falls back to showing all dialogs when no dialog is open, whatever scope was picked.
        boolean all = st.scopeAll || !c.hasDialog();
        EditorUi.text(ui, "#DeChkTitle", c.t("dialog.editor.chk.title"));
        EditorUi.text(ui, "#DeChkSub", all
                ? c.t("dialog.editor.chk.sub.all", ownDialogs)
                : c.t(c.doc() != null && c.doc().dirty()
                        ? "dialog.editor.chk.sub.draft" : "dialog.editor.chk.sub.saved", c.tree().id));
        EditorUi.pill(ui, "#DeScopeThis", c.t("dialog.editor.chk.scope.this"), !all, !c.hasDialog());
        EditorUi.pill(ui, "#DeScopeAll", c.t("dialog.editor.chk.scope.all"), all, false);

        List<Row> rows = rows(issues);
        EditorUi.vis(ui, "#DeChkNone", rows.isEmpty());
        EditorUi.text(ui, "#DeChkNoneL", c.t("dialog.editor.chk.none"));
        StringBuilder sig = new StringBuilder();
        // The signature encodes only the sequence of row kinds, so the same shape reuses the
        // existing rows and only their texts are rewritten below.
        for (Row r : rows) sig.append(r.issue() == null ? "#" : "i").append('\n');
        if (c.cache().changed("issues", sig.toString())) {
            ui.clear("#DeChkList");
            for (Row r : rows) ui.append("#DeChkList", r.issue() == null
                    ? "Pages/Dialog/DialogEditorIssueHead.ui" : "Pages/Dialog/DialogEditorIssueRow.ui");
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Prefix addresses the i-th appended child, which matches row i because the templates
            // were appended in the same order.
            String p = "#DeChkList[" + i + "] ";
            if (r.issue() == null) {
                String key = switch (r.heading()) {
                    case ERROR -> "dialog.editor.chk.errors";
                    case WARNING -> "dialog.editor.chk.warnings";
                    case HINT -> "dialog.editor.chk.hints";
                };
                String color = r.heading() == DialogCheck.Severity.ERROR ? "#f18da0"
                        : r.heading() == DialogCheck.Severity.WARNING ? "#e0a23c" : "#938f86";
                String dot = r.heading() == DialogCheck.Severity.ERROR ? "#IhBad"
                        : r.heading() == DialogCheck.Severity.WARNING ? "#IhWarn" : "#IhOff";
                EditorUi.dot(ui, p + dot, p + "#IhBad", p + "#IhWarn", p + "#IhOff");
                EditorUi.text(ui, p + "#IhL", c.t(key));
                EditorUi.color(ui, p + "#IhL", color);
                EditorUi.text(ui, p + "#IhN", String.valueOf(r.count()));
            } else {
                DialogCheck.Issue is = r.issue();
                EditorUi.text(ui, p + "#IrText", is.text());
                // "__dlg" marks the dialog settings and a null node gives no location; choice is
                // zero-based and shown as choice + 1 (0 → 1), while a negative choice means the
                // node itself.
                String where = "__dlg".equals(is.node()) ? c.t("dialog.editor.chk.where.settings")
                        : is.node() == null ? ""
                        : is.choice() >= 0
                        ? c.t("dialog.editor.chk.where.choice", is.node(), is.choice() + 1)
                        : c.t("dialog.editor.chk.where.node", is.node());
                // In all-dialog scope the rows mix dialogs, so each location is prefixed with its
                // dialog id.
                EditorUi.text(ui, p + "#IrSub", all ? is.dialogId() + " · " + where : where);
                // The show button appears only for issues tied to a node, the same test bind()
                // uses for attaching its click.
                EditorUi.vis(ui, p + "#IrGo", is.node() != null);
                EditorUi.text(ui, p + "#IrGoL", c.t("dialog.editor.chk.show"));
            }
        }
        renderSide(ui, c);
    }

    private static void renderSide(UICommandBuilder ui, EditorCtx c) {
        EditorDoc doc = c.doc();
        EditorUi.text(ui, "#DeChkDraftSec", c.t("dialog.editor.chk.draft",
                doc != null ? doc.dialogId() : "-"));
        List<String> changes = doc != null ? doc.changeLabels() : List.of();
        boolean dirty = doc != null && doc.dirty();
        String text;
        // Read-only is tested before dirty, and EditorDoc.dirty() is false for read-only docs
        // anyway, so a read-only draft never reports a change count.
        if (doc == null) text = c.t("dialog.editor.chk.draft.none");
        else if (doc.readOnly()) text = c.t("dialog.editor.chk.draft.quests");
        else if (dirty) text = c.t(doc.changeCount() == 1
                ? "dialog.editor.chk.draft.one" : "dialog.editor.chk.draft.many", doc.changeCount());
        else text = c.t("dialog.editor.chk.draft.clean");
        EditorUi.text(ui, "#DeChkDraftText", text);
        EditorUi.color(ui, "#DeChkDraftText", dirty ? "#e9d3a0" : "#938f86");
        // Keyed only on the count, so rows are re-appended when the number of changes differs; the
        // labels are rewritten every time.
        if (c.cache().changed("changes", String.valueOf(changes.size()))) {
            ui.clear("#DeChkChanges");
            for (int i = 0; i < changes.size(); i++) ui.append("#DeChkChanges",
                    "Pages/Dialog/DialogEditorChangeRow.ui");
        }
        for (int i = 0; i < changes.size(); i++) EditorUi.text(ui, "#DeChkChanges[" + i + "] #CgL", changes.get(i));
        // Each change row is 20 high; the box below adds a 60 base and 36 for the discard row,
        // e.g. 3 changes with discard → 60 + 60 + 36 = 156.
        EditorUi.size(ui, "#DeChkChanges", null, changes.size() * 20, null);
        // Discard is offered only for a dirty draft the admin may edit
        boolean canDiscard = dirty && c.canEdit();
        EditorUi.vis(ui, "#DeChkDiscardRow", canDiscard);
        ui.set("#DeChkDiscard.Text", c.t("dialog.editor.chk.discard_all"));
        EditorUi.size(ui, "#DeChkDraftBox", null,
                60 + changes.size() * 20 + (canDiscard ? 36 : 0), null);
        EditorUi.text(ui, "#DeChkDraftHint", c.t("dialog.editor.chk.draft.hint"));
        EditorUi.text(ui, "#DeChkWhatSec", c.t("dialog.editor.chk.what"));
        // Nine fixed explanation lines, keys what.0 through what.8.
        for (int i = 0; i < 9; i++) {
            EditorUi.text(ui, "#DeChkW" + i, "·  " + c.t("dialog.editor.chk.what." + i));
        }
        EditorUi.text(ui, "#DeChkLoadHint", c.t("dialog.editor.chk.load_hint"));
    }

    static void bind(UIEventBuilder ev, EditorCtx c, List<DialogCheck.Issue> issues) {
        EditorUi.click(ev, "#DeScopeThis", "scope:this");
        EditorUi.click(ev, "#DeScopeAll", "scope:all");
        List<Row> rows = rows(issues);
        // k counts every issue row, including those without a node, so go:k indexes ordered() even
        // where some issues get no button.
        int k = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.issue() == null) continue;
            if (r.issue().node() != null)
                EditorUi.click(ev, "#DeChkList[" + i + "] #IrGo", "go:" + k);
            k++;
        }
        // Same condition as canDiscard in renderSide, so the click is bound only while the discard
        // row is visible.
        if (c.doc() != null && c.doc().dirty() && c.canEdit())
            EditorUi.click(ev, "#DeChkDiscard", "discard");
    }
}
