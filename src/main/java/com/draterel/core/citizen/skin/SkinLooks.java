package com.draterel.core.citizen.skin;

import com.hypixel.hytale.protocol.PlayerSkin;

import java.util.EnumMap;
import java.util.Map;

/**
 * Bridges the wire protocol's {@link PlayerSkin} and {@link SkinLook}: a look can be seeded from a
 * real skin ({@link #fromSkin}) and turned back into one ({@link #toSkin}).
 */
public final class SkinLooks {

    private SkinLooks() {
    }

    /** Maps each set {@link PlayerSkin} field to its category; a null skin yields the empty look. */
    public static SkinLook fromSkin(PlayerSkin skin) {
        if (skin == null) return SkinLook.empty();
        Map<SkinCategory, String> v = new EnumMap<>(SkinCategory.class);
        // Null or blank fields are dropped by SkinLook.of, so an empty string and an absent field
        // read the same.
        v.put(SkinCategory.BODY, skin.bodyCharacteristic);
        v.put(SkinCategory.UNDERWEAR, skin.underwear);
        v.put(SkinCategory.FACE, skin.face);
        v.put(SkinCategory.EYES, skin.eyes);
        v.put(SkinCategory.EARS, skin.ears);
        v.put(SkinCategory.MOUTH, skin.mouth);
        v.put(SkinCategory.FACIAL_HAIR, skin.facialHair);
        v.put(SkinCategory.HAIRCUT, skin.haircut);
        v.put(SkinCategory.EYEBROWS, skin.eyebrows);
        v.put(SkinCategory.PANTS, skin.pants);
        v.put(SkinCategory.OVERPANTS, skin.overpants);
        v.put(SkinCategory.UNDERTOP, skin.undertop);
        v.put(SkinCategory.OVERTOP, skin.overtop);
        v.put(SkinCategory.SHOES, skin.shoes);
        v.put(SkinCategory.HEAD_ACCESSORY, skin.headAccessory);
        v.put(SkinCategory.FACE_ACCESSORY, skin.faceAccessory);
        v.put(SkinCategory.EAR_ACCESSORY, skin.earAccessory);
        v.put(SkinCategory.SKIN_FEATURE, skin.skinFeature);
        v.put(SkinCategory.GLOVES, skin.gloves);
        v.put(SkinCategory.CAPE, skin.cape);
        return SkinLook.of(v);
    }

    /** Maps the look back onto a fresh {@link PlayerSkin} (absent categories stay null). */
    public static PlayerSkin toSkin(SkinLook look) {
        // Blank fields seeded by fromSkin come back as null. These field mappings must list the
        // same categories as fromSkin, or a category is lost on the round trip.
        PlayerSkin s = new PlayerSkin();
        s.bodyCharacteristic = look.get(SkinCategory.BODY);
        s.underwear = look.get(SkinCategory.UNDERWEAR);
        s.face = look.get(SkinCategory.FACE);
        s.eyes = look.get(SkinCategory.EYES);
        s.ears = look.get(SkinCategory.EARS);
        s.mouth = look.get(SkinCategory.MOUTH);
        s.facialHair = look.get(SkinCategory.FACIAL_HAIR);
        s.haircut = look.get(SkinCategory.HAIRCUT);
        s.eyebrows = look.get(SkinCategory.EYEBROWS);
        s.pants = look.get(SkinCategory.PANTS);
        s.overpants = look.get(SkinCategory.OVERPANTS);
        s.undertop = look.get(SkinCategory.UNDERTOP);
        s.overtop = look.get(SkinCategory.OVERTOP);
        s.shoes = look.get(SkinCategory.SHOES);
        s.headAccessory = look.get(SkinCategory.HEAD_ACCESSORY);
        s.faceAccessory = look.get(SkinCategory.FACE_ACCESSORY);
        s.earAccessory = look.get(SkinCategory.EAR_ACCESSORY);
        s.skinFeature = look.get(SkinCategory.SKIN_FEATURE);
        s.gloves = look.get(SkinCategory.GLOVES);
        s.cape = look.get(SkinCategory.CAPE);
        return s;
    }
}
