// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Sets a property of the element at a selector. */
public class SetElementPropertyServersideUICommand extends ServersideUICommand {
    public String selector;
    public String property;
    public UIDataValue value;

    public SetElementPropertyServersideUICommand(String selector, String property, UIDataValue value) {
        this.selector = selector;
        this.property = property;
        this.value = value;
    }

    @Override
    public String toString() {
        return "set " + selector + "." + property + " = " + value;
    }
}
