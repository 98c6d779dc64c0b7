// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol.packets.interface_;

/** One command of an {@link UpdateServersideUIPage} batch. */
public abstract class ServersideUICommand {
}
