/*
 * Fills the overview tab from the kit and an optional summary from KronenOverview: the state card,
 * four figure tiles, a seven-day bar chart, the top inflows and outflows, the richest accounts and
 * flagged activity. render calls the sections in a fixed order. A null summary means the analysis
 * is not yet available, so every summary-based section shows the loading text. Supply, the account
 * count and the richest list come straight from the kit and appear at once. Every section writes
 * into a fixed number of indexed UI slots and hides the slots it has no entry for.
 */
package com.draterel.core.kronen;

import java.util.List;
import java.util.UUID;

/**
 * Die Übersicht: Zustandskärtchen, die vier Kennzahlen, der Verlauf, die größten Zufluss-Quellen
 * und Abflüsse, die reichsten Konten sowie der Bereich „Auffällig".
 *
 * <p>Solange die Auswertung fehlt, zeigen die von ihr abhängigen Teile einen Ladetext.</p>
 */
final class KronenAdminHomeView {

    /** Die volle Höhe einer Balkensäule in Pixel. */
    static final int BAR = 72;

    private KronenAdminHomeView() {}

    static void render(KronenAdminUi ui, KronenAdminState state, KronenOverview.Summary summary) {
        stateBox(ui);
        // hasData from the current state decides whether figures are coloured or greyed, and
        // whether the chart may show at all.
        boolean hasData = ui.kit.status().state().hasData();
        List<Account> accounts = ui.kit.accounts();
        tiles(ui, hasData, accounts.size(), summary);
        chart(ui, hasData, summary);
        tops(ui, hasData, summary);
        ui.text("#OvFoot", ui.t("home.foot"));
        richest(ui, accounts);
        flags(ui, summary);
    }

    // --- Zustandskärtchen ---------------------------------------------------

    private static void stateBox(KronenAdminUi ui) {
        KronenAdminFrameView.Look look = KronenAdminFrameView.look(ui.kit);
        Object[] args = KronenAdminFrameView.lookArgs(ui);
        String title = ui.t("state." + look.key() + ".title", args);
        String chip = ui.t("state." + look.key() + ".chip");
        ui.gem("#OvGem", 9, look.gem());
        // Titel und Chip werden nach der gemessenen Textbreite bemessen.
        ui.size("#OvTitle", Math.min(440, KronenAdminUi.width(title, 14, true) + 6), 18);
        ui.text("#OvTitle", title);
        ui.chip("#OvChip", chip, look.chipColor(), look.chipBorder());
        // The chip is the measured width plus 22, clamped to 44..120. If width returns 30, the
        // chip gets 52; a very long chip stops at 120.
        ui.size("#OvChip", Math.clamp(KronenAdminUi.width(chip, 8, true) + 22, 44, 120), 18);
        ui.text("#OvText", ui.t("state." + look.key() + ".text", args));
        ui.text("#OvBtn", ui.t("state." + look.key() + ".btn"));
        // The button sends the look's action, for example "layer:move" when stepped back.
        ui.bind.click("#OvBtn", look.action());
    }

    // --- Die vier Kennzahlen ------------------------------------------------

    private static void tiles(KronenAdminUi ui, boolean hasData, int accounts, KronenOverview.Summary summary) {
        // Only in STEPPED_BACK does the supply tile switch to its resting label; the value itself
        // is always the kit's total supply.
        boolean back = ui.kit.status().state() == KronenState.STEPPED_BACK;
        tile(ui, 0, ui.num(ui.kit.totalSupply()),
                ui.t(back ? "home.tile.supply_resting" : "home.tile.supply", ui.title()),
                hasData ? "#e9d3a0" : "#5f6470", true);
        // Zufluss und Abfluss kommen aus der Auswertung, die noch fehlen kann.
        tile(ui, 1, summary == null ? "…" : ui.signedNum(summary.in()),
                ui.t("home.tile.in"), hasData && summary != null && summary.in() > 0 ? "#43c98b" : "#5f6470", false);
        // Outflow is negated before formatting, so a positive out value appears with a minus sign.
        // It stays grey unless data exists and out is above zero.
        tile(ui, 2, summary == null ? "…" : ui.signedNum(-summary.out()),
                ui.t("home.tile.out"), hasData && summary != null && summary.out() > 0 ? "#ff9f6b" : "#5f6470", false);
        tile(ui, 3, Integer.toString(accounts), ui.t("home.tile.accounts"), hasData ? "#eef0f4" : "#5f6470", false);
    }

    private static void tile(KronenAdminUi ui, int i, String value, String key, String color, boolean coin) {
        String root = "#Tile" + i;
        ui.visible(root + " #TCoin", coin);
        // The value box is sized to its measured text, at least 20 wide. The coin tile, the only
        // one showing #TCoin, is capped at 160, the others at 190.
        ui.size(root + " #TV", Math.clamp(KronenAdminUi.width(value, 21, true), 20, coin ? 160 : 190), 26);
        ui.text(root + " #TV", value);
        ui.color(root + " #TV", color);
        ui.text(root + " #TK", key);
    }

    // --- Säulenverlauf -------------------------------------------------------

    private static void chart(KronenAdminUi ui, boolean hasData, KronenOverview.Summary summary) {
        ui.text("#OvFlowTh", ui.t("home.flow"));
        ui.text("#OvLegIn", ui.t("home.legend_in"));
        ui.text("#OvLegOut", ui.t("home.legend_out"));

        // The chart needs both a data-carrying state and a loaded summary; otherwise the day
        // columns and baseline are hidden.
        boolean show = hasData && summary != null;
        ui.visible("#OvDays", show);
        ui.visible("#OvBase", show);
        ui.visible("#OvChartEmpty", !show);
        if (!show) {
            // Ohne Daten oder solange die Auswertung lädt, nur ein Hinweistext.
            ui.text("#OvChartEmpty", !hasData ? ui.t("home.no_data") : ui.t("loading"));
            return;
        }
        // max is raised to at least 1. When the summary's maximum is 0, every bar then comes out
        // as 0 height rather than dividing by zero.
        long max = Math.max(1, summary.max());
        List<KronenOverview.Day> days = summary.days();
        // At most seven day slots are filled, and extra days are ignored. Slots beyond a shorter
        // list keep whatever they showed before.
        for (int i = 0; i < days.size() && i < 7; i++) {
            KronenOverview.Day day = days.get(i);
            String root = "#Day" + i;
            bar(ui, root + " #DIBox", root + " #DIBar", height(day.in(), max));
            bar(ui, root + " #DOBox", root + " #DOBar", height(day.out(), max));
            ui.text(root + " #DIv", day.in() > 0 ? ui.num(day.in()) : "");
            ui.text(root + " #DOv", day.out() > 0 ? ui.num(day.out()) : "");
            // Each date is turned into epoch milliseconds at the start of that day in ui.zone, for
            // the weekday and date formatting.
            long ms = day.date().atStartOfDay(ui.zone).toInstant().toEpochMilli();
            // The last entry of the list is highlighted as today, so days are expected oldest
            // first.
            boolean today = i == days.size() - 1;
            ui.text(root + " #DDay", ui.weekday(ms));
            ui.color(root + " #DDay", today ? "#e9d3a0" : "#938f86");
            ui.text(root + " #DDate", ui.date(ms));
        }
    }

    /** Pixelhöhe der Säule für {@code value} bei {@code max}; 0 bei nichts, sonst mindestens 2. */
    static int height(long value, long max) {
        if (value <= 0 || max <= 0) {
            return 0;
        }
        // Scales to the 72-pixel column. Value 36 with max 144 gives round(36 × 72 / 144) = 18.
        // Value 1 with max 1000 rounds to 0 and is raised to 2, so a tiny nonzero day stays
        // visible.
        return (int) Math.max(2, Math.round(value * (double) BAR / max));
    }

    /** Blendet eine Säule ohne Höhe aus, sonst setzt sie Box und Balken auf die Höhe. */
    private static void bar(KronenAdminUi ui, String box, String bar, int height) {
        // A zero height hides the whole box. Otherwise the box takes the height and the bar gets
        // width 24.
        ui.visible(box, height > 0);
        if (height > 0) {
            ui.size(box, null, height);
            ui.size(bar, 24, height);
        }
    }

    // --- Größte Quellen / Abflüsse ------------------------------------------

    private static void tops(KronenAdminUi ui, boolean hasData, KronenOverview.Summary summary) {
        ui.text("#OvTopInTh", ui.t("home.top_in"));
        ui.text("#OvTopOutTh", ui.t("home.top_out"));
        // A missing summary acts as empty lists, so all four rows on each side are hidden.
        List<KronenOverview.Top> in = summary == null ? List.of() : summary.topIn();
        List<KronenOverview.Top> out = summary == null ? List.of() : summary.topOut();
        for (int i = 0; i < 4; i++) {
            topRow(ui, "#OvIn" + i, i < in.size() ? in.get(i) : null, true);
            topRow(ui, "#OvOut" + i, i < out.size() ? out.get(i) : null, false);
        }
        // Ohne Zeilen meldet sich nur ein Text: "lädt" während der Auswertung, sonst "keine".
        String empty = summary == null && hasData ? ui.t("loading") : ui.t("home.none");
        ui.visible("#OvInEmpty", in.isEmpty());
        ui.text("#OvInEmpty", empty);
        ui.visible("#OvOutEmpty", out.isEmpty());
        ui.text("#OvOutEmpty", empty);
    }

    /** {@code positive}: Zufluss in Grün; sonst Abfluss, negativ und in Orange. */
    private static void topRow(KronenAdminUi ui, String root, KronenOverview.Top top, boolean positive) {
        ui.visible(root, top != null);
        if (top == null) {
            return;
        }
        ui.text(root + " #FK", topName(ui, top.key()));
        // Outflow amounts are negated, so outflow rows read as negative and inflow rows as
        // positive.
        ui.text(root + " #FV", ui.signedNum(positive ? top.amount() : -top.amount()));
        ui.color(root + " #FV", positive ? "#43c98b" : "#ff9f6b");
    }

    /** Eigene Schlüssel werden übersetzt, alle anderen als Quelle benannt. */
    static String topName(KronenAdminUi ui, String key) {
        // Only "admin", "migrate" and "kronen" have labels of their own; every other key is named
        // through ui.source.
        if ("admin".equals(key)) {
            return ui.t("home.top.admin");
        }
        if ("migrate".equals(key)) {
            return ui.t("home.top.migrate");
        }
        if ("kronen".equals(key)) {
            return ui.t("home.top.start");
        }
        return ui.source(key);
    }

    // --- Reichste Konten ------------------------------------------------------

    private static void richest(KronenAdminUi ui, List<Account> accounts) {
        ui.text("#OvRichTh", ui.t("home.richest"));
        // The richest list is computed from the kit's accounts, not from the summary, so it
        // appears even while the analysis is loading.
        List<KronenOverview.Rich> rich = KronenOverview.richest(accounts, KronenOverview.RICHEST);
        for (int i = 0; i < KronenOverview.RICHEST; i++) {
            String root = "#OvRich" + i;
            boolean on = i < rich.size();
            ui.visible(root, on);
            if (on) {
                KronenOverview.Rich entry = rich.get(i);
                ui.text(root + " #RI", Integer.toString(i + 1));
                ui.text(root + " #RN", name(ui, entry.account().id()));
                ui.text(root + " #RB", ui.num(entry.account().balance()));
                // permille is split into whole and tenth parts for the share text: 257 is passed
                // as 25 and 7, which is 25.7 percent.
                ui.text(root + " #RP", ui.t("home.share", entry.permille() / 10, entry.permille() % 10));
                // Ein Klick auf die Zeile öffnet das Konto.
                ui.bind.click(root, "acc:" + entry.account().id());
            }
        }
        ui.visible("#OvRichEmpty", rich.isEmpty());
        ui.text("#OvRichEmpty", ui.t("home.no_accounts"));
    }

    // --- Auffällig --------------------------------------------------------------

    private static void flags(KronenAdminUi ui, KronenOverview.Summary summary) {
        ui.text("#OvFlagTh", ui.t("home.flags"));
        List<KronenOverview.Flag> flags = summary == null ? List.of() : summary.flags();
        // Only three flag slots exist; further flags in the summary are not shown.
        for (int i = 0; i < 3; i++) {
            String root = "#OvFlag" + i;
            boolean on = i < flags.size();
            ui.visible(root, on);
            if (!on) {
                continue;
            }
            KronenOverview.Flag flag = flags.get(i);
            // Only BIG_TRANSFER gets the red gem and the transfer wording. Every other kind is
            // rendered with the "many" texts and their count, min, max and sender figures.
            boolean big = flag.kind() == KronenOverview.FlagKind.BIG_TRANSFER;
            ui.gem(root + " #XGem", 7, big ? "#e0475f" : "#ff9f6b");
            if (big) {
                // The title names the counterpart first and the flagged account second. The detail
                // text adds the amount, its time and the configured report threshold.
                ui.text(root + " #XT", ui.t("home.flag.big", name(ui, flag.other()), name(ui, flag.account())));
                ui.text(root + " #XS", ui.t("home.flag.big_text",
                        ui.money(flag.amount()), ui.when(flag.time()), ui.num(ui.kit.config().reportThresholdCents())));
            } else {
                ui.text(root + " #XT", ui.t("home.flag.many", name(ui, flag.account())));
                ui.text(root + " #XS", ui.t("home.flag.many_text", flag.count(),
                        ui.num(flag.min()), ui.num(flag.max()), flag.senders()));
            }
            ui.text(root + " #XOpen #LText", ui.t("home.flag.open"));
            // The open link always targets the flagged account, not the counterpart.
            ui.bind.click(root + " #XOpen", "acc:" + flag.account());
        }
        ui.visible("#OvFlagEmpty", flags.isEmpty());
        // Uses the same loading rule as the top lists: "loading" only while the summary is missing
        // in a state with data.
        String empty = summary == null && ui.kit.status().state().hasData()
                ? ui.t("loading") : ui.t("home.flag.none");
        ui.text("#OvFlagEmpty", empty);
        ui.text("#OvFlagFoot", ui.t("home.flag.foot"));
    }

    /** Der Name eines Besitzers; ohne Kennung der Sammelbegriff, ohne bekannten Namen der Anfang der UUID. */
    static String name(KronenAdminUi ui, UUID id) {
        if (id == null) {
            return ui.raw("kronen.someone");
        }
        String name = ui.kit.nameOf(id);
        // An id without a known name falls back to the first 8 characters of its UUID string, the
        // first hexadecimal group.
        return name != null ? name : id.toString().substring(0, 8);
    }
}
