// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/**
 * One UI command: append a document (into {@code selector}, or at the root when it is null),
 * set a property ({@code selector} is {@code #Id.Prop}, {@code text} the value as shown),
 * clear an element's children, or remove an element.
 */
public class CustomUICommand {
    public CustomUICommandType type;
    public String selector;
    /** The appended document path, or the set value in readable form. */
    public String text;

    public CustomUICommand() {
    }

    public CustomUICommand(CustomUICommandType type, String selector, String text) {
        this.type = type;
        this.selector = selector;
        this.text = text;
    }

    @Override
    public String toString() {
        return switch (type) {
            case Append -> selector == null ? "append " + text : "append " + selector + " " + text;
            case Set -> "set " + selector + " = " + text;
            case Clear -> "clear " + selector;
            case Remove -> "remove " + selector;
        };
    }
}
