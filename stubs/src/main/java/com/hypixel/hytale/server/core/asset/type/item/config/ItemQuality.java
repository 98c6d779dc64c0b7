// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;

/** An item rarity (stub-content/Qualities.json). */
public class ItemQuality {

    private static DefaultAssetMap<String, ItemQuality> map;

    private final String id;
    private final boolean hiddenFromSearch;

    ItemQuality(String id, boolean hiddenFromSearch) {
        this.id = id;
        this.hiddenFromSearch = hiddenFromSearch;
    }

    public static synchronized DefaultAssetMap<String, ItemQuality> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("Qualities.json")) {
                JsonObject o = e.getAsJsonObject();
                map.put(StubContent.str(o, "Id"), new ItemQuality(StubContent.str(o, "Id"),
                        StubContent.bool(o, "HiddenFromSearch")));
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public boolean isHiddenFromSearch() {
        return hiddenFromSearch;
    }
}
