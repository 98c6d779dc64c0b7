package com.draterel.core.shop;

/**
 * Result of a sell attempt.
 */
public enum SellResult {
    /** Sale successful. */
    SUCCESS,
    /** Item not found. */
    ITEM_NOT_FOUND,
    /** Item cannot be sold. */
    ITEM_NOT_SELLABLE,
    /** Player has reached the sell limit for this item. */
    SELL_LIMIT_REACHED,
    /** Selling is disabled for this shop. */
    SELL_DISABLED,
    /** Currency provider not available. */
    CURRENCY_NOT_FOUND,
    /** Shop does not exist. */
    SHOP_NOT_FOUND,
    /** The payout could not be made. */
    PAYOUT_FAILED
}
