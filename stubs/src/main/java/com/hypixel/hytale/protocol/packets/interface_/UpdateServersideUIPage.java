// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A batch of server-side UI commands for one page. */
public class UpdateServersideUIPage implements Packet {
    public String pageId;
    public ServersideUICommand[] commands;

    public UpdateServersideUIPage(String pageId, ServersideUICommand[] commands) {
        this.pageId = pageId;
        this.commands = commands;
    }

    @Override
    public String toString() {
        return "UpdateServersideUIPage " + pageId + ": " + Arrays.stream(commands == null ? new ServersideUICommand[0] : commands)
                .map(String::valueOf).collect(Collectors.joining("; "));
    }
}
