package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The booking logic of the admin window, kept apart from the screen: turning a filled field into an
 * amount, and deciding whether a booking makes sense at all.
 */
public final class KronenAdminForms {

    /** What an account booking does to the balance. */
    public enum Adjust { GIVE, TAKE, SET }

    /** Hard ceiling on a typed reason. */
    public static final int MAX_REASON = 80;

    /** Why a booking was not valid, as far as the dialog needs to tell the player. */
    public enum Problem { AMOUNT, REASON, TOO_MUCH, NOTHING }

    /** Everything the dialog needs to decide the Go button, computed in one place. */
    public record AdjustPreview(long amount, long after, boolean reasonOk, boolean capped, Problem problem) {
        /**
         * Valid only when every check passed. problem names the first failing one.
         */
        public boolean ready() {
            return problem == null;
        }
    }

    private KronenAdminForms() {
    }

    /**
     * Interprets the dialog for one booking: parsed amount, the balance that would result, and
     * whether a reason was given.
     *
     * @param balance the account's current balance in the smallest unit
     */
    public static AdjustPreview adjust(Adjust kind, String amountText, String reasonText,
                                       long balance, String grouping, int decimals) {
        // A blank field and any negative parse result both become -1, the single "no amount"
        // value.
        long amount = amountText == null || amountText.isBlank() ? -1 : Money.parse(amountText, grouping);
        if (amount < 0) {
            amount = -1;
        } else {
            // Rounds the amount to the configured number of decimals.
            amount = Money.roundTo(amount, decimals);
        }
        boolean reason = reason(reasonText) != null;
        // Zero is allowed only where it is the point: to reset a balance deliberately (SET). Giving
        // zero gives nothing, taking zero takes nothing, and would only add an empty line to the log.
        boolean amountOk = kind == Adjust.SET ? amount >= 0 && amount <= Money.MAX : amount > 0;
        long after = balance;
        boolean capped = false;
        Problem problem = null;
        if (!amountOk) {
            problem = Problem.AMOUNT;
        } else {
            switch (kind) {
                case GIVE -> {
                    // A negative result from addWithinLimit is treated as going past the ceiling.
                    // The shown balance stays unchanged.
                    after = Money.addWithinLimit(balance, amount);
                    if (after < 0) {
                        after = balance;
                        problem = Problem.TOO_MUCH;
                    }
                }
                case TAKE -> {
                    // A take beyond the balance is flagged as capped and leaves zero.
                    capped = amount > balance;
                    after = Math.max(0, balance - amount);
                    // An empty or negative balance has nothing to take, whatever the amount.
                    if (balance <= 0) {
                        problem = Problem.NOTHING;
                    }
                }
                case SET -> {
                    after = amount;
                    if (amount == balance) {
                        // Setting unchanged would book a line with a delta of zero.
                        problem = Problem.NOTHING;
                    }
                }
            }
        }
        // A missing reason is reported only when the amount itself is fine, so amount errors come
        // first.
        if (problem == null && !reason) {
            problem = Problem.REASON;
        }
        return new AdjustPreview(amount, after, reason, capped, problem);
    }

    /** The reason as it goes into the books: stripped and cut to {@link #MAX_REASON}; null means absent. */
    public static String reason(String text) {
        if (text == null) {
            return null;
        }
        String r = text.strip();
        if (r.isEmpty()) {
            return null;
        }
        // Stripped again after the cut, so a reason cut at a space does not end in whitespace.
        return r.length() > MAX_REASON ? r.substring(0, MAX_REASON).strip() : r;
    }

    /**
     * The conversion factor from the two values of the move dialog, rounded to six places. Returns
     * null when either is missing or not positive.
     */
    public static BigDecimal rate(String fromText, String toText, String grouping) {
        long from = fromText == null || fromText.isBlank() ? -1 : Money.parse(fromText, grouping);
        long to = toText == null || toText.isBlank() ? -1 : Money.parse(toText, grouping);
        if (from <= 0 || to <= 0) {
            return null;
        }
        // Both fields are parsed the same way, so their common scale cancels. For example, from 2
        // to 3 gives 1.5, and from 3 to 1 gives 0.333333.
        return BigDecimal.valueOf(to)
                .divide(BigDecimal.valueOf(from), 6, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    /**
     * The typed amount in whole units. Returns -1 for an empty field, an amount with a fraction, or
     * one above the given ceiling.
     */
    public static long whole(String amountText, String grouping, long max) {
        if (amountText == null || amountText.isBlank()) {
            return -1;
        }
        long cents = Money.parse(amountText, grouping);
        // Any fractional part, however small, rejects the amount rather than rounding it.
        if (cents < 0 || cents % Money.SCALE != 0) {
            return -1;
        }
        long units = cents / Money.SCALE;
        return units > max ? -1 : units;
    }
}
