// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;

/**
 * An item asset (stub-content/Items.json): id, quality, the kind markers (weapon, armor, tool,
 * block), the maximum stack and durability (0 = none).
 */
public class Item {

    private static DefaultAssetMap<String, Item> map;

    private final String id;
    private final String translationKey;
    private final String qualityId;
    private final String kind;
    private final String blockId;
    private final int maxStack;
    private final double maxDurability;
    private final String icon;

    Item(JsonObject o) {
        this.id = StubContent.str(o, "Id");
        String key = StubContent.str(o, "TranslationKey");
        this.translationKey = key != null ? key : "server.items." + id + ".name";
        this.qualityId = StubContent.str(o, "Quality");
        this.kind = StubContent.str(o, "Kind");
        this.blockId = StubContent.str(o, "BlockType");
        this.maxStack = (int) StubContent.num(o, "MaxStack", 100);
        this.maxDurability = StubContent.num(o, "MaxDurability", 0);
        this.icon = StubContent.str(o, "Icon");
    }

    public static synchronized DefaultAssetMap<String, Item> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("Items.json")) {
                Item item = new Item(e.getAsJsonObject());
                map.put(item.id, item);
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getQualityIndex() {
        return qualityId == null ? 0 : ItemQuality.getAssetMap().getIndexOrDefault(qualityId, 0);
    }

    public String getDescriptionTranslationKey() {
        return "server.items." + id + ".description";
    }

    /** Non-null for weapons. */
    public Object getWeapon() {
        return "weapon".equals(kind) ? kind : null;
    }

    /** Non-null for armor. */
    public Object getArmor() {
        return "armor".equals(kind) ? kind : null;
    }

    /** Non-null for tools. */
    public Object getTool() {
        return "tool".equals(kind) ? kind : null;
    }

    public boolean hasBlockType() {
        return blockId != null;
    }

    public String getBlockId() {
        return blockId;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public String getIcon() {
        return icon;
    }
}
