package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Moves the kronen balances to another economy, one account at a time.
 *
 * <p>For each unmigrated account with a positive balance, {@link Ledger#migrateOut} books the account
 * out and leaves a {@code pending} marker; the converted amount is then deposited at the target:
 * <ul>
 *   <li>{@code true}: the move is confirmed on the marker;</li>
 *   <li>{@code false}: the target refused, the exact amount is booked back;</li>
 *   <li>a thrown exception: the outcome is unclear, the marker stays {@code pending} and nothing is
 *       booked back, the account is reported for a manual check.</li>
 * </ul>
 * Accounts already marked as migrated are skipped, so a second run moves nothing twice. An account
 * whose converted amount rounds to zero or less is skipped and left unmarked.
 */
public final class KronenMigration {

    /** The destination one run transfers into. */
    public interface Target {

        /** The destination's name, used in booking reasons and log lines. */
        String name();

        /**
         * Credits the converted amount to the account at the destination.
         *
         * @return {@code true} when the credit landed, {@code false} when the destination refused it
         */
        boolean deposit(UUID player, BigDecimal amount);
    }

    /**
     * What a run would move.
     *
     * @param accounts     how many unmigrated accounts with a positive balance there are
     * @param total        their balances summed in smallest units
     * @param totalAtRate  the converted amounts summed, each rounded as the run books it
     * @param rate         the multiplier (1 without a rate)
     * @param alreadyMoved accounts already marked as migrated
     */
    public record Preview(int accounts, long total, long totalAtRate, BigDecimal rate, int alreadyMoved) {}

    /**
     * The outcome of a run.
     *
     * @param moved           accounts whose deposit was accepted
     * @param failed          accounts the destination refused and that were booked back
     * @param skipped         accounts that moved nothing (already migrated, nothing to convert, or the
     *                        booking out failed)
     * @param totalMoved      the smallest units moved by accepted deposits, summed
     * @param unclear         how many accounts ended in an unclear state
     * @param unclearAccounts the ids of those accounts
     */
    public record Report(int moved, int failed, int skipped, long totalMoved,
                  int unclear, List<UUID> unclearAccounts) {
        /**
         * The list is copied so the report cannot change afterwards; copyOf rejects a null list or
         * null ids.
         */
        public Report {
            unclearAccounts = List.copyOf(unclearAccounts);
        }

        /** A report without unclear accounts. */
        public Report(int moved, int failed, int skipped, long totalMoved) {
            this(moved, failed, skipped, totalMoved, 0, List.of());
        }
    }

    private KronenMigration() {}

    /**
     * Computes what a run would move without booking anything: the number of accounts, their summed
     * balances, the summed converted amounts and how many accounts are already migrated.
     */
    public static Preview preview(Collection<Account> accounts, BigDecimal rate) {
        // A null rate converts 1:1.
        BigDecimal r = rate == null ? BigDecimal.ONE : rate;
        int count = 0;
        int marked = 0;
        long total = 0;
        long atRate = 0;
        for (Account a : accounts) {
            if (a.migrated()) {
                marked++;
                continue;
            }
            // Non-positive balances are neither counted nor reported as migrated.
            if (a.balance() <= 0) {
                continue;
            }
            count++;
            total += a.balance();
            long converted = Money.multiply(a.balance(), r);
            // A conversion of zero or less adds nothing here, in line with execute, which skips
            // it. The account still counts in accounts and total.
            atRate += Math.max(0, converted);
        }
        return new Preview(count, total, atRate, r, marked);
    }

    /** Runs the migration into the target at the given rate (1 when {@code null}). */
    static Report execute(Ledger ledger, KronenMigration.Target target, BigDecimal rate,
                          Logger logger) {
        BigDecimal r = rate == null ? BigDecimal.ONE : rate;
        // id order, so repeated runs walk the accounts in the same order
        List<Account> accounts = new ArrayList<>(ledger.accounts());
        // Sorts a copy, so the ledger's own collection is never reordered.
        accounts.sort(Comparator.comparing(Account::id));
        int moved = 0;
        int failed = 0;
        int skipped = 0;
        long totalMoved = 0;
        List<UUID> unclear = new ArrayList<>();
        for (Account a : accounts) {
            if (a.migrated() || a.balance() <= 0) {
                // Only migrated accounts add to skipped. An account with a zero or negative
                // balance appears in no counter, so the counters can sum to less than the account
                // count.
                skipped += a.migrated() ? 1 : 0;
                continue;
            }
            // Checked before migrateOut, so an account that would convert to nothing is never
            // booked out.
            if (Money.multiply(a.balance(), r) <= 0) {
                // a positive balance that converts to nothing is left untouched and unmarked
                skipped++;
                continue;
            }
            BookingResult out = ledger.migrateOut(a.id(), "to " + target.name());
            if (!out.ok()) {
                skipped++;
                continue;
            }
            // Converts the amount actually booked out, not the balance read before the booking.
            long amount = out.amount();
            long converted = Money.multiply(amount, r);
            // Has three states: true is accepted, false is refused, and null is unclear after a
            // thrown exception.
            Boolean paid;
            try {
                // Only RuntimeException is caught. An Error ends the run here, and flush() is then
                // not reached.
                paid = target.deposit(a.id(), Money.toDecimal(converted));
            } catch (final RuntimeException e) {
                // the credit may have landed: no refund, the marker stays pending
                logger.warning("[Kronen] Migration of " + a.id() + " to " + target.name()
                        + " is unclear (" + e + "): the marker stays 'pending' and nothing is booked"
                        + " back - check the account there");
                paid = null;
            }
            if (paid == null) {
                unclear.add(a.id());
                continue;
            }
            if (paid) {
                // Confirms against the booking number that migrateOut returned.
                BookingResult confirmed = ledger.confirmMigration(a.id(), out.booking());
                if (!confirmed.ok()) {
                    // the money arrived, only the marker write failed; the pending marker prevents a second move
                    logger.warning("[Kronen] Migration of " + a.id() + " arrived, but its marker"
                            + " stays 'pending' (" + confirmed.outcome() + "); it is never moved twice");
                }
                // Counts as moved even when the confirmation failed, because the money did arrive.
                // totalMoved sums the unconverted smallest units.
                moved++;
                totalMoved += amount;
            } else {
                // refused: book the exact amount back
                BookingResult back = ledger.undoMigration(a.id(), amount,
                        "migration refused by " + target.name());
                if (!back.ok()) {
                    // refused and the refund failed: the account stays at 0 and needs manual handling
                    logger.severe("[Kronen] Migration of " + a.id() + " was refused by "
                            + target.name() + ", but booking " + Money.toDecimal(amount) + " back"
                            + " failed (" + back.outcome() + "); the account stays at 0 with the"
                            + " marker 'pending' - give it back by hand");
                    // A refused move whose refund failed is reported as unclear, not as failed.
                    unclear.add(a.id());
                    continue;
                }
                failed++;
            }
        }
        // Flushed once after all accounts, and only when no exception escaped the loop.
        ledger.flush();
        return new Report(moved, failed, skipped, totalMoved,
                unclear.size(), unclear);
    }
}
