package com.draterel.core.admin;

import com.draterel.core.i18n.CoreI18n;

/**
 * UI-side lookups for the Admin Hub.
 *
 * <p>All keys live under {@code admin.hub.*} in the language packs. Core tools
 * localize under {@code admin.hub.<modKey>}, mods under {@code admin.hub.mod.<modKey>}.
 * The metadata already in hand (name, description) is the fallback when unlocalized.
 */
public final class HubText {

    static final String PREFIX = "admin.hub.";

    private HubText() {}

    /** Localized {@code admin.hub.<key>}. */
    public static String t(String key) {
        return CoreI18n.getInstance().get(PREFIX + key);
    }

    /** Localized {@code admin.hub.<key>} with {@code {0}}-style placeholders. */
    public static String t(String key, Object... args) {
        return CoreI18n.getInstance().get(PREFIX + key, args);
    }

    /** The localized {@code admin.hub.<key>}, or {@code fallback} when unlocalized. */
    public static String or(String key, String fallback) {
        CoreI18n i18n = CoreI18n.getInstance();
        // Checking has() first lets a missing key fall back instead of returning the raw lookup
        // result.
        return i18n.has(PREFIX + key) ? i18n.get(PREFIX + key) : fallback;
    }

    /** Localized display name of any tile; the metadata name when unlocalized. */
    public static String name(HubModel.Tile tile) {
        return or(textBase(tile) + ".name", tile.fallbackName());
    }

    /** Localized description of any tile; its own text when unlocalized. */
    public static String desc(HubModel.Tile tile) {
        return or(textBase(tile) + ".desc", tile.fallbackDesc());
    }

    private static String textBase(HubModel.Tile tile) {
        // Example: a mod key "x" gives "admin.hub.mod.x.name". A core tool's key goes straight
        // under "admin.hub.".
        return tile.kind() == HubModel.Kind.CORE_TOOL
                ? tile.modKey()
                : "mod." + tile.modKey();
    }
}
