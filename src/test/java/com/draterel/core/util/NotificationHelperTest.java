/*
 * Sends toasts through NotificationHelper to one player and to everyone, then compares each
 * player's toast lines in the order they arrived.
 */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Toasts for one player and for everyone, called as another mod would. */
class NotificationHelperTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    List<String> toasts(String name) {
        // Keeps only toast lines, dropping chat and any other output.
        return host.shown(name).stream().filter(l -> l.startsWith("[toast ")).toList();
    }

    @Test
    void toastReachesOnePlayerAndBroadcastReachesEveryone() {
        host = HytaleServer.start(folder);
        host.run("join Ann", "join Bob");
        PlayerRef ann = Universe.get().getPlayerByUsername("Ann");

        NotificationHelper.success(ann, "Quest done", "+50 XP", "Icons/Quest.png");
        NotificationHelper.error(ann, "Chest locked");
        NotificationHelper.broadcastInfo("Restart in 5 minutes", "Save your builds");

        // The host shows a title with a subtitle as title | subtitle, and a title alone without
        // the separator; the icon path does not appear. Bob receives only the broadcast.
        assertEquals(List.of("[toast Ann] Quest done | +50 XP", "[toast Ann] Chest locked",
                "[toast Ann] Restart in 5 minutes | Save your builds"), toasts("Ann"));
        assertEquals(List.of("[toast Bob] Restart in 5 minutes | Save your builds"), toasts("Bob"));
    }
}
