// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

/** What the server hands a Java plugin's constructor: its manifest, data folder and class loader. */
public class JavaPluginInit {

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final PluginClassLoader classLoader;

    public JavaPluginInit(PluginManifest manifest, Path dataDirectory, PluginClassLoader classLoader) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
        this.classLoader = classLoader;
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public PluginClassLoader getClassLoader() {
        return classLoader;
    }
}
