/*
 * Drives the dialog editor window end to end: each test boots a host over a temporary folder
 * seeded with two citizens and two dialog files, logs in an admin, scripts clicks and typing, then
 * checks the UI lines recorded for player Ann and the JSON written back to disk. The helpers ann,
 * shown, last and node all read that one recorded list, and last and node scan it from the end so
 * the latest paint wins. A test must boot host, through open or directly, before any helper is
 * used, and quit stops whatever host a test left running.
 */
package com.draterel.core.dialog;

import com.draterel.core.CorePlugin;
import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.draterel.core.dialog.DialogConversationTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dialog editor window: an admin, two dialogs on disk and NPCs, driven through the console host. */
class DialogEditorTest {

    /**
     * A fresh folder per test, so files written by one test never reach another.
     */
    @TempDir
    Path folder;

    /**
     * Null until a test boots, which is why quit checks it: a test that fails before booting still
     * tears down.
     */
    HytaleServer host;
    Path data;

    @BeforeEach
    void files() throws IOException {
        // Everything below is written before the host starts, so the host's first load sees these
        // citizens and dialogs.
        data = folder.resolve("mods/draterel_core");
        // The dialogs directory must exist first, because Files.writeString does not create parent
        // directories.
        Files.createDirectories(data.resolve("dialogs"));
        // Bram (npc) starts with smith assigned and Tilda (npc2) with none; the settings test
        // moves smith to npc2 and then counts dialogId entries.
        Files.writeString(data.resolve("citizens.json"), "{\"citizens\":["
                + "{\"id\":\"npc\",\"name\":\"Bram\",\"worldName\":\"default\",\"posX\":3,\"posY\":64,\"posZ\":3,"
                + "\"dialogs\":[{\"dialogId\":\"smith\"}]},"
                + "{\"id\":\"npc2\",\"name\":\"Tilda\",\"worldName\":\"default\",\"posX\":-3,\"posY\":64,\"posZ\":3}]}");
        // smith has a TEXT node hi leading to the CHOICE node menu, whose answers are a
        // bread-giving macro and one guarded by the fact met; the preview test relies on that fact
        // being unset and on the de-DE lines.
        Files.writeString(data.resolve("dialogs/smith.json"), "{\"id\":\"smith\",\"startNode\":\"hi\",\"nodes\":["
                + "{\"nodeId\":\"hi\",\"lines\":[{\"en-US\":\"Hello {player}.\",\"de-DE\":\"Hallo {player}.\"}],\"next\":\"menu\"},"
                + "{\"nodeId\":\"menu\",\"type\":\"CHOICE\",\"lines\":[{\"en-US\":\"What now?\",\"de-DE\":\"Was nun?\"}],\"choices\":["
                + "{\"text\":{\"en-US\":\"Bread\"},\"next\":\"hi\",\"macro\":{\"actions\":[{\"type\":\"give_item\",\"value\":\"Food_Bread\"}]}},"
                + "{\"text\":{\"en-US\":\"Old friend\"},\"condition\":{\"type\":\"fact\",\"value\":\"met\"}}]}]}");
        // Its startNode names a node that does not exist, which gives the one error the check test
        // expects and the error dot in the list.
        Files.writeString(data.resolve("dialogs/broken.json"),
                "{\"id\":\"broken\",\"startNode\":\"nowhere\",\"nodes\":[{\"nodeId\":\"a\",\"lines\":[{\"en-US\":\"A\"}]}]}");
    }

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /** Boots, joins the admin and opens the editor from the NPC admin's Talk tab. */
    void open(String... join) {
        // Each call starts a new host, so a test that calls open twice must stop the first host
        // before the second call.
        host = HytaleServer.start(folder);
        // With no arguments Ann joins as op; callers pass their own join lines to log in with
        // narrower rights.
        host.run(join.length > 0 ? join : new String[] {"join Ann op"});
        // The wait lets the join settle; the rest opens the citizen admin, picks the first row,
        // switches to the Talk tab (Tab3) and opens the editor.
        host.run("wait 300", "/kscitizen", "click #RowList[0] #RowBtn", "click #Tab3", "click #ADlgEditor");
    }

    List<String> ann() {
        return host.shown("Ann");
    }

    /**
     * Matches whole lines only, so the argument must carry both property and value, as "prop =
     * value".
     */
    boolean shown(String line) {
        return ann().contains("[ui Ann] set " + line);
    }

    /** The last value the editor set on this property. */
    String last(String property) {
        // Returns null if the property was never set, so assertEquals fails with a readable
        // message instead of throwing.
        List<String> all = ann();
        String prefix = "[ui Ann] set " + property + " = ";
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).startsWith(prefix)) return all.get(i).substring(prefix.length());
        }
        return null;
    }

    /** The flow row showing that node, as last painted. */
    String node(String nodeId) {
        List<String> all = ann();
        for (int i = all.size() - 1; i >= 0; i--) {
            String l = all.get(i);
            // For example "[ui Ann] set #DeNodeList[3] #NrId.Text = menu" gives "click
            // #DeNodeList[3] #NrB": the substring keeps the row selector up to its closing
            // bracket.
            if (l.startsWith("[ui Ann] set #DeNodeList[") && l.endsWith("] #NrId.Text = " + nodeId)) {
                return "click " + l.substring("[ui Ann] set ".length(), l.indexOf("] #NrId") + 1) + " #NrB";
            }
        }
        // Returns a line naming the missing node rather than null, so the value passed to host.run
        // is never null.
        return "# no row for " + nodeId;
    }

    String file(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    @Test
    void opensFromTheTalkTabWithListSearchQuestDialogsAndErrorDots() {
        // Started directly instead of through open, so the quest dialog is registered after boot
        // but before the editor builds its list.
        host = HytaleServer.start(folder);
        CorePlugin.getInstance().getDialogService().registerQuestDialog(
                DialogJson.read("{\"id\":\"qnpc_q\",\"startNode\":\"a\",\"nodes\":[{\"nodeId\":\"a\"}]}"));
        host.run("join Ann op", "wait 300", "/kscitizen", "click #RowList[0] #RowBtn", "click #Tab3", "click #ADlgEditor");
        assertTrue(ann().contains("[page Ann] open Pages/Dialog/DialogEditorWindow.ui"), String.join("\n", ann()));
        // Rows are ordered with broken at 0 and smith at 1, then the QUEST DIALOGS header at 2 and
        // the quest dialog at 3.
        assertTrue(shown("#DeDlgList[1] #DrId.Text = smith") && shown("#DeDlgList[1] #DrId.Style.TextColor = #e9d3a0"),
                "lands on the NPC's dialog");
        assertTrue(shown("#DeDlgList[0] #DrBad.Visible = true"), "the broken dialog has an error dot");
        assertTrue(shown("#DeDlgList[2] #LhL.Text = QUEST DIALOGS") && shown("#DeDlgList[3] #DrChipL.Text = READ-ONLY"));

        // The wait lets the search filter apply before the list is read.
        host.run("type #DeSearch brok", "wait 400");
        assertEquals("broken", last("#DeDlgList[0] #DrId.Text"));
        // The line right after the last clear must be a dialog-row append, so no header row comes
        // before the single match.
        assertEquals("append #DeDlgList Pages/Dialog/DialogEditorDlgRow.ui",
                ann().get(ann().lastIndexOf("[ui Ann] clear #DeDlgList") + 1).substring("[ui Ann] ".length()));
        // Typing with no text clears the search and restores the full list, so index 3 is the
        // quest dialog again.
        host.run("type #DeSearch", "wait 400", "click #DeDlgList[3] #DrB");
        assertEquals("true", last("#DeRoBanner.Visible"));
        assertEquals("Quest dialog: it comes from the quest module and is read-only.", last("#DeRoText.Text"));
        // Any "[ui error]" line fails the test, and the message prints the whole log.
        assertFalse(ann().stream().anyMatch(l -> l.startsWith("[ui error]")), String.join("\n", ann()));
    }

    @Test
    void aNodeWithoutAnIdIsStillListed() throws IOException {
        // Overwrites smith before open, so the editor loads the version whose second node has no
        // nodeId.
        Files.writeString(data.resolve("dialogs/smith.json"),
                "{\"id\":\"smith\",\"startNode\":\"hi\",\"nodes\":[{\"nodeId\":\"hi\"},{\"lines\":[{\"en-US\":\"B\"}]}]}");
        open();
        assertEquals("false", last("#DeNodeList[2] #NrErr.Visible"));
    }

    @Test
    void createsFromTemplatesRefusesTakenAndReservedIdsDuplicatesAndDeletes() throws IOException {
        open();
        // smith already exists on disk, so creating it is refused.
        host.run("click #DeNewBtn", "type #DeNewId smith", "click #DeCreateBtn");
        assertEquals("This id is already taken.", last("#DeFtText.Text"));
        // "Con" is lowercased to con, a reserved name, and refused.
        host.run("type #DeNewId Con", "click #DeCreateBtn");
        assertEquals("\"con\" is a reserved name and cannot be a dialog id.", last("#DeFtText.Text"));
        String[] names = {"Empty", "Merchant", "Quest giver"};
        for (int i = 0; i < 3; i++) {
            // "Neu 0" to "Neu 2" become neu_0 to neu_2 (lowercased, space to underscore), and
            // template buttons #DeNt0 to #DeNt2 pick Empty, Merchant and Quest giver.
            host.run("click #DeNewBtn", "click #DeNt" + i, "type #DeNewId Neu " + i, "click #DeCreateBtn");
            assertEquals("Created neu_" + i + " (" + names[i] + ") in neu_" + i + ".json.", last("#DeFtText.Text"));
        }
        assertTrue(file("dialogs/neu_1.json").contains("\"open_shop\""));
        assertTrue(file("dialogs/neu_2.json").contains("\"quest_available\""));

        // The last creation, neu_2, is still selected, so the copy is named neu_2_kopie.
        host.run("click #DeSetRow", "click #DeDupBtn");
        assertEquals("Copied as neu_2_kopie.", last("#DeFtText.Text"));
        assertTrue(Files.exists(data.resolve("dialogs/neu_2_kopie.json")));
        host.run("click #DeDelDlgBtn");
        assertEquals("true", last("#DeDelDlgBox.Visible"));
        // The first click only shows the confirm box; the file is removed by DeDelDlgOk.
        assertTrue(Files.exists(data.resolve("dialogs/neu_2_kopie.json")), "asks first");
        host.run("click #DeDelDlgOk");
        assertEquals("Deleted neu_2_kopie (neu_2_kopie.json).", last("#DeFtText.Text"));
        assertFalse(Files.exists(data.resolve("dialogs/neu_2_kopie.json")));
    }

    @Test
    void settingsSpeakerPerLanguageStartAndNpcAssignmentAreSaved() throws IOException {
        open();
        // Lb0 and Lb1 switch the speaker fields between de-DE and en-US, so Schmied and Meister
        // land under de-DE, Smith under en-US, and the role stays de-DE only. Assigning npc2 with
        // a permission condition and then deleting used-by row 0 should leave one assignment in
        // citizens.json.
        host.run("click #DeSetRow", "click #DeSetLangs[0] #Lb0", "type #DeSpkName Schmied", "type #DeSpkRole Meister",
                "click #DeSetLangs[0] #Lb1", "type #DeSpkName Smith", "type #DeStartDd menu",
                "type #DeAsgNpc npc2", "type #DeAsgCond permission", "type #DeAsgVal ks.vip", "click #DeAsgBtn",
                "click #DeUsedList[0] #UrDel", "click #DeSaveBtn");
        assertEquals("Saved to smith.json.", last("#DeFtText.Text"));
        // Whitespace is stripped so the substring checks do not depend on how the file is
        // formatted.
        String smith = file("dialogs/smith.json").replaceAll("\\s", "");
        assertTrue(smith.contains("\"startNode\":\"menu\""), smith);
        assertTrue(smith.contains("\"speakerName\":{\"de-DE\":\"Schmied\",\"en-US\":\"Smith\"}"), smith);
        assertTrue(smith.contains("\"speakerRole\":{\"de-DE\":\"Meister\"}"), smith);
        String citizens = file("citizens.json").replaceAll("\\s", "");
        assertTrue(citizens.contains("\"dialogs\":[{\"dialogId\":\"smith\",\"condition\":{\"type\":\"permission\","
                + "\"value\":\"ks.vip\",\"negate\":false}}]"), citizens);
        // Splitting on "dialogId" gives one more piece than there are occurrences: a single
        // assignment gives 2 pieces, so the count is 1.
        assertEquals(1, citizens.split("\"dialogId\"").length - 1, "Bram lost the dialog");
    }

    @Test
    void nodesAndAnswersAreEditedAndConsoleCommandsNeedThePermission() throws IOException {
        open();
        // Adds a node from template 5, then on row 0 turns on the typewriter, sets a de-DE line
        // and a permission condition, and renames the node to start; the asserts show startNode
        // follows the rename.
        host.run("click #DeAddNodeBtn", "click #DeTpl5", "click #DeNodeList[0] #NrB", "click #DeTwTog",
                "click #DeNodeLangs[0] #Lb0", "type #DeLine1F Servus", "click #DeNodeLangs[0] #Lb1",
                "type #DeCondDd permission", "type #DeCondVal ks.vip", "type #DeRen start", "click #DeRenBtn");
        // Switching the type to 1 and back to 0 leaves name_danke as TEXT, and its next is then
        // pointed at start.
        host.run(node("name_danke"), "click #DeType1", "click #DeType0", "type #DeNextDd start");
        // Adds a third answer to menu with text Goodbye, a give_item action chosen through the
        // item picker and one console command run as the server, then saves.
        host.run(node("menu"),
                "click #DeChAddBtn", "click #DeChList[2] #CrB", "type #DeMText Goodbye", "type #DeMToDd start",
                "type #DeMTag BYE", "type #DeMActDd give_item", "click #DeMActPick", "type #IpSearch bread", "wait 400",
                "click #IpT0 #IpTBtn", "click #DeMActAddBtn", "click #DeMCmdAdd", "type #DeMCmd0F say {player}",
                "click #DeMRunConsole", "click #DeMDone", "click #DeSaveBtn", "click #DeFtCPrimary");
        // On failure the message shows the last 40 log lines.
        assertEquals("Saved to smith.json.", last("#DeFtText.Text"), String.join("\n", ann().subList(ann().size() - 40, ann().size())));
        String smith = file("dialogs/smith.json").replaceAll("\\s", "");
        assertTrue(smith.contains("\"nodeId\":\"start\""), smith);
        assertTrue(smith.contains("\"startNode\":\"start\""));
        assertTrue(smith.contains("\"typewriterEffect\":true"));
        assertTrue(smith.contains("\"de-DE\":\"Servus\""));
        assertTrue(smith.contains("\"condition\":{\"type\":\"permission\",\"value\":\"ks.vip\",\"negate\":false}"));
        assertTrue(smith.contains("\"text\":{\"en-US\":\"Goodbye\"},\"next\":\"start\""), "the new answer follows the rename");
        assertTrue(smith.contains("\"nodeId\":\"name_danke\",\"type\":\"TEXT\""));
        assertTrue(smith.matches(".*\"nodeId\":\"name_danke\".*?\"next\":\"start\".*"), smith);
        assertTrue(smith.contains("\"value\":\"Food_Bread\""), "picked with the item picker");
        assertTrue(smith.contains("\"commands\":[\"say{player}\"],\"runAsServer\":true"));
        assertTrue(smith.contains("\"consoleAuthor\":\"Ann\""));

        host.stop();
        // The second boot gives Ann only ks.citizen.admin, without op, to check the console lock.
        open("join Ann", "perm ks.citizen.admin");
        host.run(node("menu"), "click #DeChList[2] #CrB");
        assertEquals("Console commands - locked without ks.core.admin.dialog.console.", last("#DeMPermText.Text"));
        // The file still holds the earlier command, so these edits without the console permission
        // were refused.
        host.run("click #DeMRunPlayer", "type #DeMCmd0F say hi");
        assertTrue(file("dialogs/smith.json").replaceAll("\\s", "").contains("\"commands\":[\"say{player}\"],\"runAsServer\":true"));
        assertEquals("Console commands need the permission ks.core.admin.dialog.console.", last("#DeFtText.Text"));
        host.run("click #DeMDone", "click #DeDelNodeBtn");
        // Deleting the menu node, which holds the console answer, is refused too.
        assertEquals("This contains console commands; removing it needs the console permission.", last("#DeFtText.Text"));
    }

    @Test
    void checkBlocksErrorsAsksOnWarningsDiscardsAndKeepsDrafts() throws IOException {
        open();
        // Row 0 is broken; saving runs the check, which blocks on the missing start node.
        host.run("click #DeDlgList[0] #DrB", "click #DeSetRow", "type #DeSpkName Ghost", "click #DeSaveBtn");
        assertEquals("1 error - saving is blocked.", last("#DeFtCText.Text"));
        // Here the primary button opens the issue list; IrGo on the issue jumps to the settings
        // view, where the start node is chosen.
        host.run("click #DeFtCPrimary");
        assertEquals("The start node \"nowhere\" does not exist.", last("#DeChkList[1] #IrText.Text"));
        host.run("click #DeChkList[1] #IrGo");
        assertEquals("true", last("#DeSetView.Visible"));

        // Clearing next on smith's first node gives a warning rather than an error, so saving asks
        // before it writes.
        host.run("click #DeDlgList[1] #DrB", "click #DeNodeList[0] #NrB", "type #DeNextDd");
        host.run("click #DeSaveBtn");
        assertEquals("1 warning - save anyway?", last("#DeFtCText.Text"));
        // DeFtCA leaves the save unmade, since the discard prompt still counts 1 change.
        host.run("click #DeFtCA", "click #DeDiscardBtn");
        assertEquals("Discard 1 change to smith?", last("#DeFtCText.Text"));
        host.run("click #DeFtCDanger");
        assertEquals("Changes discarded.", last("#DeFtText.Text"));

        // The edit is closed without saving; reopening restores it as a draft, and the file stays
        // unchanged until the next save.
        host.run("type #DeLine0F Howdy", "close", "/kscitizen", "click #RowList[0] #RowBtn", "click #Tab3", "click #ADlgEditor");
        assertTrue(last("#DeFtText.Text").matches("Draft from \\d+ min ago restored\\."), last("#DeFtText.Text"));
        assertFalse(file("dialogs/smith.json").contains("Howdy"));
        host.run("click #DeNodeList[0] #NrB", "click #DeSaveBtn");
        assertTrue(file("dialogs/smith.json").contains("Howdy"));
    }

    @Test
    void previewWalksTheDraftInAChosenLanguageAndRunsNothing() {
        open();
        // The preview uses the unsaved line and fills {player} with Ann.
        host.run("type #DeLine0F Hi there, {player}.", "click #DeTestBtn");
        assertEquals("true", last("#DePv.Visible"));
        assertEquals("Hi there, Ann.", last("#DialogText.TextSpans"));
        // Lb0 switches the preview to de-DE, so the menu node shows "Was nun?".
        host.run("click #DePvLangs[0] #Lb0", "click #NextBtn");
        assertEquals("Was nun?", last("#DialogText.TextSpans"));
        // Answer 1 is guarded by the fact met, which Ann does not have.
        assertEquals("false", last("#Choice1Row.Visible"), "the fact is not set");
        // DePvAll shows every answer whatever its condition.
        host.run("click #DePvAll");
        assertEquals("true", last("#Choice1Row.Visible"));
        host.run("click #Choice0");
        assertEquals("·  Answer 1: Item geben »Food_Bread«", last("#DePvLog0.Text"));
        // The log records the give_item action, but Ann's bread count stays 0.
        assertEquals(0, count("Ann", "Food_Bread"));
        host.run("click #DePvBack");
        assertEquals("false", last("#DePv.Visible"));
    }
}
