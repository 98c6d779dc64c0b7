// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The cosmetics: the part registry, skin checks, random skins and the player model. */
public class CosmeticsModule {

    private static final CosmeticsModule INSTANCE = new CosmeticsModule();

    private volatile CosmeticRegistry registry;

    public static CosmeticsModule get() {
        return INSTANCE;
    }

    public CosmeticRegistry getRegistry() {
        if (registry == null) {
            synchronized (this) {
                if (registry == null) {
                    registry = new CosmeticRegistry();
                }
            }
        }
        return registry;
    }

    /**
     * Checks that every worn slot names a known part with a colour it offers (and a variant when
     * the part has variants); the body is required.
     *
     * @throws IllegalArgumentException naming the first bad slot
     */
    public void validateSkin(PlayerSkin skin) {
        if (skin == null || skin.bodyCharacteristic == null) {
            throw new IllegalArgumentException("bodyCharacteristic is required");
        }
        CosmeticRegistry r = getRegistry();
        check("bodyCharacteristic", skin.bodyCharacteristic, r.getBodyCharacteristics(), r);
        check("underwear", skin.underwear, r.getUnderwear(), r);
        check("face", toned(skin.face, skin.bodyCharacteristic), r.getFaces(), r);
        check("eyes", skin.eyes, r.getEyes(), r);
        check("ears", toned(skin.ears, skin.bodyCharacteristic), r.getEars(), r);
        check("mouth", toned(skin.mouth, skin.bodyCharacteristic), r.getMouths(), r);
        check("facialHair", skin.facialHair, r.getFacialHairs(), r);
        check("haircut", skin.haircut, r.getHaircuts(), r);
        check("eyebrows", skin.eyebrows, r.getEyebrows(), r);
        check("pants", skin.pants, r.getPants(), r);
        check("overpants", skin.overpants, r.getOverpants(), r);
        check("undertop", skin.undertop, r.getUndertops(), r);
        check("overtop", skin.overtop, r.getOvertops(), r);
        check("shoes", skin.shoes, r.getShoes(), r);
        check("headAccessory", skin.headAccessory, r.getHeadAccessories(), r);
        check("faceAccessory", skin.faceAccessory, r.getFaceAccessories(), r);
        check("earAccessory", skin.earAccessory, r.getEarAccessories(), r);
        check("skinFeature", skin.skinFeature, r.getSkinFeatures(), r);
        check("gloves", skin.gloves, r.getGloves(), r);
        check("cape", skin.cape, r.getCapes(), r);
    }

    /** Face, ears and mouth given without a colour wear the body's skin tone. */
    private static String toned(String value, String body) {
        String[] b = body.split("\\.", -1);
        return value != null && !value.contains(".") && b.length > 1 ? value + "." + b[1] : value;
    }

    private static void check(String slot, String value, Map<String, PlayerSkinPart> parts, CosmeticRegistry r) {
        if (value == null) {
            return;
        }
        String[] split = value.split("\\.", -1);
        PlayerSkinPart part = parts.get(split[0]);
        if (part == null) {
            throw new IllegalArgumentException("Unknown " + slot + " part: " + split[0]);
        }
        String colour = split.length > 1 ? split[1] : null;
        Map<String, PlayerSkinPartTexture> textures = part.getTextures();
        if (part.getVariants() != null && !part.getVariants().isEmpty()) {
            PlayerSkinPart.Variant variant = split.length > 2 ? part.getVariants().get(split[2]) : null;
            if (variant == null) {
                throw new IllegalArgumentException("Unknown " + slot + " variant: " + value);
            }
            textures = variant.getTextures();
        }
        if (!colours(part, textures, r).isEmpty() && (colour == null || !colours(part, textures, r).contains(colour))) {
            throw new IllegalArgumentException("Unknown " + slot + " colour: " + value);
        }
    }

    private static List<String> colours(PlayerSkinPart part, Map<String, PlayerSkinPartTexture> textures,
                                        CosmeticRegistry r) {
        List<String> out = new ArrayList<>();
        if (part.getGradientSet() != null && r.getGradientSets().get(part.getGradientSet()) != null) {
            out.addAll(r.getGradientSets().get(part.getGradientSet()).getGradients().keySet());
        }
        if (textures != null) {
            out.addAll(textures.keySet());
        }
        return out;
    }

    /** A skin of random parts and colours from the registry: body, face, eyes, hair, clothes. */
    public PlayerSkin generateRandomSkin(Random random) {
        CosmeticRegistry r = getRegistry();
        PlayerSkin skin = new PlayerSkin();
        skin.bodyCharacteristic = pick(random, r.getBodyCharacteristics(), r);
        skin.underwear = pick(random, r.getUnderwear(), r);
        skin.face = pick(random, r.getFaces(), r);
        skin.eyes = pick(random, r.getEyes(), r);
        skin.ears = pick(random, r.getEars(), r);
        skin.mouth = pick(random, r.getMouths(), r);
        skin.haircut = pick(random, r.getHaircuts(), r);
        skin.eyebrows = pick(random, r.getEyebrows(), r);
        skin.pants = pick(random, r.getPants(), r);
        skin.undertop = pick(random, r.getUndertops(), r);
        skin.shoes = pick(random, r.getShoes(), r);
        return skin;
    }

    private static String pick(Random random, Map<String, PlayerSkinPart> parts, CosmeticRegistry r) {
        if (parts.isEmpty()) {
            return null;
        }
        List<PlayerSkinPart> list = new ArrayList<>(parts.values());
        PlayerSkinPart part = list.get(random.nextInt(list.size()));
        String variant = null;
        Map<String, PlayerSkinPartTexture> textures = part.getTextures();
        if (part.getVariants() != null && !part.getVariants().isEmpty()) {
            List<String> keys = new ArrayList<>(part.getVariants().keySet());
            variant = keys.get(random.nextInt(keys.size()));
            textures = part.getVariants().get(variant).getTextures();
        }
        List<String> colours = colours(part, textures, r);
        String colour = colours.isEmpty() ? null : colours.get(random.nextInt(colours.size()));
        StringBuilder sb = new StringBuilder(part.getId());
        if (colour != null) {
            sb.append('.').append(colour);
        }
        if (variant != null) {
            sb.append('.').append(variant);
        }
        return sb.toString();
    }

    /** The player model at that scale, or {@code null} when the skin has no body or no player model exists. */
    public Model createModel(PlayerSkin skin, float scale) {
        if (skin == null || skin.bodyCharacteristic == null) {
            return null;
        }
        ModelAsset asset = ModelAsset.getAssetMap().getAsset("Player");
        return asset == null ? null : new Model(asset, scale, null);
    }
}
