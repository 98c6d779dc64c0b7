// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

/** The class loader of a Java plugin; the stand-in host loads plugins from its own class path. */
public class PluginClassLoader extends ClassLoader {

    public PluginClassLoader(ClassLoader parent) {
        super(parent);
    }
}
