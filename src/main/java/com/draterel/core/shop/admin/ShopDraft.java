/*
 * Holds an editable copy of a shop configuration in which every numeric setting is kept as the raw
 * text of a form field, so invalid input can sit in the draft until it is checked. fromConfig
 * turns a ShopConfig into a draft and gives each item and fixed sell row a key from the shared seq
 * counter; item and fix look rows up by that key. toConfig parses the text back, falling back to
 * defaults for unparsable numbers and turning blank optional text into null. copy builds an
 * independent draft with new lists and copied rows, so a working copy can be edited, compared or
 * discarded.
 */
package com.draterel.core.shop.admin;

import com.draterel.core.shop.ShopConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ShopDraft {

    /**
     * One offered entry, either a real item or a command when command is set; numeric fields hold
     * text such as "1" or "100" that toConfig parses.
     */
    public static final class Item {
        /**
         * Row key from nextKey, unique within the draft; item looks entries up by it, and sameAs
         * ignores it so rows are compared by content alone.
         */
        public String k;
        public boolean command;
        public String id        = "";
        public String displayName = "";
        public String legacyName  = "";
        public String desc      = "";
        public String cat       = "";
        public String qty       = "1";
        public String cost      = "";
        public String lim       = "0";
        public String w         = "100";
        public String perm      = "";
        public String sp        = "0";
        public String ms        = "0";
        public String cmd       = "";
        public boolean runAsServer = true;
        public boolean enabled  = true;
        /**
         * Copied by copy but left out of sameAs and never written by toConfig, so it has no effect
         * on the saved config.
         */
        public String prevW     = "";

        public Item copy() {
            Item c = new Item();
            c.k = k; c.command = command; c.id = id;
            c.displayName = displayName; c.legacyName = legacyName;
            c.desc = desc; c.cat = cat; c.qty = qty; c.cost = cost;
            c.lim = lim; c.w = w; c.perm = perm; c.sp = sp; c.ms = ms;
            c.cmd = cmd; c.runAsServer = runAsServer; c.enabled = enabled;
            c.prevW = prevW;
            return c;
        }

        /**
         * Compares every field except k and prevW; strings go through Objects.equals so null
         * fields compare without throwing.
         */
        public boolean sameAs(Item o) {
            return o != null
                && command == o.command && runAsServer == o.runAsServer
                && enabled == o.enabled
                && Objects.equals(id, o.id) && Objects.equals(displayName, o.displayName)
                && Objects.equals(legacyName, o.legacyName)
                && Objects.equals(desc, o.desc) && Objects.equals(cat, o.cat)
                && Objects.equals(qty, o.qty) && Objects.equals(cost, o.cost)
                && Objects.equals(lim, o.lim) && Objects.equals(w, o.w)
                && Objects.equals(perm, o.perm) && Objects.equals(sp, o.sp)
                && Objects.equals(ms, o.ms) && Objects.equals(cmd, o.cmd);
        }
    }

    /**
     * A fixed sell price row holding item id, price and daily limit as text, written to a
     * SellItemConfig by toConfig.
     */
    public static final class FixRow {
        public String k;
        public String id    = "";
        public String price = "";
        public String lim   = "0";

        public FixRow copy() {
            FixRow c = new FixRow(); c.k = k; c.id = id; c.price = price; c.lim = lim; return c;
        }

        /**
         * Like Item.sameAs, ignores the row key k.
         */
        public boolean sameAs(FixRow o) {
            return o != null
                && Objects.equals(id, o.id) && Objects.equals(price, o.price)
                && Objects.equals(lim, o.lim);
        }
    }

    public String key;
    public String originalId;
    public String owner;

    public String id = "";
    public String title = "";
    public String icon = "";
    public String perm = "";
    public String openVia = "any";
    public String cur = DEFAULT_CURRENCY;
    public String daily = "0";
    public String pct = "50";
    public String sellCur = "";
    public boolean buy = true;
    public boolean multi;
    public boolean sell;

    public List<String> white = new ArrayList<>();
    public List<String> black = new ArrayList<>();
    public List<FixRow> fixed = new ArrayList<>();
    public List<Item> items = new ArrayList<>();

    public List<String> npcs = new ArrayList<>();
    public boolean moveNpcs = true;

    /**
     * Counter behind nextKey, shared by item and fix rows and carried over by copy so a copied
     * draft keeps issuing fresh keys.
     */
    public int seq;
    public int itemsPerPage = 9;
    public boolean showSoldOut = true;

    public static final String DEFAULT_CURRENCY = "item:Ingredient_Bar_Gold";

    /**
     * white, black and npcs get new lists holding the same strings, and each row is copied, so
     * changing a row in the copy leaves this draft untouched.
     */
    public ShopDraft copy() {
        ShopDraft c = new ShopDraft();
        c.key = key; c.originalId = originalId; c.owner = owner;
        c.id = id; c.title = title; c.icon = icon; c.perm = perm;
        c.openVia = openVia; c.cur = cur; c.daily = daily; c.pct = pct;
        c.sellCur = sellCur; c.buy = buy; c.multi = multi; c.sell = sell;
        c.white = new ArrayList<>(white);
        c.black = new ArrayList<>(black);
        c.fixed = new ArrayList<>();
        for (FixRow r : fixed) c.fixed.add(r.copy());
        c.items = new ArrayList<>();
        for (Item i : items) c.items.add(i.copy());
        c.npcs = new ArrayList<>(npcs);
        c.moveNpcs = moveNpcs;
        c.seq = seq;
        c.itemsPerPage = itemsPerPage;
        c.showSoldOut = showSoldOut;
        return c;
    }

    /**
     * A draft with a non-null owner counts as read-only; nothing in this class consults the flag,
     * it only reports it.
     */
    public boolean readOnly() { return owner != null; }

    /**
     * Linear search by key; a null or unknown key returns null.
     */
    public Item item(String itemKey) {
        if (itemKey == null) return null;
        for (Item i : items) if (itemKey.equals(i.k)) return i;
        return null;
    }

    public FixRow fix(String rowKey) {
        if (rowKey == null) return null;
        for (FixRow r : fixed) if (rowKey.equals(r.k)) return r;
        return null;
    }

    /**
     * Pre-increments, so the first key ends in 1; e.g. with seq 0 and one sell row, fromConfig
     * gives "f1" and the first item "i2", keeping keys unique across both lists.
     */
    public String nextKey(String prefix) { seq++; return prefix + seq; }

    public static ShopDraft fromConfig(ShopConfig c, String key, String originalId,
                                       String owner, List<String> npcs) {
        ShopDraft d = new ShopDraft();
        d.key = key; d.originalId = originalId; d.owner = owner;
        d.id    = text(c.id);
        d.title = text(c.title);
        d.icon  = text(c.icon);
        d.perm  = text(c.permission);
        // Null or blank becomes "any"; otherwise the value is trimmed and lower-cased, e.g. " NPC
        // " becomes "npc".
        d.openVia = (c.openVia == null || c.openVia.isBlank())
            ? "any" : c.openVia.trim().toLowerCase(Locale.ROOT);
        // Any other value, such as "chest", is reset to "any", so a loaded draft holds one of
        // three values.
        if (!"npc".equals(d.openVia) && !"command".equals(d.openVia)) d.openVia = "any";
        d.cur   = text(c.currencyId);

        // Missing settings fall back to a new ShopSettings, so the draft takes that class's
        // defaults instead of failing on null.
        ShopConfig.ShopSettings s = c.settings != null ? c.settings : new ShopConfig.ShopSettings();
        d.daily = String.valueOf(s.dailyShopSize);
        d.multi = s.allowBuyMultiple;
        d.itemsPerPage = s.itemsPerPage;
        d.showSoldOut  = s.showSoldOut;

        d.buy   = c.buyEnabled;
        d.sell  = c.sellEnabled;
        d.pct   = String.valueOf(c.sellPricePercent);
        d.sellCur = text(c.sellCurrencyId);

        // Null entries and blank ids are dropped and the rest trimmed.
        if (c.sellWhitelist != null) {
            for (String id : c.sellWhitelist) if (id != null && !id.isBlank()) d.white.add(id.trim());
        }
        if (c.sellBlacklist != null) {
            for (String id : c.sellBlacklist) if (id != null && !id.isBlank()) d.black.add(id.trim());
        }
        if (c.sellItems != null) {
            for (ShopConfig.SellItemConfig si : c.sellItems) {
                // Null rows are skipped, so they get no key and are gone once the draft is saved.
                if (si == null) continue;
                FixRow r = new FixRow();
                r.k = d.nextKey("f");
                r.id = text(si.itemId);
                r.price = String.valueOf(si.sellPrice);
                r.lim = String.valueOf(si.maxSellsPerDay);
                d.fixed.add(r);
            }
        }
        if (c.items != null) {
            for (ShopConfig.ShopItemConfig ic : c.items) {
                if (ic == null) continue;
                Item i = new Item();
                i.k = d.nextKey("i");
                i.command = ic.isCommand();
                i.id = text(ic.itemId);
                i.displayName = text(ic.displayName);
                i.legacyName  = text(ic.name);
                i.desc = text(ic.description);
                i.cat  = text(ic.category);
                i.qty  = String.valueOf(ic.quantity);
                i.cost = String.valueOf(ic.cost);
                i.lim  = String.valueOf(ic.maxPurchases);
                i.w    = String.valueOf(ic.weight);
                i.perm = text(ic.permission);
                i.sp   = String.valueOf(ic.sellPrice);
                i.ms   = String.valueOf(ic.maxSells);
                i.cmd  = text(ic.command);
                i.runAsServer = ic.commandRunAsServer;
                i.enabled    = ic.isEnabled();
                d.items.add(i);
            }
        }
        if (npcs != null) d.npcs.addAll(npcs);
        return d;
    }

    public ShopConfig toConfig() {
        ShopConfig c = new ShopConfig();
        // id and currency are trimmed but, unlike title or icon, stay as strings when empty; check
        // reports those as errors.
        c.id = id.trim();
        c.title = blankToNull(title);
        c.icon  = blankToNull(icon);
        c.permission = blankToNull(perm);
        c.openVia = openVia;
        c.currencyId = cur.trim();

        c.settings = new ShopConfig.ShopSettings();
        // num falls back when the text does not parse: daily to 0 here, pct to 50 below.
        c.settings.dailyShopSize = num(daily, 0);
        c.settings.allowBuyMultiple = multi;
        c.settings.itemsPerPage = itemsPerPage;
        c.settings.showSoldOut = showSoldOut;

        c.buyEnabled = buy;
        c.sellEnabled = sell;
        c.sellPricePercent = num(pct, 50);
        c.sellCurrencyId = blankToNull(sellCur);
        // Empty lists are stored as null rather than as empty lists.
        c.sellWhitelist = white.isEmpty() ? null : new ArrayList<>(white);
        c.sellBlacklist = black.isEmpty() ? null : new ArrayList<>(black);

        // sellItems is only set when there are rows; otherwise whatever a new ShopConfig holds is
        // kept.
        if (!fixed.isEmpty()) {
            c.sellItems = new ArrayList<>();
            for (FixRow r : fixed) {
                ShopConfig.SellItemConfig si = new ShopConfig.SellItemConfig();
                si.itemId        = r.id.trim();
                si.sellPrice     = num(r.price, 0);
                si.maxSellsPerDay = num(r.lim, 0);
                c.sellItems.add(si);
            }
        }

        // items is always a fresh list, empty when the draft has none.
        c.items = new ArrayList<>();
        for (Item i : items) c.items.add(toConfig(i));
        return c;
    }

    static ShopConfig.ShopItemConfig toConfig(Item i) {
        ShopConfig.ShopItemConfig ic = new ShopConfig.ShopItemConfig();
        ic.itemId = i.id.trim();
        ic.name = blankToNull(i.legacyName);
        ic.displayName = blankToNull(i.displayName);
        ic.description = blankToNull(i.desc);
        ic.category = blankToNull(i.cat);
        // Quantity is at least 1: "0", "-3" or unparsable text all become 1.
        ic.quantity = Math.max(1, num(i.qty, 1));
        ic.cost = num(i.cost, 0);
        ic.maxPurchases = num(i.lim, 0);
        ic.weight = num(i.w, 100);
        ic.permission = blankToNull(i.perm);
        ic.sellPrice = num(i.sp, 0);
        ic.maxSells = num(i.ms, 0);
        // Command text is only kept for command items, so a plain item with leftover cmd text
        // saves null.
        ic.command = i.command ? blankToNull(i.cmd) : null;
        ic.commandRunAsServer = i.runAsServer;
        // only a disabled item stores the flag; null stands for enabled
        ic.enabled = i.enabled ? null : Boolean.FALSE;
        return ic;
    }

    /**
     * Turns null into "" so draft fields can be trimmed and compared without null checks.
     */
    static String text(String s) { return s == null ? "" : s; }

    /**
     * Blank text becomes null, anything else is trimmed.
     */
    static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * Parses with the same rule check uses, so a value that passed check is saved as entered and
     * one that did not falls back to dflt.
     */
    static int num(String s, int dflt) {
        Integer v = ShopDraftCheck.whole(s);
        return v != null ? v : dflt;
    }
}
