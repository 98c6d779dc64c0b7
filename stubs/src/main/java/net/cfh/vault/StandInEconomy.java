// Stand-in for "another economy plugin" registered with VaultUnlocked, for the console host and
// tests of the DrateRel Core plugin; written from Core's callers, not from any plugin's own code.
package net.cfh.vault;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/** A plain in-memory economy with two decimals; accounts start at zero. */
public class StandInEconomy implements Economy {

    private static final Logger LOGGER = Logger.getLogger("VaultUnlocked");

    private final String name;
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public StandInEconomy(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int fractionalDigits(String pluginName) {
        return 2;
    }

    @Override
    public String format(String pluginName, BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + name;
    }

    @Override
    public String defaultCurrencyNameSingular(String pluginName) {
        return name;
    }

    @Override
    public String defaultCurrencyNamePlural(String pluginName) {
        return name;
    }

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountID) {
        return balances.getOrDefault(accountID, BigDecimal.ZERO);
    }

    @Override
    public boolean has(String pluginName, UUID accountID, BigDecimal amount) {
        return getBalance(pluginName, accountID).compareTo(amount) >= 0;
    }

    @Override
    public synchronized EconomyResponse withdraw(String pluginName, UUID accountID, BigDecimal amount) {
        BigDecimal now = getBalance(pluginName, accountID);
        if (amount.signum() < 0 || now.compareTo(amount) < 0) {
            return new EconomyResponse(amount, now, EconomyResponse.ResponseType.FAILURE, "insufficient funds");
        }
        BigDecimal after = now.subtract(amount);
        balances.put(accountID, after);
        LOGGER.info("[" + name + "] " + pluginName + " withdrew " + amount + " from " + accountID + ", now " + after);
        return new EconomyResponse(amount, after, EconomyResponse.ResponseType.SUCCESS, "");
    }

    @Override
    public synchronized EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount) {
        BigDecimal now = getBalance(pluginName, accountID);
        if (amount.signum() < 0) {
            return new EconomyResponse(amount, now, EconomyResponse.ResponseType.FAILURE, "negative amount");
        }
        BigDecimal after = now.add(amount);
        balances.put(accountID, after);
        LOGGER.info("[" + name + "] " + pluginName + " deposited " + amount + " to " + accountID + ", now " + after);
        return new EconomyResponse(amount, after, EconomyResponse.ResponseType.SUCCESS, "");
    }
}
