package com.draterel.core.citizen.viewer;

import com.draterel.core.citizen.CitizenIds;
import com.draterel.core.citizen.NpcViewerEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Pure logic of the NPC viewer: state classification, the per-tab counts, and
 * the filter / search / sort / page pipeline. No world access, so all of it is
 * testable without a Hytale runtime.
 */
public final class ViewerModel {

    /** Rows per page. */
    public static final int ROWS_PER_PAGE = 9;

    private ViewerModel() {}

    /** The five tabs. The NPC tab also lists mod-protected NPCs. */
    public enum Tab {
        ALL("all"),
        NPC("npc"),
        ORPHAN("orphan"),
        MOUNT("mount"),
        WORLD("world");

        private final String id;
        Tab(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * The NPC tab also takes MOD rows, so its tab count includes mod NPCs, while
         * count(entries, NPC) does not.
         */
        public boolean matches(NpcViewerEntry.State s) {
            return switch (this) {
                case ALL -> true;
                case NPC -> s == NpcViewerEntry.State.NPC || s == NpcViewerEntry.State.MOD;
                case ORPHAN -> s == NpcViewerEntry.State.ORPHAN;
                case MOUNT -> s == NpcViewerEntry.State.MOUNT;
                case WORLD -> s == NpcViewerEntry.State.WORLD;
            };
        }

        /**
         * An unknown id falls back to ALL. A null id matches no tab, so it falls back too, without
         * throwing.
         */
        public static Tab parse(String id) {
            for (Tab t : values()) if (t.id.equals(id)) return t;
            return ALL;
        }
    }

    /** The three ways the card grid orders rows. */
    public enum Sort {
        STATE("state"),
        NEAR("near"),
        NAME("name");

        private final String id;
        Sort(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * An unknown or null id falls back to NEAR.
         */
        public static Sort parse(String id) {
            for (Sort s : values()) if (s.id.equals(id)) return s;
            return NEAR;
        }
    }

    /** One card-grid cell. Distance is nullable: rows from another world carry none. */
    public record Row(NpcViewerEntry entry, Double distance) {}

    /** One page of the card grid. {@code page} is 0-based and clamped, {@code from} is 1-based. */
    public record Page(List<Row> rows, int page, int pages, int from, int to, int total) {}

    /** Per-state totals of the NPCs a cleanup keeps. */
    public record Keep(int npcs, int mods, int mounts, int world) {}

    /**
     * Classify one row. A Citizen record wins over everything, a rider wins
     * over the rest, a mod NPC is protected by its own mod, an orphan is an
     * unadopted Citizens role, anything else belongs to the world.
     */
    public static NpcViewerEntry.State classify(boolean registered, boolean mounted,
                                                boolean protectedByMod, boolean citizenRole) {
        // The order of these checks is the precedence. A registered rider is NPC, not MOUNT, and
        // reordering them moves rows between tabs.
        if (registered) return NpcViewerEntry.State.NPC;
        if (mounted) return NpcViewerEntry.State.MOUNT;
        if (protectedByMod) return NpcViewerEntry.State.MOD;
        if (citizenRole) return NpcViewerEntry.State.ORPHAN;
        return NpcViewerEntry.State.WORLD;
    }

    public static Map<Tab, Integer> counts(List<NpcViewerEntry> entries) {
        Map<Tab, Integer> out = new EnumMap<>(Tab.class);
        // Every tab starts at 0, so a lookup never returns null for an empty list.
        for (Tab t : Tab.values()) out.put(t, 0);
        for (var e : entries) {
            // An entry counts toward ALL and toward its own tab, so ALL equals the list size and a
            // MOD entry lands in both ALL and NPC.
            for (Tab t : Tab.values()) if (t.matches(e.state())) out.merge(t, 1, Integer::sum);
        }
        return out;
    }

    /**
     * This is an exact state match. MOD is not folded into NPC here, unlike Tab.NPC.
     */
    public static int count(List<NpcViewerEntry> entries, NpcViewerEntry.State state) {
        int n = 0;
        for (var e : entries) if (e.state() == state) n++;
        return n;
    }

    /**
     * Search over name, role, type, citizen id, rider, original role and nameplate.
     * Case-insensitive substring; a blank query matches everything.
     */
    public static boolean matches(NpcViewerEntry e, String query) {
        if (query == null || query.isBlank()) return true;
        // Only the query is trimmed, not the values, so "  bob " still finds "Bob".
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String v : new String[]{
            e.name(), e.roleName(), e.npcTypeId(), e.citizenId(), e.rider(),
            e.originalRole(), e.nameplate()}) {
            if (v != null && v.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    /**
     * The ordering actually applied: near drops to name when viewing another
     * world, where no distance can be measured.
     */
    public static Sort effectiveSort(Sort sort, boolean otherWorld) {
        return sort == Sort.NEAR && otherWorld ? Sort.NAME : sort;
    }

    public static List<Row> rows(List<NpcViewerEntry> entries, Tab tab, String query, Sort sort,
                                 double[] me, Locale locale) {
        List<Row> out = new java.util.ArrayList<>();
        for (var e : entries) {
            if (!tab.matches(e.state()) || !matches(e, query)) continue;
            // A distance exists only when the viewer's position is known. A null position means
            // another world.
            out.add(new Row(e, me != null ? distance(e, me) : null));
        }
        var collator = Collator.getInstance(locale != null ? locale : Locale.ROOT);
        // SECONDARY strength ignores case but still tells accented letters apart.
        collator.setStrength(Collator.SECONDARY); // case doesn't split names
        Comparator<Row> byName = (a, b) -> collator.compare(
            a.entry().getDisplayName(), b.entry().getDisplayName());
        // A missing position counts as another world, so NEAR becomes NAME.
        Comparator<Row> cmp = switch (effectiveSort(sort, me == null)) {
            // Rows follow the declaration order of NpcViewerEntry.State.
            case STATE -> Comparator.comparingInt((Row r) -> r.entry().state().ordinal())
                .thenComparing(byName);
            case NEAR -> Comparator
                .<Row>comparingDouble(r -> r.distance() != null ? r.distance() : Double.MAX_VALUE)
                .thenComparing(byName);
            case NAME -> byName;
        };
        // The uuid string is the final tie-break, so rows with equal names keep one order across
        // refreshes. Rows without a uuid compare as "" and sort first.
        out.sort(cmp.thenComparing(r -> r.entry().entityUUID() == null ? "" : r.entry().entityUUID().toString()));
        return out;
    }

    /**
     * me must hold at least x, y and z. For example, an entry at (3, 4, 0) seen from the origin is
     * 5.0 away.
     */
    public static double distance(NpcViewerEntry e, double[] me) {
        double dx = e.posX() - me[0], dy = e.posY() - me[1], dz = e.posZ() - me[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Clamp-slice {@code rows} to {@code page} of {@code perPage} rows. */
    public static Page page(List<Row> rows, int page, int perPage) {
        // Ceiling division with at least one page: 19 rows at 9 per page give 3 pages, and 0 rows
        // give 1. perPage must be positive.
        int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
        // An out-of-range page is clamped: page 7 of 3 becomes 2, and -1 becomes 0.
        int p = Math.max(0, Math.min(page, pages - 1));
        int from = p * perPage;
        int to = Math.min(rows.size(), from + perPage);
        // The slice is copied, so later changes to rows don't reach the page.
        var shown = from < to ? List.copyOf(rows.subList(from, to)) : List.<Row>of();
        // from is 1-based for display, and an empty list reports 0 to 0. Page 2 of 19 rows shows
        // 19 to 19.
        return new Page(shown, p, pages, rows.isEmpty() ? 0 : from + 1, to, rows.size());
    }

    /**
     * The page the row with {@code uuid} is on. {@code current} is returned
     * unchanged when there is no uuid or the row is not in the list.
     */
    public static int pageOf(List<Row> rows, UUID uuid, int perPage, int current) {
        if (uuid == null) return current;
        for (int i = 0; i < rows.size(); i++) {
            // Index to 0-based page: index 9 at 9 per page is page 1.
            if (uuid.equals(rows.get(i).entry().entityUUID())) return i / perPage;
        }
        return current;
    }

    /** The entry with the given entity uuid, or null. */
    public static NpcViewerEntry find(List<NpcViewerEntry> entries, UUID uuid) {
        if (uuid == null) return null;
        for (var e : entries) if (uuid.equals(e.entityUUID())) return e;
        return null;
    }

    /** All orphan entries. */
    public static List<NpcViewerEntry> orphans(List<NpcViewerEntry> entries) {
        List<NpcViewerEntry> out = new java.util.ArrayList<>();
        for (var e : entries) if (e.state() == NpcViewerEntry.State.ORPHAN) out.add(e);
        return out;
    }

    /** The entity uuids of the entries, skipping those without one. */
    public static List<UUID> uuids(List<NpcViewerEntry> entries) {
        List<UUID> out = new java.util.ArrayList<>();
        for (var e : entries) if (e.entityUUID() != null) out.add(e.entityUUID());
        return out;
    }

    /** The kept totals: citizen records, mod NPCs, mounts and world NPCs. */
    public static Keep keep(List<NpcViewerEntry> entries) {
        return new Keep(
            count(entries, NpcViewerEntry.State.NPC),
            count(entries, NpcViewerEntry.State.MOD),
            count(entries, NpcViewerEntry.State.MOUNT),
            count(entries, NpcViewerEntry.State.WORLD));
    }

    /** Summon works in our own world only, and never on mounts. */
    public static boolean canSummon(NpcViewerEntry e, boolean sameWorld) {
        return e != null && sameWorld && e.state() != NpcViewerEntry.State.MOUNT;
    }

    /** Orphans and loose world NPCs can be adopted. */
    public static boolean canAdopt(NpcViewerEntry e) {
        return e != null && (e.state() == NpcViewerEntry.State.ORPHAN || e.state() == NpcViewerEntry.State.WORLD);
    }

    /** A uuid arriving as action data: anything malformed is no uuid, no throws. */
    public static UUID uuid(String text) {
        try { return text == null ? null : UUID.fromString(text); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** A citizen id, trimmed, lowercased and bounded to 64 characters. */
    public static String cleanId(String text) {
        if (text == null) return "";
        var t = text.trim().toLowerCase(Locale.ROOT);
        // Truncation happens after trimming. An overlong id is cut, not rejected.
        return t.length() > CitizenIds.MAX_LENGTH ? t.substring(0, CitizenIds.MAX_LENGTH) : t;
    }

    /** Non-numeric input means 0, not an exception. */
    public static int parseInt(String s) {
        // A null input or one with surrounding spaces also gives 0.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }
}
