// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** An argument read from one word (or, when greedy, from the rest of the line). */
public abstract class SingleArgumentType<T> extends ArgumentType<T> {

    protected SingleArgumentType(String name, String helpText, String[] examples) {
        super(name, helpText, examples);
    }
}
