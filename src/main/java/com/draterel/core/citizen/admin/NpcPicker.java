package com.draterel.core.citizen.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selection modal for the NPC Manager: a searchable list with a stable value set.
 *
 * <p>Search: above {@link #SEARCH_FROM} options the list becomes filterable.
 * Either way the rendered rows are capped at {@link #MAX_SHOWN} and the hidden
 * rest is counted.
 *
 * <p>The picker tracks only UI state (search text, visible rows). Identity is
 * the stored {@link Option#value()} ("" = the "no value" row), never a displayed
 * index.
 */
public final class NpcPicker {

    /** Above this many options the list gets a search box. */
    public static final int SEARCH_FROM = 12;
    /** Rendered row cap — a full asset map must never build thousands of rows. */
    public static final int MAX_SHOWN = 80;

    public enum Kind {
        FILTER_WORLD, FILTER_GROUP, FILTER_FUNCTION,
        WORLD, CREATURE, FX_IN, FX_OUT, ROLE, ANIM, STOP_ANIM, SOUND,
        DIALOG, SHOP, NEW_CREATURE, NEW_SHOP, NEW_DIALOG
    }

    /** One selectable row. {@code value} "" = the explicit "no value" row. */
    public record Option(String value, String label, String sub, String tone) { }

    private final Kind kind;
    private final String title;
    private final List<Option> options;
    private final String current;
    private String query = "";      // search text ("" = no filter)
    private List<Option> shown;     // filtered options, cached

    public NpcPicker(Kind kind, String title, List<Option> options, String current) {
        this.kind = kind;
        this.title = title;
        // List.copyOf detaches the picker from later changes to the caller's list and rejects null
        // options.
        this.options = List.copyOf(options);
        this.current = current;
        // Before any search, the shown rows are simply the first MAX_SHOWN options.
        shown = filter(this.options, "");
    }

    public Kind kind() { return kind; }
    public String title() { return title; }
    public String current() { return current; }
    public String query() { return query; }
    public int total() { return options.size(); }
    /** Long lists get a search box. */
    public boolean searchable() { return options.size() > SEARCH_FROM; }

    /** Applies new search text and re-filters the shown rows. */
    public void search(String q) {
        // A null query is stored as "", which means no filter.
        query = q != null ? q : "";
        shown = filter(options, query);
    }

    public List<Option> shown() { return shown; }

    /** Options the cap hides from the current filter (0 = everything rendered). */
    public int hidden() {
        // For example, 200 matches with 80 rows shown gives 120 hidden.
        return Math.max(0, countMatches(options, query) - shown.size());
    }

    public Option at(int index) {
        // The index refers to the filtered, capped rows, not to all options. An out-of-range index
        // gives null.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    /** Case-insensitive label/value filter, capped at {@link #MAX_SHOWN} (no filter → plain cap). */
    static List<Option> filter(List<Option> all, String query) {
        // A whitespace-only query trims to "" and counts as no filter.
        String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        List<Option> out = new ArrayList<>();
        for (Option o : all) {
            if (!q.isEmpty() && !matches(o, q)) continue;
            out.add(o);
            // Filtering stops at the cap instead of scanning the whole list.
            if (out.size() >= MAX_SHOWN) break;
        }
        return out;
    }

    private static int countMatches(List<Option> all, String query) {
        String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        if (q.isEmpty()) return all.size();
        int n = 0;
        for (Option o : all) if (matches(o, q)) n++;
        return n;
    }

    private static boolean matches(Option o, String q) {
        // Search covers label and value; the sub line is never searched.
        return o.label().toLowerCase(Locale.ROOT).contains(q)
                || o.value().toLowerCase(Locale.ROOT).contains(q);
    }
}
