// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

/** A named asset pack rooted in a folder. */
public class AssetPack {

    private final String name;
    private final Path root;

    public AssetPack(String name, Path root) {
        this.name = name;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    public Path getRoot() {
        return root;
    }
}
