// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Inserts a value into a collection property. */
public class InsertCollectionItemServersideUICommand extends ServersideUICommand {
    public String property;
    public int index;
    public UIDataValue value;

    public InsertCollectionItemServersideUICommand(String property, int index, UIDataValue value) {
        this.property = property;
        this.index = index;
        this.value = value;
    }

    @Override
    public String toString() {
        return "insert " + property + "[" + index + "] = " + value;
    }
}
