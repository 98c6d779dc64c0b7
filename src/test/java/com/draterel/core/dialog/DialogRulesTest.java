package com.draterel.core.dialog;

import com.draterel.core.CorePlugin;
import com.draterel.core.dialog.view.DialogText;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.draterel.core.dialog.DialogConversationTest.actions;
import static com.draterel.core.dialog.DialogConversationTest.choice;
import static com.draterel.core.dialog.DialogConversationTest.count;
import static com.draterel.core.dialog.DialogConversationTest.dialog;
import static com.draterel.core.dialog.DialogConversationTest.node;
import static com.draterel.core.dialog.DialogConversationTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the conversation rests on: conditions, repeat rules, refused takes, input, history, tokens, files. */
class DialogRulesTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    private void setUp(String id, String json) throws IOException {
        Path data = folder.resolve("mods/draterel_core");
        Files.createDirectories(data.resolve("dialogs"));
        Files.writeString(data.resolve("dialogs/" + id + ".json"), json);
        Files.writeString(data.resolve("citizens.json"), "{\"citizens\":[{\"id\":\"npc\",\"name\":\"Bram\","
                + "\"worldName\":\"default\",\"posX\":3,\"posY\":64,\"posZ\":3,\"dialogs\":[{\"dialogId\":\"" + id + "\"}]}]}");
    }

    private static DialogCondition cond(String type, String value, boolean negate) {
        DialogCondition c = new DialogCondition();
        c.type = type;
        c.value = value;
        c.negate = negate;
        return c;
    }

    @Test
    void conditionsAnswerBuiltInsProvidersAndUnknownTypes() throws IOException {
        setUp("d", dialog("d", "a", node("a", "TEXT", "Hi", "")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "give Ore_Gold 3");
        DialogService s = CorePlugin.getInstance().getDialogService();
        Player bob = CorePlugin.getInstance().getPlayer(uuid("Bob"));
        s.getStates().setFact(uuid("Bob"), "Bob", "Rank", "2");

        assertTrue(s.checkCondition(bob, null));
        assertTrue(s.checkCondition(bob, cond("has_item", "Ore_Gold x 3", false)));
        assertFalse(s.checkCondition(bob, cond("has_item", "Ore_Gold x 4", false)));
        assertTrue(s.checkCondition(bob, cond("has_item", "Ore_Gold x 4", true)));
        assertFalse(s.checkCondition(bob, cond("permission", "ks.vip", false)));
        host.run("perm ks.vip");
        assertTrue(s.checkCondition(bob, cond("permission", "ks.vip", false)));
        assertTrue(s.checkCondition(bob, cond("fact", "rank=2", false)));
        assertTrue(s.checkCondition(bob, cond("fact", "rank!=3", false)));
        assertFalse(s.checkCondition(bob, cond("fact", "missing", false)));
        // No module answers the type: not met, so negated it is met.
        assertFalse(s.checkCondition(bob, cond("quest_active", "q1", false)));
        assertTrue(s.checkCondition(bob, cond("quest_active", "q1", true)));
        assertFalse(s.isConditionKnown("quest_active"));

        DialogConditionProvider quests = new DialogConditionProvider() {
            public boolean handles(String type) { return type.startsWith("quest_"); }
            public boolean evaluate(Player p, String type, String value, boolean negate) { return "q1".equals(value) != negate; }
        };
        s.registerConditionProvider(quests);
        assertTrue(s.isConditionKnown("quest_active"));
        assertTrue(s.checkCondition(bob, cond("quest_active", "q1", false)));
        assertFalse(s.checkCondition(bob, cond("quest_active", "q1", true)));
        s.unregisterConditionProvider(quests);
        assertFalse(s.checkCondition(bob, cond("quest_active", "q1", false)));
    }

    @Test
    void onceActionsAndFactsSurviveARestart() throws IOException {
        setUp("gift", dialog("gift", "menu", node("menu", "CHOICE", "Gift?", "\"choices\":["
                + choice("Yes", null, "\"macro\":{\"actions\":[{\"type\":\"give_item\",\"value\":\"Deco_Scroll\",\"repeat\":\"once\"},"
                        + "{\"type\":\"give_item\",\"value\":\"Food_Bread\",\"repeat\":\"always\"},"
                        + "{\"type\":\"set_fact\",\"value\":\"gifted\"}]}") + ","
                + choice("Thanks again", null, "\"condition\":{\"type\":\"fact\",\"value\":\"gifted\"}") + "]")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram", "click #Choice0", "wait 100", "use Bram", "click #Choice0", "wait 100");
        assertEquals(1, count("Bob", "Deco_Scroll"));
        assertEquals(2, count("Bob", "Food_Bread"));
        host.stop();

        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram", "click #Choice0", "wait 100");
        assertTrue(host.shown("Bob").contains("[ui Bob] set #Choice1Text.Text = Thanks again"), "the fact was kept");
        assertEquals(0, count("Bob", "Deco_Scroll"), "not given again after the restart");
        assertEquals(1, count("Bob", "Food_Bread"));
    }

    @Test
    void aRefusedTakeTakesNothingGivesNothingAndRunsNoCommand() throws IOException {
        setUp("buy", dialog("buy", "menu", node("menu", "CHOICE", "Buy?", "\"choices\":["
                + choice("Buy", "menu", "\"macro\":{\"commands\":[\"/kslang\"],\"actions\":["
                        + "{\"type\":\"take_item\",\"value\":\"Ore_Gold x 2\"},{\"type\":\"take_item\",\"value\":\"Food_Bread x 1\"},"
                        + "{\"type\":\"give_item\",\"value\":\"Deco_Map\"}]}") + "]")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "give Ore_Gold 2", "use Bram", "click #Choice0", "wait 200");
        assertEquals(2, count("Bob", "Ore_Gold"));
        assertEquals(0, count("Bob", "Deco_Map"));
        List<String> bob = host.shown("Bob");
        assertTrue(bob.contains("[chat Bob] You need 1 more Bread."), String.join("\n", bob));
        assertFalse(bob.stream().anyMatch(l -> l.startsWith("[chat Bob] [KsLang]")), "the command was skipped");
        host.run("give Food_Bread 1", "click #Choice0", "wait 200");
        assertEquals(0, count("Bob", "Ore_Gold"));
        assertEquals(1, count("Bob", "Deco_Map"));
        assertTrue(host.shown("Bob").stream().anyMatch(l -> l.startsWith("[chat Bob] [KsLang]")));
    }

    @Test
    void answersAreCleanedAndFilledIn() {
        assertEquals("", DialogText.sanitizeInput(null));
        assertEquals("", DialogText.sanitizeInput(" {}&§\t\u0000 "));
        assertEquals("a b", DialogText.sanitizeInput("  a \n\t b  "));
        String emoji = "\uD83D\uDE00".repeat(30);
        assertEquals(24, DialogText.length(DialogText.sanitizeInput(emoji)), "capped in characters as shown");
        assertEquals("abcdefghijklmnopqrstuvwx", DialogText.sanitizeInput("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("Hi Zed, Ann, ...", DialogText.applyInputs("Hi {input}, {input:a}, {input:b}",
                Map.of("a", "Ann")::get, "Zed", "..."));
        assertEquals("Hi ...", DialogText.applyInputs("Hi {input}", id -> null, null, "..."));
        assertEquals("$1 \\", DialogText.applyInputs("{input:x}", id -> "$1 \\", null, ""));
    }

    @Test
    void afterSteppingBackNeitherNodeMacrosNorAnswersFireAgain() throws IOException {
        setUp("walk", dialog("walk", "ask",
                node("ask", "INPUT", "Name?", "\"next\":\"gift\""),
                node("gift", "TEXT", "Bread for {input}.", actions("give_item", "Food_Bread") + ",\"next\":\"end\""),
                node("end", "TEXT", "Bye.", "")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram", "type #InputField Ann", "click #InputSubmit", "wait 100",
                "click #NextBtn", "click #HistoryBtn", "click #BackBtn", "click #BackBtn", "click #ToTalkBtn",
                "type #InputField Zed", "click #InputSubmit", "wait 100");
        assertEquals(1, count("Bob", "Food_Bread"), "the node macro fired once");
        assertTrue(host.shown("Bob").contains("[ui Bob] set #HistList[1] #HyYouText.Text = Ann"));
        assertEquals("Ann", CorePlugin.getInstance().getDialogService().getAnswers().answer(uuid("Bob"), "walk", "ask"));
    }

    @Test
    void onlyTheCurrentTokenOfALiveConversationRoutesAClick() throws IOException {
        setUp("t", dialog("t", "a", node("a", "TEXT", "One", "\"next\":\"b\""), node("b", "TEXT", "Two", "\"next\":\"c\""),
                node("c", "TEXT", "Three", "")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram");
        List<String> sent = new CopyOnWriteArrayList<>();
        PacketFilter tap = PacketAdapters.registerInbound((ref, packet) -> {
            if (packet instanceof CustomPageEvent e && e.data != null) sent.add(e.data);
            return false;
        });
        try {
            host.run("click #NextBtn");
        } finally {
            PacketAdapters.deregisterInbound(tap);
        }
        DialogService s = CorePlugin.getInstance().getDialogService();
        PlayerRef bob = CorePlugin.getInstance().getPlayer(uuid("Bob")).getPlayerRef();
        s.routeClick(bob, sent.get(0));                                  // the click of the page before
        s.routeClick(bob, sent.get(0).replaceAll("\"Node\":\"[^\"]*\"", "\"Node\":\"pv1\""));
        s.routeClick(bob, "not json");
        host.run("wait 100");
        assertFalse(host.shown("Bob").stream().anyMatch(l -> l.contains("TextSpans = Three")));
        host.run("click #NextBtn");
        assertTrue(host.shown("Bob").stream().anyMatch(l -> l.contains("TextSpans = Three")));
    }

    @Test
    void filesQuestDialogsAndIds() throws IOException {
        Path dir = folder.resolve("mods/draterel_core/dialogs");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("a.json"), dialog("same", "x", node("x", "TEXT", "A", "")));
        Files.writeString(dir.resolve("b.json"), dialog("same", "x", node("x", "TEXT", "B", "")));
        Files.writeString(dir.resolve("broken.json"), "{ nope");
        host = HytaleServer.start(folder);
        DialogService s = CorePlugin.getInstance().getDialogService();
        assertEquals("A", s.getDialog("same").getNode("x").inlineLine(0).get("en-US"), "the first file wins");
        assertEquals(List.of("a.json", "b.json"), s.getDuplicateFiles().get("same"));
        assertEquals("a.json", s.fileNameOf("same"));
        assertTrue(s.isFileTaken("broken") && s.getDialog("broken") == null);

        DialogTree quest = DialogJson.read(dialog("qnpc_x", "x", node("x", "TEXT", "Q", "")));
        s.registerQuestDialog(quest);
        assertTrue(DialogService.isQuestDialog("qnpc_x"));
        assertNull(s.fileNameOf("qnpc_x"));
        assertFalse(s.saveDialog(DialogJson.copy(quest)), "quest dialogs have no file");
        assertFalse(s.deleteDialog("qnpc_x"));
        assertTrue(s.getAllDialogs().contains(quest));

        DialogTree mine = DialogJson.copy(quest);
        mine.id = "aux";
        assertFalse(s.saveDialog(mine), "reserved names");
        mine.id = "../up";
        assertFalse(s.saveDialog(mine));
        assertEquals("haendler_neu_2", DialogService.sanitizeId("  Händler  Neu!2 "));
        assertEquals("", DialogService.sanitizeId("!!!"));
        assertTrue(DialogIds.isWindowsReserved("LPT1") && !DialogIds.isWindowsReserved("lpt10"));
        mine.id = "mine";
        assertTrue(s.saveDialog(mine));
        assertTrue(Files.exists(dir.resolve("mine.json")));
        assertTrue(s.deleteDialog("mine"));
        assertFalse(Files.exists(dir.resolve("mine.json")));
    }
}
