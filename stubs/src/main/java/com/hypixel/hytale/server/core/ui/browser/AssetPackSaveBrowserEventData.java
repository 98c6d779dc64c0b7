// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui.browser;

import com.hypixel.hytale.codec.builder.BuilderCodec;

/** Event data of the asset-pack save browser page. */
public class AssetPackSaveBrowserEventData {
    public static final BuilderCodec<AssetPackSaveBrowserEventData> CODEC =
            BuilderCodec.builder(AssetPackSaveBrowserEventData.class, AssetPackSaveBrowserEventData::new).build();
}
