// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.ParseResult;

/** The built-in argument types. */
public final class ArgTypes {

    /** One word. */
    public static final SingleArgumentType<String> STRING = new SingleArgumentType<>("string", "A word", new String[] {"word"}) {
        @Override
        public String parse(String input, ParseResult result) {
            return input;
        }
    };

    /** A whole number. */
    public static final SingleArgumentType<Integer> INTEGER = new SingleArgumentType<>("integer", "A whole number", new String[] {"1"}) {
        @Override
        public Integer parse(String input, ParseResult result) {
            try {
                return Integer.parseInt(input);
            } catch (NumberFormatException e) {
                result.fail("Not a whole number: " + input);
                return null;
            }
        }
    };

    /** The whole rest of the line, spaces included. */
    public static final SingleArgumentType<String> GREEDY_STRING = new SingleArgumentType<>("greedy_string", "Text", new String[] {"some text"}) {
        @Override
        public boolean isGreedy() {
            return true;
        }

        @Override
        public String parse(String input, ParseResult result) {
            return input;
        }
    };

    private ArgTypes() {
    }
}
