/*
 * Tests the NPC admin window end to end by scripting a console host: each test joins a player,
 * opens the page, clicks and types into named UI elements, and checks the resulting property
 * values and the saved citizens file. A fresh host is built in a new temporary folder before every
 * test, so no state carries between tests. After every test the host must have reported no UI
 * error, and only then is it stopped. The early tests walk through the window's jobs, and the last
 * one checks what remains allowed after the admin right is lost.
 */
package com.draterel.core.citizen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.draterel.core.citizen.WindowHost.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the NPC admin window tried from the console host, then the rules they rest on. */
class CitizenAdminPageTest {

    /**
     * JUnit supplies a new temporary directory for each test, so files written here, such as the
     * broken custom file or the saved citizens, cannot reach another test.
     */
    @TempDir
    Path folder;

    /**
     * Built in boot and read by both lifecycle hooks, so it is never shared across tests.
     */
    WindowHost w;

    @BeforeEach
    void boot() throws IOException {
        // The host is rooted in the temp folder; later steps write under mods/draterel_core/custom
        // in this same folder and read saves back through w.saved().
        w = new WindowHost(folder);
    }

    @AfterEach
    void quit() {
        // This runs before stop, so a UI error raised during a test fails it even when every
        // assertion passed; an empty string means no error was reported.
        assertEquals("", w.uiErrors());
        w.stop();
    }

    @Test
    void opensFromTheHubTileAndTheCommandAndRefusesAPlayerWithoutTheRight() {
        // Guest joins without op or ks.citizen.admin, so the command must answer with the
        // permission message and open no page.
        w.host.run("join Guest", "/kscitizen");
        String guest = String.join("\n", w.host.shown("Guest"));
        assertTrue(guest.contains("You need the permission ks.citizen.admin"));
        assertFalse(guest.contains("[page Guest] open"));

        // The hub route opens the same page as the command, and the subtitle reflects the host's
        // starting data: two NPCs in one world.
        String hub = w.run("join Admin op", "/ksadmin", "click #ModList[1] #T0Btn");
        assertTrue(hub.contains("[page Admin] open Pages/CitizenAdmin/NpcAdmin.ui"));
        assertEquals("2 NPCs · 1 worlds · Core 1.0.0", last(hub, "#Subtitle.Text"));
        String cmd = w.run("close", "/kscitizen");
        assertTrue(cmd.contains("[page Admin] open Pages/CitizenAdmin/NpcAdmin.ui"));
        assertFalse(hub.contains("[ui error]") || cmd.contains("[ui error]"));
    }

    @Test
    void listSearchesFiltersCountsSortsAndReloadsALockedFile() throws IOException {
        w.run("join Admin op", "/kscitizen");
        // The count is read only after the wait; the search "kwee" leaves one of the two NPCs,
        // giving "1 of 2".
        assertEquals("1 of 2", last(w.run("type #TSearch kwee", "wait 400"), "#ListCount.Text"));
        // Typing with no text empties the search, so the filters that follow start again from both
        // NPCs.
        w.run("type #TSearch", "wait 400");
        String group = w.run("click #FGroup", "click #PickerRows[2] #OptBtn");
        assertEquals("town", last(group, "#FGroupLabel.Text"));
        assertEquals("Bob", last(group, "#RowList[0] #RowName.Text"));
        // Picker row 0 puts the group filter back to all, as it does for the function filter
        // below.
        w.run("click #FGroup", "click #PickerRows[0] #OptBtn");
        String fn = w.run("click #FFunc", "click #PickerRows[8] #OptBtn");
        assertEquals("Wanders", last(fn, "#FFuncLabel.Text"));
        assertEquals("1 of 2", last(fn, "#ListCount.Text"));
        w.run("click #FFunc", "click #PickerRows[0] #OptBtn");
        // This status holds neither NPC, so the count falls to "0 of 2" while the ON label still
        // counts both.
        String off = w.run("click #St2");
        assertEquals("0 of 2", last(off, "#ListCount.Text"));
        assertEquals("ON  2", last(off, "#St1Label.Text"));
        // Back on all statuses, sorting by nearness puts Bob first, and the near button names him
        // in the status line.
        String near = w.run("click #St0", "click #SortNear", "click #NearBtn");
        assertEquals("Bob", last(near, "#RowList[0] #RowName.Text"));
        assertTrue(last(near, "#StatusText.Text").startsWith("Nearest: Bob"));

        Path extra = folder.resolve("mods/draterel_core/custom/extra.json");
        Files.createDirectories(extra.getParent());
        // An unparsable custom file makes the reload raise the event card, and retry keeps it up
        // while the file is still broken.
        Files.writeString(extra, "{broken");
        assertEquals("true", last(w.run("close", "/kscitizen reload", "/kscitizen"), "#EvtCard.Visible"));
        assertEquals("Still locked: extra.json", last(w.run("click #EvtRetry"), "#StatusText.Text"));
        // Once the file holds a valid, empty citizens list, retry clears the card.
        Files.writeString(extra, "{\"citizens\": []}");
        String fixed = w.run("click #EvtRetry");
        assertEquals("false", last(fixed, "#EvtCard.Visible"));
    }

    @Test
    void eachTabSavesToTheFileAndTheLiveNpcRefusesABadValueAndKeepsDrafts() throws IOException {
        w.run("join Admin op", "/kscitizen", "click #RowList[0] #RowBtn");
        // Saving on the General tab both writes the name to the file and updates the live
        // nameplate.
        String general = w.run("type #TName Bobby", "wait 400", "click #SaveBtn");
        assertEquals("Bobby saved to citizens.json.", last(general, "#StatusText.Text"));
        assertTrue(general.contains("nameplate \"Bobby\""));
        assertTrue(w.saved().contains("\"name\": \"Bobby\""));

        // A bad scale is refused with its range and never reaches the file; the later value 2 is
        // stored as 2.0.
        String look = w.run("click #Tab1", "type #TScale abc", "wait 400", "click #SaveBtn");
        assertEquals("Scale: between 0.1 and 10", last(look, "#StatusText.Text"));
        assertFalse(w.saved().contains("abc"));
        w.run("type #TScale 2", "click #SaveBtn");
        assertTrue(w.saved().contains("\"scale\": 2.0"));

        // Each tab saves on its own; picking movement option 1 and radius option 2 stores
        // movementRadius 10.0.
        w.run("click #Tab2", "click #VMove1", "click #VRad2", "click #SaveBtn");
        assertTrue(w.saved().contains("\"movementRadius\": 10.0"));
        w.run("click #Tab3", "type #TMsg Good day", "click #AMsgOk", "click #SaveBtn");
        assertTrue(w.saved().contains("Good day"));
        w.run("click #Tab4", "click #RRespawnBtn", "click #SaveBtn");
        assertTrue(w.saved().contains("\"respawnOnDeath\": true"));

        // Discard drops the pending group edit; the second edit is left unsaved, so closing raises
        // the unsaved-changes modal listing Bobby.
        String discard = w.run("click #Tab0", "type #TGroup guards", "wait 400", "click #DiscardBtn");
        assertEquals("Changes to Bobby discarded.", last(discard, "#StatusText.Text"));
        String modal = w.run("type #TGroup guards", "wait 400", "click #CloseBtn");
        assertEquals("UNSAVED CHANGES", last(modal, "#ModalTitle.Text"));
        assertEquals("Bobby", last(modal, "#ClRows[0] #ClName.Text"));
        // Reopening through the hub restores the draft kept at close, and saving all from the
        // modal closes the page and writes the group.
        String back = w.run("close", "/ksadmin", "click #ModList[1] #T0Btn");
        assertEquals("1 unsaved draft is back.", last(back, "#StatusText.Text"));
        String saveAll = w.run("click #CloseBtn", "click #ClSave");
        assertTrue(saveAll.contains("[page Admin] close"));
        assertTrue(w.saved().contains("\"group\": \"guards\""));
    }

    @Test
    void quickActionsEachUndoInOneStep() throws IOException {
        // Standing at 30 64 30 before opening gives bring its target; row 1 is Kwee.
        w.run("join Admin op", "tp 30 64 30", "/kscitizen", "click #RowList[1] #RowBtn");
        assertTrue(last(w.run("click #QTp"), "#StatusText.Text").startsWith("Teleported to Kwee in default"));
        w.run("tp 30 64 30");
        assertTrue(last(w.run("click #QBring"), "#StatusText.Text").startsWith("Kwee brought to default 30"));
        assertTrue(w.saved().contains("\"posX\": 30.0"));
        // Undoing bring puts Kwee's earlier posX of -20.0 back into the file.
        assertEquals("Undone: bring Kwee", last(w.run("click #UndoBtn"), "#StatusText.Text"));
        assertTrue(w.saved().contains("\"posX\": -20.0"));
        assertEquals("Kwee respawned in default.", last(w.run("click #QRespawn"), "#StatusText.Text"));
        String hide = w.run("click #QHide");
        assertTrue(last(hide, "#StatusText.Text").startsWith("Kwee is hidden."));
        assertEquals("Show", last(hide, "#QHide.Text"));
        assertEquals("Undone: hide Kwee", last(w.run("click #UndoBtn"), "#StatusText.Text"));

        // The clone keeps the wizard defaults and is saved as kwee_copy; one undo removes it from
        // the file again.
        String clone = w.run("click #QClone", "click #NwOk");
        assertEquals("Kwee created in default.", last(clone, "#StatusText.Text"));
        assertTrue(w.saved().contains("\"id\": \"kwee_copy\""));
        assertEquals("Undone: create Kwee", last(w.run("click #UndoBtn"), "#StatusText.Text"));
        assertFalse(w.saved().contains("kwee_copy"));

        // Deleting Bob first shows a modal listing where he is used; the first entry mentions
        // kwee.
        String ask = w.run("click #RowList[0] #RowBtn", "click #QDelete");
        assertEquals("DELETE NPC", last(ask, "#ModalTitle.Text"));
        assertTrue(last(ask, "#DelRefs[0] #RefWhat.Text").contains("kwee"));
        String gone = w.run("click #DelOk");
        assertEquals("Bob deleted from default.", last(gone, "#StatusText.Text"));
        assertFalse(w.saved().contains("\"bob\""));
        assertEquals("Undone: delete Bob", last(w.run("click #UndoBtn"), "#StatusText.Text"));
        assertTrue(w.saved().contains("\"id\": \"bob\""));

        // The world is an instance copy of Boss/boss2; bringing Kwee there saves the template's
        // world name, so after the reload Kwee spawns in Boss/boss2.
        String copy = "instance-Boss-boss2-0f1e2d3c-4b5a-6978-8a9b-0c1d2e3f4a5b";
        w.run("world " + copy, "tp 5 64 5 " + copy, "/kscitizen", "click #RowList[1] #RowBtn", "click #QBring");
        assertTrue(w.saved().contains("\"worldName\": \"Boss-boss2\""));
        w.run("world Boss/boss2", "/kscitizen reload");
        assertTrue(String.join("\n", w.host.output()).contains("spawned in Boss/boss2 at 5.0 64.0 5.0"),
                "a citizen brought into a copy is its template world's");
    }

    @Test
    void changesAnIdCreatesNewNpcsAndNamesThemPerLanguage() throws IOException {
        w.run("join Admin op", "/kscitizen", "click #RowList[0] #RowBtn");
        // An id that already exists is refused inline, before OK is pressed.
        String taken = w.run("click #GIdBtn", "type #TIdNew kwee", "wait 400");
        assertEquals("This id is taken.", last(taken, "#IdMsg.Text"));
        String renamed = w.run("type #TIdNew robert", "wait 400", "click #IdOk");
        // A console line naming the old id is not rewritten: it is reported to adjust by hand.
        assertEquals("bob is now robert; adjust 1 uses by hand.", last(renamed, "#StatusText.Text"));
        // The old id is still present in a kslang line, which is the one use reported for
        // adjusting by hand.
        assertTrue(w.saved().contains("\"id\": \"robert\"") && w.saved().contains("kslang bob"));

        // The wizard picks its model and task options by index, then takes the name.
        String wizard = w.run("click #NewBtn", "click #NwModel1", "click #NwTask5", "type #TNwName Moss",
                "wait 400", "click #NwOk");
        assertEquals("Moss created in default.", last(wizard, "#StatusText.Text"));
        assertTrue(w.saved().contains("\"name\": \"Moss\""));
        String copy = w.run("click #QClone", "click #NwWhere1", "click #NwOk");
        assertTrue(last(copy, "#StatusText.Text").startsWith("Moss created in default."));

        // Applying in the language dialog only stages the name until save; afterwards a player
        // joining with de-DE sees it on the nameplate.
        String langs = w.run("click #Tab0", "click #GLangBtn", "type #TL1 Moosi", "click #LmApply");
        assertEquals("1 name changed: save to keep it.", last(langs, "#StatusText.Text"));
        w.run("click #SaveBtn");
        w.host.run("join Hans lang=de-DE");
        assertTrue(String.join("\n", w.host.shown("Hans")).contains("nameplate \"Moosi\""));
    }

    @Test
    void withoutTheConsoleRightConsoleCommandsAndThePermissionStayLocked() throws IOException {
        // Admin holds ks.citizen.admin but is not op, so console-related fields stay locked.
        w.run("join Admin", "perm ks.citizen.admin", "/kscitizen", "click #RowList[1] #RowBtn");
        String kwee = w.run("click #Tab3");
        assertEquals("Permission (locked: guards console commands)", last(kwee, "#APermTh.Text"));
        assertEquals("true", last(kwee, "#TPerm.IsReadOnly"));
        // Changing Bob's console setting is refused with the permission it needs; a command saved
        // anyway is stored with runAsServer false.
        String bob = w.run("click #RowList[0] #RowBtn", "click #Tab3", "click #ACmdCo");
        assertEquals("Changing console commands needs ks.core.admin.dialog.console.", last(bob, "#StatusText.Text"));
        w.run("type #TCmd say hi", "click #ACmdOk", "click #SaveBtn");
        assertTrue(w.saved().contains("\"command\": \"say hi\",\n          \"runAsServer\": false"));
    }

    // ── the rules underneath ─────────────────────────────────────────────

    @Test
    void losingTheRightLeavesOnlyTheWayOut() {
        // The right is taken away while the page is open; a row click then shows no details, but
        // close still works.
        w.run("join Admin", "perm ks.citizen.admin", "/kscitizen", "perm ks.citizen.admin false");
        String click = w.run("click #RowList[0] #RowBtn");
        assertFalse(click.contains("#DName.Text"));
        assertTrue(w.run("click #CloseBtn").contains("[page Admin] close"));
    }
}
