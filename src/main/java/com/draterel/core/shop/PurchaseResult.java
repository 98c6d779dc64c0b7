package com.draterel.core.shop;

/**
 * Result of a purchase attempt.
 */
public enum PurchaseResult {
    /** Purchase successful. */
    SUCCESS,
    /** Not enough currency. */
    INSUFFICIENT_FUNDS,
    /** Player inventory is full. */
    INVENTORY_FULL,
    /** Player has reached the purchase limit for this item. */
    PURCHASE_LIMIT_REACHED,
    /** Item not found in shop config. */
    ITEM_NOT_FOUND,
    /** Player does not have permission for this shop. */
    NO_PERMISSION,
    /** Shop does not exist. */
    SHOP_NOT_FOUND,
    /** Currency provider not available. */
    CURRENCY_NOT_FOUND,
    /** Buying is disabled for this shop. */
    BUY_DISABLED,
    /** The item is a command purchase and the command cannot run for this player
     *  (not registered on the server, or not runnable by the player). */
    COMMAND_UNAVAILABLE,
    /** A virtual command item is executing; the purchase has been paid and recorded,
     *  and the outcome (and any refund) is decided asynchronously and reported to the
     *  buy callback. */
    COMMAND_PENDING,
    /** The command did not run; the payment has been refunded where possible and the
     *  purchase taken back. */
    COMMAND_FAILED
}
