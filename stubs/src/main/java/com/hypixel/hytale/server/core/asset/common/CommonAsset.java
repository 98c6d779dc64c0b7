// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset.common;

import java.util.concurrent.CompletableFuture;

/** A file served to clients (texture, UI document...), by its asset path. */
public abstract class CommonAsset {

    private final String name;
    private final byte[] hashSource;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
        this.hashSource = bytes;
    }

    public String getName() {
        return name;
    }

    public CompletableFuture<byte[]> getBlob() {
        return getBlob0();
    }

    protected abstract CompletableFuture<byte[]> getBlob0();

    /** The size the asset had when it was created. */
    public int getSize() {
        return hashSource == null ? 0 : hashSource.length;
    }
}
