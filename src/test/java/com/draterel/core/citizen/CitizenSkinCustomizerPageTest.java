/*
 * Drives the NPC skin customizer through the console host and then checks the two helpers it is
 * built on. Before each test a fresh host loads three NPCs, lets op Admin open the look tab of the
 * first citizen row, and each test then clicks and types into the skin window, reading the last
 * value an element property was set to. The first four tests cover browsing, taking over looks,
 * undo and revert, and apply or cancel. The last two call the recent-look store and the stage
 * packet builder directly. After every test no unresolved selector may have been reported, and the
 * host is stopped.
 */
package com.draterel.core.citizen;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.draterel.core.citizen.skin.SkinCategory;
import com.draterel.core.citizen.skin.SkinLook;
import com.draterel.core.citizen.skin.SkinRecent;
import com.draterel.core.dialog.view.DialogStagePackets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static com.draterel.core.citizen.WindowHost.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the NPC skin customizer tried from the console host, then the rules they rest on. */
class CitizenSkinCustomizerPageTest {

    /** The two NPCs plus Cara, a player model with a look of her own to take over. */
    static final String THREE_NPCS = WindowHost.TWO_NPCS.replace("\n]}", """
            ,
              {"id": "cara", "name": "Cara", "worldName": "default", "posX": 0, "posY": 64, "posZ": 8,
               "isPlayerModel": true, "customSkin": {"bodyCharacteristic": "Default.02", "face": "Face_Long",
               "eyes": "Eyes_Default.Blue", "haircut": "Long_Braid.Red", "pants": "Trousers.Denim"}}
            ]}""");

    /**
     * JUnit hands each test a new empty folder, so the citizens file and anything the host writes
     * never carry over into the next test.
     */
    @TempDir
    Path folder;

    /**
     * Replaced in boot before every test, so no test sees another's players, pages or saved files.
     */
    WindowHost w;

    @BeforeEach
    void boot() throws IOException {
        // The three-NPC file is written before the host starts, so Cara is loaded along with Bob
        // and Kwee.
        w = new WindowHost(folder, THREE_NPCS);
        // The order matters: Admin must be op and the acting player before /kscitizen, and the row
        // and Tab1 clicks leave the look tab open, where open() finds #LSkinEd; later status texts
        // show that this first row is Bob.
        w.run("join Admin op", "join Alice", "as Admin", "/kscitizen", "click #RowList[0] #RowBtn", "click #Tab1");
    }

    @AfterEach
    void quit() {
        // uiErrors skips "nothing to click" lines, so a click on a hidden element passes but an
        // unresolved selector or page fails; it is read before stop.
        assertEquals("", w.uiErrors());
        w.stop();
    }

    /**
     * The returned text holds only what Admin was shown by this one click, because run cuts off
     * everything shown earlier.
     */
    private String open() {
        return w.run("click #LSkinEd");
    }

    @Test
    void opensFromTheLookTabWithGroupsPillsPartsColoursVariantsSearchAndPages() {
        String skin = open();
        assertTrue(skin.contains("[page Admin] open Pages/CitizenAdmin/NpcSkin.ui"));
        assertEquals("HAIR", last(skin, "#Tab2Label.Text"));
        assertEquals("Haircut", last(skin, "#Pill0Label.Text"));
        // The hair options fill two pages, and NextOpt moves to the second, where the third slot
        // holds Wolf.
        assertEquals("1 / 2", last(skin, "#PageLabel.Text"));
        assertEquals("Wolf", last(w.run("click #NextOpt"), "#Opt2Name.Text"));
        String part = w.run("click #Opt1", "click #Sw2");
        // Opt1 and Sw2 change part and colour, and the starting Ponytail (Black) stays in the
        // "was" suffix for comparison.
        assertEquals("Waves (Blonde) (was Ponytail (Black))", last(part, "#CurText.Text"));
        // The wait lets the typed search take effect before the option names are read.
        String search = w.run("type #Search brai", "wait 400");
        assertEquals("Long Braid", last(search, "#Opt0Name.Text"));
        assertEquals("Twin Braids", last(search, "#Opt1Name.Text"));
        String clothes = w.run("click #Tab3", "click #Pill2", "click #Opt1");
        assertEquals("Overtop", last(clothes, "#Pill2Label.Text"));
        assertEquals("Variant: Open", last(clothes, "#VariantBtnLabel.Text"));
        // One press moves the Overtop variant from Open to Closed.
        assertEquals("Variant: Closed", last(w.run("click #VariantBtn"), "#VariantBtnLabel.Text"));
    }

    @Test
    void takesTheLookOfANearbyPlayerANamedPlayerAnotherNpcOrARecentLook() {
        open();
        String nearby = w.run("click #Tab0");
        assertEquals("Admin", last(nearby, "#Pl0Name.Text"));
        assertEquals("Alice", last(nearby, "#Pl1Name.Text"));
        assertEquals("Cara", last(nearby, "#Np0Name.Text"));
        assertEquals("Look of Alice loaded.", last(w.run("click #Pl1"), "#StatusText.Text"));
        // The name is typed in lower case, yet the look of Alice is found.
        assertEquals("Look of Alice loaded.",
                last(w.run("type #PlayerName alice", "click #LoadBtn", "wait 300"), "#StatusText.Text"));
        assertEquals("Look of NPC Cara loaded.", last(w.run("click #Np0"), "#StatusText.Text"));
        // Applying Cara's look and reopening the editor is what puts it into the recent looks on
        // Tab0.
        w.run("click #ApplyBtn", "click #LSkinEd");
        String recent = w.run("click #Tab0");
        assertEquals("From NPC Cara", last(recent, "#Re0Name.Text"));
        assertEquals("From NPC Cara loaded.", last(w.run("click #Np0", "click #Re0"), "#StatusText.Text"));
    }

    @Test
    void undoesRevertsACategoryOrAllRollsRandomSetsTheBaseBodyAndZooms() {
        open();
        String roll = w.run("click #Tab2", "click #Opt1", "click #RollBtn");
        assertEquals("Haircut rolled.", last(roll, "#StatusText.Text"));
        // Undo steps back one pick, to Afro (Black) chosen just before the roll, and the starting
        // haircut is still shown as "was".
        assertEquals("Afro (Black) (was Ponytail (Black))", last(w.run("click #UndoBtn"), "#CurText.Text"));
        // Reverting the category returns to the haircut the NPC had when the editor opened, so the
        // "was" suffix goes away.
        assertEquals("Ponytail (Black)", last(w.run("click #RevertCatBtn"), "#CurText.Text"));
        assertEquals("Random look rolled.", last(w.run("click #RandomBtn"), "#StatusText.Text"));
        assertEquals("Base body set.", last(w.run("click #BaseBtn"), "#StatusText.Text"));
        String all = w.run("click #RevertAllBtn");
        assertEquals("All changes reverted.", last(all, "#StatusText.Text"));
        // Revert all undoes the random look and the base body too, bringing back the starting
        // haircut.
        assertEquals("Ponytail (Black)", last(all, "#CurText.Text"));
        assertEquals("true", last(w.run("click #ZoomFull"), "#ZoomFullOn.Visible"));
        assertEquals("true", last(w.run("click #ZoomHead"), "#ZoomHeadOn.Visible"));
    }

    @Test
    void appliesAValidatedLookToTheFileAndTheLiveNpcAndAsksBeforeCancellingChanges() throws IOException {
        open();
        // Cancel with one unapplied change asks first instead of closing.
        String ask = w.run("click #Tab2", "click #Opt1", "click #CancelBtn");
        assertEquals("true", last(ask, "#FootAsk.Visible"));
        assertEquals("1 change to Bob is not applied. Discard it?", last(ask, "#AskText.Text"));
        // Keep only hides the question; the Afro pick stays, so the next Apply saves it.
        String kept = w.run("click #KeepBtn");
        assertEquals("false", last(kept, "#FootAsk.Visible"));
        String applied = w.run("click #ApplyBtn");
        assertTrue(applied.contains("[chat Admin] New look of Bob applied."));
        assertTrue(applied.contains("nameplate \"Bob\""));
        assertEquals("New look of Bob saved.", last(applied, "#StatusText.Text"));
        assertTrue(w.saved().contains("\"haircut\": \"Afro.Black\""));
        // The Opt2 change is discarded, so the file keeps the Afro.Black saved before.
        String discarded = w.run("click #LSkinEd", "click #Opt2", "click #CancelBtn", "click #DiscardBtn");
        assertTrue(discarded.contains("[chat Admin] Changes to the look of Bob discarded."));
        assertTrue(w.saved().contains("\"haircut\": \"Afro.Black\""));
    }

    // ── the rules underneath ─────────────────────────────────────────────

    @Test
    void recentLooksKeepTheNewestThreePerAdminAndMoveARepeatToTheFront() {
        UUID admin = UUID.randomUUID();
        SkinLook[] looks = new SkinLook[4];
        for (int i = 0; i < 4; i++) {
            looks[i] = SkinLook.empty().with(SkinCategory.BODY, "Default.0" + i);
            // Four looks are added under names n0 to n3; only the newest three may remain, newest
            // first.
            SkinRecent.add(admin, SkinRecent.Origin.EDITED, "n" + i, "Bob", i, looks[i]);
        }
        List<SkinRecent.Entry> three = SkinRecent.of(admin);
        assertEquals(List.of("n3", "n2", "n1"), three.stream().map(SkinRecent.Entry::name).toList());
        // Adding looks[1] again, under a new name and origin, puts it at the front and drops n1,
        // so a repeated look is never listed twice.
        SkinRecent.add(admin, SkinRecent.Origin.NPC, "again", "Bob", 9, looks[1]);
        assertEquals(List.of("again", "n3", "n2"), SkinRecent.of(admin).stream().map(SkinRecent.Entry::name).toList());
        // The key of the old n1 entry no longer finds anything once the repeat replaced it.
        assertNull(SkinRecent.find(admin, three.get(2).key()));
        // An admin with no history gets an empty list.
        assertTrue(SkinRecent.of(UUID.randomUUID()).isEmpty());
    }

    @Test
    void theHeadFramingZoomsTheSameModelAndNoBodyMeansNoStage() {
        // The fixed seed 7 makes the random skin the same on every run.
        PlayerSkin skin = CosmeticsModule.get().generateRandomSkin(new Random(7));
        BuilderToolPrefabPreview body = DialogStagePackets.forSkin(skin, false);
        BuilderToolPrefabPreview head = DialogStagePackets.forSkin(skin, true);
        assertNotNull(body);
        // Head framing uses the same skin at a larger scale and moves the model down, so the head
        // fills the stage.
        assertTrue(head.previewScale > body.previewScale);
        assertTrue(head.entityChanges[0].y < body.entityChanges[0].y);
        skin.bodyCharacteristic = null;
        // Without a body characteristic no stage packet is built.
        assertNull(DialogStagePackets.forSkin(skin, false));
        assertFalse(DialogStagePackets.forEntityModel("Kweebec_Sapling", null) == null);
    }
}
