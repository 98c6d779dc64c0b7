package com.draterel.core.ui.itempicker;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Der Pop-up-Item-Picker als Overlay in einer Host-Seite.
 *
 * Der Host hält eine Instanz, öffnet sie mit einer {@link Request}, reicht Aktionen
 * mit Präfix {@link #PREFIX} an {@link #handle} weiter und ruft {@link #render} beim
 * Zeichnen auf.
 */
public final class ItemPicker {

    public static final String TEMPLATE = "Pages/Common/ItemPicker.ui";

    /** Präfix aller Aktionen, die dem Picker gehören. */
    public static final String PREFIX = "ip:";

    public enum Mode { SINGLE, MULTI }

    public enum Kind {
        /** Aktion ignoriert — kein Ergebnis für den Host. */
        NONE,
        /** Suche/Filter/Seite/Markierung geändert — der Host zeichnet neu. */
        CHANGED,
        /** SINGLE: ein Item gewählt. */
        PICKED,
        /** MULTI: OK mit der Markierung in {@link Result#ids()}. */
        CONFIRMED,
        /** Leeren-Knopf gedrückt. */
        CLEARED,
        /** Zusatzknopf gedrückt. */
        EXTRA,
        /** Abbrechen. */
        CLOSED
    }

    public record Result(Kind kind, List<String> ids) {
        /**
         * A result with a kind but no ids; id() then returns null.
         */
        static Result of(Kind kind) { return new Result(kind, List.of()); }

        /** SINGLE-Komfort; null, wenn keine Id vorliegt. */
        public String id() { return ids.isEmpty() ? null : ids.get(0); }
    }

    /**
     * Anfrage eines Aufrufers an den Picker.
     *
     * @param confirmLabel Text des OK-Knopfs aus der Anzahl markierter Items;
     *                     {@code null} = Standardtext.
     * @param clearLabel   Beschriftung des Leeren-Knopfs; {@code null} lässt ihn AUS.
     * @param extraLabel   Beschriftung des Zusatzknopfs; {@code null} lässt ihn AUS.
     * @param notes        je Item-Id ein Hinweis auf der Kachel.
     */
    public record Request(String title, String subtitle, Mode mode,
                          Set<String> already, String current, Map<String, String> notes,
                          IntFunction<String> confirmLabel, String clearLabel, String extraLabel) {

        /** {@code current} ist das Item, das der Aufrufer gerade hat — die Kachel wird
         *  markiert, Wählen bleibt erlaubt. */
        public static Request single(String title, String subtitle, String current) {
            return new Request(title, subtitle, Mode.SINGLE, Set.of(), current, Map.of(),
                    null, null, null);
        }

        /**
         * @param already bereits belegte Items. Sie bleiben im Grid sichtbar, lassen sich
         *                aber nicht markieren.
         */
        public static Request multi(String title, String subtitle, Set<String> already) {
            return new Request(title, subtitle, Mode.MULTI,
                    already != null ? already : Set.of(), null, Map.of(), null, null, null);
        }

        public Request withNotes(Map<String, String> n) {
            return new Request(title, subtitle, mode, already, current,
                    n != null ? n : Map.of(), confirmLabel, clearLabel, extraLabel);
        }

        public Request withConfirm(IntFunction<String> label) {
            return new Request(title, subtitle, mode, already, current, notes,
                    label, clearLabel, extraLabel);
        }

        public Request withClear(String label) {
            return new Request(title, subtitle, mode, already, current, notes,
                    confirmLabel, label, extraLabel);
        }

        public Request withExtra(String label) {
            return new Request(title, subtitle, mode, already, current, notes,
                    confirmLabel, clearLabel, label);
        }
    }

    // — Sitzung
    private final String actionKey, valueKey;
    private Request request;             // null = zu
    private String query = "";
    private ItemGroup group = ItemGroup.ALL;
    private int page;
    /**
     * Insertion order is kept, so CONFIRMED lists ids in the order they were ticked.
     */
    private Set<String> selected = new LinkedHashSet<>();
    /** Suchfeld beim nächsten Zeichnen mit dem Text vorbelegen (nur nach dem Öffnen). */
    private boolean pushQuery;

    public ItemPicker(String actionKey, String valueKey) {
        this.actionKey = actionKey;
        this.valueKey  = valueKey;
    }

    /** Hängt die Oberfläche in den Host. */
    public static void mount(UICommandBuilder ui, String hostSelector) {
        ui.append(hostSelector, TEMPLATE);
    }

    /** Öffnet den Picker mit frischem Zustand. */
    public void open(Request req) {
        this.request = req;
        this.query = "";
        this.group = ItemGroup.ALL;
        this.page = 0;
        this.selected = new LinkedHashSet<>();
        // This lets render write the empty query into the field once after opening.
        this.pushQuery = true;
    }

    public void close() { this.request = null; }

    public boolean isOpen() { return request != null; }

    public Request request() { return request; }

    /** Jetzige Markierung. */
    public List<String> selection() { return new ArrayList<>(selected); }

    // — Ereignis

    public boolean owns(String action) { return action != null && action.startsWith(PREFIX); }

    /**
     * Only this action carries a value.
     */
    public static boolean isSearch(String action) { return "ip:q".equals(action); }

    /**
     * Verarbeitet eine Picker-Aktion.
     *
     * @param value der neue Suchtext; nur bei {@code ip:q} gelesen
     * @param viewer fuer die Sprache des Index
     */
    public Result handle(String action, String value, PlayerRef viewer) {
        if (request == null || !owns(action)) return Result.of(Kind.NONE);
        // For example, "ip:g:ORES" becomes "g:ORES" here.
        String a = action.substring(PREFIX.length());
        // Exact words are checked first. "g:" and "t:" actions fall through default to the checks
        // below.
        switch (a) {
            case "q" -> {
                // The page restarts because the old page may not exist in the new hit list.
                query = value != null ? value : "";
                page = 0;
                return Result.of(Kind.CHANGED);
            }
            case "close" -> { close(); return Result.of(Kind.CLOSED); }
            case "prev" -> {
                page = Math.max(0, page - 1);
                return Result.of(Kind.CHANGED);
            }
            case "next" -> {
                page = page + 1; // über das Ende wird beim Aufbau gekappt
                return Result.of(Kind.CHANGED);
            }
            case "clear" -> {
                if (request.clearLabel() == null) return Result.of(Kind.NONE); // Knopf aus
                close();
                return Result.of(Kind.CLEARED);
            }
            case "extra" -> {
                // The action of a hidden extra button is ignored, and the picker stays open.
                if (request.extraLabel() == null) return Result.of(Kind.NONE);
                close();
                return Result.of(Kind.EXTRA);
            }
            case "ok" -> {
                // SINGLE kennt KEIN OK — da waehlt ein Klick.
                if (request.mode() != Mode.MULTI || selected.isEmpty()) {
                    return Result.of(Kind.NONE);
                }
                // The ids are copied before closing, so the result does not share the session set.
                List<String> ids = new ArrayList<>(selected);
                close();
                return new Result(Kind.CONFIRMED, ids);
            }
            default -> { }
        }

        if (a.startsWith("g:")) {
            ItemGroup g = ItemGroup.parse(a.substring(2));
            if (g == null) return Result.of(Kind.NONE);
            group = g;
            page = 0;
            return Result.of(Kind.CHANGED);
        }

        if (a.startsWith("t:")) {
            String id = a.substring(2);
            // Die Id kommt vom Client — nur Ids aus dem Index lassen sich waehlen.
            if (!ItemPickerModel.known(ItemCatalog.entries(viewer), id)) {
                return Result.of(Kind.NONE);
            }
            // SINGLE closes on any known id, including the current one.
            if (request.mode() == Mode.SINGLE) {
                close();
                return new Result(Kind.PICKED, List.of(id));
            }
            // MULTI: umschalten; belegte Ids laesst toggle aussen vor.
            selected = ItemPickerModel.toggle(selected, id, request.already());
            return Result.of(Kind.CHANGED);
        }
        return Result.of(Kind.NONE);
    }

    // — Zeichnen

    public void render(UICommandBuilder ui, UIEventBuilder events, PlayerRef viewer) {
        // A closed picker only hides the overlay, and no events are bound.
        if (request == null) { ItemPickerView.hidden(ui); return; }

        boolean multi = request.mode() == Mode.MULTI;
        ItemPickerView.head(ui, request.title(), request.subtitle());

        // Nur einmal nach dem Oeffnen setzen, damit spaeteres Neuzeichnen den
        // getippten Text nicht ueberschreibt.
        if (pushQuery) {
            ItemPickerView.query(ui, query);
            pushQuery = false;
        }

        List<ItemPickerModel.Entry> hits =
                ItemPickerModel.filter(ItemCatalog.entries(viewer), query, group);
        // Nach dem Filter die Seite auf den gueltigen Bereich ziehen.
        page = ItemPickerModel.clampPage(page, hits.size());
        // There is at least 1 page, even with no hits.
        int pages = ItemPickerModel.pages(hits.size());

        ItemPickerView.count(ui, hits.size());
        int[] groupSlots = ItemPickerView.groupSlots();
        ItemPickerView.groups(ui, group, groupSlots);

        List<ItemPickerView.Tile> tiles = new ArrayList<>();
        for (ItemPickerModel.Entry e : ItemPickerModel.slice(hits, page)) {
            ItemPickerModel.TileState st = ItemPickerModel.state(
                    e.id(), multi, selected, request.already(), request.current());
            String note = switch (st) {
                case ALREADY -> ItemPickerView.t("itempicker.note.already");
                case CURRENT -> ItemPickerView.t("itempicker.note.current");
                // Request notes show only on NORMAL and TICKED tiles; the fixed ALREADY and
                // CURRENT notes replace them.
                default      -> request.notes().getOrDefault(e.id(), "");
            };
            tiles.add(new ItemPickerView.Tile(e.id(), e.name(), note,
                    st == ItemPickerModel.TileState.CURRENT, st, multi));
        }
        ItemPickerView.tiles(ui, tiles, hits.isEmpty());

        int picked = selected.size();
        // Exactly one ticked item has its own text key.
        String hint = multi
                ? (picked == 1 ? ItemPickerView.t("itempicker.picked_one")
                               : ItemPickerView.t("itempicker.picked", picked))
                : ItemPickerView.t("itempicker.hint_single");

        // OK-Knopf nur im MULTI-Modus.
        String okLabel = null;
        if (multi) {
            // A caller's label receives the count, 0 included.
            okLabel = request.confirmLabel() != null
                    ? request.confirmLabel().apply(picked)
                    : (picked > 0 ? ItemPickerView.t("itempicker.ok_n", picked)
                                  : ItemPickerView.t("itempicker.ok"));
        }
        ItemPickerView.footer(ui, hint, page, pages,
                request.clearLabel(), request.extraLabel(), okLabel, picked > 0);

        // OK is bound only in MULTI with something ticked, matching what handle accepts.
        ItemPickerView.bind(events, actionKey, valueKey,
                tiles, page, pages, request.clearLabel() != null, request.extraLabel() != null,
                multi && picked > 0, groupSlots);
    }
}
