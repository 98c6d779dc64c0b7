/*
 * Turns the current editor state into UI commands for the editor frame: the header, which centre
 * pane is visible, the read-only banner, the empty state and the footer. It also registers the
 * frame's click actions. render tallies the issues once and works out the read-only flag, then
 * hands both to renderFooter. That footer shows either a confirm strip for a pending discard or
 * save, or the normal status line, check chips and buttons. bind switches on the same st.confirm
 * that renderFooter reads, so both should run against the same state for the confirm buttons'
 * labels and actions to match.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;

final class EditorFrameView {
    private EditorFrameView() {}
    /**
     * Per-severity issue tallies, built once per render so header and footer agree.
     */
    record Counts(long errors, long warnings, long hints) {}
    /**
     * Asks DialogCheck.count once for each of the three severities over the same list.
     */
    static Counts counts(List<DialogCheck.Issue> issues) {
        return new Counts(DialogCheck.count(issues, DialogCheck.Severity.ERROR),
                DialogCheck.count(issues, DialogCheck.Severity.WARNING),
                DialogCheck.count(issues, DialogCheck.Severity.HINT));
    }

    static void render(UICommandBuilder ui, EditorCtx ctx, String version) {
        EditorState st = ctx.st();
        Counts c = counts(ctx.issues());
        // False when no document is loaded, so read-only effects need an open document.
        boolean ro = ctx.doc() != null && ctx.doc().readOnly();
        // Show either the editor centre (#DeCenter) or the preview (#DePv).
        boolean pv = st.view == EditorState.View.PREVIEW && ctx.hasDialog();
        EditorUi.vis(ui, "#DeCenter", !pv);
        EditorUi.vis(ui, "#DePv", pv);

        // Header.
        EditorUi.text(ui, "#DeTitle", ctx.t("dialog.editor.title"));
        EditorUi.text(ui, "#DeSubtitle",
                ctx.t("dialog.editor.subtitle", ctx.entries().size(), version));
        boolean checkV = st.view == EditorState.View.CHECK;
        EditorUi.text(ui, "#DeCheckLabel",
                checkV ? ctx.t("dialog.editor.to_editor") : ctx.t("dialog.editor.check"));
        // The error badge is hidden in the check view, for read-only documents and at zero errors;
        // its text is still set every time.
        EditorUi.vis(ui, "#DeCheckErr", !checkV && c.errors() > 0 && !ro);
        EditorUi.text(ui, "#DeCheckErr", String.valueOf(c.errors()));

        // Preview actions. Test needs a dialog.
        EditorUi.vis(ui, "#DeTestBtn", ctx.hasDialog());
        EditorUi.vis(ui, "#DeTestOff", !ctx.hasDialog());
        // The live button takes its label through the .Text property while the disabled twin uses
        // a separate label element; both are set so whichever is visible reads correctly.
        ui.set("#DeTestBtn.Text", ctx.t("dialog.editor.test"));
        EditorUi.text(ui, "#DeTestOffL", ctx.t("dialog.editor.test"));

        // Read-only banner (Quests dialog).
        boolean editing = st.view == EditorState.View.EDIT;
        // The banner appears only in the EDIT view, never in CHECK or PREVIEW.
        boolean banner = editing && ro;
        EditorUi.vis(ui, "#DeRoBanner", banner);
        EditorUi.vis(ui, "#DeRoGap", banner);
        if (banner) EditorUi.text(ui, "#DeRoText", ctx.t("dialog.editor.ro.quests"));

        // Empty state when editing without a dialog.
        boolean empty = editing && !ctx.hasDialog();
        EditorUi.vis(ui, "#DeEmpty", empty);
        EditorUi.text(ui, "#DeEmptyTitle", ctx.t("dialog.editor.empty.title"));
        EditorUi.text(ui, "#DeEmptyHint", ctx.t("dialog.editor.empty.hint"));

        // Centre-pane switch.
        EditorUi.vis(ui, "#DeSetView", editing && ctx.onSettings());
        // Each centre pane decides its visibility independently; the check pane depends only on
        // the CHECK view.
        EditorUi.vis(ui, "#DeNodeView", editing && ctx.node() != null);
        EditorUi.vis(ui, "#DeCheckView", checkV);

        renderFooter(ui, ctx, c, ro);
    }

    private static void renderFooter(UICommandBuilder ui, EditorCtx ctx, Counts c, boolean ro) {
        EditorState st = ctx.st();
        EditorDoc doc = ctx.doc();
        boolean hasDoc = doc != null;
        boolean dirty = hasDoc && doc.dirty();
        // Reduces to: confirm is DISCARD, SAVE_WARN or SAVE_ERR and the document is dirty. A
        // pending confirm on a clean or missing document falls back to the normal footer.
        boolean showConfirm = (st.confirm == EditorState.Confirm.DISCARD && dirty)
                || ((st.confirm == EditorState.Confirm.SAVE_WARN
                || st.confirm == EditorState.Confirm.SAVE_ERR) && dirty);
        EditorUi.vis(ui, "#DeFtNormal", !showConfirm);
        EditorUi.vis(ui, "#DeFtConfirm", showConfirm);

        if (showConfirm) {
            // True for DISCARD and SAVE_ERR, so a pending discard gets the same red dot and text
            // colour as errors.
            boolean err = st.confirm != EditorState.Confirm.SAVE_WARN;
            EditorUi.vis(ui, "#DeFtCDotBad", err);
            EditorUi.vis(ui, "#DeFtCDotWarn", !err);
            EditorUi.color(ui, "#DeFtCText", err ? "#f18da0" : "#e0a23c");
            switch (st.confirm) {
                case DISCARD -> {
                    // The document is non-null here because showConfirm needs dirty, which needs a
                    // document. A count of 1 picks the singular key; 0 or 2 and above pick the
                    // plural key.
                    EditorUi.text(ui, "#DeFtCText", ctx.t(doc.changeCount() == 1
                            ? "dialog.editor.ft.discard.one" : "dialog.editor.ft.discard.many",
                            doc.changeCount(), doc.dialogId()));
                    ui.set("#DeFtCA.Text", ctx.t("dialog.editor.cancel"));
                    EditorUi.vis(ui, "#DeFtCDanger", true);
                    EditorUi.vis(ui, "#DeFtCPrimary", false);
                    ui.set("#DeFtCDanger.Text", ctx.t("dialog.editor.discard"));
                }
                case SAVE_WARN -> {
                    EditorUi.text(ui, "#DeFtCText", ctx.t(c.warnings() == 1
                            ? "dialog.editor.ft.warn.one" : "dialog.editor.ft.warn.many", c.warnings()));
                    ui.set("#DeFtCA.Text", ctx.t("dialog.editor.ft.show"));
                    EditorUi.vis(ui, "#DeFtCDanger", false);
                    EditorUi.vis(ui, "#DeFtCPrimary", true);
                    ui.set("#DeFtCPrimary.Text", ctx.t("dialog.editor.ft.save_anyway"));
                }
                // Only SAVE_ERR reaches here, since showConfirm limits confirm to three values.
                default -> { // SAVE_ERR
                    EditorUi.text(ui, "#DeFtCText", ctx.t(c.errors() == 1
                            ? "dialog.editor.ft.err.one" : "dialog.editor.ft.err.many", c.errors()));
                    ui.set("#DeFtCA.Text", ctx.t("dialog.editor.cancel"));
                    EditorUi.vis(ui, "#DeFtCDanger", false);
                    EditorUi.vis(ui, "#DeFtCPrimary", true);
                    ui.set("#DeFtCPrimary.Text", ctx.t("dialog.editor.ft.show"));
                }
            }
        } else {
            // Status line (left).
            String dot; String txt; String col;
            // Priority order: an explicit status message overrides everything, then no document,
            // read-only, unsaved changes, and finally the saved state.
            if (st.status != null) {
                dot = st.statusOk ? "#DeFtDotOk" : "#DeFtDotBad";
                txt = st.status;
                col = st.statusOk ? "#43c98b" : "#f18da0";
            } else if (!hasDoc) {
                dot = "#DeFtDotOff"; txt = ctx.t("dialog.editor.ft.none"); col = "#938f86";
            } else if (ro) {
                dot = "#DeFtDotOff"; txt = ctx.t("dialog.editor.ft.quests"); col = "#938f86";
            } else if (dirty) {
                dot = "#DeFtDotGold";
                txt = ctx.t(doc.changeCount() == 1
                        ? "dialog.editor.ft.draft.one" : "dialog.editor.ft.draft.many", doc.changeCount());
                col = "#e9d3a0";
            } else {
                dot = "#DeFtDotOk"; txt = ctx.t("dialog.editor.ft.saved"); col = "#938f86";
            }
            // Passes the chosen dot id together with all four candidate ids.
            EditorUi.dot(ui, dot, "#DeFtDotOk", "#DeFtDotGold", "#DeFtDotBad", "#DeFtDotOff");
            EditorUi.text(ui, "#DeFtText", txt);
            EditorUi.color(ui, "#DeFtText", col);

            // Check chips (clickable → CHECK view).
            List<String[]> chips = new ArrayList<>();
            // Chips appear only for an editable, loaded document. At most three can be added:
            // errors, warnings and hints, or "ok" and hints, because "ok" excludes the other two.
            // This fits the three slots below.
            if (hasDoc && !ro) {
                if (c.errors() > 0) chips.add(new String[]{ctx.t(c.errors() == 1
                        ? "dialog.editor.ft.chip.err" : "dialog.editor.ft.chip.errs", c.errors()),
                        "#f18da0", "#5a2a35ff"});
                if (c.warnings() > 0) chips.add(new String[]{ctx.t(c.warnings() == 1
                        ? "dialog.editor.ft.chip.warn" : "dialog.editor.ft.chip.warns", c.warnings()),
                        "#e0a23c", "#5a4420ff"});
                if (c.errors() == 0 && c.warnings() == 0) chips.add(new String[]{
                        ctx.t("dialog.editor.ft.chip.ok"), "#43c98b", "#24513cff"});
                if (c.hints() > 0) chips.add(new String[]{ctx.t(c.hints() == 1
                        ? "dialog.editor.ft.chip.hint" : "dialog.editor.ft.chip.hints", c.hints()),
                        "#938f86", "#2a3240ff"});
            }
            // Slots without a chip are hidden, so stale chips from an earlier render disappear.
            for (int i = 0; i < 3; i++) {
                boolean show = i < chips.size();
                EditorUi.vis(ui, "#DeChip" + i, show);
                if (show) {
                    String[] ch = chips.get(i);
                    EditorUi.text(ui, "#DeChip" + i + "L", ch[0]);
                    EditorUi.color(ui, "#DeChip" + i + "L", ch[1]);
                    EditorUi.fill(ui, "#DeChip" + i + "Line", ch[2]);
                    // Width is 18 plus 7 per character, with a minimum of 64. An 8-character label
                    // gives 18+56=74, and a 5-character label gives 53, which is raised to 64.
                    EditorUi.size(ui, "#DeChip" + i, Math.max(64, 18 + ch[0].length() * 7), 22, 6);
                }
            }

            // Save and discard are enabled only with unsaved changes and edit permission;
            // otherwise the disabled twins show.
            boolean canAct = dirty && ctx.canEdit();
            EditorUi.vis(ui, "#DeDiscardBtn", canAct);
            EditorUi.vis(ui, "#DeDiscardOff", !canAct);
            EditorUi.vis(ui, "#DeSaveBtn", canAct);
            EditorUi.vis(ui, "#DeSaveOff", !canAct);
            ui.set("#DeDiscardBtn.Text", ctx.t("dialog.editor.discard"));
            EditorUi.text(ui, "#DeDiscardOffL", ctx.t("dialog.editor.discard"));
            ui.set("#DeSaveBtn.Text", ctx.t("dialog.editor.save"));
            EditorUi.text(ui, "#DeSaveOffL", ctx.t("dialog.editor.save"));
        }
    }

    /**
     * Bindings do not check dirty the way renderFooter does, so confirm buttons are bound even
     * while the strip is hidden. The test button is bound only when a dialog exists, matching its
     * visibility in render. All three chip slots are bound whether or not they show.
     */
    static void bind(UIEventBuilder ev, EditorCtx ctx) {
        EditorState st = ctx.st();
        EditorUi.click(ev, "#DeCloseBtn", "close");
        EditorUi.click(ev, "#DeCheckBtn", "check");
        if (ctx.hasDialog()) EditorUi.click(ev, "#DeTestBtn", "pv:start");
        for (int i = 0; i < 3; i++) EditorUi.click(ev, "#DeChip" + i, "showcheck");
        EditorUi.click(ev, "#DeDiscardBtn", "discard");
        EditorUi.click(ev, "#DeSaveBtn", "save");
        switch (st.confirm) {
            case DISCARD -> {
                EditorUi.click(ev, "#DeFtCA", "cancel");
                EditorUi.click(ev, "#DeFtCDanger", "discard!");
            }
            // With warnings, the secondary button opens the check view and the primary button
            // saves. With errors the roles change: the secondary button cancels and the primary
            // button opens the check view.
            case SAVE_WARN -> {
                EditorUi.click(ev, "#DeFtCA", "showcheck");
                EditorUi.click(ev, "#DeFtCPrimary", "save!");
            }
            case SAVE_ERR -> {
                EditorUi.click(ev, "#DeFtCA", "cancel");
                EditorUi.click(ev, "#DeFtCPrimary", "showcheck");
            }
            default -> { /* no confirm */ }
        }
    }
}
