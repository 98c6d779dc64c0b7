package com.draterel.core.kronen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One atomic booking before it is rendered into journal rows. Each leg is one account's side of
 * the booking; {@link #rows} renders one journal row per leg, numbered {@code seq.1}, {@code seq.2}
 * and so on.
 */
record Booking(
        long seq,
        long time,
        JournalEntry.Kind kind,
        List<Booking.Leg> legs,
        String source,
        String reason,
        String admin,
        boolean flagged) {

    /**
     * One account's side of a booking: {@link #counter} is the other account and {@link #delta}
     * this leg's own signed change. {@link #name} and {@link #seen} carry the account's identity,
     * if one was attached.
     */
    record Leg(
            UUID account,
            UUID counter,
            long delta,
            long before,
            long after,
            String migration,
            String name,
            long seen) {

        Leg(final UUID account, final UUID counter, final long delta, final long before,
                final long after, final String migration) {
            // No identity attached: name null and seen 0.
            this(account, counter, delta, before, after, migration, null, 0L);
        }

        /** This leg with its account identity attached; no identity leaves it untouched. */
        Leg describing(final Account a) {
            // A null account returns this same leg instead of a copy.
            return a == null ? this : new Leg(this.account, this.counter, this.delta, this.before,
                    this.after, this.migration, a.name(), a.lastSeen());
        }
    }

    Booking {
        // The copy makes the legs immutable and throws on a null list or a null leg.
        legs = List.copyOf(legs);
    }

    /** Renders this booking into its journal rows, {@code state} set on every row. */
    List<JournalEntry> rows(final JournalEntry.State state) {
        final List<JournalEntry> rows = new ArrayList<>(this.legs.size());
        for (int i = 0; i < this.legs.size(); i++) {
            final Leg leg = this.legs.get(i);
            // Row ids count legs from 1: booking 42 with two legs gives "42.1" and "42.2". Each
            // row shares seq, time, kind, source, reason, admin and flagged, and takes account,
            // counter, delta and after from its leg.
            rows.add(new JournalEntry(
                    this.seq + "." + (i + 1), this.seq, this.time, this.kind, leg.account, leg.counter,
                    leg.delta, leg.after, this.source, this.reason, this.admin, state, this.flagged));
        }
        return rows;
    }
}
