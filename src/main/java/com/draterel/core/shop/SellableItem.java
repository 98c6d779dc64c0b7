package com.draterel.core.shop;

/**
 * One item a shop buys, with how many of it the player can sell now.
 */
public class SellableItem {

    public String itemId;
    /** Pieces held that can be sold (worn or modified pieces are not counted). */
    public int quantity;
    /** Payout per piece. */
    public int sellPrice;

    /**
     * The total payout is quantity × sellPrice, e.g. 12 pieces at 5 pay 60.
     */
    public SellableItem(String itemId, int quantity, int sellPrice) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.sellPrice = sellPrice;
    }
}
