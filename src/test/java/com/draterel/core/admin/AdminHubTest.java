/*
 * Drives the admin hub through a whole console host started on a temporary folder. Each test
 * writes any config files first, starts the host, feeds it a script of join, slash-command, click
 * and type lines through run, then asserts on the lines one player was shown or on files the hub
 * wrote back. Mod menu entries live in the static ModMenuRegistry and outlast a host, so cleanup
 * removes them and stops the host.
 */
package com.draterel.core.admin;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginClassLoader;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.draterel.core.registry.ModMenuRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin hub through the console host. */
class AdminHubTest {

    /**
     * A fresh server root per test; every mod's folder is resolved under its mods directory.
     */
    @TempDir
    Path folder;

    /**
     * Null until a test starts a host; the restart test reassigns it, so cleanup stops the last
     * one started.
     */
    private HytaleServer host;

    @AfterEach
    void quit() {
        // Without this, a registration from one test would still show in the next test's mod list
        // and reload run.
        ModMenuRegistry.unregisterAll("questbook");
        ModMenuRegistry.unregisterAll("broken");
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Passed as assertion messages so a failure prints the whole transcript.
     */
    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Another DrateRel plugin, loaded next to Core. */
    private static final class OtherMod extends JavaPlugin {
        /**
         * Passes init straight to JavaPlugin; the class has no behaviour and exists only so the
         * hub sees an extra plugin.
         */
        OtherMod(JavaPluginInit init) {
            super(init);
        }
    }

    private void loadMod(String name) {
        PluginManifest manifest = PluginManifest.fromJson("{\"Group\": \"draterel\", \"Name\": \"" + name
                + "\", \"Version\": \"2.1.0\", \"Description\": \"A test mod\", \"Main\": \"x\"}");
        // The data folder is mods/draterel_<name>; the warps tile's status line is later asserted
        // to end with that path.
        OtherMod mod = new OtherMod(new JavaPluginInit(manifest, folder.resolve("mods/draterel_" + name),
                new PluginClassLoader(getClass().getClassLoader())));
        mod.runSetup();
        mod.runStart();
        PluginManager.get().add(mod);
    }

    private List<String> alex() {
        // Read afresh on each call, so a size taken before an action and a subList taken after it
        // isolate the lines that action produced.
        return host.shown("Alex");
    }

    @Test
    void ksadminOpensTheHubForAnAdminOnly() {
        host = HytaleServer.start(folder);
        // The op player opens the hub first, then a second player without op tries the same
        // command.
        host.run("join Alex op", "/ksadmin", "join Bea", "/ksadmin");
        assertTrue(alex().contains("[page Alex] open Pages/CoreAdmin/AdminHub.ui"), text(alex()));
        assertTrue(alex().contains("[ui Alex] set #Subtitle.Text = Alex · 1 KS mods · Core 1.0.0"), text(alex()));
        List<String> bea = host.shown("Bea");
        assertTrue(bea.contains("[chat Bea] You need the permission ks.admin to open the admin hub."), text(bea));
        // The refusal must come as chat only, with no page opened.
        assertTrue(bea.stream().noneMatch(l -> l.startsWith("[page Bea] open")), text(bea));
        // Checked on the whole host output, so a UI error raised for anyone fails the test.
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[ui error]")), text(host.output()));
    }

    @Test
    void modsTabShowsToolsAndModsFiltersSearchesAndOpensTiles() throws IOException {
        // Written before the host starts, so the currency is on from launch and its tile shows
        // among the core tools.
        enableKronen();
        host = HytaleServer.start(folder);
        loadMod("questbook");
        loadMod("warps");
        // Questbook gets a window callback that answers in chat and no reload hook; warps is only
        // loaded, never registered here.
        ModMenuRegistry.register("questbook", "Questbook Admin", "Quests and their steps",
                (player, ref, entity, store) -> ref.sendMessage(Message.raw("questbook window for " + ref.getUsername())),
                null);
        host.run("join Alex op", "/ksadmin");
        List<String> out = alex();
        // Rows alternate heading and tiles: row 0 the core tools heading, row 1 their tiles, row 2
        // the installed mods heading, row 3 the mod tiles.
        assertTrue(out.contains("[ui Alex] set #ModList[0] #HdLabel.Text = CORE TOOLS"), text(out));
        assertTrue(out.contains("[ui Alex] set #ModList[1] #T0Name.Text = NPCs"), text(out));
        assertTrue(out.contains("[ui Alex] set #ModList[1] #T3Name.Text = Crowns"), text(out));
        assertTrue(out.contains("[ui Alex] set #ModList[2] #HdLabel.Text = INSTALLED MODS"), text(out));
        assertTrue(out.contains("[ui Alex] set #ModList[3] #T0Name.Text = Questbook"), text(out));
        assertTrue(out.contains("[ui Alex] set #ModList[3] #T1Name.Text = Warps"), text(out));
        assertTrue(out.contains("[ui Alex] set #FltConfigLabel.Text = Config  1"), text(out));

        // The registered window opens; the config tile answers with its folder.
        host.run("click #ModList[3] #T0Btn", "/ksadmin", "click #ModList[3] #T1Btn");
        out = alex();
        assertTrue(out.contains("[chat Alex] questbook window for Alex"), text(out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[ui Alex] set #StatusLabel.Text = Warps has no window; its files are in ")
                && l.endsWith("mods/draterel_warps/")), text(out));

        // Filter and search narrow the list.
        int before = out.size();
        // With the config filter on, the search for ques leaves nothing, so questbook's tile is
        // outside that filtered set.
        host.run("click #FltConfig", "type #SearchField ques");
        List<String> narrowed = alex().subList(before, alex().size());
        assertTrue(narrowed.contains("[ui Alex] set #ModsEmpty.Text = No mod matches \"ques\"."), text(narrowed));
        before = alex().size();
        host.run("click #FltAll");
        // Back on all, the same search still applies: questbook moves up to row 1 and the core
        // tool tiles are gone.
        narrowed = alex().subList(before, alex().size());
        assertTrue(narrowed.contains("[ui Alex] set #ModList[1] #T0Name.Text = Questbook"), text(narrowed));
        assertFalse(narrowed.stream().anyMatch(l -> l.contains("#T0Name.Text = NPCs")), text(narrowed));

        // The currency tile opens the currency's admin window.
        host.run("type #SearchField ", "click #ModList[1] #T3Btn");
        assertTrue(alex().contains("[page Alex] open Pages/CoreKronen/KronenAdmin.ui"), text(alex()));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[ui error]")), text(host.output()));
    }

    @Test
    void reloadAllRunsEveryHookAndReportsOnTheHealthTab() throws IOException {
        Files.createDirectories(folder.resolve("mods/draterel_core/custom"));
        // A custom NPC file that is not valid JSON; the reload must still run every hook despite
        // it.
        Files.writeString(folder.resolve("mods/draterel_core/custom/broken.json"), "{ not json");
        AtomicInteger reloads = new AtomicInteger();
        // Counts calls, so the test can prove the reload ran this hook exactly once.
        ModMenuRegistry.register("questbook", "Questbook Admin", "", null, reloads::incrementAndGet);
        // A hook that throws; its failure must show on the health tab as a Broken row and in the
        // failed count rather than stop the reload.
        ModMenuRegistry.register("broken", "Broken", "", null, () -> {
            throw new IOException("config unreadable");
        });
        enableKronen();
        Path citizens = folder.resolve("mods/draterel_core/citizens.json");
        Files.writeString(citizens, "{\"citizens\":[{\"id\":\"bram\",\"name\":\"Bram\",\"worldName\":\"default\"}]}");
        host = HytaleServer.start(folder);
        host.run("join Alex op");
        // The NPC file and the currency's config.json change on disk while the server runs.
        Files.writeString(citizens, Files.readString(citizens).replace("Bram", "Brammo"));
        Files.writeString(folder.resolve("mods/draterel_kronen/config.json"), "{\"enabled\": true, \"symbol\": \"¤\"}");
        host.run("/ksadmin", "click #ReloadBtn", "wait 300", "/kskronen");
        assertEquals(1, reloads.get());
        List<String> out = alex();
        assertTrue(text(out).contains("nameplate \"Brammo\""), text(out));
        // The balance line ending with the new symbol shows the currency config was read again.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat Alex] Crowns · Your balance: ") && l.endsWith(" ¤")), text(out));
        for (String part : List.of("NPCs", "Shops", "Crowns")) {
            // Any row and tile index is accepted because the test does not pin the order of the
            // reload list.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[ui Alex] set #HReloadList\\[\\d] #R\\dName.Text = " + part)), part);
        }
        String status = out.stream().filter(l -> l.startsWith("[ui Alex] set #StatusLabel.Text = "))
                .reduce((a, b) -> b).orElse("");
        assertTrue(status.contains("reloaded") && status.endsWith("· 1 skipped · 1 failed"), status);
        assertTrue(out.contains("[ui Alex] set #HealthPane.Visible = true"), text(out));
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[ui Alex] set #HReloadList\\[\\d] #R\\dName.Text = Broken")), text(out));
        assertTrue(out.contains("[ui Alex] set #HReloadWhen.Text = just now"), text(out));
    }

    @Test
    void healthTabReportsFilesTranslationsDataKitAndTheWebEditorFlag() throws IOException {
        Path core = folder.resolve("mods/draterel_core");
        Files.createDirectories(core.resolve("custom"));
        Files.writeString(core.resolve("custom/broken.json"), "{ not json");
        // Storage points at a database host the test expects to be unreachable, so the health tab
        // must report the fallback to files.
        Files.writeString(core.resolve("config.json"),
                "{\"storage\": {\"type\": \"mysql\", \"mysql\": {\"host\": \"localhost\", \"port\": 1}}}");
        host = HytaleServer.start(folder);
        host.run("join Alex op", "/ksadmin", "click #TabHealth");
        List<String> out = alex();
        assertTrue(out.contains("[ui Alex] set #HLockedTitle.Text = An NPC file is locked"), text(out));
        assertTrue(out.contains("[ui Alex] set #HLockedFile.Text = custom/broken.json"), text(out));
        assertTrue(out.contains("[ui Alex] set #HLangList[0] #CvCode.Text = de-DE"), text(out));
        assertTrue(out.contains("[ui Alex] set #HLangList[1] #CvPct.Text = 100 %"), text(out));
        assertTrue(out.contains("[ui Alex] set #HDataText.Text = MySQL at localhost is not reachable; player data goes to files."), text(out));
        assertTrue(out.contains("[ui Alex] set #HKitText.Text = UI kit version 1 is registered."), text(out));
        assertTrue(out.contains("[ui Alex] set #HWebText.Text = The web editor is off."), text(out));

        // The file mended, the retry clears the lock; the web editor is switched on for the next start.
        Files.writeString(core.resolve("custom/broken.json"), "{\"citizens\": []}");
        // The file was mended on disk before this click, so the retry has a valid file to load and
        // can clear the lock.
        host.run("click #HLockedRetry", "click #HWebBtn");
        out = alex();
        assertTrue(out.contains("[ui Alex] set #StatusLabel.Text = All NPC files loaded again."), text(out));
        assertTrue(out.contains("[ui Alex] set #HLocked.Visible = false"), text(out));
        assertTrue(out.contains("[ui Alex] set #StatusLabel.Text = The web editor starts with the next restart."), text(out));
        // The flag is saved in config.json, which the second host on the same folder reads at
        // start.
        assertTrue(Files.readString(core.resolve("config.json")).contains("\"webEditor\": true"));
        host.stop();

        host = HytaleServer.start(folder);
        host.run("join Alex op", "/ksadmin", "click #TabHealth");
        assertTrue(alex().contains("[ui Alex] set #HWebText.Text = The web editor starts with the next restart."), text(alex()));
    }

    @Test
    void languageTabWritesAndAppliesEachSettingForAdminsOnly() throws IOException {
        host = HytaleServer.start(folder);
        // SrvL0 sets the server language and PlL3 the default player language; the closing /kslang
        // shows which one a player without a choice of their own reads.
        host.run("join Alex op", "/ksadmin", "click #TabLang", "click #SrvL0", "click #PlL3", "/kslang");
        List<String> out = alex();
        assertTrue(out.contains("[ui Alex] set #StatusLabel.Text = Server language: Deutsch"), text(out));
        assertTrue(out.contains("[ui Alex] set #StatusLabel.Text = Default player language: Español"), text(out));
        assertTrue(out.contains("[chat Alex] [KsLang] Current language: Español (es-ES), the server's default language"), text(out));
        // The server language is persisted to the core's config.json, not only applied.
        assertTrue(Files.readString(folder.resolve("mods/draterel_core/config.json")).contains("\"language\": \"de-DE\""));

        // The second player picks de-DE before the admin's ChooseBtn makes the server choose for
        // everyone, so that choice is overridden and the later switch to fr-FR is refused.
        host.run("join Bea", "/kslang de-DE", "as Alex", "/ksadmin", "click #TabLang", "click #ChooseBtn",
                "as Bea", "/kslang", "/kslang fr-FR");
        List<String> bea = host.shown("Bea");
        assertTrue(bea.contains("[chat Bea] [KsLang] Current language: Español (es-ES), set by the server for everyone"), text(bea));
        assertTrue(bea.contains("[chat Bea] [KsLang] The server sets the language for everyone: Español (es-ES)"), text(bea));

        // Without ks.admin the hub refuses to write.
        host.run("as Alex", "perm ks.admin false", "click #PlL0");
        // Alex reads es-ES now, which has no hub texts: en-US.
        assertTrue(alex().contains("[ui Alex] set #StatusLabel.Text = Missing permission: ks.admin"), text(alex()));
        host.run("/kslang");
        // The last line still names es-ES, so the refused click left the default player language
        // as it was.
        assertTrue(alex().get(alex().size() - 1).contains("Español (es-ES)"), text(alex()));
    }

    /** Switches the server currency on, as its config file does. */
    private void enableKronen() throws IOException {
        Path kronen = folder.resolve("mods/draterel_kronen");
        Files.createDirectories(kronen);
        Files.writeString(kronen.resolve("config.json"), "{\"enabled\": true}");
    }
}
