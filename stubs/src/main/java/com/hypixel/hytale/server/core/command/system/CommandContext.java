// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.Map;

/** One run of a command: who runs it, what was typed and the parsed arguments. */
public class CommandContext {

    private final CommandSender sender;
    private final String inputString;
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(CommandSender sender, String inputString, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.inputString = inputString;
        this.values = values;
    }

    public CommandSender sender() {
        return sender;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    /** The typed line without the leading slash, command name included. */
    public String getInputString() {
        return inputString;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
