// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.type.particle.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.StubContent;

/** A particle system (stub-content/ParticleSystems.json). */
public class ParticleSystem {

    private static DefaultAssetMap<String, ParticleSystem> map;

    private final String id;

    ParticleSystem(String id) {
        this.id = id;
    }

    public static synchronized DefaultAssetMap<String, ParticleSystem> getAssetMap() {
        if (map == null) {
            map = new DefaultAssetMap<>();
            for (JsonElement e : StubContent.array("ParticleSystems.json")) {
                JsonObject o = e.getAsJsonObject();
                map.put(StubContent.str(o, "Id"), new ParticleSystem(StubContent.str(o, "Id")));
            }
        }
        return map;
    }

    public String getId() {
        return id;
    }
}
