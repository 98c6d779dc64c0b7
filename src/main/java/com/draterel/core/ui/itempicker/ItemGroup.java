package com.draterel.core.ui.itempicker;

import java.util.Locale;

/**
 * Gruppen des Item-Pickers. Eine Gruppe kann leer sein.
 */
public enum ItemGroup {

    ALL,

    /** `Potion_*`. */
    POTIONS,

    FOOD,

    TOOLS,

    WEAPONS,

    ARMOR,

    MATERIALS,

    ORES,

    BLOCKS,

    DECO,

    /** Alles, was in keine andere Gruppe fällt. */
    OTHER;

    /** i18n-Key des Gruppennamens. */
    public String key() {
        return "itempicker.group." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * In welche Gruppe ein Item fällt: Id-Präfixe und die Komponenten des Items
     * (Waffe, Rüstung, Werkzeug, Block), in fester Reihenfolge geprüft — der erste
     * Treffer gewinnt.
     */
    public static ItemGroup classify(String id, boolean weapon, boolean armor, boolean tool,
                                     boolean block) {
        // A null id matches no prefix and is grouped by its flags alone.
        String item = id == null ? "" : id;

        // The order of the checks is the rule. Potion and food prefixes win over the component
        // flags, so a Food_ item with a weapon component stays FOOD.
        if (item.startsWith("Potion_")) return POTIONS;
        if (item.startsWith("Food_") || item.startsWith("Plant_Fruit_")
                || item.startsWith("Fish_")) return FOOD;

        if (weapon || item.startsWith("Weapon_")) return WEAPONS;
        if (armor || item.startsWith("Armor_")) return ARMOR;
        if (tool || item.startsWith("Tool_") || item.startsWith("Utility_")) return TOOLS;

        if (item.startsWith("Ore_") || item.startsWith("Rock_Gem_")) return ORES;

        if (item.startsWith("Ingredient_") || item.startsWith("Plant_Crop_")
                || item.startsWith("Plant_Seeds_")) return MATERIALS;

        if (item.startsWith("Deco_") || item.startsWith("Furniture_") || item.startsWith("Bench_")) return DECO;

        // The block flag comes last, so a block item with an Ore_ or Deco_ prefix lands in ORES or
        // DECO.
        if (block) return BLOCKS;
        return OTHER;
    }

    public static ItemGroup parse(String s) {
        if (s == null) return null;
        // Parsing trims and ignores case, so " ores " gives ORES. null or an unknown name gives
        // null.
        try { return ItemGroup.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }
}
