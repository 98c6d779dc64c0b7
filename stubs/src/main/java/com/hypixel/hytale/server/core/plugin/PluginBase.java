// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;
import java.util.logging.Logger;

/** A loaded plugin: manifest, data folder, registries and the setup/start/shutdown lifecycle. */
public abstract class PluginBase {

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final Logger logger;
    private volatile boolean enabled;

    protected PluginBase(JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.dataDirectory = init.getDataDirectory();
        this.logger = Logger.getLogger(manifest.getGroup() + ":" + manifest.getName());
        this.commandRegistry.setPermissionBase(manifest.getGroup(), manifest.getName());
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(manifest.getGroup(), manifest.getName());
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    /** Host use: runs {@link #setup()}. */
    public final void runSetup() {
        setup();
    }

    /** Host use: runs {@link #start()}; the plugin counts as enabled from then on. */
    public final void runStart() {
        start();
        enabled = true;
    }

    /** Host use: runs {@link #shutdown()} and drops the plugin's events and commands. */
    public final void runShutdown() {
        enabled = false;
        try {
            shutdown();
        } finally {
            eventRegistry.shutdown();
            commandRegistry.shutdown();
        }
    }
}
