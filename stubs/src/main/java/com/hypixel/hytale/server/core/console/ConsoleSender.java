// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.UUID;

/** The server console: holds every permission; its replies print as {@code [console] text}. */
public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    private ConsoleSender() {
    }

    @Override
    public void sendMessage(Message message) {
        HytaleServer.print("[console] " + message.toPlainString());
    }

    @Override
    public String getDisplayName() {
        return "Console";
    }

    @Override
    public UUID getUuid() {
        return CONSOLE_UUID;
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) {
        return true;
    }
}
