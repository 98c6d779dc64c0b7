package com.draterel.core.ui.itempicker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Alles rund um den Item-Picker, das sich OHNE Engine pruefen laesst:
 * Suche, Filter, Auswahl, Seiten.
 *
 * KEIN UI, kein Event, kein {@code PlayerRef}.
 */
public final class ItemPickerModel {

    /** Kacheln pro Seite. */
    public static final int PER_PAGE = 15;

    /** Ein Eintrag im Index. */
    public record Entry(String id, String name, ItemGroup group) { }

    /** Wie eine Kachel dargestellt wird. */
    public enum TileState { NORMAL, TICKED, CURRENT, ALREADY }

    private ItemPickerModel() { }

    // — Suche ————————————————————————————————————————————————————————————
    // Die Suche prueft Namen UND Id.

    /**
     * Filtert den Index. Leerer Text und {@link ItemGroup#ALL} (oder {@code null})
     * heissen „zeig alles".
     */
    public static List<Entry> filter(List<Entry> all, String query, ItemGroup group) {
        List<Entry> out = new ArrayList<>();
        if (all == null) return out;

        // The query is normalized like names and ids, so "iron_ore" and "Iron Ore" find the same
        // entries.
        String q = normalize(query);
        boolean anyGroup = group == null || group == ItemGroup.ALL;

        for (Entry e : all) {
            if (!anyGroup && e.group() != group) continue;
            if (!q.isEmpty() && !matches(e, q)) continue;
            out.add(e);
        }
        return out;
    }

    private static boolean matches(Entry e, String q) {
        return normalize(e.name()).contains(q) || normalize(e.id()).contains(q);
    }

    /** Kleinschreiben, Unterstrich als Wortgrenze lesen. `ingredient crystal`
     *  findet dann auch `Ingredient_Crystal`. */
    private static String normalize(String s) {
        if (s == null) return "";
        // Only underscores turn into spaces, so "Ingredient_Crystal" becomes "ingredient crystal".
        return s.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    // — Seiten —————————————————————————————————————————————————————————

    public static int pages(int count) {
        // There is always at least one page, so page 0 exists. 31 entries give (31 + 14) / 15 = 3
        // pages.
        return count <= 0 ? 1 : (count + PER_PAGE - 1) / PER_PAGE;
    }

    /** Klemmt die Seite auf den gueltigen Bereich. */
    public static int clampPage(int page, int count) {
        // A negative page becomes 0, and a page past the end becomes the last one.
        return Math.max(0, Math.min(page, pages(count) - 1));
    }

    /** Die Eintraege der Seite. */
    public static List<Entry> slice(List<Entry> list, int page) {
        if (list == null || list.isEmpty()) return List.of();
        int p = clampPage(page, list.size());
        int from = p * PER_PAGE;
        int to = Math.min(list.size(), from + PER_PAGE);
        // subList is a view backed by list, not a copy.
        return list.subList(from, to);
    }

    // — Auswahl ————————————————————————————————————————————————————————

    /** Wie die Kachel GEMALT wird. */
    public static TileState state(String id, boolean multi,
                                  Set<String> selected, Set<String> already, String current) {
        // ALREADY wins over TICKED and CURRENT.
        if (already != null && already.contains(id)) return TileState.ALREADY;
        if (multi) {
            return selected != null && selected.contains(id) ? TileState.TICKED : TileState.NORMAL;
        }
        // CURRENT applies only in SINGLE mode; MULTI ignores current.
        return id != null && id.equals(current) ? TileState.CURRENT : TileState.NORMAL;
    }

    /**
     * Schaltet eine Id in der Auswahl um und gibt die neue Menge zurück.
     *
     * Belegte Ids kommen NIE in die Menge.
     */
    public static Set<String> toggle(Set<String> selected, String id, Set<String> already) {
        // A new set is always returned, and the caller's set is left untouched.
        Set<String> out = new LinkedHashSet<>(selected != null ? selected : Set.of());
        if (id == null || (already != null && already.contains(id))) return out;
        // remove returns false when the id was absent, so the id is added. A second click removes
        // it again.
        if (!out.remove(id)) out.add(id);
        return out;
    }

    /**
     * Ob der Index ein Item mit dieser Id enthaelt. Ohne Index oder Id: false.
     */
    public static boolean known(List<Entry> all, String id) {
        if (all == null || id == null) return false;
        for (Entry e : all) {
            // This is a linear scan over the whole index on every call.
            if (e.id().equals(id)) return true;
        }
        return false;
    }
}
