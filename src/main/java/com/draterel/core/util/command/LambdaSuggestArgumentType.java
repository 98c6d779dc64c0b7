/*
 * Provides a command argument that accepts any single token unchanged and builds its completion
 * list fresh on every suggest call. The private constructor is reached only through the two
 * factories, and each factory fills exactly one of the supplier or the sender-aware function,
 * leaving the other null. suggest uses the function when it is present and otherwise the supplier.
 * A throwing or null source yields no suggestions, and null entries are dropped.
 */
package com.draterel.core.util.command;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * SingleArgumentType mit Lambda-driven Suggestions.
 *
 * <p>Der geparste Wert ist immer der rohe Token; die Vorschlaege kommen aus
 * einem Supplier oder einer Sender-abhaengigen Funktion.
 */
public class LambdaSuggestArgumentType extends SingleArgumentType<String> {

    /**
     * Null when built by ofContextual; set by of.
     */
    private final Supplier<? extends Collection<String>> supplier;
    /**
     * Null when built by of; its presence is what makes suggest ignore the supplier.
     */
    private final Function<CommandSender, ? extends Collection<String>> contextual;

    private LambdaSuggestArgumentType(String name, String helpText, String semanticHint,
                                      Supplier<? extends Collection<String>> supplier,
                                      Function<CommandSender, ? extends Collection<String>> contextual) {
        // The single semantic hint is wrapped in a one-element array; both factories pass an empty
        // string here.
        super(name, helpText, new String[] { semanticHint });
        this.supplier = supplier;
        this.contextual = contextual;
    }

    /**
     * Static-list mode: supplier returns suggestions ohne Sender-Context.
     *
     * @param name argument-name (z.B. "player" / "worldfile")
     * @param listSupplier liefert Suggestion-Strings
     */
    public static LambdaSuggestArgumentType of(@Nonnull String name,
                                               @Nonnull Supplier<? extends Collection<String>> listSupplier) {
        // Help text is the name in angle brackets, so "player" becomes "<player>"; the contextual
        // source is null, so suggest uses the supplier.
        return new LambdaSuggestArgumentType(name, "<" + name + ">", "", listSupplier, null);
    }

    /**
     * Context-aware mode: die Funktion bekommt den Sender.
     */
    public static LambdaSuggestArgumentType ofContextual(@Nonnull String name,
                                                         @Nonnull Function<CommandSender, ? extends Collection<String>> listFn) {
        return new LambdaSuggestArgumentType(name, "<" + name + ">", "", null, listFn);
    }

    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult result) {
        // No validation happens and result is never touched, so every token, including an empty
        // one, parses successfully as itself.
        return input;
    }

    public void suggest(@Nonnull CommandSender sender, @Nonnull String input, int numParameters,
                        @Nonnull SuggestionResult consumer) {
        Collection<String> values;
        try {
            // The source is queried on each call with no caching, so an expensive supplier costs
            // that much per completion request.
            values = contextual != null ? contextual.apply(sender) : supplier.get();
        } catch (Exception ex) {
            // Only Exception is caught; an Error thrown by the source still propagates.
            return; // suppress — better no suggestion than crash
        }
        if (values == null) return;
        for (String v : values) {
            // Skipping nulls keeps the consumer from receiving them; the others are passed on in
            // the collection's iteration order.
            if (v == null) continue;
            consumer.suggest(v);
        }
    }
}
