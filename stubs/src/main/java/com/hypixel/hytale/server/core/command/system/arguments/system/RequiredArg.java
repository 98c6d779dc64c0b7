// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A required argument of a command; its value is read with {@code ctx.get(arg)}. */
public class RequiredArg<T> {

    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArgumentType<T> getArgumentType() {
        return type;
    }
}
