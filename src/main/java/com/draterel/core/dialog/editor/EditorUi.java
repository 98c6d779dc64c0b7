package com.draterel.core.dialog.editor;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.LocalText;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue editor mechanics: resource paths, event keys, the palette as raw hex, and the
 * small row builders every screen needs. It renders nothing on its own and writes
 * into whatever {@link UICommandBuilder} it is handed.
 */
final class EditorUi {

    // Layouts.
    static final String WINDOW_UI = "Pages/Dialog/DialogEditorWindow.ui";
    static final String DLG_ROW_UI = "Pages/Dialog/DialogEditorDlgRow.ui";
    static final String HEAD_UI = "Pages/Dialog/DialogEditorListHead.ui";
    static final String NODE_ROW_UI = "Pages/Dialog/DialogEditorNodeRow.ui";
    static final String CHOICE_ROW_UI = "Pages/Dialog/DialogEditorChoiceRow.ui";
    static final String USED_ROW_UI = "Pages/Dialog/DialogEditorUsedRow.ui";
    static final String ISSUE_HEAD_UI = "Pages/Dialog/DialogEditorIssueHead.ui";
    static final String ISSUE_ROW_UI = "Pages/Dialog/DialogEditorIssueRow.ui";
    static final String CHANGE_ROW_UI = "Pages/Dialog/DialogEditorChangeRow.ui";
    static final String ACT_ROW_UI = "Pages/Dialog/DialogEditorActRow.ui";
    static final String LANG_BAR_UI = "Pages/Dialog/DialogEditorLangBar.ui";

    // The shared payload key and the current-value placeholder.
    static final String KEY_ACTION = "Action";
    static final String KEY_VALUE = "@Val";

    // Text colours as raw hex.
    static final String TEXT = "#eef0f4";   // main text
    static final String GOLD = "#e9d3a0";   // gold-light, active
    static final String SECTION = "#c9a45c";   // gold
    static final String MUTED = "#938f86";   // secondary text
    static final String FAINT = "#5f6470";   // faintest label tone
    static final String OFF = "#3a4456";   // disabled
    static final String CODE = "#c9c4ba";   // code fragments
    static final String RED = "#f18da0";   // speaker, errors
    static final String AMBER = "#e0a23c";   // actions
    static final String GREEN = "#43c98b";   // ok, condition
    static final String PH = "#d4af6a";   // placeholders in text

    // Borders and fills.
    static final String LINE = "#2a3240ff";
    static final String LINE_GOLD = "#8a7444ff";
    static final String LINE_RED = "#5a2a35ff";
    static final String LINE_AMBER = "#5a4420ff";
    static final String LINE_GREEN = "#24513cff";
    static final String LINE_DANGER = "#9a3346ff";
    static final String FILL_DANGER = "#1e0b11ff";
    static final String FILL_AMBER = "#1a160eff";
    static final String FILL = "#0f141dff";

    private EditorUi() {
    }

    static void text(UICommandBuilder ui, String sel, String text) {
        // Null is written as an empty string.
        ui.set(sel + ".Text", text == null ? "" : text);
    }

    /** Writes rich text spans into an element. */
    static void spans(UICommandBuilder ui, String sel, Message message) {
        ui.set(sel + ".TextSpans", message);
    }

    static void vis(UICommandBuilder ui, String sel, boolean visible) {
        ui.set(sel + ".Visible", visible);
    }

    static void color(UICommandBuilder ui, String sel, String hex) {
        ui.set(sel + ".Style.TextColor", hex);
    }

    /** Recolours a surface's background. */
    static void fill(UICommandBuilder ui, String sel, String hexWithAlpha) {
        ui.setObject(sel + ".Background", new PatchStyle().setColor(Value.of(hexWithAlpha)));
    }

    /**
     * Writes one pill: the label text, the "on" marker's visibility and the label colour
     * (gold when on, otherwise dimmed when disabled, muted else).
     */
    static void pill(UICommandBuilder ui, String prefix, String label, boolean on, boolean disabled) {
        // Selectors follow the layout's naming: prefix + "L" is the label, prefix + "On" the
        // marker. "On" wins over disabled.
        text(ui, prefix + "L", label);
        ui.set(prefix + "On.Visible", on);
        color(ui, prefix + "L", on ? GOLD : disabled ? OFF : MUTED);
    }

    /** Writes one action tile's caption and its tone (dimmed when disabled, muted otherwise). */
    static void action(UICommandBuilder ui, String prefix, String label, boolean disabled) {
        text(ui, prefix + "L", label);
        color(ui, prefix + "L", disabled ? OFF : MUTED);
    }

    /**
     * Writes an editable field with its read-only twin: only one of the two is visible.
     * Read-only shows the value (or the placeholder in a fainter tone); editable sets the
     * placeholder and, when {@code setValue}, the value.
     */
    static void field(UICommandBuilder ui, String id, String value, String placeholder, boolean readOnly,
                       boolean setValue) {
        // Null is treated as empty throughout.
        String v = value == null ? "" : value;
        vis(ui, "#" + id, !readOnly);
        vis(ui, "#" + id + "Ro", readOnly);
        if (readOnly) {
            // An empty value falls back to the placeholder, drawn in FAINT; a real value is drawn
            // in MUTED.
            text(ui, "#" + id + "RoL", v.isEmpty() ? (placeholder == null ? "" : placeholder) : v);
            color(ui, "#" + id + "RoL", v.isEmpty() ? FAINT : MUTED);
        } else {
            // With setValue false the field's current content is left as it is.
            if (setValue) ui.set("#" + id + ".Value", v);
            ui.set("#" + id + ".PlaceholderText", placeholder == null ? "" : placeholder);
        }
    }

    /** Writes a plain field without a read-only twin: value (when {@code setValue}) and placeholder. */
    static void plainField(UICommandBuilder ui, String id, String value, String placeholder,
                            boolean setValue) {
        if (setValue) ui.set("#" + id + ".Value", value == null ? "" : value);
        ui.set("#" + id + ".PlaceholderText", placeholder == null ? "" : placeholder);
    }

    /** One dropdown option: the machine value and the shown label. */
    record Option(String value, String label) {
    }

    /** Fills a dropdown's entries and sets its current value. */
    static void dropdown(UICommandBuilder ui, String sel, List<Option> options, String value) {
        List<DropdownEntryInfo> entries = new ArrayList<>(options.size());
        // Labels are shown as given; the option value is what the dropdown reports back.
        for (Option o : options) entries.add(new DropdownEntryInfo(LocalizableString.fromString(o.label()), o.value()));
        ui.set(sel + ".Entries", entries);
        ui.set(sel + ".Value", value == null ? "" : value);
    }

    /** Sets a surface's anchor from the given width, height and top; null values are left out. */
    static void size(UICommandBuilder ui, String sel, Integer width, Integer height, Integer top) {
        // The anchor written carries only the non-null dimensions.
        Anchor anchor = new Anchor();
        if (width != null) anchor.setWidth(Value.of(width));
        if (height != null) anchor.setHeight(Value.of(height));
        if (top != null) anchor.setTop(Value.of(top));
        ui.setObject(sel + ".Anchor", anchor);
    }

    /**
     * Sizes a progress bar to {@code fraction} (clamped to 0..1) of 164 px, inset by 1 px,
     * and fills it; hides it when the width rounds to zero.
     */
    static void bar(UICommandBuilder ui, String sel, double fraction, String colorWithAlpha) {
        // Examples: 0.5 gives 82 px, 1.5 clamps to 164, and 0.002 rounds to 0 and hides the bar.
        // NaN also rounds to 0.
        int width = (int) Math.round(Math.max(0, Math.min(1, fraction)) * 164);
        vis(ui, sel, width > 0);
        // A hidden bar gets neither anchor nor fill written.
        if (width <= 0) return;
        Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(1));
        anchor.setTop(Value.of(1));
        anchor.setBottom(Value.of(1));
        anchor.setWidth(Value.of(width));
        ui.setObject(sel + ".Anchor", anchor);
        fill(ui, sel, colorWithAlpha);
    }

    /** Shows exactly the element {@code show} among {@code all}, hiding the others. */
    static void dot(UICommandBuilder ui, String show, String... all) {
        // If show is not in all, every element is hidden.
        for (String id : all) vis(ui, id, id.equals(show));
    }

    /**
     * Writes a language bar's pills; pill {@code i} carries {@link LocalText#LANGUAGES} in order.
     * The active one lights gold, the others stay muted; the label is the short code. The status
     * dot is shown only when {@code dots} is given, with {@code dots[i]} picking the marker suffix.
     */
    static void langBar(UICommandBuilder ui, String container, String active, String[] dots) {
        // dots, when given, needs at least as many entries as there are languages. Each entry is a
        // suffix such as "DOk", "DWarn" or "DOff".
        for (int i = 0; i < LocalText.LANGUAGES.size(); i++) {
            String code = LocalText.LANGUAGES.get(i);
            // "[0]" addresses the bar layout appended into the container; the selectors must match
            // bindLangBar's.
            String prefix = container + "[0] #Lb" + i;
            boolean on = code.equals(active);
            ui.set(prefix + "On.Visible", on);
            color(ui, prefix + "L", on ? GOLD : MUTED);
            text(ui, prefix + "L", DialogCheck.shortCode(code));
            vis(ui, prefix + "Dot", dots != null);
            if (dots != null) dot(ui, prefix + dots[i], prefix + "DOk", prefix + "DWarn", prefix + "DOff");
        }
    }

    /** Binds a language bar's pills — action {@code prefix + code}. */
    static void bindLangBar(UIEventBuilder events, String container, String actionPrefix) {
        for (int i = 0; i < LocalText.LANGUAGES.size(); i++) {
            // Each pill's action is actionPrefix followed by its language code.
            click(events, container + "[0] #Lb" + i, actionPrefix + LocalText.LANGUAGES.get(i));
        }
    }

    static void click(UIEventBuilder events, String sel, String action) {
        // The payload carries only the action.
        events.addEventBinding(CustomUIEventBindingType.Activating, sel,
                EventData.of(KEY_ACTION, action), false);
    }

    /**
     * Fires on every change. The payload also carries the field's ".Value" selector under
     * KEY_VALUE, so the current text comes with the event.
     */
    static void typed(UIEventBuilder events, String fieldId, String action) {
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#" + fieldId,
                EventData.of(KEY_ACTION, action).append(KEY_VALUE, "#" + fieldId + ".Value"), false);
    }

    /** Binds confirmed input of a field. */
    static void entered(UIEventBuilder events, String fieldId, String action) {
        // Validating fires on confirmation rather than on each keystroke.
        events.addEventBinding(CustomUIEventBindingType.Validating, "#" + fieldId,
                EventData.of(KEY_ACTION, action).append(KEY_VALUE, "#" + fieldId + ".Value"), false);
    }

    /** Binds a dropdown's pick with its value as payload. */
    static void picked(UIEventBuilder events, String sel, String action) {
        // Takes a full selector, unlike typed and entered, which prepend "#".
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, sel,
                EventData.of(KEY_ACTION, action).append(KEY_VALUE, sel + ".Value"), false);
    }

    /** Binds a click whose payload carries one field's current value. */
    static void clickWith(UIEventBuilder events, String sel, String action, String fieldId) {
        events.addEventBinding(CustomUIEventBindingType.Activating, sel,
                EventData.of(KEY_ACTION, action).append(KEY_VALUE, "#" + fieldId + ".Value"), false);
    }

    /** Estimated line count of {@code text} in a wrapping column of {@code charsPerLine} characters. */
    static int lines(String text, int charsPerLine) {
        // charsPerLine must be positive. The count is a ceiling division, e.g. 45 characters at 20
        // per line give 3; null or empty text still counts as 1.
        if (text == null || text.isEmpty()) return 1;
        return Math.max(1, (text.length() + charsPerLine - 1) / charsPerLine);
    }
}
