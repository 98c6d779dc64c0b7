// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** The wire form of a model: asset, scale, texture and attachments. */
public class Model {
    public String assetId;
    public float scale = 1f;
    public String texture;
    public String gradientSet;
    public String gradientId;
    public ModelAttachment[] attachments;

    public Model() {
    }

    public Model(Model other) {
        this.assetId = other.assetId;
        this.scale = other.scale;
        this.texture = other.texture;
        this.gradientSet = other.gradientSet;
        this.gradientId = other.gradientId;
        this.attachments = other.attachments != null ? other.attachments.clone() : null;
    }
}
