package com.draterel.core.dialog;

import com.draterel.core.CorePlugin;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.util.ItemUtils;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import net.cfh.vault.StandInEconomy;
import net.cfh.vault.VaultUnlockedServicesManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NPC conversation window and its actions, one test per job, driven through the console host. */
class DialogConversationTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    /** Writes dialogs/{id}.json and one citizen "npc" named Bram, a Kweebec, who talks through it. */
    void setUp(String id, String dialogJson) throws IOException {
        Path data = folder.resolve("mods/draterel_core");
        Files.createDirectories(data.resolve("dialogs"));
        Files.writeString(data.resolve("dialogs/" + id + ".json"), dialogJson);
        Files.writeString(data.resolve("citizens.json"), "{\"citizens\":[{\"id\":\"npc\",\"name\":\"Bram\",\"entityTypeId\":\"Kweebec_Sapling\","
                + "\"worldName\":\"default\",\"posX\":3,\"posY\":64,\"posZ\":3,\"dialogs\":[{\"dialogId\":\"" + id + "\"}]}]}");
    }

    static String node(String id, String type, String text, String rest) {
        return "{\"nodeId\":\"" + id + "\",\"type\":\"" + type + "\",\"lines\":[{\"en-US\":\"" + text + "\"}]"
                + (rest.isEmpty() ? "" : "," + rest) + "}";
    }

    static String choice(String text, String next, String rest) {
        return "{\"text\":{\"en-US\":\"" + text + "\"}" + (next == null ? "" : ",\"next\":\"" + next + "\"")
                + (rest.isEmpty() ? "" : "," + rest) + "}";
    }

    static String actions(String... typeValue) {
        StringBuilder sb = new StringBuilder("\"macro\":{\"actions\":[");
        for (int i = 0; i < typeValue.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append("{\"type\":\"").append(typeValue[i]).append("\",\"value\":\"").append(typeValue[i + 1]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    static String dialog(String id, String start, String... nodes) {
        return "{\"id\":\"" + id + "\",\"startNode\":\"" + start + "\",\"nodes\":[" + String.join(",", nodes) + "]}";
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static int count(String player, String item) {
        Player p = CorePlugin.getInstance().getPlayer(uuid(player));
        return ItemUtils.countItem(p, item);
    }

    List<String> since(int from) {
        List<String> all = host.shown("Bob");
        return all.subList(from, all.size());
    }

    @Test
    void talkingOpensTheStartNodeAndWalksTheTree() throws IOException {
        setUp("smith", "{\"id\":\"smith\",\"startNode\":\"hi\",\"speakerRole\":{\"en-US\":\"Blacksmith\"},\"nodes\":["
                + node("hi", "TEXT", "Hello {player}, I am {npc}.", "\"typewriterEffect\":true,\"next\":\"menu\"") + ","
                + node("menu", "CHOICE", "Need anything?", "\"choices\":["
                        + choice("Secret stock", "hi", "\"condition\":{\"type\":\"permission\",\"value\":\"ks.vip\"}") + ","
                        + choice("Not a VIP", null, "\"condition\":{\"type\":\"permission\",\"value\":\"ks.vip\",\"negate\":true}") + "]")
                + "]}");
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram");
        List<String> open = host.shown("Bob");
        assertTrue(open.contains("[page Bob] open Pages/Dialog/DialogPage.ui"), String.join("\n", open));
        assertTrue(open.contains("[ui Bob] set #SpeakerName.Text = Bram"));
        assertTrue(open.contains("[ui Bob] set #SpeakerRole.Text = Blacksmith"));
        assertTrue(open.contains("[ui Bob] set #DialogText.TextSpans = Hello Bob, I am Bram."));
        assertTrue(open.contains("[ui Bob] set #NextBtn.Visible = false"), "the typewriter hides continue");
        assertTrue(open.contains("[packet Bob] BuilderToolPrefabPreview Kweebec_Sapling scale 100%"), "Bram stands on the stage");

        host.run("wait 1200");
        assertTrue(since(open.size()).contains("[ui Bob] set #NextBtn.Visible = true"), "revealed after the ticks");
        int n = host.shown("Bob").size();
        host.run("click #NextBtn");
        List<String> menu = since(n);
        assertTrue(menu.contains("[ui Bob] set #Choice0Text.Text = Not a VIP"), String.join("\n", menu));
        assertTrue(menu.contains("[ui Bob] set #Choice1Row.Visible = false"));
        assertTrue(menu.contains("[ui Bob] set #Choice0TagLabel.Text = END"));

        n = host.shown("Bob").size();
        host.run("click #Choice0", "wait 100");
        assertTrue(since(n).contains("[page Bob] close"));
        assertFalse(host.shown("Bob").stream().anyMatch(l -> l.startsWith("[ui error]")), String.join("\n", host.shown("Bob")));
    }

    @Test
    void anInputIsCleanedKeptAndShownLater() throws IOException {
        setUp("ask", dialog("ask", "name",
                node("name", "INPUT", "Your name?", "\"next\":\"greet\""),
                node("greet", "TEXT", "Welcome, {input}! ({input:name})", "")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram", "click #InputSubmit");
        int n = host.shown("Bob").size();
        host.run("type #InputField  {Sir}  Bob  &  the  Bold§\u0007 of  the  Northern  Hills", "click #InputSubmit");
        List<String> after = since(n);
        assertTrue(after.contains("[ui Bob] set #InputCount.Text = 23 / 24"), String.join("\n", after));
        assertTrue(after.contains("[ui Bob] set #DialogText.TextSpans = Welcome, Sir Bob the Bold of the! (Sir Bob the Bold of the)"),
                String.join("\n", after));
        assertEquals(1, host.shown("Bob").stream().filter(l -> l.contains("TextSpans = Your name?")).count(),
                "the empty answer did not move on");
        host.stop();
        String saved = Files.readString(folder.resolve("mods/draterel_core/dialog_answers/" + uuid("Bob") + ".json"));
        assertTrue(saved.contains("\"name\":\"Sir Bob the Bold of the\""), saved);
    }

    @Test
    void choiceActionsRunAfterTheirChecks() throws IOException {
        setUp("trade", dialog("trade", "menu",
                node("menu", "CHOICE", "Deal?", "\"choices\":["
                        + choice("Bread for gold", "menu", actions("take_item", "Ingredient_Bar_Gold x 2", "give_item", "Food_Bread")) + ","
                        + choice("Coins", "menu", actions("give_coins", "5")) + ","
                        + choice("Tune", "menu", actions("take_coins", "2", "play_sound", "SFX_NPC_Greet", "set_fact", "paid=yes")) + ","
                        + choice("Paid?", null, "\"condition\":{\"type\":\"fact\",\"value\":\"paid=yes\"},"
                                + actions("teleport", "40 70 -8", "open_window", "settings"))
                        + "]")));
        StandInEconomy gold = new StandInEconomy("Gold");
        VaultUnlockedServicesManager.get().economy(gold);
        List<Object> sounds = new CopyOnWriteArrayList<>();
        PacketFilter listen = PacketAdapters.registerOutbound((ref, packet) -> {
            if (packet instanceof PlaySoundEvent2D) sounds.add(packet);
            return false;
        });
        try {
            host = HytaleServer.start(folder);
            host.run("join Bob", "wait 300", "give Ingredient_Bar_Gold 1", "use Bram");
            assertTrue(host.shown("Bob").contains("[ui Bob] set #Choice0TagLabel.Text = You need 1 more Gold Bar."));
            host.run("click #Choice0", "wait 100");
            assertTrue(host.shown("Bob").contains("[chat Bob] You need 1 more Gold Bar."));
            assertEquals(1, count("Bob", "Ingredient_Bar_Gold"), "a refused take takes nothing");
            assertEquals(0, count("Bob", "Food_Bread"));
            host.run("give Ingredient_Bar_Gold 1", "click #Choice0", "wait 100");
            assertEquals(0, count("Bob", "Ingredient_Bar_Gold"));
            assertEquals(1, count("Bob", "Food_Bread"));

            host.run("click #Choice1", "wait 100", "click #Choice2", "wait 100");
            assertEquals(3, gold.getBalance("test", uuid("Bob")).intValue());
            assertEquals(1, sounds.size());
            int n = host.shown("Bob").size();
            host.run("click #Choice3", "wait 300", "entities");
            assertTrue(since(n).contains("[page Bob] open Pages/Settings/KsSettings.ui"), String.join("\n", since(n)));
            assertTrue(host.output().stream().anyMatch(l -> l.contains("\"Bob\" player at 40.0 70.0 -8.0")));
        } finally {
            PacketAdapters.deregisterOutbound(listen);
            VaultUnlockedServicesManager.get().unregister(gold);
        }
    }

    @Test
    void macroCommandsRunAsPlayerOrConsoleWithTheirPlaceholders() throws IOException {
        setUp("cmds", dialog("cmds", "menu",
                node("menu", "CHOICE", "Which?", "\"choices\":["
                        + choice("Me", null, "\"macro\":{\"commands\":[\"/ksecho {player} {npc} {npc_id}\"]}") + ","
                        + choice("Server", null, "\"macro\":{\"runAsServer\":true,"
                                + "\"commands\":[\"ksecho {player_uuid} {world} {citizenname}\"]}") + "]")));
        host = HytaleServer.start(folder);
        List<String> ran = new CopyOnWriteArrayList<>();
        CorePlugin.getInstance().getCommandRegistry().registerCommand(new CommandBase("ksecho", "echo") {
            { setAllowsExtraArguments(true); }
            @Override
            protected void executeSync(CommandContext ctx) {
                ran.add((ctx.isPlayer() ? "player: " : "console: ") + ctx.getInputString());
            }
        });
        host.run("join Bob op", "wait 300", "use Bram", "click #Choice0", "wait 200", "use Bram", "click #Choice1", "wait 200");
        assertEquals(List.of("player: ksecho Bob Bram npc", "console: ksecho " + uuid("Bob") + " default Bram"), ran);
        assertEquals(2, host.shown("Bob").stream().filter(l -> l.equals("[page Bob] close")).count());
    }

    @Test
    void steppingBackShowsTheHistoryAndFiresNothingAgain() throws IOException {
        setUp("gift", dialog("gift", "menu",
                node("menu", "CHOICE", "A gift?", "\"choices\":[" + choice("Yes", "done", actions("give_item", "Food_Bread")) + "]"),
                node("done", "TEXT", "There you go.", "")));
        host = HytaleServer.start(folder);
        host.run("join Bob", "wait 300", "use Bram", "click #Choice0", "wait 100", "click #HistoryBtn");
        List<String> shown = host.shown("Bob");
        assertTrue(shown.contains("[ui Bob] set #HistList[1] #HyYouText.Text = Yes"), String.join("\n", shown));
        assertTrue(shown.contains("[ui Bob] set #HistList[2] #HyNpcText.Text = There you go."));
        int n = host.shown("Bob").size();
        host.run("click #BackBtn", "click #ToTalkBtn");
        assertTrue(since(n).contains("[ui Bob] set #TalkView.Visible = true"));
        assertTrue(since(n).contains("[ui Bob] set #DialogText.TextSpans = A gift?"));
        host.run("click #Choice0", "wait 100");
        assertEquals(1, count("Bob", "Food_Bread"), "the choice does not give again after stepping back");
    }

    @Test
    void otherModsAddActionTypesAndConditions() throws IOException {
        setUp("mod", dialog("mod", "menu",
                node("menu", "CHOICE", "Mods?", "\"choices\":["
                        + choice("Wave", null, "\"condition\":{\"type\":\"guild_member\",\"value\":\"smiths\"},"
                                + actions("ks_wave", "hard")) + ","
                        + choice("Other guild", null, "\"condition\":{\"type\":\"guild_member\",\"value\":\"tailors\"}") + "]")));
        List<String> waves = new CopyOnWriteArrayList<>();
        DialogActions.register(new DialogActionType() {
            public String id() { return "ks_wave"; }
            public String owner() { return "testmod"; }
            public String label(String language) { return "Wave"; }
            public String valueHint(String language) { return "how"; }
            public String validate(String value, String language) { return null; }
            public boolean run(DialogActionContext ctx, String value) { return waves.add(ctx.username() + " " + value); }
        });
        try {
            host = HytaleServer.start(folder);
            CorePlugin.getInstance().getDialogService().registerConditionProvider(new DialogConditionProvider() {
                public boolean handles(String type) { return "guild_member".equals(type); }
                public boolean evaluate(Player player, String type, String value, boolean negate) {
                    return "smiths".equals(value) != negate;
                }
            });
            host.run("join Bob", "wait 300", "use Bram");
            assertTrue(host.shown("Bob").contains("[ui Bob] set #Choice1Row.Visible = false"));
            host.run("click #Choice0", "wait 100");
            assertEquals(List.of("Bob hard"), waves);
        } finally {
            DialogActions.unregisterOwner("testmod");
        }
    }
}
