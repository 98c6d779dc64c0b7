package com.draterel.core.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The rules of shop and item data at its edges: which shop id is valid, which
 * numbers may be negative, whether a currency exists.
 * <p>
 * Errors come back as a list of keys and arguments, not as sentences, so each
 * surface can translate them itself.
 */
public final class ShopEditValidator {

    /** Allowed shop ids: letters, digits, underscore and dash, 1 to 64 characters. */
    private static final Pattern SHOP_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /**
     * Names Windows never lets a file have, regardless of extension:
     * {@code nul.json} is no more savable than {@code nul} is.
     */
    private static final Set<String> WINDOWS_RESERVED = Set.of(
        "con", "prn", "aux", "nul",
        "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
        "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /** One problem, translatable by the surface: the key and the fill-ins it needs. */
    public record Problem(String key, List<Object> args) {
        public static Problem of(String key, Object... args) {
            return new Problem(key, List.of(args));
        }
    }

    private ShopEditValidator() {}

    /**
     * The id becomes a file name, so it must match the allowed charset and must not
     * be a reserved name.
     *
     * @return true, when the id can become a file and label
     */
    public static boolean validShopId(String id) {
        // The pattern already excludes dots, so for ids checked here the stem split below changes
        // nothing.
        return id != null && SHOP_ID.matcher(id).matches() && !reservedShopId(id);
    }

    /** True for names Windows cannot store as files, with or without extension. */
    public static boolean reservedShopId(String id) {
        if (id == null) return false;
        // The stem runs up to the first dot after trimming: "Nul.json" gives "nul" and "com1.a.b"
        // gives "com1", both reserved.
        String stem = id.trim();
        int dot = stem.indexOf('.');
        if (dot >= 0) stem = stem.substring(0, dot);
        // Locale.ROOT keeps the comparison independent of the default locale.
        return WINDOWS_RESERVED.contains(stem.toLowerCase(Locale.ROOT));
    }

    /**
     * The whole number in a form field: null for anything that is not a number,
     * so the caller can name the field instead of dropping it silently.
     */
    public static Integer wholeNumber(String text) {
        if (text == null || text.isBlank()) return null;
        // Surrounding spaces are ignored and a leading "+" is accepted. Values outside the int
        // range give null.
        try { return Integer.parseInt(text.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Everything wrong with one item. An item id is always required; for
     * {@code command} items it is not checked against the known items.
     */
    public static List<Problem> checkItem(String itemId, String quantity, String cost,
                                          String sellPrice, String weight, String maxPurchases,
                                          String maxSells, boolean command,
                                          Predicate<String> itemExists) {
        List<Problem> out = new ArrayList<>();
        String id = itemId == null ? "" : itemId.trim();
        // A command item skips the known-item lookup, but it still needs a non-blank id.
        if (id.isEmpty()) out.add(Problem.of("shop.ui.edit.item_missing"));
        else if (!command && !itemExists.test(id)) out.add(Problem.of("shop.ui.edit.item_unknown", id));

        // Only quantity must be at least 1; the other fields accept 0. A blank or non-numeric
        // field is reported the same way as one below the minimum.
        atLeast(out, quantity, 1, "admin.shops.item_editor.field.quantity");
        atLeast(out, cost, 0, "admin.shops.item_editor.field.cost");
        atLeast(out, sellPrice, 0, "admin.shops.item_editor.field.sell_price");
        atLeast(out, weight, 0, "admin.shops.item_editor.field.weight");
        atLeast(out, maxPurchases, 0, "admin.shops.item_editor.field.max_purch");
        atLeast(out, maxSells, 0, "admin.shops.item_editor.field.max_sells");
        return out;
    }

    /**
     * Everything wrong with one shop. The currency is required and must be known;
     * the sell currency may be empty, but a filled one must be known too.
     */
    public static List<Problem> checkShop(String shopId, String currencyId, String sellCurrencyId,
                                          String dailySize, String perPage, String sellPercent,
                                          boolean idTaken,
                                          Predicate<String> currencyExists) {
        List<Problem> out = new ArrayList<>();
        String id = shopId == null ? "" : shopId.trim();
        // Only the first id problem is reported. idTaken is considered only for an id that is
        // already valid.
        if (id.isEmpty()) out.add(Problem.of("shop.ui.edit.id_missing"));
        else if (!validShopId(id)) out.add(Problem.of("shop.ui.edit.id_invalid"));
        else if (idTaken) out.add(Problem.of("shop.ui.edit.id_taken", id));

        String currency = currencyId == null ? "" : currencyId.trim();
        if (currency.isEmpty()) out.add(Problem.of("shop.ui.edit.currency_missing"));
        else if (!currencyExists.test(currency)) out.add(Problem.of("shop.ui.edit.currency_unknown", currency));

        String sellCurrency = sellCurrencyId == null ? "" : sellCurrencyId.trim();
        // An unknown sell currency reuses the same key as an unknown main currency. Only the
        // argument tells them apart.
        if (!sellCurrency.isEmpty() && !currencyExists.test(sellCurrency))
            out.add(Problem.of("shop.ui.edit.currency_unknown", sellCurrency));

        atLeast(out, dailySize, 0, "admin.shops.detail.daily_size");
        // The daily size may be 0, but at least one item per page is required.
        atLeast(out, perPage, 1, "admin.shops.detail.items_per_page");
        Integer percent = wholeNumber(sellPercent);
        // A missing or non-numeric percent is reported as a range error. Both bounds are
        // inclusive, so 0 and 100 pass.
        if (percent == null || percent < 0 || percent > 100)
            out.add(Problem.of("shop.ui.edit.range", "admin.shops.sell.price", 0, 100));
        return out;
    }

    private static void atLeast(List<Problem> out, String text, int min, String fieldKey) {
        Integer n = wholeNumber(text);
        // The minimum is passed along so the surface can show it.
        if (n == null || n < min) out.add(Problem.of("shop.ui.edit.min", fieldKey, min));
    }
}
