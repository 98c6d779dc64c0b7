// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Sets a page property. */
public class SetPropertyServersideUICommand extends ServersideUICommand {
    public String property;
    public UIDataValue value;

    public SetPropertyServersideUICommand(String property, UIDataValue value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public String toString() {
        return "set " + property + " = " + value;
    }
}
