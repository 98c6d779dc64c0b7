package com.draterel.core.admin;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Map;

/**
 * Picks an in-game item to draw as the icon of a hub tile, keyed by the tile's module key.
 * Anything not listed (or whose item does not exist in this game build) falls back to
 * {@link #FALLBACK} rather than rendering blank.
 */
final class HubIcons {

    /** Generic decorative prop used when no mapped icon is available. */
    private static final String FALLBACK = "Deco_Lantern";

    /**
     * shortname → representative itemId. The {@code core.<x>} keys are the modKeys of the
     * core tool tiles.
     */
    private static final Map<String, String> ICONS = Map.ofEntries(
            Map.entry("core.npcs", "Deco_Kweebec_Plush"),
            Map.entry("core.shops", "Potion_Health_Small"),
            Map.entry("core.viewer", "Armor_Trork_Head"),
            Map.entry("core.kronen", "Deco_Treasure_Pile_Small"),
            Map.entry("achievements", "Rock_Gem_Diamond"),
            Map.entry("bank", "Ingredient_Bar_Gold"),
            Map.entry("chatplus", "Ingredient_Feathers_Light"),
            Map.entry("claims", "Furniture_Crude_Chest_Small"),
            Map.entry("dungeons", "Weapon_Sword_Doomed"),
            Map.entry("graveyard", "Furniture_Village_Tombstone"),
            Map.entry("guilds", "Furniture_Outlander_Banner"),
            Map.entry("infohub", "Deco_Scroll"),
            Map.entry("itemcontrol", "Tool_Hatchet_Iron"),
            Map.entry("lootbag", "Royal_Lootbag"),
            Map.entry("mailbox", "Mailbox"),
            Map.entry("mobcontrol", "Egg_Spawner_Trork"),
            Map.entry("nameplates", "Armor_Iron_Head"),
            Map.entry("oreregeneration", "Ore_Gold"),
            Map.entry("orders", "Furniture_Village_Sign"),
            Map.entry("pets", "Pet_Egg_Fox"),
            Map.entry("questbook", "Deco_Map"),
            Map.entry("seasonpass", "SeasonPass"),
            Map.entry("shops", "Ingredient_Bolt_Silk"),
            Map.entry("showcase", "Furniture_Crude_Torch"),
            Map.entry("voicehub", "Ingredient_Crystal_Cyan"),
            Map.entry("weaponmastery", "Weapon_Longsword_Iron"),
            Map.entry("horde", "Weapon_Sword_Iron")
    );

    private HubIcons() {}

    /**
     * The icon item id for a tile: the mapped id, or {@link #FALLBACK} when the tile is unmapped
     * or its item is missing from the loaded assets. Returns {@code null} if the fallback itself
     * is missing — the caller then renders no icon.
     */
    static String icon(String modKey) {
        // modKey must not be null, because Map.ofEntries maps throw on a null lookup. An unmapped
        // key yields null and goes straight to the fallback.
        String id = ICONS.get(modKey);
        if (exists(id)) return id;
        // The fallback is checked too, because it can also be absent from the loaded assets.
        return exists(FALLBACK) ? FALLBACK : null;
    }

    /** True only if {@code id} resolves to a loaded item asset. */
    private static boolean exists(String id) {
        if (id == null) return false;
        // Any runtime failure from the asset lookup counts as a missing item, so icon never
        // propagates it.
        try {
            return Item.getAssetMap().getAsset(id) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
