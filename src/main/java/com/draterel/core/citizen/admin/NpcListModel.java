package com.draterel.core.citizen.admin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Das Regelwerk der NPC-Liste: Filter, Sortierung und Zaehlungen — ohne UI.
 *
 * Die Filter teilen sich in zwei Ebenen.
 * <ul>
 *   <li><b>Basis</b>: Welt, Gruppe, Funktion und Suchtext.</li>
 *   <li><b>Zustand</b>: die <i>Pille</i> darauf. Die Zaehlungen je Zustand
 *       werden auf der Basis gerechnet, nicht auf der gewaehlten Pille.</li>
 * </ul>
 */
public final class NpcListModel {

    public enum State {
        ON,
        OFF,
        HIDDEN
    }

    public enum StateFilter {
        ALL, ON, OFF, HIDDEN,
        /** Quer zu den Zustaenden: verriegelte Eintraege. */
        LOCKED
    }

    public enum Function {
        SHOP, BANK, ITEM_UPDATE, DIALOG,
        COMMANDS, CONSOLE, IDLE, WANDER, PATH, DAMAGE,
        HINTS
    }

    public enum Sort { NAME, NEAR }

    /** Der eine Block am Listeneintrag. */
    public enum Chip { LOCKED, DRAFT, SEEN, HINT, NONE }

    /** Ein Eintrag. {@code distance} ist {@code null}, wenn keine Entfernung
     *  bekannt ist. */
    public record Item(String id, String name, String group, String world,
                       State state, boolean locked, boolean draft, boolean seen,
                       int hints, Double distance, Set<Function> functions) {

        /**
         * Only one chip is shown, in the order locked, draft, seen, hint.
         */
        public Chip chip() {
            if (locked) return Chip.LOCKED;
            if (draft) return Chip.DRAFT;
            if (seen) return Chip.SEEN;
            if (hints > 0) return Chip.HINT;
            return Chip.NONE;
        }
    }

    public record Filter(String query, String world, String group,
                         Function function, StateFilter state, Sort sort) {

        public static Filter none() {
            // A null world, group or function places no restriction. An empty group "" is
            // different: it keeps only ungrouped entries.
            return new Filter("", null, null, null, StateFilter.ALL, Sort.NAME);
        }

        public Filter withQuery(String q) { return new Filter(q, world, group, function, state, sort); }
        public Filter withWorld(String w) { return new Filter(query, w, group, function, state, sort); }
        public Filter withGroup(String g) { return new Filter(query, world, g, function, state, sort); }
        public Filter withFunction(Function f) { return new Filter(query, world, group, f, state, sort); }
        public Filter withState(StateFilter s) { return new Filter(query, world, group, function, s, sort); }
        public Filter withSort(Sort s) { return new Filter(query, world, group, function, state, s); }
    }

    /**
     * Ergebnis von {@link #apply}.
     * @param rows    passte alle aktiven Filter, in der gewuenschten Reihenfolge
     * @param counts  Zahl je Zustandsfilter, auf der Basis gerechnet
     * @param total   alle Eintraege vor dem Filtern
     */
    public record Result(List<Item> rows, Map<StateFilter, Integer> counts, int total) {}

    private NpcListModel() {}

    public static Result apply(List<Item> items, Filter f) {
        // The base filter runs first, so the state counts do not depend on the pill currently
        // chosen.
        List<Item> base = new ArrayList<>();
        for (Item it : items) if (passesBase(it, f)) base.add(it);

        Map<StateFilter, Integer> counts = new EnumMap<>(StateFilter.class);
        for (StateFilter s : StateFilter.values()) counts.put(s, 0);
        // Counts overlap. ALL counts every base item, and a locked item also counts under LOCKED.
        // For example, 3 ON items with 1 locked give ALL 3, ON 3, LOCKED 1.
        for (Item it : base) for (StateFilter s : StateFilter.values()) {
            if (passesState(it, s)) counts.merge(s, 1, Integer::sum);
        }

        List<Item> rows = new ArrayList<>();
        for (Item it : base) if (passesState(it, f.state())) rows.add(it);
        // Only the new rows list is sorted; the caller's list keeps its order.
        rows.sort(f.sort() == Sort.NEAR ? byDistance() : byName());
        return new Result(rows, counts, items.size());
    }

    // ===== Filterprädikate =====

    static boolean passesBase(Item it, Filter f) {
        // World matches ignore case. An item with a null world never matches a named world filter.
        if (f.world() != null && !f.world().equalsIgnoreCase(nz(it.world()))) return false;
        if (f.group() != null) {
            // leere Gruppe im Filter: nur Eintraege ohne Gruppe
            boolean ungroupedOnly = f.group().isEmpty();
            // Group matches are case-sensitive. An ungrouped filter accepts a null or "" group,
            // but not a blank one such as " ".
            if (ungroupedOnly ? !nz(it.group()).isEmpty() : !f.group().equals(nz(it.group()))) return false;
        }
        if (f.function() != null && !it.functions().contains(f.function())) return false;
        // The query is matched as a substring of "name id group" joined by spaces. A query such as
        // "a b" can therefore span the end of the name and the start of the ID.
        String q = f.query() == null ? "" : f.query().trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            String hay = (nz(it.name()) + " " + nz(it.id()) + " " + nz(it.group()))
                .toLowerCase(Locale.ROOT);
            if (!hay.contains(q)) return false;
        }
        return true;
    }

    static boolean passesState(Item it, StateFilter s) {
        return switch (s) {
            case ALL -> true;
            case ON -> it.state() == State.ON;
            case OFF -> it.state() == State.OFF;
            case HIDDEN -> it.state() == State.HIDDEN;
            case LOCKED -> it.locked();
        };
    }

    // ===== Bänder, die aus der erfassten Liste folgen =====

    /** Der naechste eingeschaltete NPC mit bekannter Entfernung, sonst {@code null}. */
    public static Item nearest(List<Item> items) {
        Item best = null;
        for (Item it : items) {
            // Only ON items with a known distance are considered. On equal distances the earlier
            // item is kept.
            if (it.state() != State.ON || it.distance() == null) continue;
            if (best == null || it.distance() < best.distance()) best = it;
        }
        return best;
    }

    /** Alle nicht-leeren Gruppen, sortiert und ohne Doppelte. */
    public static List<String> groups(List<Item> items) {
        TreeSet<String> out = new TreeSet<>(collator());
        // Blank groups are skipped. Because the collator ignores case, "Wache" and "wache"
        // collapse into one entry, and the first one added is kept.
        for (Item it : items) if (it.group() != null && !it.group().isBlank()) out.add(it.group());
        return new ArrayList<>(out);
    }

    /** Zahl der Eintraege, die die Funktion tragen. */
    public static int countWithFunction(List<Item> items, Function fn) {
        int n = 0;
        for (Item it : items) if (it.functions().contains(fn)) n++;
        return n;
    }

    // ===== Sortierung =====

    private static Comparator<Item> byName() {
        Collator c = collator();
        return (a, b) -> {
            int r = c.compare(nz(a.name()), nz(b.name()));
            // Equal names fall back to a case-sensitive ID comparison, so the order is
            // deterministic.
            return r != 0 ? r : nz(a.id()).compareTo(nz(b.id()));
        };
    }

    private static Comparator<Item> byDistance() {
        Comparator<Item> name = byName();
        return (a, b) -> {
            // Items with no distance sort after all known ones and are ordered by name among
            // themselves.
            if (a.distance() == null && b.distance() == null) return name.compare(a, b);
            if (a.distance() == null) return 1;
            if (b.distance() == null) return -1;
            int r = Double.compare(a.distance(), b.distance());
            return r != 0 ? r : name.compare(a, b);
        };
    }

    /** Sprachgleiche Sortierung, damit Umlaute nicht hinter "Z" landen. */
    private static Collator collator() {
        Collator c = Collator.getInstance(Locale.GERMAN);
        // SECONDARY strength ignores case differences but keeps accented and unaccented letters
        // distinct.
        c.setStrength(Collator.SECONDARY);
        return c;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
