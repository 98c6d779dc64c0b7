// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** Loads the page's UI document. */
public class InitServersideUICommand extends ServersideUICommand {
    public String filePath;

    @Override
    public String toString() {
        return "init " + filePath;
    }
}
