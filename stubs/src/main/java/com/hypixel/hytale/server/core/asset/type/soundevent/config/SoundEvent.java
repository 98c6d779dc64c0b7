// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;

/** A sound event (stub-content/SoundEvents.json). */
public class SoundEvent {

    private static DefaultAssetMap<String, SoundEvent> map;

    private final String id;

    SoundEvent(String id) {
        this.id = id;
    }

    public static synchronized DefaultAssetMap<String, SoundEvent> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("SoundEvents.json")) {
                JsonObject o = e.getAsJsonObject();
                map.put(StubContent.str(o, "Id"), new SoundEvent(StubContent.str(o, "Id")));
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }
}
