// Stand-in for VaultUnlocked's services manager, written from the DrateRel Core plugin's callers
// (the Kronen kit's reflective provider and Core's ExternalEconomyBridge); not VaultUnlocked's own code.
package net.cfh.vault;

import net.milkbowl.vault2.economy.Economy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of shared economies, one per name, in registration order.
 *
 * <p>Another plugin registers its economy with {@link #economy(Economy)}. For the console host,
 * the system property {@code vault.economy=NAME} registers a {@link StandInEconomy} of that name
 * when the manager is first asked, as if a second economy plugin were installed.</p>
 */
public final class VaultUnlockedServicesManager {

    /** Names a {@link StandInEconomy} to register at first use. */
    public static final String STAND_IN_PROPERTY = "vault.economy";

    private static VaultUnlockedServicesManager instance;

    private final Map<String, Economy> economies = new LinkedHashMap<>();

    private VaultUnlockedServicesManager() {}

    public static synchronized VaultUnlockedServicesManager get() {
        if (instance == null) {
            instance = new VaultUnlockedServicesManager();
            String standIn = System.getProperty(STAND_IN_PROPERTY);
            if (standIn != null && !standIn.isBlank()) {
                instance.economy(new StandInEconomy(standIn.strip()));
            }
        }
        return instance;
    }

    /** Registers an economy under its name, replacing one of the same name. */
    public synchronized void economy(Economy economy) {
        economies.put(economy.getName(), economy);
    }

    /** Removes this economy object; another one under the same name stays. */
    public synchronized void unregister(Economy economy) {
        economies.values().removeIf(e -> e == economy);
    }

    /** The registered names, in registration order (a copy). */
    public synchronized Collection<String> economyProviderNames() {
        return new ArrayList<>(economies.keySet());
    }

    /** The economy registered under {@code name}, or null. */
    public synchronized Economy economyObj(String name) {
        return economies.get(name);
    }
}
