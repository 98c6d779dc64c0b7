// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A plugin's command registrations; dropped when the plugin shuts down. */
public class CommandRegistry {

    private final List<AbstractCommand> registered = new ArrayList<>();
    private String permissionBase = "hytale.command";

    /** Host use: the owning plugin's default permission prefix ({@code group.name.command}). */
    public void setPermissionBase(String group, String name) {
        this.permissionBase = (group + "." + name).toLowerCase(Locale.ROOT) + ".command";
    }

    public void registerCommand(AbstractCommand command) {
        command.assignDefaultPermission(permissionBase);
        CommandManager.get().register(command);
        registered.add(command);
    }

    /** Removes every command this registry added. */
    public void shutdown() {
        for (AbstractCommand c : registered) {
            CommandManager.get().unregister(c);
        }
        registered.clear();
    }
}
