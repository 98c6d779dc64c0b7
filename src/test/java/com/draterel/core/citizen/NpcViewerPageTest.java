/*
 * Drives the NPC viewer through the console host and then checks how the scan sorts NPCs into
 * kinds. Before each test a fresh host loads Bob and Kwee as records, and op Admin spawns Lost
 * Guard, a citizen role with no record, and an unnamed Empty_Role, a plain world NPC; that gives
 * two records, one orphan and one world NPC. open() reaches the viewer from the /ksadmin hub and
 * waits for the first scan. Tests then click rows and buttons and read the last values set on
 * elements, plus the saved citizens file where an action writes it.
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

/**
 * The jobs of the NPC viewer tried from the console host: two citizens, an orphan left
 * with a citizen role and a plain world NPC; then the rules they rest on.
 */
class NpcViewerPageTest {

    /**
     * A fresh folder per test, so positions, adoptions and cleanups saved by one test never reach
     * the next.
     */
    @TempDir
    Path folder;

    WindowHost w;

    @BeforeEach
    void boot() throws IOException {
        w = new WindowHost(folder);
        // Each spawn line gives a role, x y z and an optional nameplate; the unnamed Empty_Role is
        // later listed as Empty Role, taken from the role.
        w.run("join Admin op", "spawn KS_NPC_Idle_Role 3 64 3 Lost Guard", "spawn Empty_Role 6 64 6");
    }

    @AfterEach
    void quit() {
        // Checked before stop, while the host can still list what Admin was shown.
        assertEquals("", w.uiErrors());
        w.stop();
    }

    private String open() {
        // The viewer is the T2 button of the hub's second module, and the wait lets the scan
        // finish before rows are read.
        return w.run("/ksadmin", "click #ModList[1] #T2Btn", "wait 300");
    }

    @Test
    void opensFromTheHubWithWorldCountsTabsSortSearchAndPages() {
        // A second world, mine, is made first so the world picker has two entries: default with 4
        // NPCs and mine with 0.
        w.run("world mine");
        String view = open();
        assertTrue(view.contains("[page Admin] open Pages/NpcViewer/NpcViewerWindow.ui"));
        // The four are Bob, Kwee, Lost Guard and Empty Role; the warning count 1 on Tab2 is Lost
        // Guard, the only orphan.
        assertEquals("4 NPCs · scanned just now", last(view, "#SubRest.Text"));
        assertEquals("1", last(view, "#Tab2WarnCount.Text"));
        String worlds = w.run("click #WorldBtn", "wait 300");
        assertEquals("4 NPCs", last(worlds, "#W0Count.Text"));
        assertEquals("0 NPCs", last(worlds, "#W1Count.Text"));
        assertEquals("Lost Guard", last(w.run("click #W0", "click #Tab2"), "#Row0Name.Text"));
        // Sort2 orders by name, so Bob comes before Empty Role, Kwee and Lost Guard.
        String byName = w.run("click #Tab0", "click #Sort2");
        assertEquals("Bob", last(byName, "#Row0Name.Text"));
        assertEquals("Empty Role", last(byName, "#Row1Name.Text"));
        String search = w.run("type #Search kwe", "wait 400");
        assertEquals("Kwee", last(search, "#Row0Name.Text"));
        // Only Kwee matches "kwe", giving the range 1-1 of 1.
        assertEquals("1-1 of 1", last(search, "#RangeText.Text"));

        // Typing with no text clears the search, and six more NPCs make ten in all.
        w.run("type #Search", "spawn Empty_Role 1 64 1", "spawn Empty_Role 2 64 1", "spawn Empty_Role 3 64 1",
                "spawn Empty_Role 4 64 1", "spawn Empty_Role 5 64 1", "spawn Empty_Role 6 64 1");
        // The list keeps its earlier scan until a rescan, and page 2 starting at 10 means a page
        // holds nine rows.
        String paged = w.run("click #RescanBtn", "wait 300");
        assertEquals("Page 1 / 2", last(paged, "#PageText.Text"));
        assertEquals("10-10 of 10", last(w.run("click #NextPage"), "#RangeText.Text"));
    }

    @Test
    void teleportsSummonsSavesThePositionAndRemovesAfterTheRecheck() throws IOException {
        // Miner is spawned in mine, then Admin goes back to 40 64 40 in default, where the other
        // NPCs are.
        w.run("world mine", "tp 0 64 0 mine", "spawn Empty_Role 5 64 5 Miner", "tp 40 64 40 default");
        open();
        w.run("click #Sort2", "click #Row0");
        String summoned = w.run("click #SumBtn", "wait 300");
        // A summon moves Bob but does not write the file until the position is saved.
        assertEquals("Bob summoned: save the position to keep it.", last(summoned, "#StatusText.Text"));
        String saved = w.run("click #SavePosBtn", "wait 300");
        // Bob stands one block from Admin on x, so 40 becomes 41, saved as posX 41.0.
        assertEquals("Position of Bob saved: 41, 64, 40.", last(saved, "#StatusText.Text"));
        assertTrue(w.saved().contains("\"posX\": 41.0"));
        // By name the rows are Bob, Empty Role, Kwee, Lost Guard, so Row2 is Kwee and Row1 below
        // is Empty Role.
        assertEquals("Teleported to Kwee.", last(w.run("click #Row2", "click #TpBtn", "wait 300"),
                "#StatusText.Text"));

        String remove = w.run("click #Row1", "click #RemoveBtn");
        assertEquals("Remove Empty Role from the world?", last(remove, "#AskText.Text"));
        // Removal happens only after AskYes and the recheck wait.
        assertEquals("Empty Role removed.", last(w.run("click #AskYes", "wait 300"), "#StatusText.Text"));

        String away = w.run("click #WorldBtn", "wait 300", "click #W1", "wait 300", "click #Row0", "click #TpBtn",
                "wait 300");
        // Reaching an NPC in another world is reported in chat and closes the viewer.
        assertTrue(away.contains("[chat Admin] Teleported to Miner in mine."));
        assertTrue(away.contains("[page Admin] close"));
    }

    @Test
    void adoptsUnderASuggestedOrTypedIdAndCleansUpOrphansUnlessFilesAreLocked() throws IOException {
        // A second orphan, so two are left before adoption.
        w.run("spawn KS_NPC_Idle_Role 9 64 9 Second Lost");
        open();
        String ask = w.run("click #Tab2", "click #Sort2", "click #Row0", "click #AdoptBtn", "wait 300");
        // The suggested id is the lower-cased nameplate with an underscore for the space.
        assertEquals("lost_guard", last(ask, "#AdoptId.Value"));
        String taken = w.run("type #AdoptId bob", "click #AdoptYes");
        // bob is already Bob's id, so the error names it and nothing is adopted.
        assertTrue(last(taken, "#AdoptErr.Text").contains("bob"));
        String adopted = w.run("type #AdoptId guard", "click #AdoptYes", "wait 300");
        assertEquals("Lost Guard adopted as guard.", last(adopted, "#StatusText.Text"));
        assertTrue(w.saved().contains("\"id\": \"guard\""));

        Path extra = folder.resolve("mods/draterel_core/custom/extra.json");
        Files.createDirectories(extra.getParent());
        // A broken file under custom locks the citizen files after reload, and cleanup is refused,
        // naming the file.
        Files.writeString(extra, "{broken");
        w.run("/kscitizen reload");
        String locked = w.run("click #Tab0", "click #CleanupBtn");
        assertEquals("Files are locked (extra.json): reload them with /kscitizen reload first.",
                last(locked, "#LockText.Text"));
        Files.writeString(extra, "{\"citizens\": []}");
        w.run("/kscitizen reload");
        String cleaned = w.run("click #RescanBtn", "wait 300", "click #CleanupBtn", "click #CleanYes", "wait 300");
        // After the fix, reload and rescan, only Second Lost is still an orphan, because Lost
        // Guard was adopted.
        assertEquals("Cleaned up: 1 orphan.", last(cleaned, "#StatusText.Text"));
    }

    @Test
    void opensTheSelectedNpcInTheAdminWindowAndGoesBackToTheHub() {
        open();
        String admin = w.run("click #Sort2", "click #Row0", "click #AdminBtn");
        assertTrue(admin.contains("[page Admin] open Pages/CitizenAdmin/NpcAdmin.ui"));
        assertEquals("Bob", last(admin, "#DName.Text"));
        // The admin window replaced the viewer, so it is opened again before going back to the
        // hub.
        open();
        assertTrue(w.run("click #HubBtn").contains("[page Admin] open Pages/CoreAdmin/AdminHub.ui"));
    }

    // ── the rules underneath ─────────────────────────────────────────────

    @Test
    void theScanClassifiesByRecordThenRoleAndNamesByRecordNameplateOrRole() throws IOException {
        String view = open();
        assertEquals("1 orphan in default belongs to no NPC record.", last(view, "#OrphText.Text"));
        // Bob and Kwee are records, Lost Guard runs a citizen role without one, the rest is the world's.
        assertEquals("2", last(view, "#Tab1Count.Text"));
        assertEquals("1", last(view, "#Tab2WarnCount.Text"));
        // Tab4 counts the world's own NPCs; only Empty Role.
        assertEquals("1", last(view, "#Tab4Count.Text"));
        String orphan = w.run("click #Tab2", "click #Row0");
        assertEquals("ORPHAN", last(orphan, "#DChip0Label.Text"));
        assertEquals("Lost Guard", last(orphan, "#DName.Text"));
        assertEquals("Empty Role", last(w.run("click #Tab4"), "#Row0Name.Text"));
        // A custom look is Bob's own skin, though he still names the player it came from.
        Files.writeString(w.file(), WindowHost.TWO_NPCS.replace("\"skinUsername\"",
                "\"customSkin\": {\"bodyCharacteristic\": \"Default.02\"}, \"skinUsername\""));
        // The changed file is read only on reload, and the viewer shows it only after a rescan.
        String bob = w.run("/kscitizen reload", "click #RescanBtn", "wait 300", "click #Tab1", "click #Sort2", "click #Row0");
        assertEquals("own skin", last(bob, "#F2Val.Text"));
    }

    @Test
    void citizenRolesAreTheNpcAndPathRoles() {
        // The KS_NPC_ and KS_Path_ roles count; another KS_ role, a plain role and null do not.
        assertTrue(NpcViewerScanner.isCitizenRole("KS_NPC_Idle_Role"));
        assertTrue(NpcViewerScanner.isCitizenRole("KS_Path_Loop_Role"));
        assertFalse(NpcViewerScanner.isCitizenRole("KS_Other_Role"));
        assertFalse(NpcViewerScanner.isCitizenRole("Empty_Role"));
        assertFalse(NpcViewerScanner.isCitizenRole(null));
    }
}
