// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.core.asset.StubContent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Every cosmetic part by category, the gradient sets and the emotes (stub-content/Cosmetics/CharacterCreator/). */
public class CosmeticRegistry {

    private static final String DIR = "Cosmetics/CharacterCreator/";

    private final Map<String, Map<String, PlayerSkinPart>> parts = new LinkedHashMap<>();
    private final Map<String, PlayerSkinGradientSet> gradientSets = new LinkedHashMap<>();
    private final Map<String, Emote> emotes = new LinkedHashMap<>();

    CosmeticRegistry() {
        for (JsonElement e : StubContent.array(DIR + "GradientSets.json")) {
            PlayerSkinGradientSet set = new PlayerSkinGradientSet(e.getAsJsonObject());
            gradientSets.put(set.getId(), set);
        }
        for (JsonElement e : StubContent.array(DIR + "Emotes.json")) {
            Emote emote = new Emote(e.getAsJsonObject());
            emotes.put(emote.getId(), emote);
        }
    }

    private Map<String, PlayerSkinPart> category(String file) {
        synchronized (parts) {
            return parts.computeIfAbsent(file, f -> {
                Map<String, PlayerSkinPart> map = new LinkedHashMap<>();
                for (JsonElement e : StubContent.array(DIR + f + ".json")) {
                    PlayerSkinPart part = new PlayerSkinPart(e.getAsJsonObject());
                    map.put(part.getId(), part);
                }
                return Collections.unmodifiableMap(map);
            });
        }
    }

    public Map<String, PlayerSkinPart> getBodyCharacteristics() { return category("BodyCharacteristics"); }
    public Map<String, PlayerSkinPart> getUnderwear() { return category("Underwear"); }
    public Map<String, PlayerSkinPart> getFaces() { return category("Faces"); }
    public Map<String, PlayerSkinPart> getEyes() { return category("Eyes"); }
    public Map<String, PlayerSkinPart> getEars() { return category("Ears"); }
    public Map<String, PlayerSkinPart> getMouths() { return category("Mouths"); }
    public Map<String, PlayerSkinPart> getFacialHairs() { return category("FacialHair"); }
    public Map<String, PlayerSkinPart> getHaircuts() { return category("Haircuts"); }
    public Map<String, PlayerSkinPart> getEyebrows() { return category("Eyebrows"); }
    public Map<String, PlayerSkinPart> getPants() { return category("Pants"); }
    public Map<String, PlayerSkinPart> getOverpants() { return category("Overpants"); }
    public Map<String, PlayerSkinPart> getUndertops() { return category("Undertops"); }
    public Map<String, PlayerSkinPart> getOvertops() { return category("Overtops"); }
    public Map<String, PlayerSkinPart> getShoes() { return category("Shoes"); }
    public Map<String, PlayerSkinPart> getHeadAccessories() { return category("HeadAccessory"); }
    public Map<String, PlayerSkinPart> getFaceAccessories() { return category("FaceAccessory"); }
    public Map<String, PlayerSkinPart> getEarAccessories() { return category("EarAccessory"); }
    public Map<String, PlayerSkinPart> getSkinFeatures() { return category("SkinFeatures"); }
    public Map<String, PlayerSkinPart> getGloves() { return category("Gloves"); }
    public Map<String, PlayerSkinPart> getCapes() { return category("Capes"); }

    public Map<String, PlayerSkinGradientSet> getGradientSets() {
        return gradientSets;
    }

    public Map<String, Emote> getEmotes() {
        return emotes;
    }
}
