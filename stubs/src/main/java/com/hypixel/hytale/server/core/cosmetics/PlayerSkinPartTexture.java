// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.StubContent;

/** One colour of a skin part: its texture and base colour. */
public class PlayerSkinPartTexture {

    private final String texture;
    private final String[] baseColor;

    PlayerSkinPartTexture(JsonObject o) {
        this.texture = StubContent.str(o, "Texture");
        JsonArray base = o.has("BaseColor") && o.get("BaseColor").isJsonArray() ? o.getAsJsonArray("BaseColor") : null;
        this.baseColor = base == null ? null : base.asList().stream().map(e -> e.getAsString()).toArray(String[]::new);
    }

    public String getTexture() {
        return texture;
    }

    public String[] getBaseColor() {
        return baseColor;
    }
}
