// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects UI commands: documents appended (at the root or into an element), properties set
 * ({@code #Id.Prop}), element children cleared and elements removed.
 */
public class UICommandBuilder {

    private final List<CustomUICommand> commands = new ArrayList<>();

    /** Appends a document at the root of the page. */
    public UICommandBuilder append(String documentPath) {
        commands.add(new CustomUICommand(CustomUICommandType.Append, null, documentPath));
        return this;
    }

    /** Appends a document as the last child of the element at {@code selector}. */
    public UICommandBuilder append(String selector, String documentPath) {
        commands.add(new CustomUICommand(CustomUICommandType.Append, selector, documentPath));
        return this;
    }

    /** Removes every child of the element at {@code selector}. */
    public UICommandBuilder clear(String selector) {
        commands.add(new CustomUICommand(CustomUICommandType.Clear, selector, null));
        return this;
    }

    /** Removes the element at {@code selector}. */
    public UICommandBuilder remove(String selector) {
        commands.add(new CustomUICommand(CustomUICommandType.Remove, selector, null));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, boolean value) {
        return put(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, int value) {
        return put(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, long value) {
        return put(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, float value) {
        return put(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, double value) {
        return put(selector, String.valueOf(value));
    }

    public UICommandBuilder set(String selector, Message value) {
        return put(selector, value == null ? null : value.toPlainString());
    }

    public UICommandBuilder set(String selector, Value<?> value) {
        return put(selector, value == null ? null : String.valueOf(value.getValue()));
    }

    public UICommandBuilder set(String selector, List<?> values) {
        return put(selector, values == null ? null
                : values.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]")));
    }

    /** Sets an object property such as an {@code Anchor} or a {@code PatchStyle}. */
    public UICommandBuilder setObject(String selector, Object value) {
        return put(selector, String.valueOf(value));
    }

    private UICommandBuilder put(String selector, String text) {
        commands.add(new CustomUICommand(CustomUICommandType.Set, selector, text));
        return this;
    }

    public CustomUICommand[] getCommands() {
        return commands.toArray(new CustomUICommand[0]);
    }
}
