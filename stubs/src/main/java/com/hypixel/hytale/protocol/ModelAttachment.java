// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** One model part attached to a model, with its texture or gradient. */
public class ModelAttachment {
    public String model;
    public String texture;
    public String gradientSet;
    public String gradientId;

    public ModelAttachment() {
    }

    public ModelAttachment(String model, String texture, String gradientSet, String gradientId) {
        this.model = model;
        this.texture = texture;
        this.gradientSet = gradientSet;
        this.gradientId = gradientId;
    }
}
