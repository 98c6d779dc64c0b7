// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/** Who runs a command: a player or the console. */
public interface CommandSender {

    void sendMessage(Message message);

    String getDisplayName();

    UUID getUuid();

    /** Whether the sender holds the node; an unset node is denied. */
    boolean hasPermission(String node);

    /** Whether the sender holds the node; an unset node gives {@code defaultValue}. */
    boolean hasPermission(String node, boolean defaultValue);
}
