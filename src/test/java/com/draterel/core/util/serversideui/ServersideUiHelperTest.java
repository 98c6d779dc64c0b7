/*
 * Starts a server in a temporary folder with two joined players, sends Ann an anchor UI update and
 * then a clear, and sends her server-side UI page batches. It checks that Ann's packet log matches
 * the expected lines in order and that Bob's log stays empty. The two batches that lack an init
 * call report false, and the three-line list shows they add no packet.
 */
package com.draterel.core.util.serversideui;

import com.draterel.core.util.AnchorUiHelper;
import com.hypixel.hytale.protocol.packets.interface_.UIBoolDataValue;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An anchor UI update and a server-side UI page sent to one player. */
class ServersideUiHelperTest {

    @TempDir
    Path folder;

    HytaleServer host;

    /**
     * Stops the server after each test so the next one starts fresh; host stays null if start
     * threw, hence the check.
     */
    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /**
     * Keeps only the player's shown lines that begin with "[packet ", so other output to that
     * player cannot break the equality checks.
     */
    List<String> packets(String name) {
        return host.shown(name).stream().filter(l -> l.startsWith("[packet ")).toList();
    }

    @Test
    void anchorUpdateAndServersideBatchReachOnlyTheirPlayer() {
        host = HytaleServer.start(folder);
        host.run("join Ann", "join Bob");
        PlayerRef ann = Universe.get().getPlayerByUsername("Ann");

        // The two set calls appear as "2 commands" in the first expected packet line.
        AnchorUiHelper.update(ann, "QuestTracker",
                new UICommandBuilder().set("#Goal.Text", "Find the gold").set("#Count.Text", 3), new UIEventBuilder());
        // Clearing sends a second UpdateAnchorUI for the same anchor, logged with "clear" and 0
        // commands.
        AnchorUiHelper.clear(ann, "QuestTracker");
        UIBoolDataValue on = new UIBoolDataValue();
        on.value = true;
        // Every chained call lands in one UpdateServersideUIPage packet, logged in call order and
        // joined by "; ".
        assertTrue(ServersideUiHelper.forPlayer(ann).init("quests", "Pages/Quests.ui")
                .setString("title", "Quests").setInt("page", 2)
                .insertCollectionItem("rows", 0, "Gold").removeCollectionItem("rows", 4)
                .setElementProperty("#Done", "Visible", on).send());
        assertFalse(ServersideUiHelper.forPlayer(ann).setString("title", "x").send());
        assertFalse(ServersideUiHelper.forPlayer(ann).page("quests").send());

        assertEquals(List.of("[packet Ann] UpdateAnchorUI QuestTracker 2 commands",
                "[packet Ann] UpdateAnchorUI QuestTracker clear 0 commands",
                "[packet Ann] UpdateServersideUIPage quests: init Pages/Quests.ui; set title = Quests; set page = 2; "
                        + "insert rows[0] = Gold; remove rows[4]; set #Done.Visible = true"), packets("Ann"));
        // Bob joined too but got nothing, so each update reaches only the player it names.
        assertEquals(List.of(), packets("Bob"));
    }
}
