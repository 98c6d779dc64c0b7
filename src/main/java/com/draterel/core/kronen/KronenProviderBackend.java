package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The ledger seen through the eyes of the economy provider role, NOT the ledger itself.
 *
 * <p>Bookings made through it go through the kit, so they land in the journal like any other.
 */
final class KronenProviderBackend implements EconomyCallHandler.Backend {

    private final KronenKit kit;

    /**
     * @param kit the facade
     */
    KronenProviderBackend(KronenKit kit) {
        this.kit = kit;
    }

    @Override
    public boolean enabled() {
        var state = kit.status().state();
        var policy = kit.policy();
        // only a READY ledger outside FORCE asks whether another provider already holds the role
        var foreign = state == KronenState.READY && policy != KronenStateMachine.Policy.FORCE
                && kit.provider().otherEnabledProvider() != null;
        // the state machine decides the role
        return KronenStateMachine.providerEnabled(state, policy, foreign);
    }

    @Override
    public String providerName() {
        return "DrateRel Kronen";
    }

    @Override
    public String currencyId() {
        return "kronen";
    }

    @Override
    public boolean isOwnCurrency(String name) {
        return kit.isOwnCurrency(name);
    }

    @Override
    public int fractionalDigits() {
        return kit.config().decimals();
    }

    @Override
    public String format(long cents) {
        return kit.format(cents, kit.host().serverLanguage());
    }

    @Override
    public String singular() {
        return kit.name(100L, kit.host().serverLanguage());
    }

    @Override
    public String plural() {
        // The name for exactly two whole units, so a language that gives two its own form returns
        // that form here.
        return kit.name(Money.ofWhole(2), kit.host().serverLanguage());
    }

    @Override
    public long balance(UUID account) {
        return kit.balance(account);
    }

    @Override
    public boolean hasAccount(UUID account) {
        return kit.account(account) != null;
    }

    @Override
    public boolean createAccount(UUID account, String playerName) {
        var book = kit.bookable();
        if (book == null) {
            return false;
        }
        // a creating call: the account is opened with the name it must be findable under
        book.touch(account, playerName, 0, true);
        return true;
    }

    @Override
    public String accountName(UUID account) {
        return kit.nameOf(account);
    }

    @Override
    public boolean renameAccount(UUID account, String playerName) {
        var book = kit.bookable();
        // An unknown id is refused before touch runs, so touch is never asked to rename an account
        // that does not exist.
        if (book == null || book.account(account) == null) {
            return false;
        }
        // a rename must find an account, never silently create a purse instead
        return !book.touch(account, playerName, 0, false);
    }

    @Override
    public Map<UUID, String> accountNames() {
        var names = new LinkedHashMap<UUID, String>();
        for (var account : kit.accounts()) {
            // Accounts without a stored name are left out; the map keeps the order kit.accounts()
            // yields.
            if (account.name() != null) {
                names.put(account.id(), account.name());
            }
        }
        return names;
    }

    @Override
    public long toCents(BigDecimal amount) {
        try {
            var cents = Money.fromDecimal(amount);
            // -1 is the one refusal value for a negative amount and for any amount
            // Money.fromDecimal rejects; callers cannot tell these apart.
            return cents < 0 ? -1 : cents;
        } catch (IllegalArgumentException | ArithmeticException e) {
            return -1;
        }
    }

    @Override
    public boolean books() {
        // The same check createAccount and renameAccount make before they book.
        return kit.bookable() != null;
    }

    @Override
    public long withdrawalCents(long cents) {
        return kit.withdrawalCents(cents);
    }

    @Override
    public BookingResult deposit(UUID account, long cents, String source) {
        return kit.deposit(account, cents, source, null);
    }

    @Override
    public BookingResult withdraw(UUID account, long cents, String source) {
        return kit.withdraw(account, cents, source, null);
    }

    @Override
    public BookingResult set(UUID account, long cents, String source) {
        return kit.setBalance(account, cents, source);
    }
}
