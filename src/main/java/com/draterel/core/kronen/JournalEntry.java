package com.draterel.core.kronen;

import java.util.UUID;

/**
 * One journal entry: one account's line of a booking.
 */
public record JournalEntry(
    String id,
    long booking,
    long time,
    Kind kind,
    UUID account,
    UUID counter,
    long amount,
    long balanceAfter,
    String source,
    String reason,
    String admin,
    State state,
    boolean flagged
) {

    public enum Kind {
        MINT,
        BURN,
        TRANSFER,
        ADMIN_GIVE,
        ADMIN_TAKE,
        ADMIN_SET,
        MIGRATE;

        public boolean isAdmin() {
            return this == ADMIN_GIVE || this == ADMIN_TAKE || this == ADMIN_SET;
        }
    }

    public enum State {
        PENDING,
        APPLIED,
        DONE,
        /** Stamp of a booking that was refused; it does not count. */
        FAILED;

        /** Whether a booking in this state counts: applied or done. */
        public boolean counts() {
            // PENDING and FAILED do not count: a booking counts only once it is applied.
            return this == APPLIED || this == DONE;
        }
    }

    /** The correlation reference: the booking's seq as text. */
    public String correlation() {
        // The seq as decimal text, e.g. seq 42 gives "42".
        return Long.toString(booking);
    }
}
