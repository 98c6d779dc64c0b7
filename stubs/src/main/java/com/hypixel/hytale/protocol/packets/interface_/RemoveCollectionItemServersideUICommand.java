// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Removes a value from a collection property. */
public class RemoveCollectionItemServersideUICommand extends ServersideUICommand {
    public String property;
    public int index;

    public RemoveCollectionItemServersideUICommand(String property, int index) {
        this.property = property;
        this.index = index;
    }

    @Override
    public String toString() {
        return "remove " + property + "[" + index + "]";
    }
}
