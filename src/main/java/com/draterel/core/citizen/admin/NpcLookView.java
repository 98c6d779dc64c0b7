/*
 * Renders the Appearance tab of the NPC editor: model choice, scale, fade effects, attachments,
 * equipment slots and the nametag. Each call writes every label, visibility and colour again
 * through the UI command builder and binds every button through the binder, so nothing is carried
 * over from the previous render. Values come from the detail's editable form view, while the
 * change dots come from its changed and anyChanged checks and the problem marks from the admin
 * state. render handles the model, scale, effects and attachments itself, then hands off to
 * equipment and nametag. Both of those use state.eqSlot and the Item asset catalog.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

/**
 * Der Tab <b>Aussehen</b> im NPC-Editor — Modell, Skalierung, Effekte,
 * Anbauten, Ausruestung und Namensschild.
 *
 * <p>Zustandslos — liest {@link NpcDetail} und die
 * {@link NpcAdminState}-Felder (u. a. {@code eqSlot}).
 */
final class NpcLookView {

    private NpcLookView() {}

    /** Die sechs Ausruestungs-Slots in Anzeigereihenfolge ({@code #LEq0..#LEq5}). */
    static final NpcField[] SLOTS = {
            NpcField.EQ_HEAD, NpcField.EQ_CHEST, NpcField.EQ_HANDS,
            NpcField.EQ_LEGS, NpcField.EQ_MAIN, NpcField.EQ_OFF};
    /**
     * Parallel to SLOTS by index, so both arrays must keep the same length and order. Each key
     * builds the text keys "slot.<key>" and "slot_long.<key>".
     */
    private static final String[] SLOT_KEYS =
            {"head", "chest", "hands", "legs", "main", "off"};

    /**
     * @param itemPicker ob der Item-Picker-Knopf gezeigt wird
     */
    static void render(UICommandBuilder ui, NpcUi.Binder binder, NpcAdminState state,
                       NpcDetail detail, boolean itemPicker) {
        // The form view holds the values as currently edited. The skin reload check below reads
        // detail.saved() instead.
        NpcForm form = detail.view();
        boolean player = form.bool(NpcField.PLAYER_MODEL);

        // --- Modell: Spieler- oder Kreaturmodell -------------------------------
        ui.set("#LSecModel.Text", NpcText.t("l.model"));
        // One dot covers the whole model section and lights when either the model switch or the
        // creature changed.
        ui.set("#LModelDot.Visible", detail.anyChanged(NpcField.PLAYER_MODEL, NpcField.CREATURE));
        NpcUi.pill(ui, "#LModel0", NpcText.t("l.player_model"), player);
        NpcUi.pill(ui, "#LModel1", NpcText.t("l.creature_model"), !player);
        binder.action("#LModel0", "seg:model:player");
        binder.action("#LModel1", "seg:model:creature");
        // Genau EINE der beiden Boxen ist sichtbar.
        ui.set("#LPlayerBox.Visible", player);
        ui.set("#LCreatureBox.Visible", !player);

        if (player) {
            ui.set("#LSkinTh.Text", NpcText.t("l.skin"));
            NpcUi.mark(ui, "#LSkinTh", "#LSkinDot", detail.changed(NpcField.SKIN));
            NpcGeneralView.input(ui, binder, state, NpcInput.SKIN, form.text(NpcField.SKIN));
            ui.set("#LMySkinLabel.Text", NpcText.t("l.my_skin"));
            binder.action("#LMySkin", "myskin");
            ui.set("#LSkinEd.Text", NpcText.t("l.skin_editor"));
            binder.action("#LSkinEd", "skineditor");
            // Neu laden: nur wo ein Skin gespeichert ist.
            boolean canReload = !detail.saved().text(NpcField.SKIN).isBlank();
            // Reload is enabled only when the saved skin is non-blank. A skin that has been typed
            // but not yet saved does not enable it, and the action is bound only in that case.
            NpcUi.button(ui, "#LSkinReload", NpcText.t("l.skin_reload"), canReload);
            if (canReload) binder.action("#LSkinReload", "skinreload");
            ui.set("#LSkinNote.Text", NpcText.t("l.skin_note"));
        } else {
            ui.set("#LCreatureTh.Text", NpcText.t("l.creature"));
            NpcUi.mark(ui, "#LCreatureTh", "#LCreatureDot", detail.changed(NpcField.CREATURE));
            NpcGeneralView.problemMark(ui, state, "#LCreatureTh", NpcField.CREATURE);
            String creature = form.text(NpcField.CREATURE);
            // A blank creature shows the "choose" placeholder instead of an empty button label.
            ui.set("#LCreatureLabel.Text", creature.isBlank()
                    ? NpcText.t("l.choose") : creature);
            binder.action("#LCreatureBtn", "pick:creature");
        }

        // --- Skalierung -------------------------------------------------------
        ui.set("#LScaleTh.Text", NpcText.t("l.scale"));
        NpcUi.mark(ui, "#LScaleTh", "#LScaleDot", detail.changed(NpcField.SCALE));
        NpcGeneralView.problemMark(ui, state, "#LScaleTh", NpcField.SCALE);
        NpcGeneralView.input(ui, binder, state, NpcInput.SCALE, form.text(NpcField.SCALE));
        ui.set("#LScaleNote.Text", NpcText.t("l.scale_note"));

        // --- Effekte: Ein- und Ausblenden + Dauer -------------------------------
        ui.set("#LSecFx.Text", NpcText.t("l.effects"));
        ui.set("#LFxDot.Visible",
                detail.anyChanged(NpcField.FX_IN, NpcField.FX_IN_DUR, NpcField.FX_OUT, NpcField.FX_OUT_DUR));
        ui.set("#LFxInTh.Text", NpcText.t("l.fx_in"));
        ui.set("#LFxDurTh.Text", NpcText.t("l.fx_time"));
        ui.set("#LFxOutTh.Text", NpcText.t("l.fx_out"));
        // Both effect labels share fx, so a blank effect reads as a grey "no effect" in either
        // slot.
        fx(ui, "#LFxInLabel", form.text(NpcField.FX_IN));
        fx(ui, "#LFxOutLabel", form.text(NpcField.FX_OUT));
        binder.action("#LFxInBtn", "pick:fx_in");
        binder.action("#LFxOutBtn", "pick:fx_out");
        NpcGeneralView.input(ui, binder, state, NpcInput.FX_IN_DUR, form.text(NpcField.FX_IN_DUR));
        NpcGeneralView.input(ui, binder, state, NpcInput.FX_OUT_DUR, form.text(NpcField.FX_OUT_DUR));
        ui.set("#LFxNote.Text", NpcText.t("l.fx_note"));

        // --- Anbauten ---------------------------------------------------------
        ui.set("#LAttachTh.Text", NpcText.t("l.attachments"));
        NpcUi.mark(ui, "#LAttachTh", "#LAttachDot", detail.changed(NpcField.ATTACH));
        NpcGeneralView.input(ui, binder, state, NpcInput.ATTACH, form.text(NpcField.ATTACH));
        ui.set("#TAttach.PlaceholderText", NpcText.t("l.attach_hint"));

        // --- Ausruestung: sechs Slots + Freitext gegen den Katalog -------------
        equipment(ui, binder, state, detail, itemPicker);

        // --- Namensschild — Format / Hoehe / Verstecken -------------------------
        nametag(ui, binder, state, detail);
    }

    /** Effekt-Label: der Effekt oder "kein Effekt" in Grau. */
    private static void fx(UICommandBuilder ui, String id, String value) {
        // A value of only spaces also counts as no effect, because isBlank ignores whitespace.
        boolean none = value.isBlank();
        ui.set(id + ".Text", none ? NpcText.t("l.no_fx") : value);
        ui.set(id + ".Style.TextColor", none ? "#938f86ff" : "#eef0f4ff");
    }

    // --- Ausruestung -------------------------------------------------------------

    private static void equipment(UICommandBuilder ui, NpcUi.Binder binder,
                                  NpcAdminState state, NpcDetail detail, boolean itemPicker) {
        NpcForm form = detail.view();
        ui.set("#LSecEq.Text", NpcText.t("l.equipment"));
        ui.set("#LEqDot.Visible", detail.anyChanged(SLOTS));
        ui.set("#LEqFromMeLabel.Text", NpcText.t("l.from_me"));
        binder.action("#LEqFromMe", "eqme");

        // Element ids are the prefix plus the index, so i = 2 gives "#LEq2Sel", "#LEq2Icon" and so
        // on for EQ_HANDS. The trimmed item shows an icon if it is in the catalog, a question mark
        // if it is non-empty but unknown, and neither if it is empty.
        for (int i = 0; i < SLOTS.length; i++) {
            String s = "#LEq" + i;
            String item = form.text(SLOTS[i]).trim();
            boolean exists = !item.isEmpty() && itemExists(item);
            boolean selected = state.eqSlot == SLOTS[i];
            ui.set(s + "Sel.Visible", selected);
            ui.set(s + "Icon.Visible", exists);
            if (exists) ui.set(s + "Icon.ItemId", item);
            ui.set(s + "Q.Visible", !item.isEmpty() && !exists);
            ui.set(s + "Label.Text", NpcText.t("slot." + SLOT_KEYS[i]));
            // The changed colour wins over the selected colour, so a modified slot stays gold even
            // while it is selected.
            ui.set(s + "Label.Style.TextColor", detail.changed(SLOTS[i])
                    ? "#e9d3a0ff" : selected ? "#eef0f4ff" : "#938f86ff");
            binder.action(s, "eq:" + SLOTS[i].name());
        }

        // --- Freitext-Item am gewaehlten Slot ------------------------------------
        int slot = indexOf(state.eqSlot);
        // indexOf returns 1 when eqSlot is not in SLOTS, for example when it is null. The
        // SLOT_KEYS lookup then stays in range and the heading names the chest slot.
        ui.set("#LEqTh.Text", NpcText.t("l.item_of", NpcText.t("slot_long." + SLOT_KEYS[slot])));
        // The raw value goes to the input unchanged. Only the catalog check below works on the
        // trimmed copy.
        String item = form.text(state.eqSlot);
        NpcGeneralView.input(ui, binder, state, NpcInput.EQ_ITEM, item);
        ui.set("#TEqItem.PlaceholderText", NpcText.t("l.item_empty"));

        ui.set("#LEqPickBox.Visible", itemPicker);
        if (itemPicker) {
            ui.set("#LEqPickLabel.Text", NpcText.t("l.choose_item"));
            binder.action("#LEqPick", "pickitem");
        }
        ui.set("#LEqClearLabel.Text", NpcText.t("l.clear"));
        binder.action("#LEqClear", "eqclear");

        // Live-Pruefung gegen den Item-Katalog — Unbekanntes wird gelb gemeldet.
        String value = item.trim();
        // There are three outcomes. An empty value shows the general note in grey, a known item
        // clears the note, and an unknown one like "foo" shows the warning with "foo" in amber.
        boolean known = !value.isEmpty() && itemExists(value);
        ui.set("#LEqNote.Text", value.isEmpty() ? NpcText.t("l.item_note")
                : known ? "" : NpcText.t("l.item_unknown", value));
        ui.set("#LEqNote.Style.TextColor", !value.isEmpty() && !known ? "#e0a23cff" : "#5f6470ff");
    }

    // --- Namensschild — Format / Hoehe / Verstecken --------------------------------

    private static void nametag(UICommandBuilder ui, NpcUi.Binder binder,
                                NpcAdminState state, NpcDetail detail) {
        NpcForm form = detail.view();
        ui.set("#LSecTag.Text", NpcText.t("l.nametag"));
        ui.set("#LTagDot.Visible", detail.anyChanged(NpcField.TAG_FORMAT, NpcField.TAG_OFFSET, NpcField.TAG_HIDE));

        // Vorschau: Format mit eingesetztem Namen, oder Hinweis, wenn versteckt.
        boolean hidden = form.bool(NpcField.TAG_HIDE);
        // A blank format falls back to "{name}", so the preview never goes empty. Every "{name}"
        // is replaced, for example "[{name}]" with the name Bob becomes "[Bob]".
        String format = form.text(NpcField.TAG_FORMAT).isBlank() ? "{name}"
                : form.text(NpcField.TAG_FORMAT);
        // When the tag is hidden, the preview shows the hidden hint in dim grey instead of the
        // formatted name.
        ui.set("#LTagPreview.Text", hidden ? NpcText.t("l.tag_hidden")
                : format.replace("{name}", detail.name()));
        ui.set("#LTagPreview.Style.TextColor", hidden ? "#5f6470ff" : "#eef0f4ff");

        ui.set("#LTagFmtTh.Text", NpcText.t("l.tag_format"));
        ui.set("#LTagOffTh.Text", NpcText.t("l.tag_height"));
        NpcGeneralView.problemMark(ui, state, "#LTagOffTh", NpcField.TAG_OFFSET);
        NpcGeneralView.input(ui, binder, state, NpcInput.TAG_FMT, form.text(NpcField.TAG_FORMAT));
        ui.set("#TTagFmt.PlaceholderText", "{name}");
        NpcGeneralView.input(ui, binder, state, NpcInput.TAG_OFF, form.text(NpcField.TAG_OFFSET));
        ui.set("#LTagNote.Text", NpcText.t("l.tag_note"));

        NpcUi.toggle(ui, "#LTagHide", hidden, NpcText.t("l.tag_hide"),
                NpcText.t("l.tag_hide_sub"), detail.changed(NpcField.TAG_HIDE));
        // The binding carries the field name, the same name the toggle's changed dot is checked
        // against.
        binder.action("#LTagHideBtn", "tg:TAG_HIDE");
    }

    // --- Helfer ------------------------------------------------------------------

    /** Position von {@code slot} in {@link #SLOTS}; unbekannte Slots liefern 1. */
    static int indexOf(NpcField slot) {
        // This is a linear search comparing by identity, which is enough for enum constants.
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i] == slot) return i;
        }
        // Returns 1 instead of -1 so callers can index SLOT_KEYS without a bounds check.
        return 1;
    }

    /**
     * Steht {@code id} im Item-Katalog ({@code Item.getAssetMap()})? Fehler beim
     * Zugriff gelten als "nein".
     */
    static boolean itemExists(String id) {
        // Any exception or LinkageError while reaching the asset map counts as "not found". A
        // catalog that fails to load therefore marks items as unknown instead of aborting the
        // render.
        try {
            return Item.getAssetMap().getAsset(id) != null;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
