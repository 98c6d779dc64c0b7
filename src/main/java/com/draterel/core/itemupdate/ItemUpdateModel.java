package com.draterel.core.itemupdate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure presentation model for the item-update window — no Hytale types, so it is
 * testable standalone. {@link ItemUpdateService} scans the inventory into {@link Entry}
 * rows and updated items into {@link Done} rows; {@link #build} turns those plus the
 * active filter into a {@link View} that {@link ItemUpdateView} renders.
 */
public final class ItemUpdateModel {

    public static final int BAR_WIDTH = 130;

    private ItemUpdateModel() {
    }

    // ── Columns ──────────────────────────────────────────────────────────────────

    /**
     * Which inventory columns a row may occupy; the filter pills cover every value.
     * {@link #OTHER} groups the tools and utility columns.
     */
    public enum Filter {
        ALL("all"),
        HOTBAR("hotbar"),
        STORAGE("storage"),
        ARMOR("armor"),
        BACKPACK("backpack"),
        OTHER("other");

        private final String id;

        Filter(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * ALL also matches unknown and null sections. OTHER needs its own case because no section
         * is named "other".
         */
        public boolean matches(String section) {
            return switch (this) {
                case ALL -> true;
                case OTHER -> "tools".equals(section) || "utility".equals(section);
                default -> id.equals(section);
            };
        }

        /**
         * Matching ignores case. A null or unknown id falls back to ALL, so bad event data never
         * fails the page.
         */
        public static Filter parse(String id) {
            if (id != null) {
                for (Filter filter : values()) {
                    if (filter.id.equalsIgnoreCase(id)) {
                        return filter;
                    }
                }
            }
            return ALL;
        }
    }

    /** Section order — drives row ordering. */
    public static final List<String> SECTIONS =
            List.of("hotbar", "storage", "armor", "tools", "utility", "backpack");

    /** Armor slot names by slot index. */
    private static final List<String> ARMOR_SLOTS = List.of("head", "chest", "hands", "legs");

    /** Float slack when comparing durabilities. */
    private static final double EPSILON = 0.001;

    // ── Data ─────────────────────────────────────────────────────────────────────

    /**
     * One item in the inventory, as read by {@code ItemUpdateService.scan}.
     *
     * @param section            inventory column (see {@link #SECTIONS})
     * @param slot               slot index within that column
     * @param itemId             the item's asset id
     * @param translationKey     the item's display-name translation key
     * @param durability         current durability value
     * @param maxDurability      the max durability the stack carries
     * @param assetMaxDurability the asset's current max durability
     * @param outdated           whether the stack needs an update
     */
    public record Entry(String section,
                        int slot,
                        String itemId,
                        String translationKey,
                        double durability,
                        double maxDurability,
                        double assetMaxDurability,
                        boolean outdated) {

        /** Stable selector / event-data identity of this slot. */
        public String ref() {
            // The item id is part of the identity, so a slot that now holds a different item no
            // longer matches an older ref.
            return ItemUpdateModel.ref(section, slot, itemId);
        }

        public double durabilityAfter() {
            return ItemUpdateModel.durabilityAfterUpdate(durability, maxDurability, assetMaxDurability);
        }

        /** {@code true} when the update cuts the current durability down to the new max. */
        public boolean clamped() {
            // Only outdated entries are ever flagged; a current entry reports false even if its
            // numbers would clamp.
            return outdated && ItemUpdateModel.willClamp(durability, maxDurability, assetMaxDurability);
        }
    }

    /**
     * One slot brought up to date in this session. Carries its own column so the row
     * keeps its place in the list.
     *
     * @param durability    durability after the update (see {@link #durabilityAfterUpdate})
     * @param maxDurability the new max durability
     */
    public record Done(String section,
                       int slot,
                       String itemId,
                       String translationKey,
                       double durability,
                       double maxDurability) {

        public String ref() {
            return ItemUpdateModel.ref(section, slot, itemId);
        }
    }

    /** How a row is rendered. */
    public enum Kind {
        /** Outdated, not touched this session. */
        OUTDATED,
        /** Updated this session. */
        DONE,
        /** Already current. */
        CURRENT
    }

    /**
     * One rendered row.
     *
     * @param durability    displayed durability ({@code 0} for {@code DONE} rows)
     * @param newDurability displayed "after" durability
     * @param newMax        displayed new capacity
     */
    public record Row(Kind kind,
                      String ref,
                      String section,
                      int slot,
                      String itemId,
                      String translationKey,
                      double durability,
                      double maxDurability,
                      double newDurability,
                      double newMax,
                      boolean clamped) {
    }

    /**
     * One header filter pill.
     *
     * @param outdated outdated count for the pill's scope (rendered as {@code 3 / 36})
     * @param total    total items in scope, including already-current ones
     * @param visible  {@code false} only for an empty, unselected {@link Filter#OTHER} pill
     */
    public record Pill(Filter filter, int outdated, int total, boolean visible) {

        /** The pill's count text: {@code "3 / 36"} when something is outdated, else the total. */
        public String countText() {
            return outdated > 0 ? outdated + " / " + total : String.valueOf(total);
        }
    }

    /**
     * Everything the page needs to render, computed from a single scan.
     *
     * @param outdatedRows  outdated + done rows for the active filter, in section order
     * @param currentRows   already-current rows for the active filter
     * @param pills         counters for all six pills
     * @param outdatedTotal outdated items across the whole inventory
     * @param scannedTotal  items across the whole inventory
     */
    public record View(Filter filter,
                       List<Row> outdatedRows,
                       List<Row> currentRows,
                       List<Pill> pills,
                       int outdatedTotal,
                       int scannedTotal) {

        /** Rows that still offer an update — outdated rows not yet done. */
        public int updatableShown() {
            int count = 0;
            for (Row row : outdatedRows) {
                if (row.kind() == Kind.OUTDATED) {
                    count++;
                }
            }
            return count;
        }
    }

    // ── View building ────────────────────────────────────────────────────────────

    public static View build(List<Entry> entries, List<Done> done, Filter filter) {
        // Null inputs are treated as ALL and as empty lists.
        Filter active = filter != null ? filter : Filter.ALL;
        List<Entry> scanned = entries != null ? entries : List.of();
        List<Done> updated = done != null ? done : List.of();

        Set<String> doneRefs = new HashSet<>();
        for (Done d : updated) {
            doneRefs.add(d.ref());
        }

        List<Row> outdated = new ArrayList<>();
        List<Row> current = new ArrayList<>();
        int outdatedTotal = 0;
        for (Entry entry : scanned) {
            // This is counted before the filter check, so the total covers the whole inventory and
            // not just the shown rows.
            if (entry.outdated()) {
                outdatedTotal++;
            }
            if (!active.matches(entry.section())) {
                continue;
            }
            if (entry.outdated()) {
                outdated.add(new Row(Kind.OUTDATED, entry.ref(), entry.section(), entry.slot(),
                        entry.itemId(), entry.translationKey(), entry.durability(),
                        entry.maxDurability(), entry.durabilityAfter(), entry.assetMaxDurability(),
                        entry.clamped()));
            } else if (!doneRefs.contains(entry.ref())) {
                // Already updated this session → lives in the outdated list as a DONE row below.
                current.add(new Row(Kind.CURRENT, entry.ref(), entry.section(), entry.slot(),
                        entry.itemId(), entry.translationKey(), entry.durability(),
                        entry.maxDurability(), entry.durability(), entry.maxDurability(), false));
            }
        }
        // DONE rows are no longer outdated — re-add them under their section.
        for (Done d : updated) {
            if (!active.matches(d.section())) {
                continue;
            }
            outdated.add(new Row(Kind.DONE, d.ref(), d.section(), d.slot(), d.itemId(),
                    d.translationKey(), 0, 0, d.durability(), d.maxDurability(), false));
        }

        // List.sort is stable. When a DONE and an OUTDATED row share a section and slot, the
        // OUTDATED row stays first because it was added first.
        Comparator<Row> order = Comparator.comparingInt((Row r) -> sectionIndex(r.section()))
                .thenComparingInt(Row::slot);
        outdated.sort(order);
        current.sort(order);

        // Pills are built from every scanned entry whatever the filter, so switching filters
        // leaves the counts unchanged.
        return new View(active, List.copyOf(outdated), List.copyOf(current),
                pills(scanned, active), outdatedTotal, scanned.size());
    }

    private static List<Pill> pills(List<Entry> entries, Filter selected) {
        List<Pill> pills = new ArrayList<>();
        for (Filter filter : Filter.values()) {
            int total = 0;
            int outdated = 0;
            for (Entry entry : entries) {
                if (!filter.matches(entry.section())) {
                    continue;
                }
                total++;
                if (entry.outdated()) {
                    outdated++;
                }
            }
            // OTHER is hidden only when it is both empty and unselected, so a selected pill never
            // vanishes from under the player.
            boolean visible = filter != Filter.OTHER || total > 0 || filter == selected;
            pills.add(new Pill(filter, outdated, total, visible));
        }
        return List.copyOf(pills);
    }

    /** Position in {@link #SECTIONS}; unknown sections sort last. */
    public static int sectionIndex(String section) {
        // Unknown sections get index 6, which is the list size, and sort after all known ones.
        int index = SECTIONS.indexOf(section);
        return index >= 0 ? index : SECTIONS.size();
    }

    // ── Pure helpers ─────────────────────────────────────────────────────────────

    /**
     * Durability after the update: capped at the new max. {@code 0} when the new max is
     * not positive, the full new max when the stack had no positive max.
     */
    public static double durabilityAfterUpdate(double durability, double oldMax, double newMax) {
        // Example: durability 312, old max 400, new max 250 gives 250. Durability 100 gives 100.
        // With old max 0 the result is the full 250.
        if (newMax <= 0) {
            return 0;
        }
        if (oldMax <= 0) {
            return newMax;
        }
        return Math.min(durability, newMax);
    }

    /** {@code true} when the current durability exceeds the new max and gets cut down. */
    public static boolean willClamp(double durability, double oldMax, double newMax) {
        // The epsilon keeps float noise from flagging a clamp. For example, 250.0005 against a new
        // max of 250 is not flagged, though durabilityAfterUpdate still cuts it to 250.
        return oldMax > 0 && newMax > 0 && durability > newMax + EPSILON;
    }

    /**
     * Filled width in pixels for a bar of {@code width} track pixels. Zero maxes and
     * zero/negative values draw an empty bar; any positive value keeps a visible sliver.
     */
    public static int fillWidth(double value, double max, int width) {
        if (max <= 0 || value <= 0 || width <= 0) {
            return 0;
        }
        // The ratio is capped at 1.0. Example: 312 of 400 over 130 px gives 101.4, which rounds to
        // 101. Also, 1 of 1000 rounds to 0 and is lifted to 1 so the value stays visible.
        int filled = (int) Math.round(Math.min(1.0, value / max) * width);
        return Math.max(1, Math.min(width, filled));
    }

    /** Whole-number display: {@code 312} not {@code 312.0}. */
    public static String fmt(double value) {
        // Math.round rounds half up, so 2.5 shows "3" and -2.5 shows "-2".
        return String.valueOf(Math.round(value));
    }

    /**
     * Where one inventory row sits.
     *
     * @param key      translation key kind: {@code hotbar/storage/armor/armor_slot/tools/utility/backpack}
     * @param number   1-based slot number, {@code 0} where the kind shows none
     * @param armorKey "head"/"chest"/"hands"/"legs" for known armor slots, else {@code null}
     */
    public record Place(String key, int number, String armorKey) {
    }

    public static Place place(String section, int slot) {
        // A null or unrecognised section is shown as storage. Storage and backpack carry no slot
        // number.
        return switch (section == null ? "" : section) {
            case "hotbar" -> new Place("hotbar", slot + 1, null);
            // Armor slots 0-3 get a name; slot 4, for example, becomes "armor_slot" number 5.
            case "armor" -> slot >= 0 && slot < ARMOR_SLOTS.size()
                    ? new Place("armor", 0, ARMOR_SLOTS.get(slot))
                    : new Place("armor_slot", slot + 1, null);
            case "tools" -> new Place("tools", slot + 1, null);
            case "utility" -> new Place("utility", slot + 1, null);
            case "backpack" -> new Place("backpack", 0, null);
            default -> new Place("storage", 0, null);
        };
    }

    /** Serialized row identity carried by per-row UPDATE events — {@code "section:slot:itemId"}. */
    public static String ref(String section, int slot, String itemId) {
        // The section and slot never contain ':', so parseRef's split into at most 3 parts keeps
        // any ':' inside the item id intact.
        return section + ":" + slot + ":" + itemId;
    }

    /**
     * A parsed row identity. The slot is range-checked to fit a short, since it comes
     * from client-controlled event data.
     */
    public record Ref(String section, short slot, String itemId) {
    }

    /** Parses {@link #ref} — {@code null} on anything malformed. */
    public static Ref parseRef(String ref) {
        if (ref == null) {
            return null;
        }
        String[] parts = ref.split(":", 3);
        // The section must be one of SECTIONS, so a ref cannot name a column this model does not
        // know.
        if (parts.length != 3 || !SECTIONS.contains(parts[0]) || parts[2].isEmpty()) {
            return null;
        }
        try {
            // parseInt accepts a leading '+'. Negative values are rejected below.
            int slot = Integer.parseInt(parts[1]);
            // The range 0..32767 makes the cast to short below lossless.
            if (slot < 0 || slot > Short.MAX_VALUE) {
                return null;
            }
            return new Ref(parts[0], (short) slot, parts[2]);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    // ── Layout measurement ───────────────────────────────────────────────────────

    /** Approximate rendered width of {@code text} at {@code pxPerChar} pixels per character. */
    static int textWidth(String text, double pxPerChar) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // The length is measured after upper-casing because it can change; for example, "ß"
        // becomes "SS".
        return (int) Math.ceil(text.toUpperCase(Locale.ROOT).length() * pxPerChar);
    }

    /** Width of one header pill: fixed padding + label + count. */
    public static int pillWidth(String label, String count) {
        // Example: label "ALL" and count "3 / 36" give 26 + ceil(25.2) + ceil(40.8) = 26 + 26 + 41
        // = 93.
        return 14 + 9 + 3 + textWidth(label, 8.4) + textWidth(count, 6.8);
    }

    /** Width of a status chip: padding 8 each side + text, floored at the shortest chip. */
    public static int chipWidth(String text) {
        // Example: "OK" measures 16 + 15 = 31 and is raised to 48, while a 5-character text
        // measures 16 + 37 = 53.
        return Math.max(48, 16 + textWidth(text, 7.4));
    }

    /** Width of an item-name head: text + its 4px padding. */
    public static int headWidth(String text) {
        // An empty or null text still yields 4.
        return 4 + textWidth(text, 9.8);
    }
}
