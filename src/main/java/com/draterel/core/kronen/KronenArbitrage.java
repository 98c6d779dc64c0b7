package com.draterel.core.kronen;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The arbitrage alert: a pure fold over the parsed shops that warns whenever a material can be
 * BOUGHT in a shop cheaper than it can be SOLD to another — profit without playing. Detection only.
 */
public final class KronenArbitrage {

    public static final int MAX_WARNINGS = 5;

    /**
     * One buying/selling facility's view of one item, priced in cents; a negative price means
     * BUY/SELL is disabled there. Side currencies are out of scope (the caller filters them).
     */
    public record Offer(String itemId, long buy, long sell, String where) {}

    /** A profitable round trip: `sell` > `buy` on the same item. */
    public record Warning(String itemId, long sell, String sellWhere, long buy, String buyWhere) {}

    private KronenArbitrage() {}

    /**
     * The top sell&gt;buy round trips across all offers: for every item, the cheapest buy offer
     * against the best sell offer; widest spread first, capped at {@link #MAX_WARNINGS}.
     */
    public static List<Warning> find(List<Offer> offers) {
        // Insertion-ordered maps keep the first-seen order of items.
        Map<String, Offer> cheapestBuy = new LinkedHashMap<>();
        Map<String, Offer> bestSell = new LinkedHashMap<>();
        for (var o : offers) {
            // Offers without an item id cannot be paired and are dropped.
            if (o.itemId() == null || o.itemId().isBlank()) continue;
            // Only positive prices count, so -1 (disabled) and 0 are both ignored. On equal prices
            // the strict comparison keeps the earlier offer.
            if (o.buy() > 0) cheapestBuy.merge(o.itemId(), o, (a, b) -> b.buy() < a.buy() ? b : a);
            if (o.sell() > 0) bestSell.merge(o.itemId(), o, (a, b) -> b.sell() > a.sell() ? b : a);
        }
        var out = new ArrayList<Warning>();
        bestSell.forEach((item, sell) -> {
            var buy = cheapestBuy.get(item);
            // Equal buy and sell prices are no warning; the sell price must be strictly higher.
            if (buy != null && sell.sell() > buy.buy())
                out.add(new Warning(item, sell.sell(), sell.where(), buy.buy(), buy.where()));
        });
        // buy - sell is most negative for the widest spread. For example, spreads of 300 and 50
        // sort as -300 before -50; equal spreads sort by item id.
        out.sort(Comparator.comparingLong((Warning w) -> w.buy() - w.sell()).thenComparing(Warning::itemId));
        // The result is always an immutable list of at most MAX_WARNINGS entries.
        return out.size() > MAX_WARNINGS ? List.copyOf(out.subList(0, MAX_WARNINGS)) : List.copyOf(out);
    }

    /**
     * Derives the offers from the installed shop JSONs and runs {@link #find}. Admin shops count
     * only when enabled and in the main currency (or none); core shops are filtered per side by
     * their currencies. A read error yields the empty warning, never an error.
     */
    static List<Warning> find(KronenSources.Files files, Predicate<String> mainCurrency) {
        var offers = new ArrayList<Offer>();
        try {
            if (files.installed("shops"))
                for (var r : files.readAll(KronenSources.folderOf("shops"), "admin-shops"))
                    if (!r.broken() && r.json() != null && r.json().isJsonObject())
                        offers.addAll(adminShop(r.json().getAsJsonObject(), mainCurrency));
            if (files.installed("core"))
                for (var r : files.readAll(KronenSources.folderOf("core"), "shops"))
                    if (!r.broken() && r.json() != null && r.json().isJsonObject())
                        offers.addAll(coreShop(r.json().getAsJsonObject(), mainCurrency));
        } catch (RuntimeException e) {
            return List.of(); // a host read error degrades to the empty warning, never an error
        }
        return find(offers);
    }

    /** One admin-shop document as offers ({@code -1} = BUY/SELL disabled for the item). */
    static List<Offer> adminShop(JsonObject shop, Predicate<String> mainCurrency) {
        var currency = KronenJson.lower(shop, "currencyId");
        // A shop without a currency counts as main-currency.
        if (!KronenJson.isTrue(shop, "enabled")
                || !(currency.isEmpty() || mainCurrency.test(currency))) return List.of();
        var where = name(shop, "name");
        var out = new ArrayList<Offer>();
        for (var item : KronenJson.objects(shop, "items")) {
            // a missing buy flag defaults to enabled; selling needs an explicit true
            long buy = flagOr(item, "buyEnabled")
                    ? KronenJson.cents(KronenJson.price(item, "buyPrice")) : -1;
            long sell = KronenJson.isTrue(item, "sellEnabled")
                    ? KronenJson.cents(KronenJson.price(item, "sellPrice")) : -1;
            // Zero or negative prices are normalized to -1, the disabled marker.
            out.add(new Offer(KronenJson.lower(item, "itemId"), buy > 0 ? buy : -1, sell > 0 ? sell : -1, where));
        }
        return out;
    }

    /**
     * One core shop as offers (all prices per item: cost/quantity); its sellItems are sell-only
     * offers. Core buy entries only count when the shop's currency is the main one; sell entries
     * only when the shop's sell currency is.
     */
    static List<Offer> coreShop(JsonObject shop, Predicate<String> mainCurrency) {
        var where = name(shop, "id");
        boolean buyMain = mainCurrency.test(KronenJson.lower(shop, "currencyId"));
        boolean sells = KronenJson.isTrue(shop, "sellEnabled")
                && mainCurrency.test(KronenSourceTable.coreSellCurrency(shop));
        // An absent buyEnabled means buying is enabled.
        boolean buyOn = !shop.has("buyEnabled") || KronenJson.isTrue(shop, "buyEnabled");
        // With no sellPricePercent, a shop pays half its cost back.
        double percent = shop.has("sellPricePercent") ? KronenJson.price(shop, "sellPricePercent") : 50.0;
        var out = new ArrayList<Offer>();
        for (var item : KronenJson.objects(shop, "items")) {
            // The quantity is floored at 1, so a missing, zero or negative quantity never divides
            // by zero or flips the sign. Example: cost 10 for quantity 4 gives 2.5 per unit.
            double quantity = Math.max(1.0, KronenJson.price(item, "quantity"));
            double cost = KronenJson.price(item, "cost");
            long buy = buyMain && buyOn && cost > 0 ? KronenJson.cents(cost / quantity) : -1;
            long sell = -1; // own sellPrice per unit, else a share of the shop cost
            if (sells) {
                double own = KronenJson.price(item, "sellPrice");
                // An item's own sellPrice is already per unit and is not divided. The fallback for
                // cost 10, quantity 4 at 50 % is 10 * 50 / 100 / 4 = 1.25.
                double price = own > 0 ? own : cost * percent / 100.0 / quantity;
                sell = price > 0 ? KronenJson.cents(price) : -1;
            }
            out.add(new Offer(KronenJson.lower(item, "itemId"), buy > 0 ? buy : -1, sell > 0 ? sell : -1, where));
        }
        // Extra sell entries follow the same sell-currency gate and never carry a buy side.
        if (sells)
            for (var extra : KronenJson.objects(shop, "sellItems")) {
                long sell = KronenJson.cents(KronenJson.price(extra, "sellPrice"));
                if (sell > 0) out.add(new Offer(KronenJson.lower(extra, "itemId"), -1, sell, where));
            }
        return out;
    }

    /** A BUY/SELL side flag: absent = enabled (only an explicit false disables). */
    private static boolean flagOr(JsonObject o, String field) {
        return !o.has(field) || KronenJson.isTrue(o, field);
    }

    /** A display label for the two sides of a warning. */
    private static String name(JsonObject o, String field) {
        // A missing or non-primitive field, or a blank value, is shown as "?".
        var value = o.has(field) && o.get(field).isJsonPrimitive()
                ? o.get(field).getAsString().strip() : "";
        return value.isEmpty() ? "?" : value;
    }
}
