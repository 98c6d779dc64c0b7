/*
 * Turns settings state into commands on a UICommandBuilder that fill the settings page template.
 * chrome sets fixed texts, showPage picks which body is visible, and language renders a resolved
 * LangView. nav and mod either rebuild their lists (clear, append one template per entry, then
 * write texts) or only patch visibility and colours in place. Rows are addressed by position, as
 * in "#NavMods[i]" or "#ModList[k]", so a patch call must get the same list, in the same order, as
 * the rebuild before it. The viewer supplies localized mod texts and the UUID used to read current
 * values.
 */
package com.draterel.core.settings;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Draws the settings screen from its template — the placeholder ids in {@code KsSettings.ui}. */
final class SettingsView {

    /**
     * PAGE_UI is the page itself; the other templates are appended one per list entry, and
     * template() picks the one for each mod row kind.
     */
    static final String PAGE_UI = "Pages/Settings/KsSettings.ui";
    static final String NAV_ROW_UI = "Pages/Settings/SettingsNavRow.ui";
    static final String GAP_UI = "Pages/Settings/SettingsGap.ui";
    static final String HEAD_UI = "Pages/Settings/SettingsGroupHead.ui";
    static final String LABEL_UI = "Pages/Settings/SettingsLabelRow.ui";
    static final String TOGGLE_UI = "Pages/Settings/SettingsToggleRow.ui";
    static final String CHOICE_UI = "Pages/Settings/SettingsChoiceRow.ui";
    static final String POSITION_UI = "Pages/Settings/SettingsPositionRow.ui";

    /**
     * An empty varargs array means the key needs no format arguments, so the plain lookup is used;
     * otherwise the arguments are passed through for formatting.
     */
    private static String t(String key, Object... args) {
        return args.length == 0
                ? CoreI18n.getInstance().get(key)
                : CoreI18n.getInstance().get(key, args);
    }

    /** Palette. */
    static final String GOLD_TEXT = "#e9d3a0";
    /**
     * pill() uses PILL_TEXT for an enabled unselected pill, PILL_LOCKED for a disabled one and
     * GOLD_TEXT for the selected one.
     */
    static final String PILL_TEXT = "#938f86";
    static final String PILL_LOCKED = "#3a4456";
    static final String NAV_TEXT = "#c9c4ba";
    static final String NAV_TEXT_ON = "#eef0f4";
    /**
     * statusLine colours its label OK for saved or reset, BAD for error, MUTED for locked and
     * FAINT for anything else.
     */
    static final String OK = "#43c98b";
    static final String FAINT = "#5f6470";
    static final String MUTED = "#938f86";
    static final String BAD = "#f18da0";

    /**
     * SAVED and RESET show the ok dot, ERROR shows the error dot, and IDLE and LOCKED both show
     * the idle dot; LOCKED differs only in label colour.
     */
    enum Status { IDLE, SAVED, RESET, ERROR, LOCKED }

    /** The resolved state of the language page, ready to render. */
    record LangView(String choice, String automatic, boolean serverDefault,
                    boolean mayChoose, String effective, Status status) {}

    /**
     * Passed to SettingAccess.text to resolve mod texts, and its UUID is used in mod() to read
     * each setting's current value.
     */
    private final PlayerRef viewer;

    SettingsView(PlayerRef viewer) {
        this.viewer = viewer;
    }

    /** Static chrome — texts and widths. */
    void chrome(UICommandBuilder ui) {
        ui.set("#Title.Text", t("settings.title"));
        ui.set("#Subtitle.Text", t("settings.subtitle"));

        ui.set("#NavGeneral.Text", t("settings.nav.general"));
        ui.set("#NavLangLabel.Text", t("settings.nav.language"));
        ui.set("#NavModsHead.Text", t("settings.nav.mods"));
        ui.set("#NavNone.Text", t("settings.nav.none"));
        ui.set("#NavFoot.Text", t("settings.nav.foot"));

        ui.set("#LangTitle.Text", t("settings.lang.title"));
        ui.set("#LangDesc.Text", t("settings.lang.desc"));
        ui.set("#LangAutoName.Text", t("settings.lang.auto"));
        String chip = t("settings.lang.recommended");
        ui.set("#LangAutoChipLabel.Text", chip);
        // The chip is pinned 14 from the right and 22 from the top with no left edge, so a longer
        // translation widens it leftward.
        anchor(ui, "#LangAutoChip", null, 22, 14, SettingsModel.chipWidth(chip), 17);
        ui.set("#LangInfoLabel.Text", t("settings.lang.info"));

        ui.set("#ModReset.Text", t("settings.mod.reset"));
        ui.set("#ModEmpty.Text", t("settings.mod.empty"));

        List<LanguageOption> langs = KsLanguage.supported();
        // The template has fixed slots #L0 to #L8, so at most nine languages get a row; language()
        // uses the same bound so both loops address the same slots.
        for (int i = 0; i < langs.size() && i < 9; i++) {
            ui.set("#L" + i + "Name.Text", langs.get(i).nativeName());
            ui.set("#L" + i + "Code.Text", langs.get(i).code());
        }
    }

    /** Switches the page bodies — only one of them may be visible at a time. */
    void showPage(UICommandBuilder ui, boolean languagePage) {
        ui.set("#LangPage.Visible", languagePage);
        ui.set("#ModPage.Visible", !languagePage);
    }

    /**
     * The navigation column. The dynamic nav rows are rebuilt when asked to,
     * otherwise patched in place.
     */
    void nav(UICommandBuilder ui, List<SettingsSection> sections, String page, String languageValue, boolean rebuild) {
        // page holds either "language" or a mod id, and each nav entry is highlighted when it
        // equals page.
        boolean langOn = "language".equals(page);
        navState(ui, "#NavLangOn", "#NavLangBar", "#NavLangLabel", langOn);
        ui.set("#NavLangValue.Text", languageValue);
        ui.set("#NavNone.Visible", sections.isEmpty());

        // Rows and their texts are only set up again when rebuilding.
        if (rebuild) {
            // One NAV_ROW_UI is appended per section so that #NavMods[i] is sections.get(i); a
            // later call without rebuild relies on those rows still being there.
            ui.clear("#NavMods");
            for (int i = 0; i < sections.size(); i++) {
                ui.append("#NavMods", NAV_ROW_UI);
            }
        }
        // This loop runs on every call so the highlight follows the page, while row texts are
        // written only on rebuild.
        for (int i = 0; i < sections.size(); i++) {
            SettingsSection s = sections.get(i);
            String row = "#NavMods[" + i + "] ";
            if (rebuild) {
                ui.set(row + "#NavLabel.Text", SettingAccess.text(s.modId(), s.title(), viewer));
                // singular(n) chooses between the fixed "option" text and the counted form; for
                // example n = 3 gives settings.nav.options formatted with 3.
                int n = SettingsModel.optionCount(s);
                ui.set(row + "#NavValue.Text", SettingsModel.singular(n)
                        ? t("settings.nav.option")
                        : t("settings.nav.options", n));
            }
            navState(ui, row + "#NavOn", row + "#NavBar", row + "#NavLabel", s.modId().equals(page));
        }
    }

    /**
     * The on marker and the bar are shown only for the active entry, and the label colour switches
     * to match.
     */
    private static void navState(UICommandBuilder ui, String on, String bar, String label, boolean active) {
        ui.set(on + ".Visible", active);
        ui.set(bar + ".Visible", active);
        ui.set(label + ".Style.TextColor", active ? NAV_TEXT_ON : NAV_TEXT);
    }

    /** Nav value of the language entry: the native name, or the auto label when nothing is chosen. */
    static String languageNavValue(LangView v) {
        // When the language is forced, the nav shows the effective language rather than the
        // player's choice or the auto label.
        if (!v.mayChoose()) return KsLanguage.nativeName(v.effective());
        return v.choice() == null
                ? t("settings.lang.auto")
                : KsLanguage.nativeName(v.choice());
    }

    void language(UICommandBuilder ui, LangView v) {
        // serverDefault only picks the hint wording; the automatic language's name is shown either
        // way.
        String autoName = KsLanguage.nativeName(v.automatic());
        ui.set("#LangAutoHint.Text", v.serverDefault()
                ? t("settings.lang.auto.server", autoName)
                : t("settings.lang.auto.game", autoName));

        // Where the player may not choose, a server default is shown as selected; otherwise auto.
        String selected = v.mayChoose() ? v.choice() : (v.serverDefault() ? v.effective() : null);
        // For example, mayChoose false with a server default and effective "de" gives selected
        // "de", so auto is off; mayChoose false without a server default gives null and auto is
        // shown as selected.
        boolean autoOn = selected == null;
        ui.set("#LangAutoOn.Visible", autoOn);
        ui.set("#LangAutoDia.Visible", !autoOn);
        ui.set("#LangAutoDiaOn.Visible", autoOn);
        ui.set("#LangAutoChipFill.Visible", !autoOn);
        ui.set("#LangAutoChipFillOn.Visible", autoOn);

        List<LanguageOption> langs = KsLanguage.supported();
        for (int i = 0; i < langs.size() && i < 9; i++) {
            // When selected is null, equals is false for every code, so no language row is marked
            // while auto is on.
            boolean on = langs.get(i).code().equals(selected);
            ui.set("#L" + i + "On.Visible", on);
            ui.set("#L" + i + "Dia.Visible", !on);
            ui.set("#L" + i + "DiaOn.Visible", on);
        }

        // With a forced language, show the locked notice.
        ui.set("#LangLocked.Visible", !v.mayChoose());
        // The gap shares the notice's visibility so no empty space is left when the notice is
        // hidden.
        ui.set("#LangLockedGap.Visible", !v.mayChoose());
        if (!v.mayChoose()) {
            ui.set("#LangLockedLabel.Text", t("settings.lang.locked", KsLanguage.nativeName(v.effective())));
        }

        // The chosen language is named only when the player may choose and has chosen; otherwise
        // the text reads as auto with the effective language.
        String now = v.choice() != null && v.mayChoose()
                ? KsLanguage.nativeName(v.choice())
                : t("settings.lang.status.auto", KsLanguage.nativeName(v.effective()));
        // IDLE, SAVED and RESET all fall to the default branch, so the text depends only on
        // mayChoose there.
        String text = switch (v.status()) {
            case ERROR -> t("settings.lang.status.failed");
            case LOCKED -> t("settings.lang.status.locked", KsLanguage.nativeName(v.effective()));
            default -> v.mayChoose()
                    ? t("settings.lang.status.saved", now)
                    : t("settings.lang.status.locked", KsLanguage.nativeName(v.effective()));
        };
        // Apart from errors, the dot shows saved where the player may choose and locked otherwise.
        Status shown = v.status() == Status.ERROR ? Status.ERROR
                : v.mayChoose() ? Status.SAVED : Status.LOCKED;
        // The derived status is passed, not v.status(), so an IDLE language page still shows the
        // ok dot when the player may choose.
        statusLine(ui, "#Lang", shown, text);
    }

    /** Builds a mod's settings page. The rows are rebuilt only when asked to. */
    void mod(UICommandBuilder ui, SettingsSection section, List<SettingsModel.Row> rows, boolean rebuild, Status status) {
        String modId = section.modId();
        // Read once and passed to every value lookup below.
        UUID player = viewer.getUuid();
        ui.set("#ModTitle.Text", SettingAccess.text(modId, section.title(), viewer));
        ui.set("#ModDesc.Text", SettingAccess.text(modId, section.description(), viewer));
        ui.set("#ModEmpty.Visible", rows.isEmpty());

        // Rows are only appended again when rebuilding.
        if (rebuild) {
            // One template is appended per row in list order, so #ModList[k] is rows.get(k);
            // patching without rebuild needs the same rows list.
            ui.clear("#ModList");
            for (SettingsModel.Row r : rows) {
                ui.append("#ModList", template(r));
            }
        }

        for (int k = 0; k < rows.size(); k++) {
            SettingsModel.Row r = rows.get(k);
            String row = "#ModList[" + k + "] ";
            // HEAD and LABEL rows hold only static text, written on rebuild; toggle, choice and
            // position rows re-read their value on every call. Each cast assumes the row kind
            // matches its setting class.
            switch (r.kind()) {
                case HEAD -> {
                    if (rebuild) heading(ui, row, SettingAccess.text(modId, r.group().heading(), viewer));
                }
                case LABEL -> {
                    if (rebuild) labelRow(ui, row, modId, r.setting());
                }
                case TOGGLE -> toggleRow(ui, row, modId, (ToggleSetting) r.setting(), player, rebuild);
                case CHOICE -> choiceRow(ui, row, modId, (ChoiceSetting) r.setting(), player, rebuild);
                case POSITION -> positionRow(ui, row, modId, (PositionSetting) r.setting(), player, rebuild);
                default -> { /* GAP carries no content */ }
            }
        }

        // IDLE and LOCKED both show the idle text, though statusLine still gives LOCKED the muted
        // colour.
        String text = switch (status) {
            case SAVED -> t("settings.status.saved");
            case RESET -> t("settings.status.reset");
            case ERROR -> t("settings.status.error");
            default -> t("settings.status.idle");
        };
        statusLine(ui, "#Mod", status, text);
    }

    private static String template(SettingsModel.Row r) {
        // A switch expression over the enum must be exhaustive, so a new row kind will not compile
        // until it gets a template here.
        return switch (r.kind()) {
            case GAP -> GAP_UI;
            case HEAD -> HEAD_UI;
            case LABEL -> LABEL_UI;
            case TOGGLE -> TOGGLE_UI;
            case CHOICE -> CHOICE_UI;
            case POSITION -> POSITION_UI;
        };
    }

    private static void heading(UICommandBuilder ui, String row, String text) {
        ui.set(row + "#GhLabel.Text", text);
        // The rule starts just after the heading text.
        int w = SettingsModel.headingWidth(text);
        anchor(ui, row + "#GhLabel", 0, 0, null, w, 20);
        Anchor rule = new Anchor();
        rule.setLeft(Value.of(w + 10));
        rule.setTop(Value.of(10));
        rule.setRight(Value.of(10));
        rule.setHeight(Value.of(1));
        ui.setObject(row + "#GhRule.Anchor", rule);
    }

    private void labelRow(UICommandBuilder ui, String row, String modId, Setting s) {
        ui.set(row + "#LrLabel.Text", SettingAccess.text(modId, s.label(), viewer));
        ui.set(row + "#LrHint.Text", SettingAccess.text(modId, s.hint(), viewer));
    }

    /** Fills either the two-line label-hint block or — when a row has no hint — the single-line solo label. */
    private void labels(UICommandBuilder ui, String row, String prefix, String modId, Setting s) {
        String label = SettingAccess.text(modId, s.label(), viewer);
        String hint = SettingAccess.text(modId, s.hint(), viewer);
        // A blank hint, even if not empty, switches to the solo label, and the label-and-hint pair
        // is hidden.
        boolean solo = hint.isBlank();
        ui.set(row + "#" + prefix + "Label.Visible", !solo);
        ui.set(row + "#" + prefix + "Hint.Visible", !solo);
        ui.set(row + "#" + prefix + "Solo.Visible", solo);
        // The label goes to whichever element was just made visible.
        ui.set(row + "#" + prefix + (solo ? "Solo" : "Label") + ".Text", label);
        if (!solo) ui.set(row + "#" + prefix + "Hint.Text", hint);
    }

    private void toggleRow(UICommandBuilder ui, String row, String modId, ToggleSetting s, UUID player, boolean rebuild) {
        if (rebuild) labels(ui, row, "Tg", modId, s);
        // The value is read on every call, so patching without rebuild still shows changes.
        boolean on = SettingAccess.toggle(modId, s, player);
        ui.set(row + "#TgOn.Visible", on);
        ui.set(row + "#TgOff.Visible", !on);
    }

    private void choiceRow(UICommandBuilder ui, String row, String modId, ChoiceSetting s, UUID player, boolean rebuild) {
        List<ChoiceOption> options = s.options();
        // Options beyond MAX_CHOICES are never shown; the rebuild loop still visits every slot so
        // that unused pills and their gaps are hidden.
        int shown = Math.min(options.size(), SettingsModel.MAX_CHOICES);
        if (rebuild) {
            labels(ui, row, "Ch", modId, s);
            for (int j = 0; j < SettingsModel.MAX_CHOICES; j++) {
                boolean visible = j < shown;
                ui.set(row + "#Ch" + j + ".Visible", visible);
                // Slot 0 has no gap before it, so gaps start at slot 1.
                if (j > 0) ui.set(row + "#Ch" + j + "Gap.Visible", visible);
                // Each visible pill is sized to its text.
                if (visible) {
                    String text = SettingAccess.text(modId, options.get(j).label(), viewer);
                    ui.set(row + "#Ch" + j + "Label.Text", text);
                    // Only top, width and height are set; the width comes from the translated
                    // text.
                    anchor(ui, row + "#Ch" + j, null, 11, null, SettingsModel.pillWidth(text), 28);
                }
            }
        }
        // The value is compared to option ids, so if it matches none of the shown options, no pill
        // is marked.
        String value = SettingAccess.choice(modId, s, player);
        for (int j = 0; j < shown; j++) {
            pill(ui, row + "#Ch" + j, options.get(j).id().equals(value), true);
        }
    }

    private void positionRow(UICommandBuilder ui, String row, String modId, PositionSetting s, UUID player, boolean rebuild) {
        // One pill per HudCorner in enum order, addressed as #Pos0, #Pos1 and so on; the template
        // needs a slot for each constant.
        HudCorner[] corners = HudCorner.values();
        if (rebuild) {
            ui.set(row + "#PosScreenLabel.Text", t("settings.pos.preview"));
            for (int j = 0; j < corners.length; j++) {
                ui.set(row + "#Pos" + j + "Label.Text", t(cornerKey(corners[j])));
            }
        }
        HudCorner value = SettingAccess.position(modId, s, player);
        for (int j = 0; j < corners.length; j++) {
            // A corner outside allowed gets the locked colour, but a selected corner stays gold
            // even if it is not allowed.
            pill(ui, row + "#Pos" + j, corners[j] == value, s.allowed().contains(corners[j]));
        }
        // previewBox gives the box's left and top for the current corner; its size is always BOX_W
        // by BOX_H.
        int[] box = SettingsModel.previewBox(value);
        anchor(ui, row + "#PosBox", box[0], box[1], null, SettingsModel.BOX_W, SettingsModel.BOX_H);
    }

    static String cornerKey(HudCorner corner) {
        // The key is the enum name in lower case under the Locale.ROOT rules; for example a
        // constant FOO gives "settings.pos.foo".
        return "settings.pos." + corner.name().toLowerCase(Locale.ROOT);
    }

    private static void pill(UICommandBuilder ui, String id, boolean on, boolean enabled) {
        ui.set(id + "On.Visible", on);
        // Selection wins over enabled state, so the gold colour is checked first.
        ui.set(id + "Label.Style.TextColor", on ? GOLD_TEXT : (enabled ? PILL_TEXT : PILL_LOCKED));
    }

    private static void statusLine(UICommandBuilder ui, String prefix, Status status, String text) {
        // Exactly one of the three dots is visible for any status.
        boolean ok = status == Status.SAVED || status == Status.RESET;
        boolean error = status == Status.ERROR;
        ui.set(prefix + "DotOk.Visible", ok);
        ui.set(prefix + "DotError.Visible", error);
        ui.set(prefix + "DotIdle.Visible", !ok && !error);
        ui.set(prefix + "StatusLabel.Text", text);
        ui.set(prefix + "StatusLabel.Style.TextColor", ok ? OK : error ? BAD : (status == Status.LOCKED ? MUTED : FAINT));
    }

    /**
     * A null side is left unset on the Anchor, while width and height are always set.
     */
    private static void anchor(UICommandBuilder ui, String id, Integer left, Integer top, Integer right, int width, int height) {
        Anchor a = new Anchor();
        if (left != null) a.setLeft(Value.of(left));
        if (top != null) a.setTop(Value.of(top));
        if (right != null) a.setRight(Value.of(right));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }
}
