/*
 * Builds the accounts tab anew on each render from the admin state. list() keeps the kit's
 * accounts that pass the chosen pill and the search text, sorts them by balance and cuts them to
 * the cap. render() then writes the header, pills, rows and detail pane through KronenAdminUi and
 * binds each clickable part to an action string. The detail pane reads the selection and the done
 * message from KronenAdminState, the facts from the loaded journal data when present, and the last
 * nonzero movements from the kit's history. The flagged set comes from the summary and is empty
 * when there is none.
 */
package com.draterel.core.kronen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The accounts tab of the admin window: a search line and three filter pills, the list,
 * and the detail pane of the selected account with its adjustment buttons and last movements.
 */
final class KronenAdminAccountsView {

    /** The most rows the list shows; a search narrows. */
    static final int MAX_ROWS = 60;

    /** The last movements of the account shown in the detail pane. */
    static final int HISTORY = 6;

    /**
     * Pill i counts as chosen when the filter's ordinal equals i, so this order must follow the
     * declaration order of AccountFilter. The entry is also the suffix of the click action, as in
     * "accf:online".
     */
    private static final String[] PILLS = { "all", "online", "flagged" };

    private KronenAdminAccountsView() {}

    /** The matching accounts and the hits before the cap, so the header can admit the cut. */
    record Listed(List<Account> rows, int matched) {}

    /**
     * An account must pass the pill filter first and then the search. The search matches, ignoring
     * case, part of the display name or the start of the id string; matched counts hits before the
     * cap, so 75 hits give 60 rows and matched 75.
     */
    static Listed list(KronenKit kit, KronenAdminState s, Set<UUID> flagged) {
        // A null search becomes empty, so every account that passes the pill is kept.
        String search = s.search == null ? "" : s.search.strip().toLowerCase(Locale.ROOT);
        List<Account> hits = new ArrayList<>();
        for (Account a : kit.accounts()) {
            if ((s.accountFilter == KronenAdminState.AccountFilter.ONLINE && !kit.host().isOnline(a.id()))
                    || (s.accountFilter == KronenAdminState.AccountFilter.FLAGGED && !flagged.contains(a.id()))) {
                continue;
            }
            String name = kit.nameOf(a.id());
            // UUID strings are lowercase hex, so the lowered search can match an id prefix; an
            // account with no name can only match this way.
            if (!search.isEmpty() && (name == null || !name.toLowerCase(Locale.ROOT).contains(search))
                    && !a.id().toString().startsWith(search)) {
                continue;
            }
            hits.add(a);
        }
        // Sorting comes before the cut, so the cap keeps the first rows in byBalance order and not
        // in the kit's order.
        hits.sort(KronenOverview.byBalance());
        // The copy detaches the result from the subList view of hits.
        return new Listed(List.copyOf(hits.subList(0, Math.min(MAX_ROWS, hits.size()))), hits.size());
    }

    static void render(KronenAdminUi u, KronenAdminState s, KronenOverview.Summary summary) {
        // With no summary no account is flagged, so the flagged pill lists nothing.
        Set<UUID> flagged = summary == null ? Set.of() : summary.flagged();

        u.placeholder("#AcSearch", u.t("acc.search"));
        // The search text is written back only when refillSearch is set; otherwise the field keeps
        // what is in it.
        if (s.refillSearch) u.value("#AcSearch", s.search);
        u.bind.typing("#AcSearch", "type:search");
        for (int i = 0; i < PILLS.length; i++) {
            String pill = "#AcPill" + i;
            boolean on = s.accountFilter.ordinal() == i;
            u.text(pill + " #PLabel", u.t("acc.pill." + PILLS[i]));
            u.color(pill + " #PLabel", on ? "#e9d3a0" : "#938f86");
            u.visible(pill + " #PLine", on);
            u.bind.click(pill, "accf:" + PILLS[i]);
        }

        u.text("#AcThPerson", u.t("acc.th.person"));
        u.text("#AcThBalance", u.t("acc.th.balance"));

        Listed listed = list(u.kit, s, flagged);
        // With no filter and a blank search the header reads as shown of total, such as 60 of 140;
        // otherwise it gives the hits before the cap.
        u.text("#AcCount", s.accountFilter == KronenAdminState.AccountFilter.ALL && s.search.isBlank()
                ? u.t("acc.count", listed.rows().size(), u.kit.accounts().size())
                : u.t("acc.found", listed.matched()));

        // The list is sized to the row count first, so each row can then be filled by its index
        // selector.
        u.rows("#AcList", "KronenAdminAccRow.ui", listed.rows().size());
        for (int i = 0; i < listed.rows().size(); i++) {
            row(u, s, "#AcList[" + i + "]", listed.rows().get(i), flagged);
        }
        u.visible("#AcEmpty", listed.rows().isEmpty());
        // The empty text tells an empty result apart from a store that has no data yet.
        u.text("#AcEmpty", u.kit.status().state().hasData() ? u.t("acc.empty") : u.t("acc.no_data"));

        detail(u, s, summary, flagged);
    }

    private static void row(KronenAdminUi u, KronenAdminState s, String row, Account a, Set<UUID> flagged) {
        String name = KronenAdminHomeView.name(u, a.id());
        boolean online = u.kit.host().isOnline(a.id());
        u.visible(row + " #RowSel", a.id().equals(s.selected));
        u.text(row + " #RowI", initial(name));
        // The name box is sized to the measured text but never wider than 220.
        u.size(row + " #RowN", Math.min(220, KronenAdminUi.width(name, 13, true)), 18);
        u.text(row + " #RowN", name);
        u.visible(row + " #RowFlag", flagged.contains(a.id()));
        u.gem(row + " #RowSeenGem", 5, online ? "#43c98b" : "#5f6470");
        // The text shows online, else the age of the last sighting when one is recorded, else
        // never.
        u.text(row + " #RowSeen", online ? u.t("acc.online")
                : a.lastSeen() > 0 ? u.t("acc.seen", u.ago(a.lastSeen())) : u.t("acc.never"));
        u.text(row + " #RowB", u.num(a.balance()));
        u.bind.click(row + " #RowBtn", "acc:" + a.id());
    }

    /**
     * Takes the first code point of the stripped name, so a character outside the basic plane
     * stays whole; "  émile" gives "É", and a null or blank name gives "?".
     */
    static String initial(String name) {
        if (name == null || name.isBlank()) return "?";
        int cp = name.strip().codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(cp)));
    }

    private static void detail(KronenAdminUi u, KronenAdminState s, KronenOverview.Summary summary,
                               Set<UUID> flagged) {
        // A selected id that the kit no longer knows is treated like no selection, and the empty
        // pane is shown.
        Account a = s.selected == null ? null : u.kit.account(s.selected);
        u.visible("#AcDetail", a != null);
        u.visible("#AcNone", a == null);
        if (a == null) {
            u.text("#AcNone", u.t("acc.none"));
            return;
        }

        String name = KronenAdminHomeView.name(u, a.id());
        boolean online = u.kit.host().isOnline(a.id());
        boolean flag = flagged.contains(a.id());

        u.text("#AcInitial", initial(name));
        // The name gets less room when the flag chip sits beside it: 160 against 240.
        u.size("#AcName", Math.min(flag ? 160 : 240, KronenAdminUi.width(name, 16, true) + 4), 20);
        u.text("#AcName", name);
        u.visible("#AcFlagChip", flag);
        if (flag) u.chip("#AcFlagChip", u.t("acc.flagged"), "#f18da0", "#9a3346");

        String seen = online ? u.t("acc.online")
                : a.lastSeen() > 0 ? u.t("acc.seen", u.ago(a.lastSeen())) : u.t("acc.never");
        u.text("#AcSub", u.t("acc.sub", u.weekday(a.created()) + " " + u.date(a.created()), seen));

        u.text("#AcBalance", u.num(a.balance()));
        u.size("#AcBalance", Math.min(200, KronenAdminUi.width(u.num(a.balance()), 19, true)), null);
        u.text("#AcUnit", u.kit.name(a.balance(), u.language));

        // The facts show the 24-hour received figures only for a flagged account.
        facts(u, s, a.id(), flag && summary != null);

        u.text("#AcGive", u.t("acc.give"));
        u.text("#AcTake", u.t("acc.take"));
        u.text("#AcSet", u.t("acc.set"));
        // When the books are not active, all three buttons send "notactive" instead of an
        // adjustment action.
        boolean books = u.kit.status().state().books();
        u.bind.click("#AcGive", books ? "adj:give" : "notactive");
        u.bind.click("#AcTake", books ? "adj:take" : "notactive");
        u.bind.click("#AcSet", books ? "adj:set" : "notactive");

        // The done message stays on its own account; selecting another account hides it.
        boolean done = s.doneText != null && a.id().equals(s.doneFor);
        u.visible("#AcDone", done);
        if (done) u.text("#AcDoneText", s.doneText);

        u.text("#AcHistTh", u.t("acc.history"));
        u.text("#AcToLog", u.t("acc.to_log"));
        u.bind.click("#AcToLog", "tolog:" + a.id());
        history(u, a.id());
    }

    /**
     * Fills four fact slots from the loaded journal. Until data arrives, the first slot shows the
     * loading text and the rest are blanked, so values from the last account do not linger.
     */
    private static void facts(KronenAdminUi u, KronenAdminState s, UUID id, boolean flagged) {
        KronenAdminState.Data data = s.data;
        if (data == null) {
            for (int i = 0; i < 4; i++) {
                u.text("#AcF" + i + " #FK", i == 0 ? u.t("loading") : "");
                u.text("#AcF" + i + " #FV", "");
            }
            return;
        }
        KronenOverview.Facts f = KronenOverview.facts(id, data.journal(), u.now);
        fact(u, 0, u.t("acc.fact.in"), u.signedNum(f.in7()), "#43c98b");
        // out7 is negated before signing, so an outflow of 40 shows as the signed form of -40.
        fact(u, 1, u.t("acc.fact.out"), u.signedNum(-f.out7()), "#ff9f6b");
        if (flagged) {
            fact(u, 2, u.t("acc.fact.received24"),
                    u.t("acc.fact.received24_value", f.received24(), f.senders24()), "#f18da0");
        } else {
            fact(u, 2, u.t("acc.fact.transfers"), u.t("acc.fact.transfers_value", f.sent7(), f.received7()),
                    "#eef0f4");
        }
        fact(u, 3, u.t("acc.fact.last"), f.last() > 0 ? u.when(f.last()) : u.t("acc.fact.never"), "#eef0f4");
    }

    private static void fact(KronenAdminUi u, int i, String key, String value, String color) {
        u.text("#AcF" + i + " #FK", key);
        u.text("#AcF" + i + " #FV", value);
        u.color("#AcF" + i + " #FV", color);
    }

    /**
     * Keeps the first HISTORY entries with a nonzero amount from the kit's history for the account
     * and skips zero movements; slots beyond the kept rows are hidden.
     */
    private static void history(KronenAdminUi u, UUID id) {
        List<JournalEntry> rows = new ArrayList<>();
        for (JournalEntry e : u.kit.history(id, 20)) {
            if (e.amount() == 0) continue;
            if (rows.size() < HISTORY) rows.add(e);
        }
        for (int i = 0; i < HISTORY; i++) {
            String row = "#AcH" + i;
            boolean on = i < rows.size();
            u.visible(row, on);
            if (!on) continue;
            JournalEntry e = rows.get(i);
            KronenAdminLogView.Line line = KronenAdminLogView.line(u, e);
            u.gem(row + " #HGem", 7, line.color());
            u.text(row + " #HT", line.title());
            u.text(row + " #HS", line.note());
            u.color(row + " #HS", e.kind().isAdmin() ? "#c9b8e8" : "#938f86");
            u.text(row + " #HA", u.signedNum(e.amount()));
            u.color(row + " #HA", e.amount() > 0 ? "#43c98b" : "#eef0f4");
            u.text(row + " #HW", u.when(e.time()));
        }
        u.visible("#AcHistEmpty", rows.isEmpty());
        // The text is always set but only visible when no movement was kept.
        u.text("#AcHistEmpty", u.t("acc.history_empty"));
    }
}
