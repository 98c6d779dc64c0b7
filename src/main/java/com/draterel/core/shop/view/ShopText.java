package com.draterel.core.shop.view;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ItemCurrencyProvider;
import com.draterel.core.shop.ShopConfig;

import java.util.List;
import java.util.Locale;

/**
 * Texte und Farben der Shop-Oberfläche: Übersetzungen, Beträge, Item-Namen,
 * Item-Qualitäten und Kategorien.
 */
public final class ShopText {

    // ───────────────────────── Palette ─────────────────────────

    public static final String CHAMPAGNE = "#e9d3a0";
    public static final String GOLD      = "#c9a45c";
    public static final String TEXT      = "#eef0f4";
    public static final String MUTED     = "#938f86";
    public static final String FAINT     = "#5f6470";
    public static final String OK        = "#43c98b";
    public static final String DANGER    = "#f18da0";
    public static final String SERVICE   = "#b57bf0";

    public static final String LINE      = "#2a3240ff";
    public static final String LINE_GOLD = "#8a7444ff";
    public static final String LINE_SERVICE = "#4a3266ff";
    public static final String LINE_DANGER  = "#5a2a35ff";

    /** Namen der Rarity-Ringe, Index wie {@link #tier}. */
    public static final String[] RING_NAMES = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    /** Farbe je Stufe, Index wie {@link #tier}. */
    public static final String[] TIER_COLORS = {
        "#9aa3b5", "#4ed36a", "#3a9bf0", "#a66bf5", "#f0b13c"
    };

    /** Qualitäts-IDs in Rangfolge. */
    private static final List<String> RANK = List.of("junk", "common", "uncommon", "rare", "epic", "legendary");

    private ShopText() {}

    // ───────────────────────── übersetzen ─────────────────────────

    /** Text aus dem Plugin-Bundle. */
    public static String t(String key, Object... args) {
        return CoreI18n.getInstance().get(key, args);
    }

    /** Ein Text aus der Konfiguration, über das Plugin-Bundle aufgelöst. */
    public static String configText(String keyOrText) {
        if (keyOrText == null) {
            return "";
        }
        return CoreI18n.getInstance().get(keyOrText);
    }

    /** Ob der Text ein bekannter Bundle-Key ist. */
    private static boolean isKey(String text) {
        return text != null && !text.isBlank() && CoreI18n.getInstance().has(text.trim());
    }

    // ───────────────────────── Formate ─────────────────────────

    /** Gruppierte Zahl; der Trenner kommt aus dem Bundle, sonst {@code ","}. */
    public static String amount(long value) {
        // A result equal to the key itself is treated as no entry, and the separator falls back to
        // ",".
        String sep = t("shop.ui.grouping");
        if (sep == null || "shop.ui.grouping".equals(sep)) {
            sep = ",";
        }
        return ShopModel.group(value, sep);
    }

    /** Betrag mit Währungsname. */
    public static String money(long value, CurrencyProvider currency, PlayerRef viewer) {
        return t("shop.ui.money", amount(value), currencyName(currency, viewer));
    }

    /** Anzeigename einer Währung — für eine Item-Währung ihr Item-Name. */
    public static String currencyName(CurrencyProvider currency, PlayerRef viewer) {
        if (currency == null) {
            return "";
        }
        if (currency instanceof ItemCurrencyProvider) {
            // Item currencies are named after their icon item, in the viewer's language. Others
            // resolve the configured display name through the bundle.
            return itemName(currency.getIconItemId(), viewer);
        }
        return configText(currency.getDisplayName());
    }

    /** Anzeigename einer Kategorie: Bundle-Key {@code shop.ui.cat.<name>}, sonst aufgehübscht. */
    public static String category(String category) {
        if (category == null || category.isBlank()) {
            return "";
        }
        // The key is built from the trimmed, lowercased name, so "Ores " and "ores" share one
        // entry.
        String key = "shop.ui.cat." + category.trim().toLowerCase(Locale.ROOT);
        return CoreI18n.getInstance().has(key) ? t(key) : ShopModel.prettyCategory(category);
    }

    // ───────────────────────── Angebot ─────────────────────────

    /** Anzeigename eines Angebots. */
    public static String offerName(ShopConfig.ShopItemConfig item, PlayerRef viewer) {
        // Sources in order: configured display name, bundle key in name, a command's own name, the
        // game's item name, the raw name, and finally the prettified ID.
        if (item.displayName != null && !item.displayName.isBlank()) {
            return configText(item.displayName.trim());
        }
        if (isKey(item.name)) {
            return t(item.name.trim());
        }
        // Checked before the item lookup, so a command offer with a name never shows the item's
        // game name.
        if (item.isCommand() && item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        if (exists(item.itemId)) {
            return itemName(item.itemId, viewer);
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return pretty(item.itemId);
    }

    /** Beschreibung eines Angebots (leer, wenn keine da ist). */
    public static String offerDescription(ShopConfig.ShopItemConfig item, PlayerRef viewer) {
        if (item.description != null && !item.description.isBlank()) {
            return configText(item.description.trim());
        }
        // Beschreibung des echten Items — nur wo ein Item geliefert wird.
        Item asset = item(item.itemId);
        // Command offers never borrow the item's description, and lookup failures give an empty
        // text.
        if (asset != null && !item.isCommand()) {
            try {
                String text = gameText(asset.getDescriptionTranslationKey(), viewer);
                return text != null ? text : "";
            } catch (RuntimeException e) {
                return "";
            }
        }
        return "";
    }

    // ───────────────────────── Item ─────────────────────────

    /** Das Asset eines Items, {@code null} wenn es das nicht gibt. */
    public static Item item(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        try {
            // Any exception from the asset map is reported as a missing item, so callers only need
            // a null check.
            return Item.getAssetMap().getAsset(itemId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ob ein Item existiert. */
    public static boolean exists(String itemId) {
        return item(itemId) != null;
    }

    /**
     * Rarity-Stufe eines Items für den Rand-Ring: 0=Common … 4=Legendary, sonst
     * {@code -1} (kein Ring).
     */
    public static int tier(String itemId) {
        Item item = item(itemId);
        if (item == null) {
            return -1;
        }
        try {
            ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
            String q = quality == null || quality.getId() == null ? null
                : quality.getId().toLowerCase(Locale.ROOT);
            // -1 for unknown qualities as well as junk at index 0. Common to legendary map to 0 to
            // 4, matching RING_NAMES and TIER_COLORS.
            int rank = RANK.indexOf(q);
            // Junk und unbekannte Qualitäten bleiben ohne Ring.
            return rank <= 0 ? -1 : rank - 1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Der Anzeigename eines Items in der Sprache des Spielers, sonst Englisch,
     * sonst aus der ID aufgehübscht.
     */
    public static String itemName(String itemId, PlayerRef viewer) {
        Item item = item(itemId);
        if (item != null) {
            try {
                String name = gameText(item.getTranslationKey(), viewer);
                if (name != null) {
                    return name;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return pretty(itemId);
    }

    /** Eine Übersetzung aus dem Spiel — {@code null}, wenn es keine gibt. */
    static String gameText(String translationKey, PlayerRef viewer) {
        if (translationKey == null || translationKey.isBlank()) {
            return null;
        }
        I18nModule i18n = I18nModule.get();
        if (i18n == null) {
            return null;
        }
        String language = viewer != null ? viewer.getLanguage() : null;
        // Falls back to en-US when the viewer has no language or no entry in it.
        String name = language != null ? lookup(i18n, language, translationKey) : null;
        if (name == null) {
            name = lookup(i18n, "en-US", translationKey);
        }
        return name;
    }

    /** Sucht den Key; bei {@code server.}-Keys ersatzweise ohne Präfix. Leere Treffer zählen nicht. */
    private static String lookup(I18nModule i18n, String language, String translationKey) {
        String name = i18n.getMessage(language, translationKey);
        // A second try with the "server." prefix stripped.
        if (name == null && translationKey.startsWith("server.")) {
            name = i18n.getMessage(language, translationKey.substring("server.".length()));
        }
        // Blank entries count as missing, so the caller moves on to the next language.
        return name == null || name.isBlank() ? null : name;
    }

    /** Fallback: {@code Furniture_Taiga_Shelf_Spruce} → {@code Furniture Taiga Shelf Spruce}. */
    public static String pretty(String itemId) {
        if (itemId == null) {
            return "?";
        }
        // Drops everything up to the first colon.
        String name = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        StringBuilder out = new StringBuilder();
        for (String word : name.replace('_', ' ').split(" ")) {
            // Consecutive underscores or spaces produce empty words, which are skipped.
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // The rest of each word is lowercased, so "IRON_ore" becomes "Iron Ore".
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
