/*
 * Renders the sources tab, where incoming, stepped-back and outgoing sources each fill a fixed
 * number of row slots from the loaded report. When the report is null, every list is empty and the
 * placeholders read "loading" rather than "none". Rows whose hub key is in the loaded hub pages
 * get an open button. The tab also shows a separately saved start balance field and up to two
 * arbitrage warnings. value and hint are package-visible and also used by the settings view's
 * change preview.
 */
package com.draterel.core.kronen;

import java.util.List;
import java.util.Set;

/**
 * The sources tab: where money comes into and goes out of this economy, each row with its value and state.
 */
final class KronenAdminSourcesView {

    /** Rows a side has room for. */
    static final int IN_ROWS = 8;
    /**
     * Slot counts per block; rows past these counts are not drawn.
     */
    static final int BACK_ROWS = 2;
    static final int OUT_ROWS = 14;

    /** Warnings the panel has room for. */
    static final int WARNINGS = 2;

    private KronenAdminSourcesView() {}

    static void render(KronenAdminUi u, KronenAdminState s) {
        u.text("#SrInfo1", u.t("src.info"));
        u.text("#SrInfo2", u.t("src.info_live"));
        u.gem("#SrInGem", 5, "#43c98b");
        u.gem("#SrOutGem", 5, "#ff9f6b");
        u.text("#SrInHead", u.t("src.in"));
        u.text("#SrOutHead", u.t("src.out"));
        for (String th : List.of("#SrThIn", "#SrThOut")) {
            u.text(th + "0", u.t("src.th.what"));
            u.text(th + "1", u.t("src.th.value"));
            u.text(th + "2", u.t("src.th.state"));
        }
        u.text("#SrBackTh", u.t("src.back"));

        KronenAdminState.Data data = s.data;
        // A missing data snapshot leaves the report null and the hub set empty, and the calls
        // below read these instead of dereferencing data.
        KronenSources.Report report = data == null ? null : data.sources();
        Set<String> hub = data == null ? Set.of() : data.hubPages();

        List<KronenSources.Row> in = report == null ? List.of() : report.of(KronenSources.Direction.IN);
        List<KronenSources.Row> back = report == null ? List.of() : report.of(KronenSources.Direction.BACK);
        List<KronenSources.Row> out = report == null ? List.of() : report.of(KronenSources.Direction.OUT);

        rows(u, "#SrIn", IN_ROWS, in, hub);
        rows(u, "#SrBk", BACK_ROWS, back, hub);
        rows(u, "#SrOut", OUT_ROWS, out, hub);

        // The stepped-back block shows only when there is something in it.
        u.visible("#SrBackTh", !back.isEmpty());

        // Until the first scan has answered, the lists are not known yet rather than empty.
        String empty = report == null ? u.t("loading") : u.t("src.none");
        u.visible("#SrInEmpty", in.isEmpty());
        u.text("#SrInEmpty", empty);
        u.visible("#SrOutEmpty", out.isEmpty());
        u.text("#SrOutEmpty", empty);
        // Gives how many of a direction's rows are on out of all of its rows, and nothing before
        // loading.
        u.text("#SrInCount", report == null ? ""
                : u.t("src.count_on", report.countOn(KronenSources.Direction.IN), in.size()));
        u.text("#SrOutCount", report == null ? ""
                : u.t("src.count_on", report.countOn(KronenSources.Direction.OUT), out.size()));
        // The note depends only on whether any hub page has been loaded.
        u.text("#SrOpened", hub.isEmpty() ? u.t("src.opened_none") : u.t("src.opened"));

        start(u, s);
        warnings(u, report);
    }

    private static void rows(KronenAdminUi u, String prefix, int max, List<KronenSources.Row> rows,
                             Set<String> hub) {
        // Slots past the list length are hidden, so a shorter list from a later scan clears older
        // rows.
        for (int i = 0; i < max; i++) {
            String row = prefix + i;
            boolean on = i < rows.size();
            u.visible(row, on);
            if (on) row(u, row, rows.get(i), hub.contains(rows.get(i).hubKey()));
        }
    }

    private static void row(KronenAdminUi u, String row, KronenSources.Row r, boolean openable) {
        u.text(row + " #QMod", u.source(r.plugin()));
        u.text(row + " #QWhat", u.t("src." + r.id(), u.title()));
        // An UNKNOWN row shows a translated unknown text instead of its value and gets a "?" chip.
        boolean unknown = r.state() == KronenSources.State.UNKNOWN;
        u.text(row + " #QVal", unknown ? u.t("src.unknown") : value(u, r.id(), r.value()));
        // ON is gold and WARN is orange; every other state, including UNKNOWN, is grey.
        u.color(row + " #QVal", switch (r.state()) {
            case ON -> "#e9d3a0";
            case WARN -> "#ff9f6b";
            default -> "#5f6470";
        });

        String hint = hint(u, r);
        u.visible(row + " #QDef", hint != null);
        if (hint != null) u.text(row + " #QDef", hint);

        switch (r.state()) {
            case ON -> u.chip(row + " #QChip", u.t("src.chip.on"), "#43c98b", "#2a5a44");
            case WARN -> u.chip(row + " #QChip", u.t("src.chip.warn"), "#ff9f6b", "#5a3a26");
            case UNKNOWN -> u.chip(row + " #QChip", "?", "#f18da0", "#9a3346");
            default -> u.chip(row + " #QChip", u.t("src.chip.off"), "#5f6470", "#2a3240");
        }

        // The open button shows only for rows whose hub page is available.
        u.visible(row + " #QOpen", openable);
        if (openable) {
            u.text(row + " #QOpen #LText", u.t("src.open"));
            u.bind.click(row + " #QOpen", "hub:" + r.hubKey());
        }
    }

    /**
     * The line under a row's value: its warning, a note or the factory default; null when there is nothing to say.
     */
    static String hint(KronenAdminUi u, KronenSources.Row r) {
        // A warning overrides the row's own hint and uses the per-source ".warn" key.
        if (r.state() == KronenSources.State.WARN) return u.t("src." + r.id() + ".warn");
        return switch (r.hint()) {
            case NOTE -> u.t("src.note." + r.note());
            case FACTORY_OFF -> u.t("src.factory_off");
            case FACTORY_NONE -> u.t("src.factory_none");
            case FACTORY_VALUE -> u.t("src.factory", value(u, r.id(), r.defaultValue()));
            case NONE -> null;
        };
    }

    /**
     * Formats a source value by kind; the id is needed only by COUNT, whose keys are per source.
     */
    static String value(KronenAdminUi u, String id, KronenSources.Value v) {
        return switch (v.kind()) {
            case AMOUNT -> u.num(v.amount());
            case PER_DAY -> u.t("src.per_day", u.num(v.amount()));
            // A percent with amount equal to max shows one number, otherwise both.
            case PERCENT -> v.amount() == v.max()
                    ? u.t("src.percent", u.num(v.amount()))
                    : u.t("src.percent2", u.num(v.amount()), u.num(v.max()));
            // RANGE: a max of zero or less shows 0; amount equal to max shows one number; amount 5
            // with max 20 gives "src.range" with 5 and 20.
            case RANGE -> v.max() <= 0 ? u.num(0L)
                    : v.amount() == v.max() ? u.num(v.max())
                    : u.t("src.range", u.num(v.amount()), u.num(v.max()));
            // COUNT picks the key suffix by amount: 0 gives ".zero", 1 gives ".one" and 3 gives
            // ".many" with 3.
            case COUNT -> v.amount() == 0 ? u.t("src." + id + ".zero")
                    : v.amount() == 1 ? u.t("src." + id + ".one")
                    : u.t("src." + id + ".many", v.amount());
            case MODE -> u.t("src.mode", u.t("src.mode." + v.mode()));
            case NONE -> "";
        };
    }

    /** The start balance field, saved on its own. */
    private static void start(KronenAdminUi u, KronenAdminState s) {
        u.text("#SrStartName", u.t("src.start"));
        u.text("#SrStartText", u.t("src.start_text"));
        u.text("#SrStartUnit", u.title());
        // The field is overwritten only while refillStart is armed; the dirty check compares the
        // draft's START section against the config using the language's grouping separator.
        if (s.refillStart) u.value("#SrStartField", s.draft.text(KronenSettingsDraft.Field.START));
        u.bind.typing("#SrStartField", "type:start");
        boolean dirty = s.draft.dirty(KronenSettingsDraft.Section.START, u.kit.config(),
                u.kit.separators(u.language).grouping());
        u.text("#SrStartSave", u.t(dirty ? "save" : "saved"));
        // The save action sends only this field, apart from the other settings sections.
        u.bind.click("#SrStartSave", "save:start", List.of("#SrStartField"));
    }

    private static void warnings(KronenAdminUi u, KronenSources.Report report) {
        List<KronenArbitrage.Warning> ws = report == null ? List.of() : report.warnings();
        // Only the first WARNINGS warnings get a slot, and the rest are not shown.
        for (int i = 0; i < WARNINGS; i++) {
            String row = "#SrWarn" + i;
            boolean on = i < ws.size();
            u.visible(row, on);
            if (!on) continue;
            KronenArbitrage.Warning w = ws.get(i);
            u.gem(row + " #WGem", 5, "#ff9f6b");
            u.text(row + " #WText", u.t("src.warn", w.itemId(), u.num(w.sell()), w.sellWhere(),
                    u.num(w.buy()), w.buyWhere()));
        }
        // The gem turns grey when there is nothing to warn about.
        u.gem("#SrWarnGem", 5, ws.isEmpty() ? "#5f6470" : "#ff9f6b");
        u.text("#SrWarnNote", u.t("src.warn_note"));
    }
}
