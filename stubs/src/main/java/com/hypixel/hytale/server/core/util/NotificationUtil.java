// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** Toast notifications; the host prints each as {@code [toast NAME] title | subtitle}. */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * Shows a toast to the player of {@code handler}. {@code icon} and {@code item} (an item
     * shown in the toast) have no effect in the stand-in.
     */
    public static void sendNotification(PacketHandler handler, Message message, Message secondary,
                                        String icon, Object item, NotificationStyle style) {
        PlayerRef player = handler.getPlayerRef();
        String line = "[toast " + player.getUsername() + "] " + message.toPlainString();
        if (secondary != null) {
            line += " | " + secondary.toPlainString();
        }
        HytaleServer.print(line);
    }

    /** Shows a toast to every player online. */
    public static void sendNotificationToUniverse(Message message, Message secondary, String icon,
                                                  Object item, NotificationStyle style) {
        for (PlayerRef player : Universe.get().getPlayers()) {
            sendNotification(player.getPacketHandler(), message, secondary, icon, item, style);
        }
    }
}
