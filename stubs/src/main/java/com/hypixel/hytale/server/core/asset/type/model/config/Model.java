// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.ModelAttachment;

import java.util.LinkedHashMap;
import java.util.Map;

/** A model asset placed at a scale with attachments (model id to texture). */
public class Model {

    private final ModelAsset asset;
    private final float scale;
    private final Map<String, String> attachments;

    public Model(ModelAsset asset, float scale, Map<String, String> attachments) {
        this.asset = asset;
        this.scale = scale;
        this.attachments = attachments != null ? new LinkedHashMap<>(attachments) : new LinkedHashMap<>();
    }

    public String getModelAssetId() {
        return asset.getId();
    }

    public float getScale() {
        return scale;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    /** The asset's box times the scale. */
    public Box getBoundingBox() {
        Box b = asset.getBoundingBox();
        return new Box(b.min.x * scale, b.min.y * scale, b.min.z * scale,
                b.max.x * scale, b.max.y * scale, b.max.z * scale);
    }

    public com.hypixel.hytale.protocol.Model toPacket() {
        com.hypixel.hytale.protocol.Model packet = new com.hypixel.hytale.protocol.Model();
        packet.assetId = asset.getId();
        packet.scale = scale;
        packet.attachments = attachments.entrySet().stream()
                .map(e -> new ModelAttachment(e.getKey(), e.getValue(), null, null))
                .toArray(ModelAttachment[]::new);
        return packet;
    }

    /** A model by asset id, scale and attachments, resolved on {@link #toModel()}. */
    public static class ModelReference {

        private final String modelAssetId;
        private final float scale;
        private final Map<String, String> attachments;

        public ModelReference(String modelAssetId, float scale, Map<String, String> attachments) {
            this.modelAssetId = modelAssetId;
            this.scale = scale;
            this.attachments = attachments;
        }

        public String getModelAssetId() {
            return modelAssetId;
        }

        /** The model, or {@code null} when no asset has that id. */
        public Model toModel() {
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(modelAssetId);
            return asset == null ? null : new Model(asset, scale, attachments);
        }
    }
}
