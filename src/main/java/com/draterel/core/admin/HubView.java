package com.draterel.core.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.i18n.LanguageOption;

import java.util.List;

/**
 * The shared visual state of the admin hub: which pill is lit, which page is visible, the frame's data labels.
 */
public final class HubView {

    /** The pill ids the view indexes into. */
    public static final String SERVER_PILL = "#SrvL";
    public static final String PLAYER_PILL = "#PlL";
    /**
     * Caps how many supported languages the server row can show: languages() hides pills past the
     * supported count, and any language beyond the ninth gets no pill.
     */
    public static final int SERVER_PILLS = 9;
    /** One past {@link #SERVER_PILLS}: the player list carries a leading "automatic" entry. */
    public static final int PLAYER_PILLS = 10;

    /** The filter row never shrinks below this width. */
    private static final int FILTERS_MIN_WIDTH = 420;
    private static final int FILTER_GAP = 6;

    /**
     * Holds static rendering helpers only, so it is never instantiated.
     */
    private HubView() {
    }

    /** The whole frame as the hub renders it. */
    public record Frame(HubModel.Tab tab, HubModel.Filter filter, String username, int ksCount, String coreVersion,
                        HubModel.Counts counts, int warnings, boolean reloading,
                        String status, boolean statusOk) {
    }

    /** The languages and who may pick their own interface language: the Language tab's whole input. */
    public record Languages(List<LanguageOption> supported, String serverLanguage, String defaultPlayerLanguage,
                            boolean playersMayChoose) {
    }

    /** The copy that never changes while the hub is open. */
    public static void staticTexts(UICommandBuilder ui) {
        ui.set("#Title.Text", HubText.t("title"));
        ui.set("#SearchField.PlaceholderText", HubText.t("search"));

        ui.set("#ReloadBtn.Text", HubText.t("reload_all"));
        ui.set("#ReloadOffLabel.Text", HubText.t("reloading"));

        ui.set("#AccessLabel.Text", HubText.t("access"));
        ui.set("#AccessNode.Text", "ks.admin");

        ui.set("#LSrvTitle.Text", HubText.t("l.server.title"));
        ui.set("#LSrvText.Text", HubText.t("l.server.text"));
        ui.set("#LPlTitle.Text", HubText.t("l.player.title"));
        ui.set("#LPlText.Text", HubText.t("l.player.text"));
        ui.set("#ChooseTitle.Text", HubText.t("l.choose.title"));
        ui.set("#ChooseHint.Text", HubText.t("l.choose.hint"));
    }

    /** Whatever the controllers set per event: the header, the active tab, and which page shows. */
    public static void frame(UICommandBuilder ui, Frame f) {
        ui.set("#Subtitle.Text", HubText.t("subtitle", f.username(), f.ksCount(), f.coreVersion()));
        ui.set("#ReloadBtn.Visible", !f.reloading());
        ui.set("#ReloadOff.Visible", f.reloading());

        tabs(ui, f);
        filters(ui, f);

        // Exactly one pane is visible, the one matching the active tab.
        ui.set("#ModsPane.Visible", f.tab() == HubModel.Tab.MODS);
        ui.set("#HealthPane.Visible", f.tab() == HubModel.Tab.HEALTH);
        ui.set("#LangPane.Visible", f.tab() == HubModel.Tab.LANG);

        footer(ui, f);
    }

    /** Which tab is active, and how wide each is for its content, measured per character. */
    private static void tabs(UICommandBuilder ui, Frame f) {
        // Mods and Health carry badges whose width depends on the number of digits they show.
        String mods = HubText.t("tab.mods");
        String modsCount = String.valueOf(f.counts().all());
        // The count badge widens the tab by 34 plus 9 per digit; 125 mods gives 34 + 27 = 61
        // extra.
        tab(ui, "#TabMods", mods, f.tab() == HubModel.Tab.MODS, 34 + 9 * modsCount.length());
        ui.set("#TabModsCount.Text", modsCount);

        String health = HubText.t("tab.health");
        boolean hasWarn = f.warnings() > 0;
        String warn = String.valueOf(f.warnings());
        tab(ui, "#TabHealth", health, f.tab() == HubModel.Tab.HEALTH,
                hasWarn ? 22 + 9 * warn.length() : 0);
        ui.set("#TabHealthWarn.Visible", hasWarn);
        if (hasWarn) {
            ui.set("#TabHealthWarnCount.Text", warn);
            // The badge box is 14 plus 9 per digit, so 3 warnings make it 23 wide.
            HubUi.size(ui, "#TabHealthWarn", 14 + 9 * warn.length(), 40);
        }

        tab(ui, "#TabLang", HubText.t("tab.lang"), f.tab() == HubModel.Tab.LANG, 0);
    }

    /**
     * Ink and line follow the active tab; only the selected tab shows its line. Sized to its label plus
     * {@code extra} for a badge painted beside it.
     */
    private static void tab(UICommandBuilder ui, String id, String label, boolean on, int extra) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(id + "Line.Visible", on);
        HubUi.size(ui, id, HealthModel.labelWidth(label, 10.5, 30) + extra, 40);
    }

    /** One pill per filter, each hugging its own measured label; the row is at least {@link #FILTERS_MIN_WIDTH} wide. */
    private static void filters(UICommandBuilder ui, Frame f) {
        boolean mods = f.tab() == HubModel.Tab.MODS;
        ui.set("#Filters.Visible", mods);
        // Filter pills exist only on the Mods tab; on other tabs the row is hidden and the pills
        // keep whatever was last set.
        if (!mods) {
            return;
        }
        // Starts from a left inset of 12 and sums the pill widths; if the total is smaller, say 12
        // + 100 + 110 + 120 = 342, the row is widened to 420.
        int x = 12;
        x += pill(ui, "#FltAll", HubText.t("filter.all") + "  " + f.counts().all(),
                f.filter() == HubModel.Filter.ALL);
        x += pill(ui, "#FltWindow", HubText.t("filter.window") + "  " + f.counts().window(),
                f.filter() == HubModel.Filter.WINDOW);
        x += pill(ui, "#FltConfig", HubText.t("filter.config") + "  " + f.counts().config(),
                f.filter() == HubModel.Filter.CONFIG);
        HubUi.size(ui, "#Filters", Math.max(FILTERS_MIN_WIDTH, x), 40);
    }

    /** Labels are proportional text, so the width is measured per character to hug it. Returns the pill's width. */
    private static int pill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(id + "On.Visible", on);
        int width = HealthModel.labelWidth(label, 8.6, 24);
        HubUi.box(ui, id, width, 26, FILTER_GAP);
        return width;
    }

    /** At most one line at a time: the status if there is one, otherwise the hint. */
    private static void footer(UICommandBuilder ui, Frame f) {
        // A null or blank status counts as none, so the hint shows instead.
        boolean hasStatus = f.status() != null && !f.status().isBlank();
        ui.set("#StatusBox.Visible", hasStatus);
        ui.set("#HintLabel.Visible", !hasStatus);

        if (hasStatus) {
            ui.set("#StatusLabel.Text", f.status());
            ui.set("#StatusLabel.Style.TextColor", f.statusOk() ? "#43c98bff" : "#f18da0ff");
            // The dot carries the verdict too, not just its tint: state is never colour alone.
            HubUi.texture(ui, "#StatusDot", HubUi.dotPath(f.statusOk() ? HealthModel.Level.OK : HealthModel.Level.BAD));
        } else {
            ui.set("#HintLabel.Text", HubText.t("hint"));
        }
    }

    /**
     * Which languages exist and which one is in force. Fills the Language tab's pills from the supported languages;
     * every pill past the supported count stays hidden. The first player pill is the "automatic" choice.
     */
    public static void languages(UICommandBuilder ui, Languages l) {
        List<LanguageOption> langs = l.supported();
        for (int i = 0; i < SERVER_PILLS; i++) {
            String id = SERVER_PILL + i;
            // Pill i shows supported language i; pills past the list are hidden, not cleared.
            boolean exists = i < langs.size();
            ui.set(id + ".Visible", exists);
            if (exists) {
                // The match is by code against the server language; if nothing matches, no server
                // pill is lit.
                langPill(ui, id, langs.get(i).nativeName(), langs.get(i).code().equals(l.serverLanguage()));
            }
        }
        // A null default player language means "automatic", which lights this first pill.
        langPill(ui, PLAYER_PILL + "0", HubText.t("l.player.auto"), l.defaultPlayerLanguage() == null);
        for (int i = 1; i < PLAYER_PILLS; i++) {
            String id = PLAYER_PILL + i;
            // Offset by one for the automatic entry: PlL1 shows language 0, PlL9 shows language 8.
            boolean exists = i - 1 < langs.size();
            ui.set(id + ".Visible", exists);
            if (exists) {
                LanguageOption option = langs.get(i - 1);
                // When the default is null, equals is false for every language, so only the
                // automatic pill is lit.
                langPill(ui, id, option.nativeName(), option.code().equals(l.defaultPlayerLanguage()));
            }
        }
        ui.set("#ChooseOn.Visible", l.playersMayChoose());
        ui.set("#ChooseOff.Visible", !l.playersMayChoose());
    }

    /** Sets a language pill's label and whether it is the selected one. */
    private static void langPill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(id + "On.Visible", on);
    }

}
