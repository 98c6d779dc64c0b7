// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.StubContent;

import java.util.LinkedHashMap;
import java.util.Map;

/** A shared colour page (e.g. skin tones, hair colours). */
public class PlayerSkinGradientSet {

    private final String id;
    private final Map<String, PlayerSkinPartTexture> gradients = new LinkedHashMap<>();

    PlayerSkinGradientSet(JsonObject o) {
        this.id = StubContent.str(o, "Id");
        if (o.has("Gradients")) {
            JsonObject g = o.getAsJsonObject("Gradients");
            for (String key : g.keySet()) {
                gradients.put(key, new PlayerSkinPartTexture(g.getAsJsonObject(key)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public Map<String, PlayerSkinPartTexture> getGradients() {
        return gradients;
    }
}
