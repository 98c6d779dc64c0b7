// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;

/** The asset packs of the server; the base pack is the stand-in's content folder. */
public class AssetModule {

    private static final AssetModule INSTANCE = new AssetModule();

    private volatile AssetPack base;

    public static AssetModule get() {
        return INSTANCE;
    }

    public AssetPack getBaseAssetPack() {
        if (base == null) {
            base = new AssetPack("Hytale:Base", StubContent.root());
        }
        return base;
    }
}
