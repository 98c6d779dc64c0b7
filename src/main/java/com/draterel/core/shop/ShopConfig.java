package com.draterel.core.shop;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One shop as stored in its file {@code <id>.json}: what it sells, what it buys back,
 * in which currency, and who may open it.
 * <p>
 * Plain Gson object; every list may be null in a file and is read as empty.
 */
public class ShopConfig {

    private static final Gson GSON = new Gson();

    public String id;
    /** Title: a translation key or a literal text. */
    public String title;
    /** Item id shown as the shop's icon. */
    public String icon;
    /** Permission a player needs to open the shop; empty for everyone. */
    public String permission;
    /** How the shop may be opened: {@code any}, {@code npc} or {@code command}; null is {@code any}. */
    public String openVia;
    /**
     * Field defaults apply only when a key is absent from the file. An explicit null in the JSON
     * overrides them, and normalize repairs that only for settings and items.
     */
    public String currencyId = "item:Ingredient_Bar_Gold";
    public ShopSettings settings = new ShopSettings();
    public boolean buyEnabled = true;
    /**
     * Off by default, unlike buying.
     */
    public boolean sellEnabled;
    /** Share of the cost per unit paid for items without an own sell price. */
    public int sellPricePercent = 50;
    /** Currency of the payouts; null pays in {@link #currencyId}. */
    public String sellCurrencyId;
    /** When not empty, only these items are bought. */
    public List<String> sellWhitelist;
    /** Items never bought. */
    public List<String> sellBlacklist;
    /** Fixed buy-back rows. */
    public List<SellItemConfig> sellItems;
    public List<ShopItemConfig> items = new ArrayList<>();

    /** A deep copy, so an editor can change it without touching the live shop. */
    public ShopConfig copy() {
        // Deep copy through a JSON round trip. Only what Gson serializes survives, so static and
        // transient fields are not copied.
        return GSON.fromJson(GSON.toJson(this), ShopConfig.class);
    }

    /** Display and rotation settings. */
    public static class ShopSettings {
        /** Items drawn per player and day; 0 shows every item. */
        public int dailyShopSize;
        public boolean allowBuyMultiple;
        public int itemsPerPage = 9;
        /** Whether items whose daily limit is spent stay in the window. */
        public boolean showSoldOut = true;
    }

    /** One offer: an item bundle, or a service that runs a command. */
    public static class ShopItemConfig {
        public String itemId;
        /** Legacy name or translation key. */
        public String name;
        public String displayName;
        public String description;
        public String category;
        /**
         * Pieces per bundle; the service treats 0 or less as 1.
         */
        public int quantity = 1;
        /**
         * Cost of one bundle; a negative cost is read as 0.
         */
        public int cost;
        /** Bundles a player may buy per day; 0 is no limit. */
        public int maxPurchases;
        /** Weight in the daily rotation. */
        public int weight = 100;
        public String permission;
        /** Own buy-back price per piece; 0 for none. */
        public int sellPrice;
        /** Pieces a player may sell per day; 0 is no limit. */
        public int maxSells;
        /** Command line run instead of handing out the item. */
        public String command;
        public boolean commandRunAsServer;
        /** Null stands for enabled. */
        public Boolean enabled;

        public boolean isEnabled() {
            // A missing key and true both mean enabled; only an explicit false disables the offer.
            return enabled == null || enabled;
        }

        public boolean isCommand() {
            // A blank command counts as no command, so the offer hands out its item.
            return command != null && !command.isBlank();
        }
    }

    /** A fixed buy-back row. */
    public static class SellItemConfig {
        public String itemId;
        public int sellPrice;
        /** Pieces a player may sell per day; 0 is no limit. */
        public int maxSellsPerDay;
    }
}
