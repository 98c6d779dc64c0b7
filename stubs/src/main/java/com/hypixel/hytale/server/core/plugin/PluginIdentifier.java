// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

/** A plugin's {@code Group:Name}. */
public record PluginIdentifier(String group, String name) {

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
