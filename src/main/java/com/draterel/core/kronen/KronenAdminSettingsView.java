/*
 * Builds the settings tab of the admin panel on each call to render, which draws six sections in a
 * fixed order: power, change preview, names, display, transfers and balance move. Live values come
 * from the kit (config, status, supply and migration preview), while editable values come from the
 * unsaved draft in the panel state. Each refill flag decides whether an input is overwritten from
 * the draft on this build. Clicks and typing are bound to action strings such as "save:names" or
 * "type:lim:1", which the action handler decodes. namesLayer is separate from render and draws the
 * dialog that holds every name form.
 */
package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings tab of the admin panel: power switch, preview of changes, names, display, transfers and the
 * move of existing balances.
 */
final class KronenAdminSettingsView {

    /**
     * Indexed by position in KronenConfig.SYMBOLS, so entry i labels the choice "#StSym" + i; a
     * null entry is shown as the translated "no symbol" label.
     */
    static final String[] SYMBOL_LABELS = {null, "\u00A4", "\u00A3", "\u00A5", "\u00A2"};

    /** Changes listed before the link to the sources tab. */
    static final int CHANGES = 6;

    /**
     * Parallel to LIMIT_KEYS: index i gives both the draft field and the translation key of slot
     * "#StLim" + i, and the same index goes into the "type:lim:" action, so their order must not
     * change.
     */
    private static final KronenSettingsDraft.Field[] LIMITS = {KronenSettingsDraft.Field.MAX_TRANSFER,
            KronenSettingsDraft.Field.MAX_DAY, KronenSettingsDraft.Field.REPORT};
    private static final String[] LIMIT_KEYS = {"transfer", "day", "report"};

    private KronenAdminSettingsView() {}

    /**
     * Each section writes only its own elements; move needs no panel state because it reads only
     * from the kit.
     */
    static void render(KronenAdminUi u, KronenAdminState s) {
        power(u, s);
        changes(u, s);
        names(u, s);
        display(u, s);
        transfers(u, s);
        move(u);
    }

    private static String grouping(KronenAdminUi u) {
        return u.kit.separators(u.language).grouping();
    }

    /**
     * Shows "save" while the draft section differs from the saved config and "saved" otherwise;
     * the grouping separator of the panel's language is passed to the dirty check.
     */
    private static String saveLabel(KronenAdminUi u, KronenAdminState s, KronenSettingsDraft.Section section) {
        return u.t(s.draft.dirty(section, u.kit.config(), grouping(u)) ? "save" : "saved");
    }

    /** The on/off switch over the whole economy, with its confirmation. */
    private static void power(KronenAdminUi u, KronenAdminState s) {
        boolean on = u.kit.config().enabled();
        KronenState state = u.kit.status().state();
        u.text("#StPowerName", u.t("set.power", u.title()));
        // A disabled economy always reads "off"; otherwise the status state picks the text, for
        // example enabled and RESTING gives "set.power.resting".
        String key = !on ? "off" : state == KronenState.STEPPED_BACK ? "back" : state == KronenState.RESTING ? "resting" : "on";
        u.text("#StPowerText", u.t("set.power." + key, KronenAdminFrameView.carrierName(u, u.kit.host().carrierId())));
        u.visible("#StPowerOn", on);
        u.visible("#StPowerOff", !on);
        u.bind.click("#StPower", "power");

        // Any pending confirmation other than NONE opens the confirm box; ON asks to switch on and
        // OFF asks to switch off.
        boolean ask = s.confirm != KronenAdminState.Confirm.NONE;
        u.visible("#StConfirm", ask);
        if (ask) {
            boolean turnOn = s.confirm == KronenAdminState.Confirm.ON;
            u.text("#StConfirmText", u.t(turnOn ? "set.confirm_on" : "set.confirm_off"));
            u.text("#StConfirmNo", u.t("cancel"));
            u.text("#StConfirmYes", u.t("set.switch_on"));
            u.text("#StConfirmOff", u.t("set.switch_off"));
            u.visible("#StConfirmYes", turnOn);
            u.visible("#StConfirmOff", !turnOn);
            u.bind.click("#StConfirmNo", "confirm:no");
            // Both labels are set, but only the button that matches the pending direction is
            // visible and bound, so one click cannot send the opposite action.
            u.bind.click(turnOn ? "#StConfirmYes" : "#StConfirmOff", turnOn ? "confirm:on" : "confirm:off");
        }
    }

    /** Preview of what the current sources change, with a link to the sources tab. */
    private static void changes(KronenAdminUi u, KronenAdminState s) {
        boolean on = u.kit.config().enabled();
        u.text("#StPvTitle", u.t(on ? "set.pv.now" : "set.pv.change"));

        KronenAdminState.Data data = s.data;
        List<String[]> lines = new ArrayList<>();
        int more = 0;
        // Before the background load has answered, the preview is a single loading row with no
        // module column.
        if (data == null) {
            lines.add(new String[]{"", u.t("loading"), null});
        } else {
            for (KronenSources.Change c : KronenSources.changes(data.sources(), CHANGES)) {
                lines.add(new String[]{u.source(c.plugin()),
                        u.t("change." + c.rowId(), KronenAdminSourcesView.value(u, c.rowId(), c.value())), null});
            }
            // The number of changes that did not fit is shown later on the link to the sources
            // tab.
            more = KronenSources.changesLeftOut(data.sources(), CHANGES);
            long inOn = data.sources().countOn(KronenSources.Direction.IN);
            long start = u.kit.config().startBalanceCents();
            // With no incoming source switched on and a start balance of zero the summary reads
            // "change.none" and carries the warn marker; otherwise it gives the count of active
            // sources and the start balance as money.
            String last = inOn == 0 && start == 0 ? u.t("change.none") : u.t("change.sources", inOn, u.money(start));
            lines.add(new String[]{u.t("change.all"), last, inOn == 0 && start == 0 ? "warn" : null});
        }

        // One row per change plus the closing summary row.
        for (int i = 0; i <= CHANGES; i++) {
            String row = "#StCh" + i;
            // Slots run from 0 to CHANGES, which is seven in all; with three changes the list
            // holds four lines, so slots 0 to 3 show and 4 to 6 hide.
            boolean show = i < lines.size();
            u.visible(row, show);
            if (!show) continue;
            String[] line = lines.get(i);
            // The third column of a line is non-null only for the warning summary, which turns the
            // gem and the text orange.
            boolean warn = line[2] != null;
            u.gem(row + " #CGem", 5, warn ? "#ff9f6b" : "#d4af6a");
            u.text(row + " #CMod", line[0]);
            u.text(row + " #CText", line[1]);
            u.color(row + " #CText", warn ? "#ffc7a6" : "#c9c4ba");
        }
        // For example, with two changes left out the link uses "set.to_src_more" with 2.
        u.text("#StToSrc #LText", more > 0 ? u.t("set.to_src_more", more) : u.t("set.to_src"));
        u.bind.click("#StToSrc", "tab:sources");
    }

    private static void names(KronenAdminUi u, KronenAdminState s) {
        u.text("#StNameHead #HLabel", u.t("set.names"));
        u.text("#StNameHead #HSave", saveLabel(u, s, KronenSettingsDraft.Section.NAMES));

        List<String> fields = new ArrayList<>();
        u.text("#StNameTh0", u.t("set.names.lang"));
        u.text("#StNameTh1", u.t("set.names.one", u.kit.name(100L, u.language)));
        u.text("#StNameTh2", u.t("set.names.other", u.kit.name(Money.ofWhole(2L), u.language)));

        List<String> langs = KronenSettingsDraft.MAIN_LANGUAGES;
        for (int i = 0; i < langs.size(); i++) {
            String row = "#StN" + i;
            String lang = langs.get(i);
            u.text(row + " #NL", u.t("lang." + lang));
            // Field values are written only while refillSettings is armed, so text being typed is
            // not replaced on every build.
            if (s.refillSettings) {
                u.value(row + " #NA", s.draft.name(lang, "one"));
                u.value(row + " #NB", s.draft.name(lang, "other"));
            }
            // The action string carries the language and the form, so one handler can route input
            // from any field.
            u.bind.typing(row + " #NA", "type:name:" + lang + ":one");
            u.bind.typing(row + " #NB", "type:name:" + lang + ":other");
            fields.add(row + " #NA");
            fields.add(row + " #NB");
        }
        // The selectors of every name field go with the save binding.
        u.bind.click("#StNameHead #HSave", "save:names", fields);
        u.text("#StNameNote", u.t("set.names.note"));
        u.text("#StAllLangs", u.t("set.names.all"));
        u.bind.click("#StAllLangs", "layer:names");
    }

    private static void display(KronenAdminUi u, KronenAdminState s) {
        u.text("#StShowHead #HLabel", u.t("set.display"));
        u.text("#StShowHead #HSave", saveLabel(u, s, KronenSettingsDraft.Section.DISPLAY));
        u.bind.click("#StShowHead #HSave", "save:display");

        u.text("#StSymName", u.t("set.symbol"));
        u.text("#StSymText", u.t("set.symbol_text"));
        for (int i = 0; i < KronenConfig.SYMBOLS.size(); i++) {
            String choice = "#StSym" + i;
            // A choice is marked when its config symbol equals the draft symbol, so the mark
            // follows unsaved picks.
            boolean on = KronenConfig.SYMBOLS.get(i).equals(s.draft.symbol());
            u.visible(choice + " #POn", on);
            u.text(choice + " #PLabel", SYMBOL_LABELS[i] == null ? u.t("set.symbol_none") : SYMBOL_LABELS[i]);
            u.color(choice + " #PLabel", on ? "#e9d3a0" : "#938f86");
            u.bind.click(choice, "sym:" + i);
        }
        u.text("#StPvLabel", u.t("set.preview"));
        // Preview value: the total supply, but never below a sample amount with a fractional part.
        long example = Math.max(u.kit.totalSupply(), Money.ofWhole(1250L) + 50L);
        // Formatting uses the draft's decimals switch and the config's decimal count, so the
        // preview reflects the draft before it is saved.
        String number = MoneyFormat.number(example, u.kit.separators(u.language), s.draft.alwaysShowDecimals(),
                u.kit.config().decimals());
        // With an empty draft symbol, the currency name for the example amount replaces the
        // symbol.
        u.text("#StPvValue", number + " " + (s.draft.symbol().isEmpty() ? u.kit.name(example, u.language) : s.draft.symbol()));
        boolean dec = s.draft.alwaysShowDecimals();
        u.text("#StDec #OName", u.t("set.decimals"));
        u.text("#StDec #OText", u.t(dec ? "set.decimals_on" : "set.decimals_off"));
        u.visible("#StDec #OOn", dec);
        u.visible("#StDec #OOff", !dec);
        u.bind.click("#StDec", "flip:decimals");
    }

    private static void transfers(KronenAdminUi u, KronenAdminState s) {
        u.text("#StTrHead #HLabel", u.t("set.transfers"));
        u.text("#StTrHead #HSave", saveLabel(u, s, KronenSettingsDraft.Section.TRANSFERS));
        boolean on = s.draft.transfersEnabled();
        u.text("#StTr #OName", u.t("set.transfers_on"));
        u.text("#StTr #OText", u.t("set.transfers_text", "ks.kronen.user.pay"));
        u.visible("#StTr #OOn", on);
        u.visible("#StTr #OOff", !on);
        u.bind.click("#StTr", "flip:transfers");

        List<String> fields = new ArrayList<>();
        // Each limit slot gets its name, explanation, currency title as unit and, when refilled,
        // its text from the draft.
        for (int i = 0; i < LIMITS.length; i++) {
            String row = "#StLim" + i;
            u.text(row + " #NName", u.t("set.lim." + LIMIT_KEYS[i]));
            u.text(row + " #NText", u.t("set.lim." + LIMIT_KEYS[i] + "_text"));
            u.text(row + " #NUnit", u.title());
            if (s.refillSettings) u.value(row + " #NV", s.draft.text(LIMITS[i]));
            u.bind.typing(row + " #NV", "type:lim:" + i);
            fields.add(row + " #NV");
        }
        // The save binding gets all three limit fields.
        u.bind.click("#StTrHead #HSave", "save:transfers", fields);
    }

    private static void move(KronenAdminUi u) {
        u.text("#StMigTh", u.t("set.move"));
        u.text("#StMigText", u.t("set.move_text"));

        // The preview is taken at a rate of one and is used only for its counts and total.
        KronenMigration.Preview p = u.kit.migrationPreview(BigDecimal.ONE);
        // The move counts as done only when no accounts remain and at least one has already moved;
        // for example 0 left and 12 moved hides the button and shows the done label.
        boolean done = p.accounts() == 0 && p.alreadyMoved() > 0;
        u.visible("#StMigBtn", !done);
        u.visible("#StMigOff", done);
        u.text("#StMigBtn", u.t("set.move_btn"));
        u.text("#StMigOff #OffLabel", u.t("set.move_done"));
        u.bind.click("#StMigBtn", "layer:move");

        boolean back = u.kit.status().state() == KronenState.STEPPED_BACK;
        // Note precedence is done, then stepped back, then the plain note; only the stepped-back
        // note, which gives the count left and their total, is drawn in the warning colour.
        String note = done ? u.t("set.move_note_done", p.alreadyMoved())
                : back ? u.t("set.move_note_back", p.accounts(), u.money(p.total()))
                : u.t("set.move_note");
        u.text("#StMigNote", note);
        u.color("#StMigNote", !done && back ? "#ffc7a6" : "#5f6470");
    }

    /** The dialog with every name form of every language, each in its own field. */
    static void namesLayer(KronenAdminUi u, KronenAdminState s) {
        u.text("#NmTitle", u.t("names.title"));
        u.text("#NmSub", u.t("names.sub"));
        u.text("#NmTh0", u.t("set.names.lang"));
        u.text("#NmTh1", u.t("names.th1"));
        u.text("#NmTh2", u.t("names.th2"));
        u.text("#NmTh3", u.t("names.th3"));

        // There are fixed slots of nine language rows with three form fields each; languages past
        // the ninth get no row.
        List<String> langs = KronenSettingsDraft.languages();
        List<String> fields = new ArrayList<>();
        int rows = 9;
        int forms = 3;
        for (int i = 0; i < rows; i++) {
            String row = "#NmRow" + i;
            boolean on = i < langs.size();
            u.visible(row, on);
            if (!on) continue;
            String lang = langs.get(i);
            List<String> has = KronenSettingsDraft.formsOf(lang);
            u.text(row + " #NL", u.t("lang." + lang));
            for (int j = 0; j < forms; j++) {
                String field = row + " #N" + j;
                // A language with fewer than three forms hides the extra fields, but their
                // selectors are still added, so the save list holds three entries for each shown
                // row.
                boolean present = j < has.size();
                u.visible(field, present);
                fields.add(field);
                if (!present) continue;
                u.placeholder(field, u.t("names.form." + has.get(j)));
                // Values are filled only while refillNames is armed, which refillAll sets only
                // when the names layer is open.
                if (s.refillNames) u.value(field, s.draft.name(lang, has.get(j)));
            }
        }
        u.text("#NmNote", u.t("names.note"));
        // Shows the dialog's last error as an error status.
        u.status("#NmStatus", s.namesError, true);
        u.text("#NmCancel", u.t("cancel"));
        u.text("#NmSave", u.t("save"));
        u.bind.click("#NmCancel", "layer:close");
        u.bind.click("#NmSave", "save:allnames", fields);
    }
}
