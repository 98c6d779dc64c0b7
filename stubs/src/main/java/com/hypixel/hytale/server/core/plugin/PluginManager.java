// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The loaded plugins. */
public class PluginManager {

    private static volatile PluginManager instance;

    private final List<PluginBase> plugins = new CopyOnWriteArrayList<>();

    public static PluginManager get() {
        return instance;
    }

    /** Host use: a fresh manager for a server start. */
    public static PluginManager create() {
        instance = new PluginManager();
        return instance;
    }

    /** Host use. */
    public static void clear() {
        instance = null;
    }

    public List<PluginBase> getPlugins() {
        return List.copyOf(plugins);
    }

    /** Host use. */
    public void add(PluginBase plugin) {
        plugins.add(plugin);
    }
}
