// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of the common assets served to clients, by pack and path. */
public class CommonAssetModule {

    private static final CommonAssetModule INSTANCE = new CommonAssetModule();

    private final Map<String, CommonAsset> assets = new ConcurrentHashMap<>();
    private final Map<String, String> packs = new ConcurrentHashMap<>();

    public static CommonAssetModule get() {
        return INSTANCE;
    }

    /** Registers (or replaces) an asset of a pack. */
    public void addCommonAsset(String pack, CommonAsset asset, boolean sendToClients) {
        assets.put(asset.getName(), asset);
        packs.put(asset.getName(), pack);
    }

    /** The asset at that path, or {@code null}. */
    public CommonAsset getAsset(String name) {
        return assets.get(name);
    }
}
