package com.draterel.core.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Pure discovery model for the admin hub — no Hytale runtime types in the records, so the
 * filter/sort/dedupe logic is JVM-testable.
 *
 * <p>Tiles derive from the loaded mod set and the entries each module registered, so there is
 * no hand-kept list.</p>
 */
public final class HubModel {

    /** Hub tab. {@code MODS} is the default landing; {@code HEALTH} is the server dashboard. */
    public enum Tab {
        /**
         * Ids are matched case-insensitively by parse; renaming one sends older button values to
         * MODS.
         */
        MODS("mods"),
        HEALTH("health"),
        /** Translation files loaded by the server. */
        LANG("lang");

        private final String id;

        Tab(String id) { this.id = id; }

        /** Stable id used in button values and localization keys. */
        public String id() { return id; }

        /** Parse a button value; anything unrecognized lands on the default tab. */
        public static Tab parse(String id) {
            // A null or unknown id matches nothing and lands on MODS.
            for (Tab t : values()) if (t.id.equalsIgnoreCase(id)) return t;
            return MODS;
        }
    }

    /** Tab filter. */
    public enum Filter {
        ALL("all"),
        WINDOW("window"),
        CONFIG("config");

        private final String id;

        Filter(String id) { this.id = id; }

        /** Stable id used in button values and localization keys. */
        public String id() { return id; }

        /** Parse a button value; anything unrecognized falls back to {@link #ALL}. */
        public static Filter parse(String id) {
            // A null or unknown id matches nothing and falls back to ALL.
            for (Filter f : values()) if (f.id.equalsIgnoreCase(id)) return f;
            return ALL;
        }
    }

    /** What kind of tile a module gets. */
    public enum Kind { CORE_TOOL, WINDOW, CONFIG }

    /** Tiles per home-screen row. */
    public static final int TILES_PER_ROW = 5;

    /**
     * KS_GROUP also identifies the core plugin in isCore.
     */
    static final String KS_GROUP = "draterel";
    static final String KS_AUTHOR = "ExampleDeveloper";

    private HubModel() {}

    /** A loaded plugin, reduced to what discovery needs. */
    public record PluginInfo(String group, String name, String version, String description,
                             List<String> authors, boolean enabled, String dataDir,
                             ClassLoader loader) {
        /** Stable canonical "group:name" id. */
        public String id() { return group + ":" + name; }
    }

    /** An admin entry registered by a module (what a click opens). */
    public record EntryInfo(String id, String name, String description, boolean hasOpener,
                            /** Loaders of the plugins that contributed this entry. */
                            Set<ClassLoader> loaders) {}

    /** One tile on the home screen; the resolved fields are plain strings so the view stays dumb. */
    public record Tile(String key, Kind kind, String modKey, String fallbackName, String fallbackDesc,
                       String version, String entryId, String folder,
                       /** Marks a tile that needs attention. */
                       boolean warn) {
        /** True when a click opens something (has a window). */
        public boolean hasWindow() { return kind != Kind.CONFIG; }
    }

    /** Per-filter tile counts. */
    public record Counts(int all, int window, int config) {}

    /** True for first-party plugins: by group, by com.draterel.* group, or by author. */
    public static boolean isKsPlugin(PluginInfo p) {
        if (p == null) return false;
        // A missing group becomes empty and can only match through the author check.
        String group = p.group() == null ? "" : p.group().trim();
        // Either the exact group or any group beginning with com.draterel, such as
        // com.draterel.pets, counts.
        if (group.equalsIgnoreCase(KS_GROUP) || group.toLowerCase(Locale.ROOT).startsWith("com.draterel")) return true;
        if (p.authors() != null) {
            for (String a : p.authors()) {
                // Authors are trimmed and compared ignoring case; null entries are skipped.
                if (a != null && a.trim().equalsIgnoreCase(KS_AUTHOR)) return true;
            }
        }
        return false;
    }

    /** The core plugin itself — opens the hub, so it is not a hub tile. */
    public static boolean isCore(PluginInfo p) {
        // Core must have exactly the KS_GROUP group, so a com.draterel group named core is not
        // treated as core.
        return p != null && KS_GROUP.equalsIgnoreCase(p.group()) && "core".equalsIgnoreCase(p.name());
    }

    /** Active first-party mods (excluding core), deduped by id, in discovery order. */
    public static List<PluginInfo> activeKsMods(List<PluginInfo> plugins) {
        Map<String, PluginInfo> byId = new LinkedHashMap<>();
        for (PluginInfo p : plugins) {
            if (p == null || !p.enabled() || !isKsPlugin(p) || isCore(p)) continue;
            // The first plugin wins on ids that differ only in case, such as "Draterel:Pets" and
            // "draterel:pets".
            byId.putIfAbsent(p.id().toLowerCase(Locale.ROOT), p);
        }
        return new ArrayList<>(byId.values());
    }

    /** Active-mod count, core included when active. */
    public static int activeKsCount(List<PluginInfo> plugins) {
        int n = activeKsMods(plugins).size();
        // Core adds one at most, even if it is listed more than once.
        for (PluginInfo p : plugins) if (p != null && p.enabled() && isCore(p)) return n + 1;
        return n;
    }

    /**
     * The entry a module registered — matched by owning plugin {@link ClassLoader} first, then by
     * normalized name. {@code used} hands out each entry once.
     */
    public static EntryInfo entryFor(PluginInfo plugin, List<EntryInfo> entries, Set<String> used) {
        // The loader match runs across all entries before any name match, so an entry owned by the
        // plugin beats a look-alike name.
        if (plugin.loader() != null) {
            for (EntryInfo e : entries) {
                if (used.contains(e.id()) || e.loaders() == null) continue;
                if (e.loaders().contains(plugin.loader())) { used.add(e.id()); return e; }
            }
        }
        String name = normalize(plugin.name());
        for (EntryInfo e : entries) {
            if (used.contains(e.id())) continue;
            // An empty normalized name never matches. "pet-leveling" matches an entry with id
            // "PetLeveling".
            if (!name.isEmpty() && name.equals(normalize(e.id()))) { used.add(e.id()); return e; }
        }
        return null;
    }

    /** One tile per active first-party mod, resolved against its registered entry. */
    public static List<Tile> modTiles(List<PluginInfo> plugins, List<EntryInfo> entries) {
        List<Tile> tiles = new ArrayList<>();
        // One shared set means an entry claimed by an earlier mod is never given to a later one;
        // discovery order decides who gets it.
        Set<String> used = new HashSet<>();
        for (PluginInfo p : activeKsMods(plugins)) {
            EntryInfo entry = entryFor(p, entries, used);
            // Without an entry, or with an entry that has no opener, the tile is CONFIG.
            boolean window = entry != null && entry.hasOpener();
            String fallbackName = (entry != null && notBlank(entry.name()))
                    ? stripAdminSuffix(entry.name()) : prettify(p.name());
            String fallbackDesc = (entry != null && notBlank(entry.description()))
                    ? entry.description() : (p.description() != null ? p.description() : "");
            // modKey is the normalized plugin name ("pet-leveling" → "petleveling"); warn is
            // always false for mod tiles.
            tiles.add(new Tile("mod:" + p.id(), window ? Kind.WINDOW : Kind.CONFIG,
                    normalize(p.name()), fallbackName, fallbackDesc, p.version(),
                    entry != null ? entry.id() : null, p.dataDir(), false));
        }
        return tiles;
    }

    /** Sort tiles by display name, case-insensitive. */
    public static List<Tile> sortByName(List<Tile> tiles, Function<Tile, String> name) {
        List<Tile> sorted = new ArrayList<>(tiles);
        // List.sort is stable, so tiles with equal names keep their input order; a null name sorts
        // as empty.
        sorted.sort(Comparator.comparing(t -> safe(name.apply(t)).toLowerCase(Locale.ROOT)));
        return sorted;
    }

    /** True when {@code t} passes {@code filter}. */
    public static boolean matches(Tile t, Filter filter) {
        return switch (filter) {
            case ALL -> true;
            case WINDOW -> t.hasWindow();
            case CONFIG -> !t.hasWindow();
        };
    }

    /** {@code tiles} passed through {@code filter} and a ci-substring {@code query} on the name. */
    public static List<Tile> filter(List<Tile> tiles, Filter filter, String query, Function<Tile, String> name) {
        // A null or blank query applies only the kind filter.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Tile> out = new ArrayList<>();
        for (Tile t : tiles) {
            if (!matches(t, filter)) continue;
            // The query may hit either the display name or the fallback name.
            if (!q.isEmpty() && !safe(name.apply(t)).toLowerCase(Locale.ROOT).contains(q)
                    && !safe(t.fallbackName()).toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(t);
        }
        return out;
    }

    /** Counts tiles with and without a window. */
    public static Counts counts(Collection<Tile> tiles) {
        int window = 0;
        int config = 0;
        for (Tile t : tiles) {
            if (t.hasWindow()) window++;
            else config++;
        }
        // all always equals window + config.
        return new Counts(window + config, window, config);
    }

    /** {@code items} grouped {@code perRow} (a trailing short row keeps the rest). */
    public static <T> List<List<T>> rows(List<T> items, int perRow) {
        List<List<T>> rows = new ArrayList<>();
        // perRow must be positive. With 7 items and perRow 5 the result is [5 items, 2 items]; no
        // items give no rows. Each row is a copy, detached from items.
        for (int i = 0; i < items.size(); i += perRow) {
            rows.add(new ArrayList<>(items.subList(i, Math.min(items.size(), i + perRow))));
        }
        return rows;
    }

    /** Content signature for the core/mods tiles: key, warn flag and kind of every tile. */
    public static String signature(List<Tile> core, List<Tile> mods) {
        StringBuilder sb = new StringBuilder();
        // A WINDOW tile "mod:draterel:pets" without a warning gives "mod:draterel:pets.1|".
        // Reordering Kind changes every signature.
        for (Tile t : core) sb.append(t.key()).append(t.warn() ? '!' : '.').append(t.kind().ordinal()).append('|');
        // The separator makes moving a tile between the core and mods lists change the signature.
        sb.append('#');
        for (Tile t : mods) sb.append(t.key()).append(t.warn() ? '!' : '.').append(t.kind().ordinal()).append('|');
        return sb.toString();
    }

    /** Lowercase alphanumerics only. */
    public static String normalize(String s) {
        // Null becomes empty, which entryFor never matches.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            // Only ASCII letters and digits remain, so "Store_Core" becomes "storecore" and
            // accented letters are dropped.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /** "pet-leveling" / "store_core" → "Pet Leveling" / "Store Core". */
    public static String prettify(String name) {
        if (name == null || name.isBlank()) return "";
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : name.trim().toCharArray()) {
            if (c == '-' || c == '_' || c == ' ') {
                // Runs of separators become one space, and leading separators add none, so "a--b"
                // becomes "A B". Only the first letter of each word is changed.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return sb.toString().trim();
    }

    /** Strip a trailing " Admin" from a registered entry name. */
    static String stripAdminSuffix(String name) {
        String n = name.trim();
        // "Pets Admin" becomes "Pets"; a bare "Admin" has no leading space and is kept.
        if (n.toLowerCase(Locale.ROOT).endsWith(" admin") && n.length() > 6) {
            return n.substring(0, n.length() - 6).trim();
        }
        return n;
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }

    private static String safe(String s) { return s == null ? "" : s; }
}
