/*
 * Lists every source row of the Kronen report, in order: incomes, refunds, then expenses. Each row
 * couples its id, mod, direction, hub key, factory state, factory value and optional note with a
 * reader function. KronenSources.evaluate calls a row's reader with a Ctx for that mod's data
 * folder, but only when the mod is installed, and it turns a thrown read error into an UNKNOWN
 * row. Readers either count sources found in folders and files (incomes) or read one amount from a
 * config (refunds and expenses). Most readers go through the shared helpers positive, switched,
 * perDay and range.
 */
package com.draterel.core.kronen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.draterel.core.kronen.KronenJson.at;
import static com.draterel.core.kronen.KronenJson.cents;
import static com.draterel.core.kronen.KronenJson.countDeep;
import static com.draterel.core.kronen.KronenJson.flag;
import static com.draterel.core.kronen.KronenJson.isTrue;
import static com.draterel.core.kronen.KronenJson.lower;
import static com.draterel.core.kronen.KronenJson.number;
import static com.draterel.core.kronen.KronenJson.objects;
import static com.draterel.core.kronen.KronenJson.price;
import static com.draterel.core.kronen.KronenJson.text;
import static com.draterel.core.kronen.KronenSources.Direction.BACK;
import static com.draterel.core.kronen.KronenSources.Direction.IN;
import static com.draterel.core.kronen.KronenSources.Direction.OUT;
import static com.draterel.core.kronen.KronenSources.Result.of;
import static com.draterel.core.kronen.KronenSources.State.WARN;
import static com.draterel.core.kronen.KronenSources.Value.amount;
import static com.draterel.core.kronen.KronenSources.Value.count;
import static com.draterel.core.kronen.KronenSources.Value.mode;
import static com.draterel.core.kronen.KronenSources.Value.percent;

/** Die Leser je Quelle: eine Spec je Zeile, jede mit ihrem Werkswert. */
final class KronenSourceTable {

    private KronenSourceTable() {}

    /** Die Zeilen: Eingaenge, Rueckgaben, Ausgaenge. */
    static final List<KronenSources.Spec> SPECS = List.of(

        // --------------------------------------------------------------- EINGANG
        new KronenSources.Spec("shops_admin_sell", "shops", IN, "mod:shops", false, count(0), null,
            KronenSourceTable::shopsAdminSell),
        new KronenSources.Spec("core_npc_sell", "core", IN, "core:shops", false, count(0), null,
            KronenSourceTable::coreNpcSell),
        new KronenSources.Spec("core_dialog_coins", "core", IN, "core:npcs", false, count(0), null,
            KronenSourceTable::coreDialogCoins),
        new KronenSources.Spec("events_reward", "events", IN, "mod:events", false, count(0), null,
            KronenSourceTable::eventsReward),
        new KronenSources.Spec("quests_reward", "questbook", IN, "mod:questbook", false, count(0), null,
            KronenSourceTable::questsReward),
        new KronenSources.Spec("seasonpass_economy", "seasonpass", IN, "mod:seasonpass", false, mode("internal"), null,
            KronenSourceTable::seasonPassMode),
        new KronenSources.Spec("orders_server", "orders", IN, "mod:orders", false, count(0), null,
            KronenSourceTable::ordersServer),
        new KronenSources.Spec("showcase_start", "showcase", IN, "mod:showcase", true, amount(Money.ofWhole(1000)), null,
            c -> positive(c.config(), "visitorStartBalance", 1000)),

        // ----------------------------------------------------------- RUECKGABE
        new KronenSources.Spec("claims_unclaim", "claims", BACK, "mod:claims", false, amount(Money.ofWhole(50)), null,
            c -> switched(c.config(), "economy.enabled", false, "economy.chunkUnclaimRefund", 50)),
        new KronenSources.Spec("shops_delete", "shops", BACK, "mod:shops", true, amount(Money.ofWhole(250)), "half",
            KronenSourceTable::shopsDeleteRefund),

        // --------------------------------------------------------------- AUSGANG
        new KronenSources.Spec("bank_page", "bank", OUT, "mod:bank", true,
            KronenSources.Value.range(Money.ofWhole(250), Money.ofWhole(2500)), null,
            KronenSourceTable::bankPage),
        new KronenSources.Spec("shops_create", "shops", OUT, "mod:shops", true, amount(Money.ofWhole(500)), null,
            c -> positive(c.config(), "playerShops.creationCost", 500)),
        new KronenSources.Spec("shops_listing", "shops", OUT, "mod:shops", true,
            KronenSources.Value.perDay(Money.ofWhole(100)), null,
            c -> perDay(c.config(), "playerShops.listingEnabled", true, "playerShops.listingPricePerDay", 100)),
        new KronenSources.Spec("shops_rental", "shops", OUT, "mod:shops", true,
            KronenSources.Value.perDay(Money.ofWhole(100)), null,
            c -> perDay(c.config(), "rentalStations.enabled", true, "rentalStations.defaultPricePerDay", 100)),
        new KronenSources.Spec("shops_rent", "shops", OUT, "mod:shops", false,
            KronenSources.Value.perDay(Money.ofWhole(50)), null,
            c -> perDay(c.config(), "rent.enabled", false, "rent.costPerDay", 50)),
        new KronenSources.Spec("shops_tax", "shops", OUT, "mod:shops", false, percent(500, 500), null,
            KronenSourceTable::shopsTax),
        new KronenSources.Spec("claims_claim", "claims", OUT, "mod:claims", false, amount(Money.ofWhole(100)), null,
            c -> switched(c.config(), "economy.enabled", false, "economy.chunkCost", 100)),
        new KronenSources.Spec("claims_quota", "claims", OUT, "mod:claims", false, amount(Money.ofWhole(500)), null,
            c -> switched(c.config(), "economy.enabled", false, "economy.purchaseChunkCost", 500)),
        new KronenSources.Spec("guilds_found", "guilds", OUT, "mod:guilds", false, amount(0), null,
            c -> positive(c.config(), "general.foundingFee", 0)),
        new KronenSources.Spec("graveyard_premium", "graveyard", OUT, "mod:graveyard", true,
            KronenSources.Value.range(Money.ofWhole(300), Money.ofWhole(750)), null,
            KronenSourceTable::graveyardPremium),
        new KronenSources.Spec("graveyard_teleport", "graveyard", OUT, "mod:graveyard", false, amount(0), null,
            c -> switched(c.file("config/graveyard.json"), "allowTeleportToGravestone", false, "teleportCost", 0)),
        new KronenSources.Spec("quests_reroll", "questbook", OUT, "mod:questbook", false, amount(Money.ofWhole(200)), null,
            KronenSourceTable::questsReroll),
        new KronenSources.Spec("seasonpass_premium", "seasonpass", OUT, "mod:seasonpass", false, amount(Money.ofWhole(1000)), null,
            KronenSourceTable::seasonPassPremium),
        new KronenSources.Spec("orders_fee", "orders", OUT, "mod:orders", false, percent(0, 0), null, c -> {
            // fee.percent is read as a decimal percentage and scaled to basis points, so 2.5
            // becomes 250; the same rate fills both sides of the PERCENT value, and a negative
            // rate is clamped to 0 and gives OFF.
            long pct = Math.round(number(c.config(), "fee.percent", 0.0) * 100);
            return of(pct > 0, percent(Math.max(0, pct), Math.max(0, pct)));
        }));

    // ----------------------------------------------------- die Bauformen

    static KronenSources.Result positive(JsonObject config, String key, double fallback) {
        // The row is ON only for a positive amount; a zero or negative amount still reports its
        // value, so guilds_found with its fallback 0 reads OFF with amount(0).
        long cents = cents(number(config, key, fallback));
        return of(cents > 0, amount(cents));
    }

    static KronenSources.Result switched(JsonObject config, String switchKey, boolean switchDefault,
                                                 String key, double fallback) {
        // Both conditions must hold: with economy.enabled missing, the claims rows stay OFF even
        // when a positive cost is configured.
        boolean on = flag(config, switchKey, switchDefault);
        long cents = cents(number(config, key, fallback));
        return of(on && cents > 0, amount(cents));
    }

    static KronenSources.Result perDay(JsonObject config, String switchKey, boolean switchDefault,
                                               String key, double fallback) {
        boolean on = flag(config, switchKey, switchDefault);
        long cents = cents(number(config, key, fallback));
        // Same rule as switched, but the value has kind PER_DAY, so Row.hint compares it against
        // the perDay factory values.
        return of(on && cents > 0, KronenSources.Value.perDay(cents));
    }

    /** Aus beliebig vielen Preisen eine Spanne; Preise ohne positiven Betrag zaehlen nicht. */
    static KronenSources.Value range(List<Double> prices) {
        // Zero doubles as the marker for no minimum yet, which works because non-positive prices
        // are skipped; e.g. 0, 250, 500, 1000, 2500 gives range 250..2500, and an empty list gives
        // range(0,0), which is not positive.
        long min = 0, max = 0;
        for (double p : prices) {
            long c = cents(p);
            if (c <= 0) continue;
            min = min == 0 ? c : Math.min(min, c);
            max = Math.max(max, c);
        }
        return KronenSources.Value.range(min, max);
    }

    // -------------------------------------------------- die Leser je Zeile

    private static KronenSources.Result shopsAdminSell(KronenSources.Ctx c) {
        int count = 0;
        // folderObjects throws when a file is not a JSON object, so a single bad shop file makes
        // the whole row UNKNOWN.
        for (JsonObject shop : c.folderObjects("admin-shops")) {
            // Disabled shops and shops in another currency are skipped; the count is of sellable
            // items with a positive sellPrice, not of shops.
            if (!isTrue(shop, "enabled") || !shopCurrencyIsMain(shop, c)) continue;
            for (JsonObject item : objects(shop, "items"))
                if (isTrue(item, "sellEnabled") && price(item, "sellPrice") > 0) count++;
        }
        return of(count > 0, count(count));
    }

    /** Fehlt currencyId, gilt der Laden als Laden in der Hauptwaehrung. */
    static boolean shopCurrencyIsMain(JsonObject shop, KronenSources.Ctx c) {
        String currency = lower(shop, "currencyId");
        // The currency test comes from the caller of evaluate; this table does not decide which ID
        // is the main currency.
        return currency.isEmpty() || c.mainCurrency.test(currency);
    }

    private static KronenSources.Result coreNpcSell(KronenSources.Ctx c) {
        int count = 0;
        for (JsonObject shop : c.folderObjects("shops"))
            if (isTrue(shop, "sellEnabled") && c.mainCurrency.test(coreSellCurrency(shop))) count++;
        return of(count > 0, count(count));
    }

    /** Verkaufswaehrung eines Ladens; ist sellCurrencyId leer, gilt currencyId. */
    static String coreSellCurrency(JsonObject shop) {
        String sell = lower(shop, "sellCurrencyId");
        return sell.isEmpty() ? lower(shop, "currencyId") : sell;
    }

    private static KronenSources.Result coreDialogCoins(KronenSources.Ctx c) {
        int count = 0;
        // countDeep only has to be positive, so a dialog with several matching give_coins actions
        // still counts once.
        for (var dialog : c.folderObjects("dialogs"))
            if (countDeep(dialog, o -> "give_coins".equals(lower(o, "type"))
                    && mainCoins(lower(o, "value"), c)) > 0) count++;
        return of(count > 0, count(count));
    }

    /** Der Wert hat die Form "5" oder "5 gold": das zweite Wort ist die Waehrung, fehlt es, gilt die
     *  Hauptwaehrung. */
    static boolean mainCoins(String value, KronenSources.Ctx c) {
        // "5 gold" splits into ["5","gold"] and "gold" is tested; "5" and an empty value give one
        // part and count as main currency.
        String[] parts = value.strip().split("\\s+");
        return parts.length < 2 || c.mainCurrency.test(parts[1]);
    }

    private static KronenSources.Result eventsReward(KronenSources.Ctx c) {
        int count = 0;
        // Counts events, not rewards; a currency reward with an empty target counts as main
        // currency.
        for (JsonObject event : objects(c.file("events.json"), "events"))
            if (countDeep(event, o -> "currency".equals(lower(o, "type"))
                    && (lower(o, "target").isEmpty() || c.mainCurrency.test(lower(o, "target")))) > 0) count++;
        return of(count > 0, count(count));
    }

    private static KronenSources.Result questsReward(KronenSources.Ctx c) {
        int count = 0;
        // folderJson throws on any unreadable quest file; here each matching reward adds to the
        // total, and an empty currency is not treated as main.
        for (var quest : c.folderJson("configs"))
            count += countDeep(quest, o -> "currency".equals(lower(o, "type"))
                    && c.mainCurrency.test(lower(o, "currency")));
        return of(count > 0, count(count));
    }

    /** Die aktive Saison liegt als eigene Datei bei — sie traegt Preis und Waehrung. */
    private static JsonObject activeSeason(KronenSources.Ctx c) {
        String id = text(c.config(), "activeSeasonId", "");
        // The id goes into a file path, so only letters, digits, underscore and hyphen are
        // allowed; anything else, e.g. "../x", yields an empty object and the readers fall back to
        // their defaults.
        if (id.isBlank() || !id.matches("[A-Za-z0-9_-]{1,64}")) return new JsonObject();
        return c.file("seasons/" + id + ".json");
    }

    private static KronenSources.Result seasonPassMode(KronenSources.Ctx c) {
        // With no active season the mode falls back to "internal" and the row is OFF; only
        // "economy" turns it ON.
        String mode = text(activeSeason(c), "currencyMode", "internal").strip().toLowerCase(Locale.ROOT);
        return of("economy".equals(mode), mode(mode));
    }

    private static KronenSources.Result seasonPassPremium(KronenSources.Ctx c) {
        JsonObject season = activeSeason(c);
        // The fallback of 1000 matches this row's factory value of amount(Money.ofWhole(1000)).
        long cents = cents(number(season, "premiumCost", 1000));
        // Feld fehlt -> "gold": ein Datenmangel, kein Beleg, dass nicht gezahlt wird.
        String currency = text(season, "premiumCurrencyId", "gold").strip().toLowerCase(Locale.ROOT);
        // "gold" is not checked against the main-currency test, so the row stays WARN even where
        // gold is the main currency.
        if (currency.isEmpty() || "gold".equals(currency))
            return new KronenSources.Result(WARN, amount(cents));
        // Any other currency is ON only when it passes the main-currency test and the cost is
        // positive.
        return of(c.mainCurrency.test(currency) && cents > 0, amount(cents));
    }

    private static KronenSources.Result ordersServer(KronenSources.Ctx c) {
        int count = 0;
        for (JsonObject order : objects(c.file("orders.json"), "orders")) {
            // A reward that is missing or is not an object counts as no coins; an order counts
            // only with a positive coin reward, server visibility and status open.
            JsonElement reward = order.get("reward");
            boolean coins = reward != null && reward.isJsonObject()
                    && "coins".equals(lower(reward.getAsJsonObject(), "kind"))
                    && price(reward.getAsJsonObject(), "coins") > 0;
            if (coins && "server".equals(lower(order, "visibility")) && "open".equals(lower(order, "status")))
                count++;
        }
        return of(count > 0, count(count));
    }

    private static KronenSources.Result shopsDeleteRefund(KronenSources.Ctx c) {
        // Integer division rounds down, so a creation cost of 1 cent gives 0 and the row reads
        // OFF.
        long cents = cents(number(c.config(), "playerShops.creationCost", 500)) / 2; // half, statisch
        return of(cents > 0, amount(cents));
    }

    private static KronenSources.Result shopsTax(KronenSources.Ctx c) {
        JsonObject config = c.config();
        boolean on = flag(config, "tax.enabled", false);
        // Percentages become basis points: 5 gives 500 and 2.5 gives 250; negative rates are
        // clamped to 0, and the row is ON if either rate is positive while tax is enabled.
        long buy = Math.max(0, Math.round(number(config, "tax.buyTaxPercent", 5) * 100));
        long sell = Math.max(0, Math.round(number(config, "tax.sellTaxPercent", 5) * 100));
        // Beide Saetze, nicht einer herausgepickt.
        return of(on && (buy > 0 || sell > 0), percent(buy, sell));
    }

    /** Kosten der Bankseiten, falls upgrade.defaultCosts fehlt. */
    private static final List<Double> BANK_PAGE_COSTS = List.of(0.0, 250.0, 500.0, 1000.0, 2500.0);

    private static KronenSources.Result bankPage(KronenSources.Ctx c) {
        JsonObject config = c.config();
        boolean on = flag(config, "upgrade.enabled", true);
        // When upgrade.defaultCosts is missing, the fallback list is used, and range skips its
        // free first page, giving 250..2500, which is the factory value.
        KronenSources.Value value = range(KronenJson.numbers(config, "upgrade.defaultCosts", BANK_PAGE_COSTS));
        return of(on && value.positive(), value);
    }

    private static KronenSources.Result graveyardPremium(KronenSources.Ctx c) {
        JsonObject config = c.file("config/graveyard.json");
        // Buying with the economy is on when the flag is missing.
        boolean on = flag(config, "purchaseWithEconomy", true);
        List<Double> prices = new ArrayList<>();
        prices.addAll(prices(config, "designs"));
        prices.addAll(prices(config, "particles"));
        // Fehlen beide Maps, gelten die Default-Preise.
        if (at(config, "designs") == null && at(config, "particles") == null)
            prices.addAll(List.of(300.0, 500.0, 750.0));
        // Defaults are added only when both maps are missing; if one map is present but holds no
        // positive price, the range is 0..0 and the row is OFF.
        KronenSources.Value value = range(prices);
        return of(on && value.positive(), value);
    }

    private static List<Double> prices(JsonObject config, String key) {
        JsonElement e = at(config, key);
        if (e == null) return List.of();
        // A key that exists but is not a map throws Unreadable, which evaluate turns into an
        // UNKNOWN row.
        if (!e.isJsonObject()) throw new KronenJson.Unreadable(key + " is not a map");
        List<Double> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
            JsonElement v = entry.getValue();
            // A map entry is either a bare number or an object with a price field; strings, arrays
            // and other shapes are skipped without error.
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) out.add(v.getAsDouble());
            else if (v.isJsonObject()) out.add(price(v.getAsJsonObject(), "price"));
        }
        return out;
    }

    private static KronenSources.Result questsReroll(KronenSources.Ctx c) {
        JsonObject config = c.config();
        // A missing provider counts as "internal" and gives OFF; any other provider name turns the
        // row ON when the cost is positive.
        String provider = text(config, "economy.provider", "internal").strip().toLowerCase(Locale.ROOT);
        long cents = cents(number(config, "economy.rerollCostGold", 200));
        // Beim Provider "internal" kostet der Reroll keine Kronen.
        return of(!"internal".equals(provider) && cents > 0, amount(cents));
    }
}
