// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;

/** A block kind (stub-content/BlockTypes.json); index 0 is the empty block. */
public class BlockType {

    private static DefaultAssetMap<String, BlockType> map;

    private final String id;

    BlockType(String id) {
        this.id = id;
    }

    public static synchronized DefaultAssetMap<String, BlockType> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("BlockTypes.json")) {
                JsonObject o = e.getAsJsonObject();
                map.put(StubContent.str(o, "Id"), new BlockType(StubContent.str(o, "Id")));
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
