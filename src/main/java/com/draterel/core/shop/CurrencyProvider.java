package com.draterel.core.shop;

import com.hypixel.hytale.server.core.entity.entities.Player;

/**
 * Interface for currency providers used by shops.
 * <p>
 * Currencies are identified by a string ID.
 */
public interface CurrencyProvider {

    /**
     * Unique identifier for this currency.
     */
    String getCurrencyId();

    /**
     * The display name of this currency.
     */
    String getDisplayName();

    /**
     * The icon item ID used to display this currency in the UI.
     *
     * @return the item ID
     */
    String getIconItemId();

    /**
     * Gets the current player balance.
     *
     * @param player the player to check
     * @return the player's current balance
     */
    int getBalance(Player player);

    /**
     * Checks if the player can afford the specified amount.
     *
     * @param player the player to check
     * @param amount the amount to check
     * @return true if the player has at least {@code amount} of this currency
     */
    default boolean canAfford(Player player, int amount) {
        // Zero or negative amounts are affordable for any balance at least that large, so
        // canAfford(p, 0) is true for a non-negative balance.
        return getBalance(player) >= amount;
    }

    /**
     * Attempts to spend the given amount from the player.
     *
     * @param player the player to charge
     * @param amount the amount to spend
     * @return true if the purchase was successful, false if insufficient funds
     */
    boolean spend(Player player, int amount);

    /**
     * Like {@link #spend(Player, int)} but with the reason for the spend.
     * The default implementation ignores the reason.
     *
     * @param reason why the spend is made
     */
    default boolean spend(Player player, int amount, String reason) {
        // The reason is dropped. Providers that need it must override this overload.
        return spend(player, amount);
    }

    /**
     * Refunds the given amount to the player.
     *
     * @param player the player to refund
     * @param amount the amount to refund
     */
    void refund(Player player, int amount);

    /**
     * Like {@link #refund(Player, int)} but reports whether the credit was actually
     * applied. The default calls {@link #refund(Player, int)} and reports success.
     *
     * @return true if the player was credited
     */
    default boolean tryRefund(Player player, int amount) {
        // This always reports true, even if the credit did not land. Providers whose refund can
        // fail must override it for callers to see false.
        refund(player, amount);
        return true;
    }
}
