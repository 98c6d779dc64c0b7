package com.draterel.core.kronen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

/**
 * The log filter of the dashboard: narrows a list of bookings by type, by source and by a player's
 * name, and pages the result newest first. Also holds the small time helpers the booking list uses
 * (calendar day, weekday, relative age).
 */
public final class KronenLogFilter {

    /** How many matches a filter application keeps; the rows are sorted newest first, so the rest is older. */
    public static final int MAX_ROWS = 150;

    /** The source text a transfer carries. */
    public static final String TRANSFER = "transfer";

    /** The kind column a tab selects; {@link #ALL} filters nothing by type. */
    public enum Type { ALL, IN, OUT, TRANSFER, ADMIN }

    /**
     * One application's selection. {@code source} is exact and {@code person} a case-insensitive substring
     * of the account name.
     */
    public record Filter(Type type, String source, String person) {

        /** The selection that filters nothing. */
        public static final Filter ALL = new Filter(Type.ALL, null, "");

        /** Whether this selection filters anything at all. */
        public boolean any() {
            // any() needs a non-null person; apply() treats a null person as blank, but this call
            // would fail on one.
            return type != Type.ALL || source != null || !person.isBlank();
        }
    }

    /** One application's answer: the capped rows to list and how many bookings matched before the cap. */
    public record Page(List<JournalEntry> rows, int matched) {}

    private KronenLogFilter() {}

    /** The tab a booking lives in: money in, money out, a transfer, or an admin move. */
    public static Type typeOf(JournalEntry e) {
        // There is no default branch, so every kind must map to a tab here; a new kind needs its
        // own case.
        return switch (e.kind()) {
            case MINT -> Type.IN;
            case BURN -> Type.OUT;
            case TRANSFER -> Type.TRANSFER;
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, MIGRATE -> Type.ADMIN;
        };
    }

    /**
     * The source string of a booking: {@value #TRANSFER} for a transfer, otherwise the toplist key of
     * {@link KronenOverview} in lowercase.
     */
    public static String sourceOf(JournalEntry e) {
        return e.kind() == JournalEntry.Kind.TRANSFER ? TRANSFER : KronenOverview.topKey(e).toLowerCase(Locale.ROOT);
    }

    /** The distinct sources the given bookings mention, sorted. */
    public static List<String> sources(List<JournalEntry> rows) {
        TreeSet<String> set = new TreeSet<>();
        for (JournalEntry e : rows) set.add(sourceOf(e));
        return List.copyOf(set);
    }

    /**
     * Narrows and pages the bookings. The source is matched exactly, the person as a case-insensitive
     * substring of the account name; a blank person matches everyone, an account without a name matches
     * no typed person.
     *
     * @param nameOf resolves account ids to their name; only consulted when a person is typed
     */
    public static Page apply(List<JournalEntry> rows, Filter filter, Function<UUID, String> nameOf) {
        // Strips the person and lowercases it once, so " Ab " matches the name "xABx".
        String person = filter.person() == null ? "" : filter.person().strip().toLowerCase(Locale.ROOT);
        List<JournalEntry> hits = new ArrayList<>();
        for (JournalEntry e : rows) {
            if (filter.type() != Type.ALL && typeOf(e) != filter.type()) continue;
            if (filter.source() != null && !filter.source().equals(sourceOf(e))) continue;
            if (!person.isEmpty()) {
                String name = nameOf.apply(e.account());
                // Both sides are lowercased with Locale.ROOT, so matching does not depend on the
                // server's default locale.
                if (name == null || !name.toLowerCase(Locale.ROOT).contains(person)) continue;
            }
            hits.add(e);
        }
        // time desc, booking desc, id for equal times
        hits.sort(newestFirst());
        int matched = hits.size();
        // matched counts every hit before the cap: 400 hits give 150 rows with matched = 400.
        // copyOf detaches the page from the working list.
        return new Page(List.copyOf(hits.subList(0, Math.min(MAX_ROWS, matched))), matched);
    }

    /** The history order: time desc, booking desc, then id. */
    public static Comparator<JournalEntry> newestFirst() {
        // Booking order breaks ties on equal times, and the id makes the order total, so repeated
        // applications list the same rows in the same order.
        return Comparator.comparingLong(JournalEntry::time).reversed()
                .thenComparing(JournalEntry::booking, Comparator.reverseOrder())
                .thenComparing(JournalEntry::id);
    }

    /** Which local day a booking falls on, relative to now. */
    public enum Day { TODAY, YESTERDAY, OTHER }

    /**
     * Buckets a booking's local day against "now" in the given zone. Calendar days, not 24-hour windows:
     * a booking minutes before midnight is yesterday when read right after midnight.
     */
    public static Day dayOf(long time, long now, ZoneId zone) {
        LocalDate d = Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        if (d.equals(today)) return Day.TODAY;
        // Compares calendar dates in the zone, so a day with a clock change still counts as one
        // day.
        return d.equals(today.minusDays(1)) ? Day.YESTERDAY : Day.OTHER;
    }

    /** The ISO weekday (0 = Monday .. 6 = Sunday) a booking's local day falls on. */
    public static int weekday(long time, ZoneId zone) {
        ZonedDateTime z = Instant.ofEpochMilli(time).atZone(zone);
        // getValue() runs from 1 (Monday) to 7 (Sunday), so subtracting 1 gives 0..6.
        return z.getDayOfWeek().getValue() - 1;
    }

    /** The coarse unit an {@link #ago} reading came out in. */
    public enum Unit { MINUTES, HOURS, DAYS }

    /** A relative time distance in one coarse unit. */
    public record Ago(Unit unit, long value) {}

    /**
     * The relative time: minutes below an hour, then hours below a day, then days. A time after now
     * clamps to one minute rather than going negative.
     */
    public static Ago ago(long then, long now) {
        // Division truncates: 119 s is 1 minute, 150 min is 2 hours, 1439 min is 23 hours and 1440
        // min is 1 day. A future time gives a negative value, which is clamped to 0 here and then
        // to 1 minute below.
        long minutes = Math.max(0L, (now - then) / 60_000L);
        if (minutes < 60) return new Ago(Unit.MINUTES, Math.max(1L, minutes));
        long hours = minutes / 60;
        if (hours < 24) return new Ago(Unit.HOURS, hours);
        return new Ago(Unit.DAYS, hours / 24);
    }
}
