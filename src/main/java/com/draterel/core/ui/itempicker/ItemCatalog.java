package com.draterel.core.ui.itempicker;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.view.ShopText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Jedes Item, das der Server kennt, als Index für den Item-Picker.
 *
 * Gelesen aus der Engine-Registry. Namen im Gebietsschema des Viewers
 * (→ {@link ShopText#itemName}), sortiert nach Name, dann nach Id.
 *
 * Der Index liegt pro Sprache im Speicher und wird neu gebaut, sobald sich die Anzahl
 * der Item-Assets ändert.
 */
public final class ItemCatalog {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ItemPicker");

    private record Cached(int assetCount, List<ItemPickerModel.Entry> entries) {}

    /** Pro Sprache ein Index. */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private ItemCatalog() {}

    public static List<ItemPickerModel.Entry> entries(PlayerRef viewer) {
        // With no viewer or no language this falls back to en-US. That value then keys the cache
        // and picks the collator.
        String language = viewer != null && viewer.getLanguage() != null
                ? viewer.getLanguage() : "en-US";

        Map<String, Item> items;
        try {
            items = Item.getAssetMap().getAssetMap();
        } catch (RuntimeException e) {
            // Assets nicht lesbar: leer zurückgeben, nicht abstürzen.
            LOGGER.warning("Item picker: item assets not readable: " + e.getMessage());
            return List.of();
        }
        // The count is taken before filtering, so hidden or broken items still take part in the
        // change check.
        int count = items.size();

        // Gleiche Asset-Anzahl: der gecachte Index gilt weiter.
        Cached cached = CACHE.get(language);
        // Only the count is compared, so assets that change without changing in number keep the
        // old index. The key is the language alone: one build, with names from the viewer who
        // triggered it, serves every viewer of that language.
        if (cached != null && cached.assetCount() == count) return cached.entries();

        List<ItemPickerModel.Entry> out = new ArrayList<>(count);
        for (Item item : items.values()) {
            ItemPickerModel.Entry entry = entry(item, viewer);
            if (entry != null) out.add(entry);
        }

        // Names are sorted in locale order. The id breaks ties, so equal names keep the same order
        // on every rebuild.
        Collator collator = Collator.getInstance(Locale.forLanguageTag(language));
        out.sort((a, b) -> {
            int c = collator.compare(a.name(), b.name());
            return c != 0 ? c : a.id().compareTo(b.id());
        });
        // The list is read-only because the same instance is returned to every later caller of
        // this language.
        out = Collections.unmodifiableList(out);
        CACHE.put(language, new Cached(count, out));
        return out;
    }

    private static ItemPickerModel.Entry entry(Item item, PlayerRef viewer) {
        try {
            if (item == null || item.getId() == null) return null;
            String id = item.getId().toString();
            if (id.isBlank() || hiddenFromSearch(item)) return null;
            ItemGroup group = ItemGroup.classify(id,
                    item.getWeapon() != null, item.getArmor() != null,
                    item.getTool() != null, item.hasBlockType());
            return new ItemPickerModel.Entry(id, ShopText.itemName(id, viewer), group);
        } catch (RuntimeException e) {
            // Ein kaputter Eintrag wird übersprungen, statt den ganzen Index zu verlieren.
            return null;
        }
    }

    /**
     * Items, deren Qualität „hidden from search" trägt, bleiben aus dem Index.
     * Die Qualität wird direkt in der Registry nachgeschlagen; fehlt sie oder schlägt
     * das fehl, gilt das Item als sichtbar.
     */
    private static boolean hiddenFromSearch(Item item) {
        try {
            // The item stores its quality as an index into the quality registry.
            ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
            return quality != null && quality.isHiddenFromSearch();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
