// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.StubContent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model asset (stub-content/Models.json): its size (width, height, depth at scale 1) and its
 * animation sets by name.
 */
public class ModelAsset {

    private static DefaultAssetMap<String, ModelAsset> map;

    private final String id;
    private final Box boundingBox;
    private final Map<String, String> animationSets = new LinkedHashMap<>();

    ModelAsset(JsonObject o) {
        this.id = StubContent.str(o, "Id");
        double w = StubContent.num(o, "Width", 1);
        double h = StubContent.num(o, "Height", 1);
        double d = StubContent.num(o, "Depth", w);
        this.boundingBox = new Box(-w / 2, 0, -d / 2, w / 2, h, d / 2);
        if (o.has("AnimationSets")) {
            for (JsonElement a : o.getAsJsonArray("AnimationSets")) {
                animationSets.put(a.getAsString(), a.getAsString());
            }
        }
    }

    public static synchronized DefaultAssetMap<String, ModelAsset> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("Models.json")) {
                ModelAsset m = new ModelAsset(e.getAsJsonObject());
                map.put(m.id, m);
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public Box getBoundingBox() {
        return boundingBox;
    }

    /** Animation set name to its id. */
    public Map<String, String> getAnimationSetMap() {
        return animationSets;
    }
}
