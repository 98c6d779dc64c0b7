// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

/** How a command argument is read from the typed text. */
public abstract class ArgumentType<T> {

    private final String name;
    private final String helpText;
    private final String[] examples;

    protected ArgumentType(String name, String helpText, String[] examples) {
        this.name = name;
        this.helpText = helpText;
        this.examples = examples;
    }

    public String getName() {
        return name;
    }

    public String getHelpText() {
        return helpText;
    }

    public String[] getExamples() {
        return examples;
    }

    /** Whether the argument takes the whole rest of the line. */
    public boolean isGreedy() {
        return false;
    }

    /** The value of the typed text; reports a failure to {@code result}. */
    public abstract T parse(String input, ParseResult result);

    /** Adds suggestions for a partly typed value; none by default. */
    public void suggest(CommandSender sender, String input, int numParameters, SuggestionResult result) {
    }
}
