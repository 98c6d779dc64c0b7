package com.draterel.core.economy;

import java.util.List;
import java.util.UUID;

/**
 * A currency backend Core can route deposits, withdrawals and balance reads to.
 */
public interface KronenBackend {

    /** Whether the backend can answer calls right now. */
    boolean usable();

    /**
     * Whether this backend is switched on.
     *
     * <p>Separate from {@link #usable()}: a backend can be switched off even though it
     * could answer calls.</p>
     */
    boolean switchedOn();

    /** Whether this backend was forced to be the active one; {@code false} by default. */
    default boolean forced() {
        // Backends with no forced state keep this default.
        return false;
    }

    /** Whether this backend is the one behind the given provider handle. */
    boolean isOwnProvider(Object provider);

    /** The player's balance. */
    double balance(UUID player);

    /** Whether the player can afford {@code amount}. */
    boolean has(UUID player, double amount);

    /** Credits {@code amount} with a {@code source} and {@code reason}; {@code false} on failure. */
    boolean deposit(UUID player, double amount, String source, String reason);

    /** Debits {@code amount} with a {@code source} and {@code reason}; {@code false} on failure. */
    boolean withdraw(UUID player, double amount, String source, String reason);

    /** Renders an amount in the backend's currency. */
    String format(double amount);

    /** The backend's currency name. */
    String currencyName();

    /** Every currency name of the backend. */
    List<String> currencyNames();

    /** Backend display label. */
    String providerName();
}
