package com.draterel.core.shop;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One player's shop state, per shop: today's purchase and sell counters and today's
 * rotation. Everything belongs to one day; a new day starts from zero.
 */
public class ShopPlayerData {

    /**
     * May be null after Gson reads a record with "shops": null; getShopState replaces it before
     * use.
     */
    private Map<String, ShopState> shops = new HashMap<>();

    /** The state of one shop, created on first use. */
    public synchronized ShopState getShopState(String shopId) {
        if (shops == null) shops = new HashMap<>();
        return shops.computeIfAbsent(shopId, k -> new ShopState());
    }

    /** The counters and the rotation of one shop for the day in {@code day}. */
    public static class ShopState {
        /** The day the values belong to (ISO date). */
        private String day;
        private Map<String, Integer> purchases = new HashMap<>();
        private Map<String, Integer> sells = new HashMap<>();
        /** Item ids of today's rotation, null before the first draw. */
        private List<String> rotation;

        public synchronized int getPurchaseCount(String itemId) {
            today();
            return purchases.getOrDefault(itemId, 0);
        }

        public synchronized int getSellCount(String itemId) {
            today();
            return sells.getOrDefault(itemId, 0);
        }

        public synchronized void recordPurchase(String itemId, int n) {
            today();
            purchases.merge(itemId, n, Integer::sum);
        }

        /** Takes back a recorded purchase, never below zero. */
        public synchronized void unrecordPurchase(String itemId, int n) {
            today();
            // For example, 3 recorded and 5 taken back gives -2, so the entry is removed and the
            // count reads 0.
            int left = purchases.getOrDefault(itemId, 0) - n;
            if (left > 0) purchases.put(itemId, left);
            else purchases.remove(itemId);
        }

        public synchronized void recordSell(String itemId, int n) {
            today();
            sells.merge(itemId, n, Integer::sum);
        }

        /** Today's stored rotation, or null when none was drawn today. */
        public synchronized List<String> getRotation() {
            today();
            // A copy, so a caller's changes do not reach the stored rotation.
            return rotation != null ? new ArrayList<>(rotation) : null;
        }

        public synchronized void setRotation(List<String> itemIds) {
            today();
            // The ids are copied, so later changes to the caller's list are not seen.
            rotation = new ArrayList<>(itemIds);
        }

        /** Starts a new day: counters and rotation of an earlier day are dropped. */
        private void today() {
            String now = LocalDate.now().toString();
            if (now.equals(day)) return;
            day = now;
            purchases = new HashMap<>();
            sells = new HashMap<>();
            rotation = null;
        }
    }
}
