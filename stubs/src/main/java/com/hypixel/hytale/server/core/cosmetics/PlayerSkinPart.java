// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.StubContent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cosmetic part: a model with either a gradient set, own textures (colours) or variants,
 * each variant with its own model and textures.
 */
public class PlayerSkinPart {

    /** How much of the head a head accessory covers. */
    public enum HeadAccessoryType {
        Simple,
        HalfCovering,
        FullyCovering
    }

    /** The hair kind of a haircut, naming its generic replacement ({@code Generic<Type>}). */
    public enum HairType {
        Short,
        Medium,
        Long
    }

    private final String id;
    private final String name;
    private final String model;
    private final String greyscaleTexture;
    private final String gradientSet;
    private final Map<String, PlayerSkinPartTexture> textures;
    private final Map<String, Variant> variants;
    private final HeadAccessoryType headAccessoryType;
    private final HairType hairType;
    private final boolean requiresGenericHaircut;

    PlayerSkinPart(JsonObject o) {
        this.id = StubContent.str(o, "Id");
        this.name = StubContent.str(o, "Name");
        this.model = StubContent.str(o, "Model");
        this.greyscaleTexture = StubContent.str(o, "GreyscaleTexture");
        this.gradientSet = StubContent.str(o, "GradientSet");
        this.textures = textures(o);
        Map<String, Variant> vs = null;
        if (o.has("Variants") && o.get("Variants").isJsonObject()) {
            vs = new LinkedHashMap<>();
            JsonObject v = o.getAsJsonObject("Variants");
            for (String key : v.keySet()) {
                vs.put(key, new Variant(v.getAsJsonObject(key)));
            }
        }
        this.variants = vs;
        String head = StubContent.str(o, "HeadAccessoryType");
        this.headAccessoryType = head == null ? null : HeadAccessoryType.valueOf(head);
        String hair = StubContent.str(o, "HairType");
        this.hairType = hair == null ? null : HairType.valueOf(hair);
        this.requiresGenericHaircut = StubContent.bool(o, "RequiresGenericHaircut");
    }

    static Map<String, PlayerSkinPartTexture> textures(JsonObject o) {
        if (!o.has("Textures") || !o.get("Textures").isJsonObject()) {
            return null;
        }
        Map<String, PlayerSkinPartTexture> out = new LinkedHashMap<>();
        JsonObject t = o.getAsJsonObject("Textures");
        for (String key : t.keySet()) {
            out.put(key, new PlayerSkinPartTexture(t.getAsJsonObject(key)));
        }
        return out;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getGreyscaleTexture() {
        return greyscaleTexture;
    }

    public String getGradientSet() {
        return gradientSet;
    }

    public Map<String, PlayerSkinPartTexture> getTextures() {
        return textures;
    }

    public Map<String, Variant> getVariants() {
        return variants;
    }

    public HeadAccessoryType getHeadAccessoryType() {
        return headAccessoryType;
    }

    public HairType getHairType() {
        return hairType;
    }

    public boolean doesRequireGenericHaircut() {
        return requiresGenericHaircut;
    }

    /** One shape of a part with its own model and colours. */
    public static class Variant {

        private final String model;
        private final String greyscaleTexture;
        private final Map<String, PlayerSkinPartTexture> textures;

        Variant(JsonObject o) {
            this.model = StubContent.str(o, "Model");
            this.greyscaleTexture = StubContent.str(o, "GreyscaleTexture");
            this.textures = PlayerSkinPart.textures(o);
        }

        public String getModel() {
            return model;
        }

        public String getGreyscaleTexture() {
            return greyscaleTexture;
        }

        public Map<String, PlayerSkinPartTexture> getTextures() {
            return textures;
        }
    }
}
