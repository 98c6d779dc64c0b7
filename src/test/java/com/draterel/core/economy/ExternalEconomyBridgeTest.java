package com.draterel.core.economy;

import net.cfh.vault.StandInEconomy;
import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.EconomyResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalEconomyBridgeTest {

    /**
     * The same instance in every test, so any backend or registry state it sees must be reset by
     * detach.
     */
    private final ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
    private final List<StandInEconomy> registered = new ArrayList<>();
    private final UUID alex = UUID.randomUUID();

    /** Kronen as the bridge sees it: switched on, booking or not, forced or not. */
    private static final class Kronen implements KronenBackend {
        /**
         * The stub fixes the balance at 42, so has is true only up to 42, and deposits and
         * withdrawals always succeed. switchedOn is always true, so only usable, forced and
         * ownProvider steer the bridge.
         */
        boolean usable = true;
        boolean forced;
        Object ownProvider;

        public boolean usable() { return usable; }
        public boolean switchedOn() { return true; }
        public boolean forced() { return forced; }
        /**
         * Identity comparison: only the exact registered instance counts as Kronen's own, not
         * another economy with the same name.
         */
        public boolean isOwnProvider(Object provider) { return provider == ownProvider; }
        public double balance(UUID player) { return 42; }
        public boolean has(UUID player, double amount) { return amount <= 42; }
        public boolean deposit(UUID player, double amount, String source, String reason) { return true; }
        public boolean withdraw(UUID player, double amount, String source, String reason) { return true; }
        public String format(double amount) { return amount + " Crowns"; }
        public String currencyName() { return "Crowns"; }
        public List<String> currencyNames() { return List.of("Crowns"); }
        public String providerName() { return "DrateRel Kronen"; }
    }

    /**
     * Records each economy so detach can unregister it even if the test fails partway.
     */
    private StandInEconomy register(String name) {
        StandInEconomy economy = new StandInEconomy(name);
        VaultUnlockedServicesManager.get().economy(economy);
        registered.add(economy);
        return economy;
    }

    @AfterEach
    void detach() {
        // Unregisters everything the test added and detaches Kronen, so the next test starts with
        // an empty registry and no backend.
        registered.forEach(VaultUnlockedServicesManager.get()::unregister);
        bridge.attachKronen(null);
    }

    @Test
    void backendFollowsKronenAndTheOtherEconomies() {
        Kronen kronen = new Kronen();
        // With no other economy registered, a usable Kronen is the backend and the balance comes
        // from the stub's fixed 42.
        bridge.attachKronen(kronen);
        assertEquals(ExternalEconomyBridge.Backend.KRONEN, bridge.getActiveBackend());
        assertEquals(42, bridge.getBalance(alex));

        // Kronen's own provider in the registry is not "another economy".
        kronen.ownProvider = register("DrateRel Kronen");
        assertEquals(ExternalEconomyBridge.Backend.KRONEN, bridge.getActiveBackend());
        assertEquals(null, bridge.probeOtherEconomy());

        StandInEconomy gold = register("Gold");
        // A disabled economy is not counted, so Kronen stays active.
        gold.setEnabled(false);
        assertEquals(ExternalEconomyBridge.Backend.KRONEN, bridge.getActiveBackend());
        gold.setEnabled(true);
        assertEquals("Gold", bridge.probeOtherEconomy());
        // Once Gold is enabled, it wins over a usable but unforced Kronen.
        assertEquals(ExternalEconomyBridge.Backend.VAULT, bridge.getActiveBackend());
        assertEquals("Gold", bridge.getProviderName());

        // Forcing Kronen keeps it active even with Gold registered.
        kronen.forced = true;
        assertEquals(ExternalEconomyBridge.Backend.KRONEN, bridge.getActiveBackend());
        kronen.forced = false;
        kronen.usable = false;
        assertEquals(ExternalEconomyBridge.Backend.VAULT, bridge.getActiveBackend());
        // Kronen unusable and the registry empty: no backend, so deposit returns false instead of
        // throwing.
        registered.forEach(VaultUnlockedServicesManager.get()::unregister);
        assertEquals(ExternalEconomyBridge.Backend.NONE, bridge.getActiveBackend());
        assertFalse(bridge.isAvailable());
        assertFalse(bridge.deposit(alex, 5));
    }

    @Test
    void moneyCallsReachTheOtherEconomy() {
        // No Kronen is attached here, because detach cleared it, so Gold receives every call.
        StandInEconomy gold = register("Gold");
        assertTrue(bridge.deposit(alex, 30));
        assertEquals(30, bridge.getBalance(alex));
        assertTrue(bridge.has(alex, 30));
        assertFalse(bridge.has(alex, 31));
        // 100 exceeds the balance of 30 and is refused; then 25 of the 30 is taken, leaving 5.
        assertFalse(bridge.withdraw(alex, 100));
        assertTrue(bridge.withdraw(alex, 25));
        // compareTo rather than equals, because BigDecimal equals also compares scale and 5 would
        // differ from 5.00.
        assertEquals(0, BigDecimal.valueOf(5).compareTo(gold.getBalance("test", alex)));
    }

    @Test
    void depositOrThrowTellsLandedRefusedAndUnclearApart() {
        register("Gold");
        assertTrue(bridge.depositOrThrow(alex, 12.5));
        // A negative amount is refused, which is reported as false and not as an exception.
        assertFalse(bridge.depositOrThrow(alex, -1));
        registered.forEach(VaultUnlockedServicesManager.get()::unregister);
        // A deposit that returns a null response leaves open whether money landed, so
        // depositOrThrow throws IllegalStateException instead of returning true or false.
        StandInEconomy silent = new StandInEconomy("Silent") {
            @Override
            public EconomyResponse deposit(String pluginName, UUID accountID, BigDecimal amount) {
                return null;
            }
        };
        VaultUnlockedServicesManager.get().economy(silent);
        registered.add(silent);
        assertThrows(IllegalStateException.class, () -> bridge.depositOrThrow(alex, 1));
        registered.forEach(VaultUnlockedServicesManager.get()::unregister);
        // With no economy left, nothing could land, so the result is a plain false.
        assertFalse(bridge.depositOrThrow(alex, 1), "no other economy: nothing landed");
    }
}
