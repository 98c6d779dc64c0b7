// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui.browser;

import com.hypixel.hytale.codec.builder.BuilderCodec;

/** Event data of the file browser page. */
public class FileBrowserEventData {
    public static final BuilderCodec<FileBrowserEventData> CODEC =
            BuilderCodec.builder(FileBrowserEventData.class, FileBrowserEventData::new).build();
}
