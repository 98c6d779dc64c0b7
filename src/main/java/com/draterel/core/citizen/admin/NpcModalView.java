/*
 * Fills the admin detail's modal and picker layers by issuing UI commands. mount decides which
 * dialog document sits in ModalBody and how wide it is; languages, id, delete and close then set
 * that document's texts, colours, visibility and bound actions. mount records the dialog it
 * appended in st.shownModal and returns true only when it swaps the body, so a dialog is appended
 * once and later passes only patch it. Each dialog method starts with title. The push flag decides
 * whether stored values are written into text fields, while input bindings are registered on every
 * pass.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.citizen.CitizenReference;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;

import java.util.List;
import java.util.Map;

/**
 * Renders the dialogs of the detail's modal layer. Five dialogs (languages,
 * rename, new, delete, close) share the {@code ModalBody} slot, one at a time.
 */
final class NpcModalView {
    /**
     * Holds only static render helpers, so it is never instantiated.
     */
    private NpcModalView() {}

    /** One row of the close dialog's summary grid. */
    record DraftRow(String name, String labels, boolean locked) {}

    /**
     * Patches the modal layer.
     *
     * @return true when the body document was just swapped
     */
    static boolean mount(UICommandBuilder ui, NpcAdminState st) {
        // The layer is shown for any modal other than NONE, and this is written on every call,
        // even when the body stays as it is.
        ui.set("#ModalLayer.Visible", st.modal != NpcAdminState.Modal.NONE);
        // While the same dialog is displayed nothing is rebuilt, and returning false tells the
        // caller the mounted document can be patched in place.
        if (st.modal == st.shownModal) {
            return false;
        }
        // The old body is cleared before the new document is appended, so at most one dialog sits
        // in ModalBody.
        ui.clear("#ModalBody");
        String doc = switch (st.modal) {
            case LANG -> "Pages/CitizenAdmin/NpcAdminModalLang.ui";
            case NEW -> "Pages/CitizenAdmin/NpcAdminModalNew.ui";
            case ID -> "Pages/CitizenAdmin/NpcAdminModalId.ui";
            case DELETE -> "Pages/CitizenAdmin/NpcAdminModalDelete.ui";
            case CLOSE -> "Pages/CitizenAdmin/NpcAdminModalClose.ui";
            // NONE reaches this branch, so switching to NONE leaves ModalBody empty while the
            // layer is hidden.
            default -> null;
        };
        if (doc != null) {
            ui.append("#ModalBody", doc);
        }
        // CLOSE and NONE fall to the default width of 600.
        int width = switch (st.modal) {
            case LANG -> 660;
            case NEW -> 700;
            case DELETE -> 560;
            case ID -> 580;
            default -> 600;
        };
        NpcUi.modalWidth(ui, width);
        // Recording the shown dialog is what makes the next call with the same modal return early.
        st.shownModal = st.modal;
        return true;
    }

    /**
     * Every dialog's X button sends modal:close, the same action the Cancel or Back buttons of
     * these dialogs use.
     */
    static void title(UICommandBuilder ui, NpcUi.Binder b, String key) {
        ui.set("#ModalTitle.Text", NpcText.t(key));
        ui.set("#ModalClose.Text", "X");
        b.action("#ModalClose", "modal:close");
    }

    // --- Languages ----------------------------------------------------------

    /** Up to nine language rows; rows without a supported language are hidden. */
    static void languages(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d, boolean push) {
        title(ui, b, "m.lang.title");
        // The intro names the NPC by its edited name, falling back to the id.
        ui.set("#LmIntro.Text", NpcText.t("m.lang.intro",
                d.view().text(NpcField.NAME).isBlank() ? d.id() : d.view().text(NpcField.NAME)));
        // The document has nine fixed rows: with four supported languages, rows 0 to 3 are filled
        // and rows 4 to 8 hidden, and any language past the ninth gets no row.
        List<LanguageOption> langs = KsLanguage.supported();
        // Saved per-language names are the baseline for the changed marker below.
        Map<String, String> saved = d.saved().map(NpcField.NAMES);
        for (int i = 0; i < 9; i++) {
            boolean has = i < langs.size();
            ui.set("#Lr" + i + ".Visible", has);
            if (!has) {
                continue;
            }
            LanguageOption lang = langs.get(i);
            NpcInput in = NpcInput.lang(i);
            // A language with no entry in langEdit shows an empty value, which counts as using the
            // default.
            String value = st.langEdit.getOrDefault(lang.code(), "");
            // The binding is registered on every pass and only the value write depends on push, so
            // passes without push leave the field's current text in place.
            b.input(in);
            if (push) {
                ui.set(in.selector() + ".Value", value);
            }
            ui.set("#Lc" + i + ".Text", lang.code());
            ui.set("#Ln" + i + ".Text", lang.nativeName());
            ui.set(in.selector() + ".PlaceholderText", NpcText.t("m.lang.placeholder", d.name()));
            // isBlank means a whitespace-only entry still counts as using the default.
            boolean own = !value.isBlank();
            ui.set("#Ls" + i + ".Text", NpcText.t(own ? "m.lang.own" : "m.lang.default"));
            ui.set("#Ls" + i + ".Style.TextColor", own ? "#e9d3a0ff" : "#5f6470ff");
            // The changed marker compares the trimmed edit with the saved name, where a missing
            // saved name counts as empty; an edit of " Bob " against saved "Bob" shows no marker.
            ui.set("#Ld" + i + ".Visible", !value.trim().equals(saved.getOrDefault(lang.code(), "")));
            // A language with its own value gets a clear button.
            ui.set("#Lx" + i + ".Visible", own);
            if (own) {
                ui.set("#Lx" + i + "Label.Text", NpcText.t("l.clear"));
                // The action carries the row index, not the language code, so it names the
                // language by its position in KsLanguage.supported().
                b.action("#Lx" + i, "lang:clear:" + i);
            }
        }
        ui.set("#LmNote.Text", NpcText.t("m.lang.note"));
        ui.set("#LmFootNote.Text", NpcText.t("m.lang.foot"));
        ui.set("#LmCancel.Text", NpcText.t("cancel"));
        ui.set("#LmApply.Text", NpcText.t("apply"));
        b.action("#LmCancel", "modal:close");
        b.action("#LmApply", "lang:apply");
    }

    // --- Rename -------------------------------------------------------------

    /**
     * @param blockedKey a reason that keeps Apply disabled even though the typed
     *        id is usable — null when nothing holds the rename back.
     */
    static void id(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d,
            NpcIdRules.Check check, List<CitizenReference> refs, String blockedKey, boolean push) {
        title(ui, b, "m.id.title");
        ui.set("#IdIntro.Text", NpcText.t("m.id.intro"));
        ui.set("#IdNewTh.Text", NpcText.t("m.id.new"));
        b.input(NpcInput.ID_NEW);
        if (push) {
            ui.set("#TIdNew.Value", st.idInput);
        }
        // Rename and create share this message mapping, so a check result reads the same in both
        // dialogs.
        idMessage(ui, "#IdMsg", check, true);
        ui.set("#IdRule.Text", NpcText.t("m.id.rule"));

        ui.set("#IdRefsTh.Text", NpcText.t("m.id.refs", d.id()));
        // The list is cleared and rebuilt on every call, so the selector #IdRefs[i] matches
        // refs.get(i).
        ui.clear("#IdRefs");
        for (int i = 0; i < refs.size(); i++) {
            CitizenReference r = refs.get(i);
            String row = "#IdRefs[" + i + "]";
            // The append comes before the sets on row because the row selector addresses the i-th
            // appended child.
            ui.append("#IdRefs", "Pages/CitizenAdmin/NpcAdminRef.ui");
            ref(ui, row, r);
            ui.set(row + " #RefChip.Visible", true);
            ui.set(row + " #RefChipGap.Visible", true);
            // References that follow a rename get a green follows chip, the others an amber adjust
            // chip, matching the dot texture chosen in ref.
            ui.set(row + " #RefChipLabel.Text", NpcText.t(r.followsRename() ? "m.id.follows" : "m.id.adjust"));
            ui.set(row + " #RefChipLabel.Style.TextColor", r.followsRename() ? "#43c98bff" : "#e0a23cff");
            NpcUi.color(ui, row + " #RefChip", r.followsRename() ? "#24513cff" : "#5a4420ff");
        }

        // The reason box is shown only when a blockedKey is passed.
        ui.set("#IdBlocked.Visible", blockedKey != null);
        if (blockedKey != null) {
            ui.set("#IdBlockedText.Text", NpcText.t(blockedKey));
        }
        ui.set("#IdCancel.Text", NpcText.t("cancel"));
        b.action("#IdCancel", "modal:close");
        // The button is shown disabled, not hidden, when the rename cannot go ahead.
        boolean ok = blockedKey == null && NpcIdRules.usable(check);
        // ok needs both no blocking reason and a check that NpcIdRules.usable accepts; the action
        // is bound only when ok, so the disabled button gets none.
        NpcUi.button(ui, "#IdOk", NpcText.t("m.id.ok"), ok);
        if (ok) {
            b.action("#IdOk", "id:ok");
        }
    }

    /**
     * The three failure results map to red, UNCHANGED to grey, and any other result counts as free
     * and is shown green.
     */
    static void idMessage(UICommandBuilder ui, String id, NpcIdRules.Check check, boolean rename) {
        String[] look = switch (check) {
            case MISSING -> new String[] { "id.missing", "#f18da0ff" };
            case INVALID -> new String[] { "id.invalid", "#f18da0ff" };
            case TAKEN -> new String[] { "id.taken", "#f18da0ff" };
            case UNCHANGED -> new String[] { "id.unchanged", "#5f6470ff" };
            default -> new String[] { "id.free", "#43c98bff" };
        };
        ui.set(id + ".Text", NpcText.t(look[0]));
        ui.set(id + ".Style.TextColor", look[1]);
    }

    /**
     * Used for the rename list; delete writes its rows inline and always uses the bad dot.
     */
    private static void ref(UICommandBuilder ui, String row, CitizenReference r) {
        ui.set(row + " #RefWhat.Text", r.what());
        ui.set(row + " #RefDetail.Text", r.detail());
        NpcUi.texture(ui, row + " #RefDot",
                r.followsRename() ? "Pages/CoreAdmin/hub-dot-ok.png" : "Pages/CoreAdmin/hub-dot-warn.png");
    }

    // --- Delete -------------------------------------------------------------

    static void delete(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d,
            List<CitizenReference> refsNowPointing, boolean consoleLocked) {
        title(ui, b, "m.del.title");
        ui.set("#DelInitial.Text", NpcUi.initial(d.name()));
        ui.set("#DelName.Text", d.name());
        // The id and the file name share one line, joined by a middle dot.
        ui.set("#DelIdFile.Text", d.id() + " · " + d.file());
        ui.set("#DelText.Text", NpcText.t("m.del.text", d.saved().text(NpcField.WORLD)));

        // References that do not follow a rename are listed as left dangling.
        List<CitizenReference> dangling = refsNowPointing.stream()
                .filter(r -> !r.followsRename()).toList();
        // The box is hidden when no reference would dangle, though its heading is still written
        // and the list still cleared.
        ui.set("#DelRefsBox.Visible", !dangling.isEmpty());
        ui.set("#DelRefsTh.Text", NpcText.t("m.del.refs"));
        ui.clear("#DelRefs");
        for (int i = 0; i < dangling.size(); i++) {
            String row = "#DelRefs[" + i + "]";
            ui.append("#DelRefs", "Pages/CitizenAdmin/NpcAdminRef.ui");
            ui.set(row + " #RefWhat.Text", dangling.get(i).what());
            ui.set(row + " #RefDetail.Text", dangling.get(i).detail());
            NpcUi.texture(ui, row + " #RefDot", "Pages/CoreAdmin/hub-dot-bad.png");
        }

        // The unsaved-changes note is shown only when the detail is dirty.
        ui.set("#DelDirtyBox.Visible", d.dirty());
        ui.set("#DelDirty.Text", NpcText.t("m.del.dirty"));
        ui.set("#DelConBox.Visible", consoleLocked);
        ui.set("#DelCon.Text", NpcText.t("status.console_remove"));
        ui.set("#DelCancel.Text", NpcText.t("cancel"));
        ui.set("#DelOk.Text", NpcText.t("m.del.ok"));
        // When consoleLocked, the confirm button is hidden and gets no action, and the console
        // note shows instead, so deletion cannot be started from this dialog.
        ui.set("#DelOk.Visible", !consoleLocked);
        b.action("#DelCancel", "modal:close");
        if (!consoleLocked) {
            b.action("#DelOk", "del:ok");
        }
    }

    // --- Close / leave ------------------------------------------------------

    static void close(UICommandBuilder ui, NpcUi.Binder b, List<DraftRow> rows) {
        // Each DraftRow becomes one appended row holding its initial, name and labels.
        title(ui, b, "m.close.title");
        ui.set("#ClText.Text", NpcText.t("m.close.text"));
        ui.clear("#ClRows");
        for (int i = 0; i < rows.size(); i++) {
            DraftRow r = rows.get(i);
            String row = "#ClRows[" + i + "]";
            ui.append("#ClRows", "Pages/CitizenAdmin/NpcAdminCloseRow.ui");
            ui.set(row + " #ClInitial.Text", NpcUi.initial(r.name()));
            ui.set(row + " #ClName.Text", r.name());
            ui.set(row + " #ClLabels.Text", r.labels());
            // The lock chip appears only on locked rows, and its label is set only for them.
            ui.set(row + " #ClLocked.Visible", r.locked());
            if (r.locked()) {
                ui.set(row + " #ClLockedLabel.Text", NpcText.t("chip.file_locked"));
            }
        }
        ui.set("#ClNote.Text", NpcText.t("m.close.note"));
        ui.set("#ClBack.Text", NpcText.t("m.close.back"));
        ui.set("#ClDiscard.Text", NpcText.t("m.close.discard"));
        ui.set("#ClSave.Text", NpcText.t("m.close.save"));
        // Back shares modal:close with the Cancel buttons; discard and save send their own leave
        // actions.
        b.action("#ClBack", "modal:close");
        b.action("#ClDiscard", "leave:discard");
        b.action("#ClSave", "leave:save");
    }

    // --- Picker -------------------------------------------------------------

    /**
     * Draws the shared picker, or hides it when none is open. The option rows are
     * rebuilt only when asked to.
     */
    static void picker(UICommandBuilder ui, NpcUi.Binder b, NpcPicker p, boolean rebuildRows, boolean push) {
        // The picker layer is set separately from ModalLayer; a null picker only hides it and
        // nothing else is written.
        ui.set("#PickerLayer.Visible", p != null);
        if (p == null) {
            return;
        }
        ui.set("#PickerTitle.Text", p.title());
        ui.set("#PickerClose.Text", "X");
        b.action("#PickerClose", "pickclose");

        // Without search the box is hidden and the PICK input is not bound.
        ui.set("#PickerSearchBox.Visible", p.searchable());
        if (p.searchable()) {
            b.input(NpcInput.PICK);
            if (push) {
                ui.set("#TPick.Value", p.query());
            }
            ui.set("#TPick.PlaceholderText", NpcText.t("pick.search"));
        }

        List<NpcPicker.Option> shown = p.shown();
        // Without a rebuild the rows keep their earlier labels and highlight, so if shown() has
        // changed since the last rebuild, row i may describe a different option than opt:i refers
        // to.
        if (rebuildRows) {
            ui.clear("#PickerRows");
            for (int i = 0; i < shown.size(); i++) {
                NpcPicker.Option o = shown.get(i);
                String r = "#PickerRows[" + i + "]";
                ui.append("#PickerRows", "Pages/CitizenAdmin/NpcAdminOpt.ui");
                boolean current = o.value().equals(p.current());
                // The current option is highlighted; others may carry a tone of their own.
                ui.set(r + " #OptLabel.Text", o.label());
                ui.set(r + " #OptLabel.Style.TextColor", current ? "#e9d3a0ff"
                        : (o.tone() != null ? o.tone() : "#eef0f4ff"));
                ui.set(r + " #OptSub.Text", o.sub() != null ? o.sub() : "");
                ui.set(r + " #OptOn.Visible", current);
            }
        }
        // Actions are bound for every shown option on each call, even without a rebuild; opt:i is
        // the option's index in shown(), not its value.
        for (int i = 0; i < shown.size(); i++) {
            b.action("#PickerRows[" + i + "] #OptBtn", "opt:" + i);
        }
        ui.set("#PickerEmpty.Visible", shown.isEmpty());
        ui.set("#PickerEmpty.Text", NpcText.t("pick.none"));
        int hidden = p.hidden();
        // A picker with hidden at 12 shows the pick.more text with 12; at zero the note is
        // blanked.
        ui.set("#PickerNote.Text", hidden > 0 ? NpcText.t("pick.more", hidden) : "");
    }

}
