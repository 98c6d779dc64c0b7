package com.draterel.core.kronen;

/**
 * The outcome of an attempted Kronen movement.
 *
 * @param outcome      what happened
 * @param booking      the booking sequence number, or 0 if nothing was booked
 * @param balanceAfter the balance of the sender (or of the affected account) after the movement
 * @param counterAfter the balance of the receiving account, or 0 if not applicable
 * @param limitLeft    transfer volume still available today, or 0 if not applicable
 * @param amount       the amount actually moved
 */
public record BookingResult(BookingResult.Outcome outcome, long booking, long balanceAfter, long counterAfter, long limitLeft, long amount) {

    /** The possible outcomes. */
    public enum Outcome {
        /** The movement was committed. */
        OK,
        /** The Kronen system is not active. */
        NOT_ACTIVE,
        /** The amount was not usable. */
        INVALID_AMOUNT,
        /** The sender cannot cover the amount. */
        INSUFFICIENT,
        /** Sender and counterparty may not be the same account. */
        SAME_ACCOUNT,
        /** Transfers are switched off. */
        TRANSFERS_OFF,
        /** The amount exceeds the largest admitted single transfer. */
        LIMIT_PER_TRANSFER,
        /** The amount exceeds the sender's remaining daily transfer volume. */
        LIMIT_PER_DAY,
        /** A reason was required but not given. */
        REASON_REQUIRED,
        /** The resulting balance would pass the balance limit. */
        BALANCE_LIMIT,
        /** The account was already migrated and will not be migrated a second time. */
        ALREADY_MIGRATED,
        /** The booking could not be committed to storage. */
        STORAGE_ERROR,
        /** The account posted movements too quickly. */
        TOO_FAST
    }

    /** True if the movement was committed. */
    public boolean ok() {
        // This is also true for nothingToBook, where nothing was committed. Only booking == 0
        // tells the two apart.
        return this.outcome == Outcome.OK;
    }

    static BookingResult refused(final Outcome outcome, final long balanceAfter) {
        // booking 0 marks that nothing was booked. counterAfter, limitLeft and amount are 0, so
        // only balanceAfter carries information.
        return new BookingResult(outcome, 0L, balanceAfter, 0L, 0L, 0L);
    }

    /** A transfer-volume refusal: not booked, but still stating how much is left today. */
    static BookingResult limitReached(final long balanceAfter, final long limitLeft) {
        // This is the only refusal that reports limitLeft, so the caller can show how much volume
        // remains today.
        return new BookingResult(Outcome.LIMIT_PER_DAY, 0L, balanceAfter, 0L, limitLeft, 0L);
    }

    static BookingResult nothingToBook(final long balanceAfter) {
        // Outcome OK with booking 0 and amount 0: no error, but no booking seq either.
        return new BookingResult(Outcome.OK, 0L, balanceAfter, 0L, 0L, 0L);
    }
}
