package com.draterel.core.kronen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The dashboard's evaluation of the journal: money in and out per day over the last week, the top
 * sources on both sides, flagged transfers, the richest accounts and per-account facts.
 *
 * <p>Supply sums exclude transfers: moving money between players neither creates nor removes it.
 * Time is zone-aware, with the zone and "now" passed in.
 */
public final class KronenOverview {

    /** How many local days one summary spans, ending today. */
    public static final int DAYS = 7;

    /** How many entries each toplist keeps. */
    public static final int TOP = 4;

    /** How many of the richest accounts are shown. */
    public static final int RICHEST = 5;

    /** The toplist key of an admin booking. */
    public static final String ADMIN = "admin";

    /** The toplist key of a migration booking. */
    public static final String MIGRATE = "migrate";

    /** How many flags are kept at most. */
    public static final int MAX_FLAGS = 3;

    /**
     * One day of the chart. {@code in} is the sum of positive non-transfer bookings that day, {@code out}
     * the sum of negative ones as a positive amount.
     */
    public record Day(LocalDate date, long in, long out) {}

    /** One toplist entry: the source key with its summed amount. */
    public record Top(String key, long amount) {}

    /** One of the richest accounts and the rounded permille of the total supply it holds. */
    public record Rich(Account account, int permille) {}

    /** What a flag reports. */
    public enum FlagKind {
        /** One received transfer that was flagged or reached the report threshold, within a week. */
        BIG_TRANSFER,
        /** At least ten smaller transfers from at least three senders to one account within 24 hours. */
        MANY_SMALL
    }

    /**
     * One flag. {@code account} is the receiving account; {@code other} is the sender of a
     * {@link FlagKind#BIG_TRANSFER} and {@code null} for {@link FlagKind#MANY_SMALL}. Unused amounts are
     * {@code 0}. {@code time}/{@code booking} point at the newest contributing booking.
     */
    public record Flag(FlagKind kind, UUID account, UUID other, long amount,
            long min, long max, int count, int senders, long time, long booking) {}

    /** The days (oldest first), the in and out sums, both toplists and the flags. */
    public record Summary(List<Day> days, long in, long out, List<Top> topIn, List<Top> topOut,
            List<Flag> flags) {

        /** The flagged accounts, in flag order. */
        public Set<UUID> flagged() {
            Set<UUID> out = new LinkedHashSet<>();
            for (Flag f : this.flags) out.add(f.account());
            return out;
        }

        /** The tallest bar; 0 when nothing was booked. */
        public long max() {
            long m = 0;
            for (Day d : this.days) m = Math.max(m, Math.max(d.in(), d.out()));
            return m;
        }
    }

    /**
     * One account's facts: money in and out and transfers sent and received over the last week, transfers
     * received and their distinct senders over the last 24 hours, and the time of its newest booking
     * ({@code 0} when there is none).
     */
    public record Facts(long in7, long out7, int sent7, int received7, int received24,
            int senders24, long last) {}

    private KronenOverview() {}

    /** How much a booking changes the money supply; transfers change nothing. */
    static long supplyChange(JournalEntry e) {
        // A transfer's two legs cancel out, so neither leg changes the supply.
        return e.kind() == JournalEntry.Kind.TRANSFER ? 0 : e.amount();
    }

    /**
     * The toplist key of one booking: {@value #ADMIN} for admin moves, {@value #MIGRATE} for migrations,
     * otherwise the booking's source, or "?" when it has none.
     */
    static String topKey(JournalEntry e) {
        if (e.kind().isAdmin()) return ADMIN;
        if (e.kind() == JournalEntry.Kind.MIGRATE) return MIGRATE;
        return e.source() == null || e.source().isBlank() ? "?" : e.source();
    }

    /**
     * Buckets the bookings into day bars and the two toplists. Days without bookings stay as empty bars.
     * {@code reportThreshold} is passed on to {@link #flags}.
     */
    public static Summary summarize(List<JournalEntry> rows, long now, ZoneId zone, long reportThreshold) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // DAYS - 1 keeps today inclusive: today minus 6 up to today gives 7 bars.
        LocalDate first = today.minusDays(DAYS - 1L);
        Map<LocalDate, long[]> perDay = new LinkedHashMap<>();
        // Pre-filled in date order, so the bars are oldest first and empty days still get a bar.
        for (int i = 0; i < DAYS; i++) perDay.put(first.plusDays(i), new long[2]);
        Map<String, Long> in = new HashMap<>();
        Map<String, Long> out = new HashMap<>();
        long inSum = 0;
        long outSum = 0;
        for (JournalEntry e : rows) {
            LocalDate day = Instant.ofEpochMilli(e.time()).atZone(zone).toLocalDate();
            long[] bucket = perDay.get(day);
            long change = supplyChange(e);
            // Bookings outside the seven days, transfers and zero amounts add nothing, so the in
            // and out sums cover the chart window only.
            if (bucket == null || change == 0) continue;
            if (change > 0) {
                bucket[0] += change;
                inSum += change;
                in.merge(topKey(e), change, Long::sum);
            } else {
                // Out is kept positive: a change of -30 adds 30.
                bucket[1] -= change;
                outSum -= change;
                out.merge(topKey(e), -change, Long::sum);
            }
        }
        List<Day> days = new ArrayList<>();
        perDay.forEach((d, v) -> days.add(new Day(d, v[0], v[1])));
        return new Summary(List.copyOf(days), inSum, outSum, top(in), top(out),
                flags(rows, now, reportThreshold));
    }

    private static List<Top> top(Map<String, Long> sums) {
        List<Top> list = new ArrayList<>();
        sums.forEach((k, v) -> list.add(new Top(k, v)));
        // Equal amounts are ordered by key, so the toplist does not depend on HashMap iteration
        // order.
        list.sort(Comparator.comparingLong(Top::amount).reversed().thenComparing(Top::key));
        return List.copyOf(list.subList(0, Math.min(TOP, list.size())));
    }

    /**
     * The flags over received transfers: a flagged or large transfer counts for a week, a stream of
     * smaller transfers to one account only within 24 hours. Big transfers come first, newest first,
     * then the streams with the most transfers; at most {@link #MAX_FLAGS} are kept.
     */
    static List<Flag> flags(List<JournalEntry> rows, long now, long reportThreshold) {
        List<Flag> big = new ArrayList<>();
        // 604_800_000 ms is 7 × 24 × 3600 × 1000, one week.
        long weekAgo = now - 604_800_000L;
        long dayAgo = now - KronenKit.MANY_SMALL_WINDOW_MS;
        // per receiving account: the smaller transfers received within 24 hours
        Map<UUID, List<JournalEntry>> received = new HashMap<>();
        for (JournalEntry e : rows) {
            if (e.kind() != JournalEntry.Kind.TRANSFER) continue;
            // A flagged transfer is always big. A threshold of 0 or less turns off the amount
            // test. A big transfer never joins the stream of smaller ones.
            boolean bigOne = e.flagged()
                    || reportThreshold > 0 && Math.abs(e.amount()) >= reportThreshold;
            // Only the receiving leg (positive amount) is flagged, so the sender's negative leg
            // does not flag the same transfer again.
            if (e.amount() > 0 && bigOne && e.time() >= weekAgo) {
                big.add(new Flag(FlagKind.BIG_TRANSFER, e.account(), e.counter(),
                        e.amount(), e.amount(), e.amount(), 1, 1, e.time(), e.booking()));
            }
            if (e.amount() > 0 && !bigOne && e.time() >= dayAgo) {
                received.computeIfAbsent(e.account(), k -> new ArrayList<>()).add(e);
            }
        }
        big.sort(Comparator.comparingLong(Flag::time).reversed().thenComparing(Flag::booking, Comparator.reverseOrder()));
        List<Flag> many = new ArrayList<>();
        received.forEach((account, list) -> {
            Set<UUID> senders = new HashSet<>();
            // Every list holds at least one entry, so the MAX_VALUE start is always replaced. The
            // max can start at 0 because only positive amounts are collected.
            long min = Long.MAX_VALUE;
            long max = 0;
            long last = 0;
            long booking = 0;
            for (JournalEntry entry : list) {
                senders.add(entry.counter());
                min = Math.min(min, entry.amount());
                max = Math.max(max, entry.amount());
                // With >=, the last of several entries with equal times supplies the booking
                // number.
                if (entry.time() >= last) {
                    last = entry.time();
                    booking = entry.booking();
                }
            }
            if (list.size() >= KronenKit.MANY_SMALL_COUNT && senders.size() >= KronenKit.MANY_SMALL_SENDERS) {
                many.add(new Flag(FlagKind.MANY_SMALL, account, null, 0, min, max,
                        list.size(), senders.size(), last, booking));
            }
        });
        // most transfers first, then newest
        many.sort(Comparator.comparingInt(Flag::count).reversed().thenComparing(Flag::time, Comparator.reverseOrder()));
        List<Flag> all = new ArrayList<>(big);
        all.addAll(many);
        // Big transfers come first, so three of them within the week leave no room for any stream.
        return List.copyOf(all.subList(0, Math.min(MAX_FLAGS, all.size())));
    }

    /**
     * The richest accounts with a positive balance, at most {@code limit}, each with the rounded
     * permille of the summed balances it holds.
     */
    public static List<Rich> richest(List<Account> accounts, int limit) {
        long total = 0;
        // The total includes negative balances. With balances 600, 400 and -100, the total is 900
        // and the 600 account shows 667.
        for (Account a : accounts) total += a.balance();
        List<Account> sorted = new ArrayList<>();
        for (Account a : accounts) if (a.balance() > 0) sorted.add(a);
        sorted.sort(byBalance());
        List<Rich> out = new ArrayList<>();
        for (Account a : sorted.subList(0, Math.min(limit, sorted.size()))) {
            // Computed in double to avoid long overflow, then rounded: 1 of 3000 gives 0.33, which
            // rounds to 0. A total of zero or less gives 0.
            int permille = total <= 0 ? 0 : (int) Math.round(a.balance() * 1000d / total);
            out.add(new Rich(a, permille));
        }
        return out;
    }

    /** Balance desc, then name (unnamed as empty) case-insensitive, then id. */
    public static Comparator<Account> byBalance() {
        return Comparator.comparingLong(Account::balance).reversed()
                .thenComparing(a -> a.name() == null ? "" : a.name(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Account::id);
    }

    /** One account's facts, derived from the given bookings. */
    public static Facts facts(UUID account, List<JournalEntry> rows, long now) {
        long weekAgo = now - 604_800_000L;
        // 86_400_000 ms is 24 hours.
        long dayAgo = now - 86_400_000L;
        long in = 0;
        long out = 0;
        int sent = 0;
        int received = 0;
        int received24 = 0;
        Set<UUID> senders = new HashSet<>();
        long last = 0;
        for (JournalEntry e : rows) {
            if (!account.equals(e.account())) continue;
            // The newest time looks at all entries, including those older than a week.
            last = Math.max(last, e.time());
            if (e.time() < weekAgo) continue;
            // Unlike the summary, in and out include transfers. A zero amount adds nothing to out.
            if (e.amount() > 0) in += e.amount(); else out -= e.amount();
            if (e.kind() == JournalEntry.Kind.TRANSFER) {
                if (e.amount() < 0) {
                    sent++;
                } else {
                    received++;
                    if (e.time() >= dayAgo) {
                        received24++;
                        senders.add(e.counter());
                    }
                }
            }
        }
        return new Facts(in, out, sent, received, received24, senders.size(), last);
    }
}
