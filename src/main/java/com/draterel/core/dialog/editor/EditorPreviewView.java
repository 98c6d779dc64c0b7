/*
 * Draws the dialog editor's preview screen from a fully resolved Screen record and wires its
 * controls to "pv:" event strings. render first fills the editor chrome (language bar, the two
 * condition pills, the log, and the missing-branch and end banners), reading language and allMet
 * from the EditorPreview in the context's state. It then draws the dialog itself through
 * DialogView with the Screen's texts. Both render and bind stop before the dialog part when the
 * Screen is ended, so no node buttons are drawn or bound then.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogNodeType;
import com.draterel.core.dialog.view.DialogModel;
import com.draterel.core.dialog.view.DialogTexts;
import com.draterel.core.dialog.view.DialogView;

import java.util.List;

/**
 * Anzeige und Verkabelung der Vorschau-Ansicht des Dialog-Editors, aufgebaut
 * auf {@link DialogView}. Zustand liegt in {@link EditorPreview}.
 */
public final class EditorPreviewView {
    static final String TOKEN_PREFIX = "pv";

    /** Vollstaendig aufgeloester Screen, gerendert und gebunden. */
    public record Screen(String title, String sub, boolean live3d, String initial,
                         String speaker, String role, String text, DialogNodeType nodeType,
                         List<DialogView.ChoiceRow> choices, boolean endsDialog,
                         String placeholder, String missText, boolean ended,
                         List<String> log, String token, DialogTexts texts) {
    }

    private EditorPreviewView() {
    }

    static void render(UICommandBuilder ui, EditorCtx c, Screen s) {
        EditorPreview pv = c.st().preview;
        EditorUi.text(ui, "#DePvChip", c.t("dialog.editor.pv.chip"));
        EditorUi.text(ui, "#DePvTitle", s.title());
        EditorUi.text(ui, "#DePvSub", s.sub());
        ui.set("#DePvRestart.Text", c.t("dialog.editor.pv.restart"));
        ui.set("#DePvBack.Text", c.t("dialog.editor.pv.back"));

        EditorUi.text(ui, "#DePvLangTh", c.t("dialog.editor.pv.lang"));
        EditorUi.langBar(ui, "#DePvLangs", pv.language, null);

        EditorUi.text(ui, "#DePvCondTh", c.t("dialog.editor.pv.conds"));
        // The two pills are exclusive: with allMet false the "real" pill is highlighted, with true
        // the "all" pill.
        EditorUi.pill(ui, "#DePvReal", c.t("dialog.editor.pv.real"), !pv.allMet, false);
        EditorUi.pill(ui, "#DePvAll", c.t("dialog.editor.pv.all"), pv.allMet, false);

        EditorUi.text(ui, "#DePvLogTh", c.t("dialog.editor.pv.log"));
        List<String> log = s.log();
        // There are exactly four log slots, #DePvLog0 to #DePvLog3; with two entries, slots 0 and
        // 1 show text and 2 and 3 are hidden, and entries past the fourth are not shown.
        for (int i = 0; i < 4; i++) {
            boolean has = i < log.size();
            EditorUi.vis(ui, "#DePvLog" + i, has);
            if (has) EditorUi.text(ui, "#DePvLog" + i, "·  " + log.get(i));
        }
        EditorUi.vis(ui, "#DePvNoLog", log.isEmpty());
        EditorUi.text(ui, "#DePvNoLog", c.t("dialog.editor.pv.log.none"));

        boolean miss = s.missText() != null;
        EditorUi.vis(ui, "#DePvMiss", miss);
        if (miss) {
            EditorUi.text(ui, "#DePvMissText", s.missText());
            ui.set("#DePvGoMiss.Text", c.t("dialog.editor.pv.go"));
        }
        EditorUi.vis(ui, "#DePvEnd", s.ended());
        EditorUi.text(ui, "#DePvEndText", c.t("dialog.editor.pv.ended"));

        // An ended walk hides the whole dialog root and returns, so speaker, text and choices keep
        // whatever they last held.
        ui.set("#DialogRoot.Visible", !s.ended());
        if (s.ended()) return;
        DialogTexts t = s.texts();
        DialogView.renderStatic(ui, t, s.speaker(), s.role());
        DialogView.renderStage(ui, s.live3d(), s.initial());
        // Erst die Knoten-Ansicht, dann ohne Historien-Knopf fuer die Vorschau.
        DialogView.renderView(ui, t, false);
        ui.set("#HistoryBtn.Visible", false);
        String text = s.text() == null ? "" : s.text();
        // A null text becomes empty, and the full length is passed with it.
        DialogView.renderText(ui, text, text.length());
        // A missing node type is drawn as TEXT, but below it also gets no choices and is treated
        // as ending the dialog.
        DialogNodeType type = s.nodeType() != null ? s.nodeType() : DialogNodeType.TEXT;
        // Ohne Knotentyp: keine Antworten, der Dialog endet.
        List<DialogView.ChoiceRow> choices = s.nodeType() != null ? s.choices() : List.of();
        DialogView.Talk talk = new DialogView.Talk(type,
                DialogModel.actionArea(type, choices.size()), false,
                s.nodeType() == null || s.endsDialog(), choices);
        DialogView.renderTalk(ui, t, talk, s.placeholder());
    }

    static void bind(UIEventBuilder ev, EditorCtx c, Screen s) {
        EditorUi.click(ev, "#DePvRestart", "pv:start");
        EditorUi.click(ev, "#DePvBack", "pv:back");
        EditorUi.bindLangBar(ev, "#DePvLangs", "pv:lang:");
        EditorUi.click(ev, "#DePvReal", "pv:real");
        EditorUi.click(ev, "#DePvAll", "pv:all");
        // The go button is bound only when render showed the missing-branch banner, keeping both
        // conditions in step.
        if (s.missText() != null) EditorUi.click(ev, "#DePvGoMiss", "pv:go");
        if (s.ended()) return; // keine Knotentasten mehr anbinden
        // The Screen's token is handed over with the node event names.
        DialogView.bind(ev, s.token(), "continue", "reveal", "input_submit",
                "input_change", "history", "back", "talk", "close", "choice_");
    }
}
