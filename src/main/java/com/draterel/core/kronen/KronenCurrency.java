package com.draterel.core.kronen;

import java.util.List;
import java.util.UUID;

/**
 * The kit's own entry point for code that carries the kit (plugins using the kit as a library).
 *
 * It carries the <em>calling plugin's identity</em>: a booking without an explicit source is attributed to the
 * caller detected from the call stack, so every booking records who booked it.
 */
public final class KronenCurrency {

    private final KronenKit kit;
    private final CallerSource caller;

    KronenCurrency(KronenKit kit, CallerSource caller) {
        this.kit = kit;
        this.caller = caller;
    }

    /** Whether the kit is booking at all. */
    public boolean isActive() {
        return kit.status().state().books();
    }

    /** The state the kit is in. */
    public KronenState state() {
        return kit.status().state();
    }

    /** Why the kit is in that state. */
    public String stateReason() {
        return kit.status().reason();
    }

    /** The kit's own currency id - the kit speaks for exactly one currency. */
    public String id() {
        return "kronen";
    }

    /** The balance in display units (kronen, with cents as the fraction). */
    public double balance(UUID account) {
        // Display only: the double can round, so spending code should read balanceCents instead.
        return Money.toUnits(kit.balance(account));
    }

    /** The balance in the kit's unit (cents) - the exact form, for spenders that must not round-trip. */
    public long balanceCents(UUID account) {
        return kit.balance(account);
    }

    /**
     * The check asks what a withdrawal of this amount would take, so it agrees with withdraw
     * rather than with the bare amount. An unrepresentable or negative amount, an inactive kit, or
     * a negative need all answer false.
     */
    public boolean has(UUID account, double amount) {
        if (!Money.isRepresentable(amount) || amount < 0.0) {
            // An amount that cannot become cents never has money.
            return false;
        }
        // withdrawalCents can differ from the amount asked for. A negative result is read as "no
        // withdrawal possible", never as a credit.
        long need = kit.withdrawalCents(Money.fromUnits(amount));
        return isActive() && need >= 0 && kit.balance(account) >= need;
    }

    /** @see #deposit(UUID, double, String, String) - the caller is detected from the stack. */
    public boolean deposit(UUID account, double amount) {
        return deposit(account, amount, null, null);
    }

    /**
     * Deposit with a human reason. When no source is given, the caller is determined from the call stack:
     * {@code reason} is prose a human writes, the source is attribution the kit records.
     *
     * An amount that cannot be money is {@code false} and books nothing.
     */
    public boolean deposit(UUID account, double amount, String source, String reason) {
        return depositResult(account, amount, source, reason).ok();
    }

    /** The booking as its outcome - what {@link #deposit} forwards. */
    public BookingResult depositResult(UUID account, double amount, String source, String reason) {
        if (!Money.isRepresentable(amount) || amount < 0.0) {
            // A refusal still carries the account's current balance, so the caller sees where it
            // stands.
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, kit.balance(account));
        }
        return kit.deposit(account, Money.fromUnits(amount), source(source), reason);
    }

    /** @see #withdraw(UUID, double, String, String) - the caller is detected from the stack. */
    public boolean withdraw(UUID account, double amount) {
        return withdraw(account, amount, null, null);
    }

    /**
     * Same contract as the four-argument deposit. An amount that cannot be money is false and
     * books nothing.
     */
    public boolean withdraw(UUID account, double amount, String source, String reason) {
        return withdrawResult(account, amount, source, reason).ok();
    }

    /** The booking as its outcome - what {@link #withdraw} forwards. */
    public BookingResult withdrawResult(UUID account, double amount, String source, String reason) {
        if (!Money.isRepresentable(amount) || amount < 0.0) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, kit.balance(account));
        }
        return kit.withdraw(account, Money.fromUnits(amount), source(source), reason);
    }

    /** The outcome of a transfer - see {@link KronenKit#transfer}. */
    public BookingResult transfer(UUID from, UUID to, double amount, String source, String reason) {
        // Unlike deposit and withdraw, which let 0.0 through to the kit, a transfer refuses zero
        // as well as negatives.
        if (!Money.isRepresentable(amount) || amount <= 0.0) {
            // A transfer of nothing (or of an unbookable amount) moves nothing and is refused here.
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, kit.balance(from));
        }
        return kit.transfer(from, to, Money.fromUnits(amount), source(source), reason);
    }

    /** Renders a value through the kit. */
    public String format(double amount, String language) {
        return Money.isRepresentable(amount)
            ? kit.format(Money.fromUnits(amount), language)
            // Unbookable means no cents to render - fall back to the plain number, nothing more.
            : String.valueOf(amount);
    }

    /** The currency's full display name for {@code amount}, in {@code language}. */
    public String name(double amount, String language) {
        // A value that cannot become cents is named as zero.
        return kit.name(Money.isRepresentable(amount) ? Money.fromUnits(amount) : 0L, language);
    }

    /** The newest entries of the account's journal. */
    public List<JournalEntry> history(UUID account, int limit) {
        return kit.history(account, limit);
    }

    /** The kit itself - everything else the kit offers stays one call away. */
    public KronenKit kit() {
        return kit;
    }

    /** The explicit source, or the detected caller when none is given. */
    private String source(String explicit) {
        // A blank source counts as none, so "" or "  " is attributed to the detected caller.
        return (explicit == null || explicit.isBlank()) ? caller.detect() : explicit;
    }
}
