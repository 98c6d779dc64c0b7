package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Die linke Liste im NPC-Editor — Suche, Filter, Status-Pillen, Sortierung,
 * die Zeilenliste und die Karte fuer gesperrte Dateien.
 *
 * <p><b>Zeilenliste:</b> Eintraege werden per {@code append("#RowList", ...)}
 * geklont. Aendert sich der angezeigte Inhalt ({@code shownRowSig}), wird die
 * Liste per {@code clear("#RowList") + append(n)} neu aufgebaut; aendert sich
 * nur die Auswahl, werden die betroffenen Zeilen IN PLACE umgeschaltet
 * (Auswahl-Rahmen + Fuellfarbe).
 *
 * <p>Haelt selbst keinen Zustand — liest {@link NpcAdminState} (Filter, Auswahl)
 * und vermerkt dort, was gerade angezeigt wird.
 */
final class NpcListView {

    private NpcListView() {}

    static final int LIST_WIDTH = 300;

    private static final int STATE_GAP = 4;

    /**
     * STATE_IDS, STATES and STATE_KEYS are parallel: the same index names the same filter, so all
     * three must keep the same length. Index 2 must stay OFF, because render swaps that index to
     * the second-row pill.
     */
    private static final String[] STATE_IDS = {"#St0", "#St1", "#St2", "#St3", "#St4"};
    private static final NpcListModel.StateFilter[] STATES = {
            NpcListModel.StateFilter.ALL, NpcListModel.StateFilter.ON, NpcListModel.StateFilter.OFF,
            NpcListModel.StateFilter.HIDDEN, NpcListModel.StateFilter.LOCKED};
    private static final String[] STATE_KEYS =
            {"state.all", "state.on", "state.off", "state.hidden", "state.locked"};

    /** OFF-Statuspille in der zweiten Reihe {@code #StateRowA2}. */
    private static final String OFF_WRAPPED_ID = "#St5";

    /**
     * Bricht die Statuspillen-Reihe in zwei Reihen? Ja, sobald Alle+An+Aus
     * nicht in die Listenspalte passen; dann wandert AUS in die zweite Reihe.
     */
    static boolean offWraps(int all, int spawned, int off) {
        // RowFit.pack splits the three widths into rows of LIST_WIDTH with STATE_GAP between them.
        // More than one row means OFF no longer fits beside ALL and ON.
        return RowFit.pack(List.of(all, spawned, off), LIST_WIDTH, STATE_GAP).size() > 1;
    }

    /**
     * Wie breit eine Statuspille wird — passend zum Text statt einer festen
     * Breite, gedeckelt auf 130 (erste drei Pillen) bzw. 148.
     */
    static int stateWidth(int index, String label) {
        // Every pill after the first gets 3 × STATE_GAP = 12 extra. If pillWidth gives 100, index
        // 0 stays 100 and index 1 becomes 112. At index 2, a width of 125 would give 137 and is
        // capped to 130.
        int w = NpcUi.pillWidth(label, 52) + (index == 0 ? 0 : STATE_GAP * 3);
        int cap = index < 3 ? 130 : 148;
        return Math.min(w, cap);
    }

    /**
     * Karte fuer eine gesperrte Datei im Listen-Panel.
     *
     * <p>{@link #copy} wird, falls gesetzt, als Hinweis gezeigt; {@link #retried}
     * meldet, dass der erneute Versuch scheiterte.
     */
    record LockedCard(String file, String copy, boolean retried) {}

    /**
     * Schreibt die Liste samt Filter-Leiste, Karte und Neu-Knopf.
     *
     * @param state       Controller-Zustand — liest {@code filter/pushInputs/selected}
     * @param result      das Ergebnis von {@link NpcListModel}
     * @param everyRow    ungefilterte Zeilen (hier nicht genutzt)
     * @param canCreate   Berechtigung — ohne sie wird statt des Neu-Knopfs das
     *                    ausgegraute {@code #NewOff} gezeigt
     */
    static void render(UICommandBuilder ui, NpcUi.Binder binder,
                       NpcAdminState state, NpcListModel.Result result,
                       List<NpcListModel.Item> everyRow, LockedCard card, boolean canCreate) {
        renderCard(ui, binder, card);
        binder.input(NpcInput.SEARCH);
        // The search text is only pushed when requested, so ordinary redraws do not overwrite what
        // is being typed.
        if (state.pushInputs) {
            ui.set("#TSearch.Value", state.filter.query());
        }
        ui.set("#TSearch.PlaceholderText", NpcText.t("list.search"));

        // --- Filter: Welten / Gruppen / Funktion -------------------------------
        NpcListModel.Filter f = state.filter;
        // Each filter label switches to the highlight colour whenever that filter is set.
        ui.set("#FWorldLabel.Text", f.world() == null ? NpcText.t("filter.worlds") : f.world());
        ui.set("#FWorldLabel.Style.TextColor", f.world() == null ? "#eef0f4ff" : "#e9d3a0ff");
        // A null group means no group filter. An empty group is the filter for NPCs without a
        // group, and it gets its own label.
        ui.set("#FGroupLabel.Text", f.group() == null ? NpcText.t("filter.groups")
                : f.group().isEmpty() ? NpcText.t("filter.no_group") : f.group());
        ui.set("#FGroupLabel.Style.TextColor", f.group() == null ? "#eef0f4ff" : "#e9d3a0ff");
        ui.set("#FFuncLabel.Text", f.function() == null ? NpcText.t("filter.functions")
                : NpcText.t("fn." + f.function().name().toLowerCase()));
        ui.set("#FFuncLabel.Style.TextColor", f.function() == null ? "#eef0f4ff" : "#e9d3a0ff");
        binder.action("#FWorld", "pick:filter_world");
        binder.action("#FGroup", "pick:filter_group");
        binder.action("#FFunc", "pick:filter_function");

        // --- Status-Pillen — Breiten aus dem Text -------------------------------
        String[] pillLabel = new String[STATES.length];
        int[] pillW = new int[STATES.length];
        for (int i = 0; i < STATES.length; i++) {
            // The label is the state text, two spaces and its count, and states missing from
            // counts show 0. The pill width is measured from this full label.
            pillLabel[i] = NpcText.t(STATE_KEYS[i]) + "  "
                    + result.counts().getOrDefault(STATES[i], 0);
            pillW[i] = stateWidth(i, pillLabel[i]);
        }

        // --- Umbruch: passt AUS nicht mehr in die erste Reihe, zeigt die zweite
        // Reihe die AUS-Pille und #St2 wird ausgeblendet.
        boolean wrap = offWraps(pillW[0], pillW[1], pillW[2]);
        // When the row wraps, #St2 is hidden and gets no binding this run. The OFF label, width
        // and action go to #St5 in the second row instead.
        ui.set("#St2.Visible", !wrap);
        ui.set("#StateRowA2.Visible", wrap);
        for (int i = 0; i < STATES.length; i++) {
            // OFF-Pille: im umgebrochenen Fall die in der zweiten Reihe.
            String stId = (i == 2 && wrap) ? OFF_WRAPPED_ID : STATE_IDS[i];
            NpcUi.pill(ui, stId, pillLabel[i], f.state() == STATES[i]);
            NpcUi.size(ui, stId, pillW[i], 24);
            binder.action(stId, "state:" + STATES[i].name());
        }

        // --- Sort + Zaehler ----------------------------------------------------
        ui.set("#ListCount.Text", NpcText.t("list.count", result.rows().size(), result.total()));
        ui.set("#SortLabel.Text", NpcText.t("list.sort"));
        NpcUi.pill(ui, "#SortAz", NpcText.t("sort.name"), f.sort() == NpcListModel.Sort.NAME);
        NpcUi.pill(ui, "#SortNear", NpcText.t("sort.near"), f.sort() == NpcListModel.Sort.NEAR);
        // Die Naechste-Pille bekommt eine Breite passend zum Text.
        NpcUi.size(ui, "#SortNear", NpcUi.pillWidth(NpcText.t("sort.near"), 52), 22);
        binder.action("#SortAz", "sort:NAME");
        binder.action("#SortNear", "sort:NEAR");

        // --- Zeilenliste -------------------------------------------------------
        rows(ui, binder, state, result.rows());

        // --- Knopfleiste unten -------------------------------------------------
        ui.set("#NewBtn.Text", NpcText.t("list.new"));
        ui.set("#NewBtn.Visible", canCreate);
        ui.set("#NewOff.Visible", !canCreate);
        ui.set("#NewOffLabel.Text", NpcText.t("list.new"));
        if (canCreate) binder.action("#NewBtn", "new");
        // Das "     "-Prefix laesst links im Knopf Platz fuer das Icon.
        ui.set("#NearBtn.Text", "     " + NpcText.t("list.nearest"));
        binder.action("#NearBtn", "nearest");
        ui.set("#ListNote.Text", NpcText.t("list.note"));
    }

    // --- Karte fuer gesperrte Dateien -------------------------------------------

    private static void renderCard(UICommandBuilder ui, NpcUi.Binder binder, LockedCard card) {
        boolean shown = card != null;
        ui.set("#EvtCard.Visible", shown);
        ui.set("#EvtGap.Visible", shown);
        // Without a card, only visibility is cleared and nothing else is written, so card fields
        // are read only when card is non-null.
        if (!shown) return;
        ui.set("#EvtTitle.Text", NpcText.t("card.title"));
        ui.set("#EvtText.Text", NpcText.t("card.text", card.file()));
        // Nach gescheitertem Versuch ein roter Hinweis, sonst ggf. der Kopie-Hinweis.
        ui.set("#EvtCopy.Text", card.retried()
                ? NpcText.t("card.still")
                : card.copy() != null ? NpcText.t("card.copy", card.copy()) : "");
        ui.set("#EvtCopy.Style.TextColor", card.retried() ? "#f18da0ff" : "#5f6470ff");
        ui.set("#EvtRetryLabel.Text", NpcText.t("card.retry"));
        binder.action("#EvtRetry", "reload");
    }

    // --- Zeilenliste -----------------------------------------------------------

    private static void rows(UICommandBuilder ui, NpcUi.Binder binder,
                             NpcAdminState state, List<NpcListModel.Item> rows) {
        List<String> ids = new ArrayList<>(rows.size());
        for (NpcListModel.Item row : rows) ids.add(row.id());
        // Inhalt, NICHT nur Zeilenmenge — Umbenennen, Ortswechsel oder
        // Statuswechsel aendert eine Zeile und muss sie neu malen.
        String sig = signature(rows);

        // A changed signature rebuilds every row. An equal signature means all rows still show the
        // right content, so only the highlight can be out of date.
        if (!sig.equals(state.shownRowSig)) {
            // Die Liste hat sich geaendert → abreissen und sauber wieder aufbauen.
            ui.clear("#RowList");
            // All clones are appended before any is filled, because the "#RowList[i]" paths only
            // resolve to children that already exist. row() draws each row's selected state, so a
            // rebuild needs no separate selection step.
            for (int i = 0; i < rows.size(); i++) ui.append("#RowList", "Pages/CitizenAdmin/NpcAdminRow.ui");
            for (int i = 0; i < rows.size(); i++) {
                row(ui, "#RowList[" + i + "]", rows.get(i), rows.get(i).id().equals(state.selected));
            }
            state.shownRowSig = sig;
        } else if (!Objects.equals(state.shownSelected, state.selected)) {
            // Nur die Auswahl hat sich geaendert → Rahmen und Fuellfarbe der alten
            // und neuen Zeile umschalten, die Knoten bleiben dran.
            int oldIndex = state.shownSelected != null ? ids.indexOf(state.shownSelected) : -1;
            // indexOf gives -1 when an id is no longer in the list, and that row is then skipped
            // instead of addressed.
            int newIndex = state.selected != null ? ids.indexOf(state.selected) : -1;
            if (oldIndex >= 0) selected(ui, "#RowList[" + oldIndex + "]", false);
            if (newIndex >= 0) selected(ui, "#RowList[" + newIndex + "]", true);
        }
        // This is recorded after both branches, so the next run compares against what is now on
        // screen.
        state.shownSelected = state.selected;

        // Klicks werden bei jedem Lauf neu gebunden (rebuild + patch).
        for (int i = 0; i < rows.size(); i++) {
            // Clicks are rebound on every run because a rebuild can move an id to another index.
            binder.action("#RowList[" + i + "] #RowBtn", "sel:" + rows.get(i).id());
        }

        ui.set("#ListEmpty.Visible", rows.isEmpty());
        ui.set("#ListEmpty.Text", NpcText.t("list.empty"));
    }

    /** Alles, was eine Zeile darstellt — stimmt das ueberein, kann nur Selected wechseln. */
    private static String signature(List<NpcListModel.Item> rows) {
        StringBuilder sig = new StringBuilder();
        for (NpcListModel.Item row : rows) {
            // Each row adds id|name|group|world|state|chip|metres to the signature. Distances of
            // 12.4 and 12.6 round to 12 and 13, so only whole-metre changes force a rebuild. A
            // missing distance writes -1, and a null group writes "null".
            sig.append(row.id()).append('|').append(row.name()).append('|')
                    .append(row.group()).append('|').append(row.world()).append('|')
                    .append(row.state()).append('|').append(row.chip()).append('|')
                    .append(row.distance() != null ? Math.round(row.distance()) : -1)
                    .append(';');
        }
        return sig.toString();
    }

    /** Schreibt EINE Zeile der Liste unter dem Pfad {@code p}. */
    private static void row(UICommandBuilder ui, String p, NpcListModel.Item row, boolean selected) {
        ui.set(p + " #RowInitial.Text", NpcUi.initial(row.name()));
        ui.set(p + " #RowName.Text", row.name());
        String group = row.group() != null && !row.group().isBlank()
                ? row.group() : NpcText.t("list.no_group");
        // A missing world shows "?", and the distance part is left out entirely when it is
        // unknown.
        String place = (row.world() != null ? row.world() : "?")
                + (row.distance() != null ? " \u00b7 " + NpcText.t("list.meters",
                Math.round(row.distance())) : "");
        ui.set(p + " #RowSub.Text", group + " \u00b7 " + place);
        String stateKey;
        String stateColor;
        String dot;
        // Only ON and HIDDEN have their own look; every other state value shares the off text,
        // colour and dot.
        switch (row.state()) {
            case ON -> { stateKey = "state.on"; stateColor = "#43c98bff"; dot = "Pages/CoreAdmin/hub-dot-ok.png"; }
            case HIDDEN -> { stateKey = "state.hidden"; stateColor = "#6fa8f5ff"; dot = "Pages/CitizenAdmin/npc-dot-blue.png"; }
            // Alles andere wird grau als "aus" gezeigt.
            default -> { stateKey = "state.off"; stateColor = "#938f86ff"; dot = "Pages/CoreAdmin/hub-dot-off.png"; }
        }
        ui.set(p + " #RowState.Text", NpcText.t(stateKey));
        ui.set(p + " #RowState.Style.TextColor", stateColor);
        NpcUi.texture(ui, p + " #RowDot", dot);
        NpcListModel.Chip chip = row.chip();
        // With NONE, only visibility is set: label and colours keep their earlier values but stay
        // hidden.
        ui.set(p + " #RowChip.Visible", chip != NpcListModel.Chip.NONE);
        if (chip != NpcListModel.Chip.NONE) {
            // Label-Schluessel, Textfarbe, Hintergrundfarbe
            String[] use = switch (chip) {
                case DRAFT -> new String[] {"chip.draft", "#d4af6aff", "#8a7444ff"};
                case SEEN -> new String[] {"chip.seen", "#e9d3a0ff", "#5a4b2cff"};
                case LOCKED -> new String[] {"chip.locked", "#f18da0ff", "#5a2a35ff"};
                // Any chip other than DRAFT, SEEN and LOCKED uses the hint style.
                default -> new String[] {"chip.hint", "#e0a23cff", "#5a4420ff"};
            };
            ui.set(p + " #RowChipLabel.Text", NpcText.t(use[0]));
            ui.set(p + " #RowChipLabel.Style.TextColor", use[1]);
            NpcUi.color(ui, p + " #RowChip", use[2]);
        }
        selected(ui, p, selected);
    }

    /** Schaltet die Auswahl-Hervorhebung einer Zeile um — {@code false} stellt die Grundfarbe wieder her. */
    private static void selected(UICommandBuilder ui, String p, boolean selected) {
        ui.set(p + " #RowSel.Visible", selected);
        NpcUi.color(ui, p + " #RowFill", selected ? "#151c27ff" : "#0f141dff");
    }
}
