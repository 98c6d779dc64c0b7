/*
 * Drives the settings window through a console host. One test uses only the built-in language
 * page. The others register a section with a toggle, a choice and a HUD position whose getters
 * read a shared map and whose setters record every write. Clicks in the window must reach those
 * callbacks in order, and Reset must write the defaults back. A setter that throws must leave the
 * shown value unchanged and report the failure.
 */
package com.draterel.core.settings;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /kssettings} and a mod's section through the console host. */
class SettingsWindowTest {

    /**
     * The section id; it is also used to unregister the section after each test.
     */
    private static final String MOD = "hudmod";

    @TempDir
    Path folder;

    private HytaleServer host;

    /** What the section's callbacks were asked to store, in order. */
    private final List<String> writes = new ArrayList<>();
    /**
     * Starts empty, so each getter returns null and the window falls back to the declared
     * defaults: true, "small" and TOP_RIGHT.
     */
    private final Map<String, Object> stored = new ConcurrentHashMap<>();

    @AfterEach
    void quit() {
        // Without this, the section would stay registered and appear in the page list of later
        // tests.
        KsSettings.unregister(MOD);
        if (host != null) {
            host.stop();
        }
    }

    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Another plugin's section: a toggle in one group, a choice and a HUD position in another. */
    private SettingsSection section(boolean failingToggle) {
        ToggleSetting compass = new ToggleSetting("compass", SettingText.of("Show compass"), SettingText.of(""), true,
                id -> (Boolean) stored.get("compass"),
                (id, v) -> {
                    // Throws before record, so a failing save leaves both writes and stored
                    // untouched.
                    if (failingToggle) throw new IllegalStateException("disk full");
                    record("compass", v);
                });
        ChoiceSetting size = new ChoiceSetting("size", SettingText.of("Size"), SettingText.of("How large"),
                List.of(new ChoiceOption("small", SettingText.of("Small")), new ChoiceOption("large", SettingText.of("Large"))),
                "small", id -> (String) stored.get("size"), (id, v) -> record("size", v));
        PositionSetting spot = new PositionSetting("spot", SettingText.of("Position"), SettingText.of(""), List.of(),
                HudCorner.TOP_RIGHT, id -> (HudCorner) stored.get("spot"), (id, v) -> record("spot", v));
        return new SettingsSection(MOD, 10, SettingText.of("HUD Mod"), SettingText.of("Where the HUD sits"), List.of(
                new SettingsGroup(SettingText.of("Display"), List.of(compass)),
                new SettingsGroup(SettingText.of("Layout"), List.of(size, spot))));
    }

    private void record(String id, Object value) {
        stored.put(id, value);
        writes.add(id + "=" + value);
    }

    @Test
    void settingsOpensOnLanguageAndPickingALanguageChangesIt() {
        host = HytaleServer.start(folder);
        // Clicking #L0 picks Deutsch, so the later /kslang reply and the unknown-page reply are
        // checked in German.
        host.run("join Alex", "/kssettings", "click #L0", "/kslang", "/kssettings nosuchmod");
        List<String> alex = host.shown("Alex");
        assertTrue(alex.contains("[page Alex] open Pages/Settings/KsSettings.ui"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #LangPage.Visible = true"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #LangStatusLabel.Text = Gespeichert: Deutsch"), text(alex));
        assertTrue(alex.contains("[chat Alex] [KsLang] Current language: Deutsch (de-DE), chosen by you"), text(alex));
        // No section is registered in this test, so language is the only page listed.
        assertTrue(alex.contains("[chat Alex] Keine Einstellungsseite 'nosuchmod'. Seiten: language"), text(alex));
        assertTrue(alex.stream().noneMatch(l -> l.startsWith("[ui error]")), text(alex));
    }

    @Test
    void aModSectionCallsBackAndResetRestoresTheDefaults() {
        host = HytaleServer.start(folder);
        KsSettings.register(section(false));
        // The ModList indices count rows as the window lays them out, so they shift if groups or
        // settings are added; #Ch1 is the second option and #Pos4 is expected to store
        // BOTTOM_LEFT.
        host.run("join Alex", "/kssettings nosuchmod", "/kssettings", "click #NavMods[0] #NavBtn",
                "click #ModList[1] #TgBtn", "click #ModList[4] #Ch1", "click #ModList[6] #Pos4");
        List<String> alex = host.shown("Alex");
        assertTrue(alex.contains("[chat Alex] No settings page 'nosuchmod'. Pages: language, hudmod"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #NavMods[0] #NavLabel.Text = HUD Mod"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #ModTitle.Text = HUD Mod"), text(alex));
        // The toggle went from its default true to false, so its "on" mark is hidden.
        assertTrue(alex.contains("[ui Alex] set #ModList[1] #TgOn.Visible = false"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #ModStatusLabel.Text = Saved."), text(alex));
        // One write per click, in click order, each with the new value.
        assertEquals(List.of("compass=false", "size=large", "spot=BOTTOM_LEFT"), writes);

        host.run("click #ModReset");
        // Reset writes each setting's default once, in section order, after the three earlier
        // writes.
        assertEquals(List.of("compass=false", "size=large", "spot=BOTTOM_LEFT",
                "compass=true", "size=small", "spot=TOP_RIGHT"), writes);
        assertTrue(host.shown("Alex").contains("[ui Alex] set #ModStatusLabel.Text = Defaults restored."));
        assertTrue(host.shown("Alex").stream().noneMatch(l -> l.startsWith("[ui error]")), text(host.shown("Alex")));
    }

    @Test
    void aFailingCallbackIsReportedAndTheDefaultStays() {
        host = HytaleServer.start(folder);
        KsSettings.register(section(true));
        host.run("join Alex", "/kssettings hudmod", "click #ModList[1] #TgBtn");
        List<String> alex = host.shown("Alex");
        assertTrue(alex.contains("[ui Alex] set #ModStatusLabel.Text = The change could not be saved."), text(alex));
        assertTrue(writes.isEmpty());
        // The toggle must not show as off, because its setter threw.
        assertTrue(alex.stream().noneMatch(l -> l.equals("[ui Alex] set #ModList[1] #TgOn.Visible = false")), text(alex));
    }
}
