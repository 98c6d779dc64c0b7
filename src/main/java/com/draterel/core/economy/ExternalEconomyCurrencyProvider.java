package com.draterel.core.economy;

import com.draterel.core.shop.CurrencyProvider;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.UUID;

/**
 * The shops' currency {@value #ID}: whatever economy {@link ExternalEconomyBridge} routes to,
 * Kronen or another economy. Shops count in whole units; a balance with cents is rounded down.
 */
public final class ExternalEconomyCurrencyProvider implements CurrencyProvider {

    /** The currency id shops and dialog actions name this currency by. */
    public static final String ID = "economy";

    private final ExternalEconomyBridge bridge;

    public ExternalEconomyCurrencyProvider() {
        this(ExternalEconomyBridge.getInstance());
    }

    ExternalEconomyCurrencyProvider(ExternalEconomyBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public String getCurrencyId() {
        return ID;
    }

    /** The active economy's currency name; empty while no economy is active. */
    @Override
    public String getDisplayName() {
        String name = bridge.currencyName();
        return name != null ? name : "";
    }

    /** No item stands for an account balance. */
    @Override
    public String getIconItemId() {
        return null;
    }

    @Override
    public int getBalance(Player player) {
        UUID id = idOf(player);
        if (id == null) {
            return 0;
        }
        // Round down first, then clamp: 12.99 gives 12, an overdrawn -3.5 gives 0, and anything at
        // or above Integer.MAX_VALUE stays at Integer.MAX_VALUE instead of overflowing the cast.
        double balance = Math.floor(bridge.getBalance(id));
        return balance >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0, balance);
    }

    @Override
    public boolean canAfford(Player player, int amount) {
        UUID id = idOf(player);
        return id != null && bridge.has(id, amount);
    }

    @Override
    public boolean spend(Player player, int amount) {
        UUID id = idOf(player);
        // A negative amount is refused. Zero succeeds without calling the economy at all.
        return id != null && amount >= 0 && (amount == 0 || bridge.withdraw(id, amount));
    }

    @Override
    public void refund(Player player, int amount) {
        // The outcome is dropped. Callers that need to know whether the deposit went through use
        // tryRefund.
        tryRefund(player, amount);
    }

    @Override
    public boolean tryRefund(Player player, int amount) {
        UUID id = idOf(player);
        return id != null && amount >= 0 && (amount == 0 || bridge.deposit(id, amount));
    }

    private static UUID idOf(Player player) {
        // Null when the player or its ref is missing; every method then treats the player as
        // owning nothing.
        return player != null && player.getPlayerRef() != null ? player.getPlayerRef().getUuid() : null;
    }
}
