// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

/** A plugin written in Java. */
public abstract class JavaPlugin extends PluginBase {

    private final PluginClassLoader classLoader;

    protected JavaPlugin(JavaPluginInit init) {
        super(init);
        this.classLoader = init.getClassLoader();
    }

    public PluginClassLoader getClassLoader() {
        return classLoader;
    }
}
