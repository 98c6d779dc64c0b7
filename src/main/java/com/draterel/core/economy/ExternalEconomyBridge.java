package com.draterel.core.economy;

import com.hypixel.hytale.server.core.HytaleServer;
import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Routes Core's money calls (shops, dialog actions, the currency move) to one backend: the
 * server currency Kronen, or another economy registered with VaultUnlocked.
 *
 * <p>The choice follows the Kronen kit's own decision: a forced Kronen always carries the money;
 * otherwise Kronen carries it while it books and no other economy is enabled, and another
 * economy takes over as soon as one is. Kronen's own provider in the shared registry is never
 * taken for "another" economy.</p>
 *
 * <p>Balances of another economy are cached for {@link #FRESH_MILLIS} and re-read on a worker
 * after each change ({@link BalanceCache}, {@link BalanceRefresher}); Kronen's ledger is read
 * directly. VaultUnlocked's types are touched only behind {@link #vaultPresent()}, so Core runs
 * without it.</p>
 */
public final class ExternalEconomyBridge {

    /** Where Core's money calls go. */
    public enum Backend {
        /** No economy can answer. */
        NONE,
        /** The server currency Kronen. */
        KRONEN,
        /** Another economy registered with VaultUnlocked. */
        VAULT
    }

    /** The plugin name Core's calls carry into another economy. */
    static final String PLUGIN_NAME = "core";
    /** How long a balance read from another economy is trusted. */
    static final long FRESH_MILLIS = 5_000L;

    private static final String VAULT_MANAGER = "net.cfh.vault.VaultUnlockedServicesManager";
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");
    private static final ExternalEconomyBridge INSTANCE = new ExternalEconomyBridge();

    private volatile KronenBackend kronen;
    private volatile Backend active = Backend.NONE;
    /** The other economy the last decision picked; null unless {@link Backend#VAULT}. */
    private volatile Object external;
    /** Cached balances of {@link #external}; replaced whenever the backend changes. */
    private volatile Balances balances = newBalances();
    /**
     * Null until first asked; after that, the result holds for the life of the class loader.
     */
    private volatile Boolean vaultPresent;

    /** A cache and its refresher, always replaced together. */
    private record Balances(BalanceCache cache, BalanceRefresher refresher) {}

    private ExternalEconomyBridge() {}

    public static ExternalEconomyBridge getInstance() {
        return INSTANCE;
    }

    /** Attaches the server currency; the backend is decided anew. */
    public void attachKronen(KronenBackend backend) {
        this.kronen = backend;
        resolve();
    }

    /** Re-decides the backend after the Kronen kit changed its state. */
    public void kronenStateChanged() {
        resolve();
    }

    /** The backend money calls go to right now. */
    public Backend getActiveBackend() {
        return resolve();
    }

    /** Whether any economy can take money calls. */
    public boolean isAvailable() {
        return getActiveBackend() != Backend.NONE;
    }

    /** The display name of the active economy, or null when there is none. */
    public String getProviderName() {
        return switch (getActiveBackend()) {
            // KRONEN is only decided while a Kronen backend is attached.
            case KRONEN -> kronen.providerName();
            case VAULT -> Vault.name(external);
            case NONE -> null;
        };
    }

    /**
     * The name of another enabled economy registered with VaultUnlocked (not Kronen's own
     * provider), or null when there is none or VaultUnlocked is not installed.
     */
    public String probeOtherEconomy() {
        Object other = otherEconomy();
        return other != null ? Vault.name(other) : null;
    }

    // == Money calls ==========================================================

    /** The player's balance in the active economy; 0 when there is none. */
    public double getBalance(UUID player) {
        return switch (getActiveBackend()) {
            case KRONEN -> kronen.balance(player);
            case VAULT -> cachedBalance(player);
            case NONE -> 0;
        };
    }

    /** Whether the player holds at least {@code amount}. */
    public boolean has(UUID player, double amount) {
        switch (getActiveBackend()) {
            case KRONEN:
                return kronen.has(player, amount);
            case VAULT:
                // Read once, so the cache and refresher used below belong to the same generation
                // even if resolve swaps them meanwhile.
                Balances b = balances;
                // ALLOW on a stale entry still allows but queues a re-read. ASK reads now, and a
                // failed read (null) denies.
                return switch (b.cache().decide(player, amount)) {
                    case ALLOW -> {
                        if (b.cache().stale(player)) {
                            b.refresher().refresh(player);
                        }
                        yield true;
                    }
                    case DENY -> false;
                    case ASK -> {
                        Double now = b.refresher().readNow(player);
                        yield now != null && now >= amount;
                    }
                };
            default:
                return false;
        }
    }

    /** Takes {@code amount} from the player; false when refused or no economy is active. */
    public boolean withdraw(UUID player, double amount) {
        return switch (getActiveBackend()) {
            case KRONEN -> kronen.withdraw(player, amount, null, null);
            // A throw or no answer ends as false through booked. A re-read is still queued so the
            // cache catches up with whatever the economy actually did.
            case VAULT -> booked(player, -amount, guarded("withdrawal", () -> Vault.withdraw(external, player, amount)));
            case NONE -> false;
        };
    }

    /** Credits {@code amount} to the player, online or not; false when refused or no economy is active. */
    public boolean deposit(UUID player, double amount) {
        return switch (getActiveBackend()) {
            case KRONEN -> kronen.deposit(player, amount, null, null);
            case VAULT -> booked(player, amount, guarded("deposit", () -> Vault.deposit(external, player, amount)));
            case NONE -> false;
        };
    }

    /**
     * Credits {@code amount} in the other economy for the currency move: true when the credit
     * landed, false when it was refused (or no other economy is active, so nothing happened),
     * and an exception when the outcome is unclear - the economy threw or gave no answer.
     */
    public boolean depositOrThrow(UUID player, double amount) {
        // Unlike deposit, this is not guarded, so a throw reaches the caller. This lets the
        // currency move tell an unknown outcome from a refusal.
        if (getActiveBackend() != Backend.VAULT) {
            return false;
        }
        Boolean ok = Vault.deposit(external, player, amount);
        if (ok == null) {
            throw new IllegalStateException(Vault.name(external) + " gave no answer to a deposit");
        }
        return booked(player, amount, ok);
    }

    /** An amount as the active economy writes it; a plain number when there is none. */
    public String format(double amount) {
        return switch (getActiveBackend()) {
            case KRONEN -> kronen.format(amount);
            case VAULT -> Vault.format(external, amount);
            // For example, 12.50 gives "12.5" and 100.0 gives "100". toPlainString keeps
            // stripTrailingZeros from showing "1E+2".
            case NONE -> BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
        };
    }

    /** The active economy's currency name (plural), or null when there is none. */
    public String currencyName() {
        return switch (getActiveBackend()) {
            case KRONEN -> kronen.currencyName();
            case VAULT -> Vault.currencyName(external);
            case NONE -> null;
        };
    }

    // == Internals ============================================================

    /**
     * Decides the backend from Kronen's state and the registered economies. A change is logged
     * and drops the balances cached for the previous economy.
     */
    private Backend resolve() {
        KronenBackend k = kronen;
        // Runs on every money call, so enabling or disabling another economy takes effect on the
        // next call.
        Object other = otherEconomy();
        boolean kronenBooks = k != null && k.switchedOn() && k.usable();
        Backend next;
        // A forced Kronen wins even when another economy is enabled. An unforced Kronen yields to
        // any other economy, and another economy also covers a Kronen that cannot book.
        if (kronenBooks && (k.forced() || other == null)) {
            next = Backend.KRONEN;
        } else if (other != null) {
            next = Backend.VAULT;
        } else {
            next = Backend.NONE;
        }
        Object nextExternal = next == Backend.VAULT ? other : null;
        // The decision is made outside the lock, and only the swap is synchronized, so active,
        // external and balances change together.
        synchronized (this) {
            // The comparison is by identity, so a different economy object counts as a change even
            // when the backend stays VAULT.
            if (next != active || nextExternal != external) {
                active = next;
                external = nextExternal;
                // A new cache ensures balances cached for the previous economy never answer for
                // the new one.
                balances = newBalances();
                LOGGER.info("[Core] Economy: " + switch (next) {
                    case KRONEN -> "routed to " + k.providerName();
                    case VAULT -> "routed to " + Vault.name(nextExternal);
                    case NONE -> "none available";
                });
            }
        }
        return next;
    }

    /** A call into the other economy; a throw or no answer counts as refused and is logged. */
    private Boolean guarded(String what, Supplier<Boolean> call) {
        try {
            Boolean ok = call.get();
            if (ok == null) {
                LOGGER.warning("[Core] " + Vault.name(external) + " gave no answer to a " + what);
            }
            return ok;
        } catch (RuntimeException e) {
            LOGGER.warning("[Core] " + Vault.name(external) + " failed a " + what + ": " + e);
            // A throw becomes false, while no answer returns null. booked treats both as not
            // booked.
            return false;
        }
    }

    /** Adjusts the cache after a booking in the other economy and re-reads the balance. */
    private boolean booked(UUID player, double delta, Boolean ok) {
        Balances b = balances;
        // The cache is adjusted only on a confirmed booking, but the balance is re-read either
        // way.
        if (Boolean.TRUE.equals(ok)) {
            b.cache().adjust(player, delta);
        }
        b.refresher().refresh(player);
        return Boolean.TRUE.equals(ok);
    }

    /** A fresh cached balance, otherwise one read now; the stale value when the read fails. */
    private double cachedBalance(UUID player) {
        Balances b = balances;
        BalanceCache.Entry cached = b.cache().get(player);
        if (cached != null && !b.cache().stale(player)) {
            return cached.balance();
        }
        Double now = b.refresher().readNow(player);
        // A fresh read wins, then the stale cached value, then 0 when nothing was ever read.
        return now != null ? now : cached != null ? cached.balance() : 0;
    }

    private Balances newBalances() {
        BalanceCache cache = new BalanceCache(FRESH_MILLIS, System::currentTimeMillis);
        // The reader looks up external at read time, not the economy current when this cache was
        // made.
        return new Balances(cache, new BalanceRefresher(cache,
                id -> Vault.balance(external, id),
                () -> HytaleServer.SCHEDULED_EXECUTOR));
    }

    /** The first enabled economy in VaultUnlocked that is not Kronen's own provider, or null. */
    private Object otherEconomy() {
        if (!vaultPresent()) {
            return null;
        }
        try {
            // LinkageError covers a VaultUnlocked whose classes are present but do not match what
            // Core was built against.
            return Vault.other(kronen);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.fine("[Core] VaultUnlocked could not be asked for economies: " + e);
            return null;
        }
    }

    private boolean vaultPresent() {
        Boolean present = vaultPresent;
        if (present == null) {
            try {
                // initialize=false checks only that the class exists, without running its static
                // setup.
                Class.forName(VAULT_MANAGER, false, ExternalEconomyBridge.class.getClassLoader());
                present = true;
            } catch (ClassNotFoundException | LinkageError e) {
                present = false;
            }
            vaultPresent = present;
        }
        return present;
    }

    /** The calls into VaultUnlocked; reached only when it is installed. */
    private static final class Vault {

        static Object other(KronenBackend kronen) {
            VaultUnlockedServicesManager manager = VaultUnlockedServicesManager.get();
            for (String name : manager.economyProviderNames()) {
                Economy economy = manager.economyObj(name);
                // The first enabled economy in the registry's name order wins. Kronen's own
                // provider and disabled economies are passed over.
                if (economy == null || kronen != null && kronen.isOwnProvider(economy)) {
                    continue;
                }
                if (economy.isEnabled()) {
                    return economy;
                }
            }
            return null;
        }

        static String name(Object economy) {
            return economy instanceof Economy e ? e.getName() : null;
        }

        /** The balance, or null when the economy is gone or fails to answer. */
        static Double balance(Object economy, UUID player) {
            // Also covers a null economy, as when the backend has since moved away from VAULT.
            if (!(economy instanceof Economy e)) {
                return null;
            }
            try {
                BigDecimal value = e.getBalance(PLUGIN_NAME, player);
                return value != null ? value.doubleValue() : null;
            } catch (RuntimeException ex) {
                LOGGER.fine("[Core] " + e.getName() + " could not read a balance: " + ex);
                return null;
            }
        }

        /** True when taken, false when refused, null when the economy gave no answer. */
        static Boolean withdraw(Object economy, UUID player, double amount) {
            if (!(economy instanceof Economy e)) {
                return false;
            }
            // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 is sent as 0.1,
            // not its full binary expansion.
            EconomyResponse r = e.withdraw(PLUGIN_NAME, player, BigDecimal.valueOf(amount));
            return r == null ? null : r.transactionSuccess();
        }

        /** True when credited, false when refused, null when the economy gave no answer. */
        static Boolean deposit(Object economy, UUID player, double amount) {
            if (!(economy instanceof Economy e)) {
                return false;
            }
            EconomyResponse r = e.deposit(PLUGIN_NAME, player, BigDecimal.valueOf(amount));
            return r == null ? null : r.transactionSuccess();
        }

        static String format(Object economy, double amount) {
            return economy instanceof Economy e ? e.format(PLUGIN_NAME, BigDecimal.valueOf(amount))
                    : String.valueOf(amount);
        }

        static String currencyName(Object economy) {
            return economy instanceof Economy e ? e.defaultCurrencyNamePlural(PLUGIN_NAME) : null;
        }
    }
}
