// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

import java.util.Arrays;

/** A player's look: one {@code partId.colour[.variant]} string per cosmetic slot; null = nothing worn. */
public class PlayerSkin {
    public String bodyCharacteristic;
    public String underwear;
    public String face;
    public String eyes;
    public String ears;
    public String mouth;
    public String facialHair;
    public String haircut;
    public String eyebrows;
    public String pants;
    public String overpants;
    public String undertop;
    public String overtop;
    public String shoes;
    public String headAccessory;
    public String faceAccessory;
    public String earAccessory;
    public String skinFeature;
    public String gloves;
    public String cape;

    public PlayerSkin() {
    }

    public PlayerSkin(PlayerSkin other) {
        this.bodyCharacteristic = other.bodyCharacteristic;
        this.underwear = other.underwear;
        this.face = other.face;
        this.eyes = other.eyes;
        this.ears = other.ears;
        this.mouth = other.mouth;
        this.facialHair = other.facialHair;
        this.haircut = other.haircut;
        this.eyebrows = other.eyebrows;
        this.pants = other.pants;
        this.overpants = other.overpants;
        this.undertop = other.undertop;
        this.overtop = other.overtop;
        this.shoes = other.shoes;
        this.headAccessory = other.headAccessory;
        this.faceAccessory = other.faceAccessory;
        this.earAccessory = other.earAccessory;
        this.skinFeature = other.skinFeature;
        this.gloves = other.gloves;
        this.cape = other.cape;
    }

    private String[] values() {
        return new String[] {bodyCharacteristic, underwear, face, eyes, ears, mouth, facialHair, haircut, eyebrows, pants, overpants, undertop, overtop, shoes, headAccessory, faceAccessory, earAccessory, skinFeature, gloves, cape};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerSkin other && Arrays.equals(values(), other.values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
