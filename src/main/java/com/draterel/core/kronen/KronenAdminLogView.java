/*
 * Renders the booking-journal tab into a KronenAdminUi: the kind pills, the source button, the
 * person search, the filtered journal rows and the source picker. render first writes labels and
 * click or typing binds. Once state.data holds a snapshot, it hands the journal and the three
 * filters from KronenAdminState to KronenLogFilter.apply and draws one row per returned entry.
 * Each row takes its title, note and colour from line, which switches on the entry kind.
 */
package com.draterel.core.kronen;

import java.util.ArrayList;
import java.util.List;

/**
 * The Log tab: the booking journal, filterable by kind pill, source dialog and a
 * live player search.
 */
final class KronenAdminLogView {

    /**
     * Both the pills and the row chips index this array by ordinal, so its order must match the
     * log type enum. Each name builds a pill's label key and its "logt:" click action.
     */
    static final String[] TYPES = {"all", "in", "out", "transfer", "admin"};
    /**
     * Number of picker slots, #Sp0 to #Sp13. Slot 0 is "all", so at most 13 sources appear.
     */
    static final int PICKS = 14;

    private KronenAdminLogView() {
    }

    static void render(KronenAdminUi ui, KronenAdminState state) {
        ui.text("#LgTypeTh", ui.t("log.type"));
        for (int i = 0; i < TYPES.length; i++) {
            String pill = "#LgPill" + i;
            // A pill is lit when its index equals the selected type's ordinal. For example,
            // ordinal 3 lights #LgPill3, the "transfer" pill.
            boolean on = state.logType.ordinal() == i;
            ui.text(pill + " #PLabel", ui.t("log.pill." + TYPES[i]));
            ui.color(pill + " #PLabel", on ? "#e9d3a0" : "#938f86");
            ui.visible(pill + " #PLine", on);
            ui.bind.click(pill, "logt:" + TYPES[i]);
        }
        ui.text("#LgSrcLabel", ui.t("log.source",
                state.logSource == null ? ui.t("log.all") : sourceName(ui, state.logSource)));
        ui.bind.click("#LgSrc", "picksrc");
        ui.placeholder("#LgPerson", ui.t("log.person"));
        // The search field is written only while refillPerson is set, so a plain redraw leaves the
        // field's current text alone.
        if (state.refillPerson) {
            ui.value("#LgPerson", state.logPerson);
        }
        ui.bind.typing("#LgPerson", "type:person");
        // The clear button shows only while a non-blank person filter is active.
        ui.visible("#LgPersonAll", !state.logPerson.isBlank());
        ui.text("#LgPersonAll", ui.t("log.all"));
        ui.bind.click("#LgPersonAll", "logp:clear");

        String[] headers = {"time", "kind", "booking", "person", "amount", "after"};
        for (int i = 0; i < headers.length; i++) {
            ui.text("#LgTh" + i, ui.t("log.th." + headers[i]));
        }
        ui.text("#LgFoot", ui.t("log.foot"));

        KronenAdminState.Data data = state.data;
        // No snapshot has been read yet, so the list is emptied and the message becomes "loading"
        // or "log.no_data", depending on the kit status. The return also skips the picker.
        if (data == null) {
            ui.rows("#LgList", "KronenAdminLogRow.ui", 0);
            ui.visible("#LgEmpty", true);
            ui.text("#LgEmpty", ui.kit.status().state().hasData()
                    ? ui.t("loading") : ui.t("log.no_data"));
            ui.text("#LgCount", "");
            return;
        }
        // ui.kit::nameOf goes in as the filter's name lookup. The page returns the rows to draw
        // plus the matched count, and both feed log.count.
        KronenLogFilter.Page page = KronenLogFilter.apply(data.journal(),
                new KronenLogFilter.Filter(state.logType, state.logSource, state.logPerson),
                ui.kit::nameOf);
        List<JournalEntry> rows = page.rows();
        ui.rows("#LgList", "KronenAdminLogRow.ui", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            row(ui, "#LgList[" + i + "]", rows.get(i));
        }
        ui.visible("#LgEmpty", rows.isEmpty());
        // The message tells an empty journal apart from one whose entries the filters all exclude.
        ui.text("#LgEmpty", data.journal().isEmpty() ? ui.t("log.empty") : ui.t("log.no_match"));
        ui.text("#LgCount", ui.t("log.count", rows.size(), page.matched()));
        picker(ui, state, data);
    }

    private static void row(KronenAdminUi ui, String row, JournalEntry entry) {
        Line line = line(ui, entry);
        KronenLogFilter.Type type = KronenLogFilter.typeOf(entry);
        ui.text(row + " #LWhen", ui.when(entry.time()));
        // The chip reuses the pill label for the entry's type, filled with the line colour and
        // framed by the type's border colour.
        ui.chip(row + " #LChip", ui.t("log.pill." + TYPES[type.ordinal()]),
                line.color(), border(type));
        ui.visible(row + " #LFlag", entry.flagged());
        ui.text(row + " #LSrc", line.title());
        ui.text(row + " #LNote", line.note());
        ui.color(row + " #LNote", entry.kind().isAdmin() ? "#c9b8e8" : "#938f86");
        ui.text(row + " #LWho", KronenAdminHomeView.name(ui, entry.account()));
        ui.text(row + " #LAmt", ui.signedNum(entry.amount()));
        // Only positive amounts turn green; zero and negative amounts share the plain colour.
        ui.color(row + " #LAmt", entry.amount() > 0L ? "#43c98b" : "#eef0f4");
        ui.text(row + " #LAfter", ui.num(entry.balanceAfter()));
    }

    private static String border(KronenLogFilter.Type type) {
        return switch (type) {
            case IN -> "#2a5a44";
            case OUT -> "#5a3a26";
            case TRANSFER -> "#1f3f63";
            default -> "#44325f";
        };
    }

    record Line(String title, String note, String color) {
    }

    static Line line(KronenAdminUi ui, JournalEntry entry) {
        // A null or blank reason becomes null, so the branches below test a single case; any other
        // reason is stripped.
        String reason = entry.reason() == null || entry.reason().isBlank()
                ? null : entry.reason().strip();
        String no = ui.t("log.no", entry.correlation());
        return switch (entry.kind()) {
            case ADMIN_TAKE, ADMIN_SET, ADMIN_GIVE -> {
                String word = switch (entry.kind()) {
                    case ADMIN_TAKE -> ui.t("log.admin.take");
                    case ADMIN_SET -> ui.t("log.admin.set", ui.num(entry.balanceAfter()));
                    default -> ui.t("log.admin.give");
                };
                // Without a recorded admin, the raw "kronen.someone" text stands in.
                String admin = entry.admin() == null ? ui.raw("kronen.someone") : entry.admin();
                yield new Line(ui.t("log.admin", word),
                        ui.t("log.admin_note", admin, reason == null ? "" : reason), "#a87bf0");
            }
            case TRANSFER -> {
                String other = KronenAdminHomeView.name(ui, entry.counter());
                // A negative amount means money left this account, so the title reads "to" the
                // counterparty; otherwise it reads "from".
                String title = entry.amount() < 0 ? ui.t("log.to", other) : ui.t("log.from", other);
                String note = reason == null ? no : ui.t("log.with_reason", no, reason);
                // A flagged transfer's note also names the configured report threshold.
                if (entry.flagged()) {
                    note = ui.t("log.flagged", note,
                            ui.num(ui.kit.config().reportThresholdCents()));
                }
                yield new Line(title, note, "#3a9bf0");
            }
            // An amount of zero or less reads as moved, and a positive amount as moved back.
            case MIGRATE -> new Line(
                    ui.raw(entry.amount() <= 0 ? "kronen.history.moved" : "kronen.history.moved_back"),
                    reason == null ? no : ui.t("log.with_reason", no, reason), "#d4af6a");
            case MINT, BURN -> {
                // This test uses the unstripped reason, and a start balance from the "kronen"
                // source gets the fixed start title whatever else applies.
                boolean start = "start-balance".equals(entry.reason()) && "kronen".equals(entry.source());
                // A coded reason is translated when reasonText knows it; otherwise the plain
                // reason is shown.
                String coded = ui.kit.reasonText(reason, ui.language);
                String why = coded != null ? coded : reason;
                String title = start
                        ? ui.raw("kronen.history.start")
                        : why == null
                                ? ui.source(entry.source())
                                : ui.t("log.source_reason", ui.source(entry.source()), why);
                yield new Line(title, no, entry.kind() == JournalEntry.Kind.MINT ? "#43c98b" : "#ff9f6b");
            }
        };
    }

    /**
     * Three keys map to fixed tab labels, and every other key goes through ui.source.
     */
    static String sourceName(KronenAdminUi ui, String key) {
        return switch (key) {
            case "transfer" -> ui.t("log.pill.transfer");
            case "admin" -> ui.t("log.pill.admin");
            case "migrate" -> ui.t("home.top.migrate");
            default -> ui.source(key);
        };
    }

    private static void picker(KronenAdminUi ui, KronenAdminState state, KronenAdminState.Data data) {
        ui.text("#SpTitle", ui.t("log.pick_title"));
        ui.text("#SpCancel", ui.t("cancel"));
        ui.bind.click("#SpCancel", "layer:close");
        List<String> keys = new ArrayList<>();
        // The empty key in slot 0 stands for "all". It is chosen when logSource is null and is
        // sent as "logs:*".
        keys.add("");
        keys.addAll(KronenLogFilter.sources(data.journal()));
        for (int i = 0; i < PICKS; i++) {
            String pick = "#Sp" + i;
            // Slots past the number of keys are hidden and get no bind.
            boolean on = i < keys.size();
            ui.visible(pick, on);
            if (!on) {
                continue;
            }
            String key = keys.get(i);
            boolean chosen = key.isEmpty() ? state.logSource == null : key.equals(state.logSource);
            ui.text(pick + " #PkLabel", key.isEmpty() ? ui.t("log.all") : sourceName(ui, key));
            ui.color(pick + " #PkLabel", chosen ? "#e9d3a0" : "#c9c4ba");
            ui.visible(pick + " #PkOn", chosen);
            ui.bind.click(pick, "logs:" + (key.isEmpty() ? "*" : key));
        }
    }
}
