// Stand-in for VaultUnlocked's shared economy interface, written from the DrateRel Core plugin's
// callers (Core's ExternalEconomyBridge, the Kronen kit's reflective provider and other plugins'
// calls through it); not VaultUnlocked's own code.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

/** An economy registered with {@link net.cfh.vault.VaultUnlockedServicesManager}. */
public interface Economy {

    /** Whether the economy currently answers calls. */
    boolean isEnabled();

    /** The name the economy is registered under. */
    String getName();

    /** Decimal places of the default currency. */
    int fractionalDigits(String pluginName);

    /** An amount of the default currency as text. */
    String format(String pluginName, BigDecimal amount);

    String defaultCurrencyNameSingular(String pluginName);

    String defaultCurrencyNamePlural(String pluginName);

    /** The account's balance in the default currency. */
    BigDecimal getBalance(String pluginName, UUID accountID);

    boolean has(String pluginName, UUID accountID, BigDecimal amount);

    EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount);
}
