/*
 * Tests the core translation service in two ways. First, through a console host, where a settings
 * window's texts follow each viewer's game language. Second, through the CoreI18n singleton. The
 * direct tests load en-US from a temp folder and add custom texts. They read lookups inside
 * I18nContext.runWithLanguage, which sets the viewer's language; outside that context, lookups use
 * the server language passed to load. The tests cover fallback to en-US, placeholder filling,
 * custom texts saved under localization and surviving a reload, and per-language counts of missing
 * English keys.
 */
package com.draterel.core.i18n;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Texts in the viewer's language and the lookup rules behind them. */
class CoreI18nTest {

    @TempDir
    Path folder;

    /**
     * Started only by the window test, which is why quit checks it for null.
     */
    private HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Joins shown lines so a failed assertion prints everything the player saw.
     */
    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void aWindowFollowsTheViewersLanguageAndFallsBackToEnglish() {
        host = HytaleServer.start(folder);
        // Each player joins with a game language, then opens the settings window.
        host.run("join Alex lang=de-DE", "/kssettings", "join Bea lang=fr-FR", "/kssettings");
        List<String> alex = host.shown("Alex");
        List<String> bea = host.shown("Bea");
        // de-DE has the window's texts; fr-FR has none of them and reads en-US.
        assertTrue(alex.contains("[ui Alex] set #Title.Text = Einstellungen"), text(alex));
        assertTrue(alex.contains("[ui Alex] set #NavLangValue.Text = Automatisch"), text(alex));
        assertTrue(bea.contains("[ui Bea] set #Title.Text = Settings"), text(bea));
        assertTrue(bea.contains("[ui Bea] set #LangAutoHint.Text = Follows your game language: Français"), text(bea));
    }

    @Test
    void lookupFallsBackFillsPlaceholdersAndKeepsCustomTexts() throws Exception {
        CoreI18n i18n = CoreI18n.getInstance();
        i18n.load("en-US", folder);
        i18n.setCustomTranslation("en-US", "test.pair", "{0} and {1}, again {0}");
        i18n.setCustomTranslation("de-DE", "test.only_de", "nur deutsch");

        // An array, because the lambda cannot assign local variables; results are captured inside
        // the language context and checked after it ends.
        String[] seen = new String[6];
        I18nContext.runWithLanguage("de-DE", () -> {
            // de-DE lacks the key, so the en-US template is used, and each index is filled
            // wherever it appears: "{0} and {1}, again {0}" with "a", 2 gives "a and 2, again a".
            seen[0] = i18n.get("test.pair", "a", 2);   // missing in de-DE: en-US
            seen[1] = i18n.get("test.pair");            // no arguments: template untouched
            seen[2] = i18n.get("test.only_de");
            seen[3] = i18n.get("test.unknown");         // unknown: the key itself
            seen[4] = String.valueOf(i18n.has("test.pair"));
            seen[5] = String.valueOf(i18n.has("test.unknown"));
        });
        assertEquals("a and 2, again a", seen[0]);
        assertEquals("{0} and {1}, again {0}", seen[1]);
        assertEquals("nur deutsch", seen[2]);
        assertEquals("test.unknown", seen[3]);
        assertEquals("true", seen[4]);
        assertEquals("false", seen[5]);
        // Outside a context: the server language; exact lookups do not fall back.
        assertEquals("test.only_de", i18n.get("test.only_de"));
        assertNull(i18n.getExact("fr-FR", "test.pair"));

        // Custom texts are kept in the data folder and survive a reload; null removes one.
        assertTrue(Files.isRegularFile(folder.resolve("localization/de-DE.json")));
        i18n.load("de-DE", folder);
        assertEquals("de-DE", i18n.getCurrentLanguage());
        assertEquals("nur deutsch", i18n.get("test.only_de"));
        // Null removes the custom text, and after a reload the key is gone from de-DE.
        i18n.setCustomTranslation("de-DE", "test.only_de", null);
        i18n.load("en-US", folder);
        assertNull(i18n.getExact("de-DE", "test.only_de"));
    }

    @Test
    void coverageCountsTheEnglishKeysEachLanguageLacks() {
        CoreI18n i18n = CoreI18n.getInstance();
        i18n.load("en-US", folder);
        Map<String, Integer> missing = CoreI18n.missingKeyCounts();
        // Nine languages; en-US is the reference and so lacks nothing.
        assertEquals(9, missing.size());
        assertEquals(0, missing.get("en-US"));
        int base = i18n.getTranslationCount("en-US");
        assertTrue(missing.get("de-DE") < base);
        // A custom text fills one gap.
        int turkish = missing.get("tr-TR");
        assertTrue(turkish > 0 && turkish <= base);
        // The key exists in English, so adding it for tr-TR lowers the missing count by exactly
        // one; an unknown language gets no entry at all.
        i18n.setCustomTranslation("tr-TR", "admin.hub.title", "DrateRel Yönetim");
        assertEquals(turkish - 1, CoreI18n.missingKeyCounts().get("tr-TR"));
        assertFalse(CoreI18n.missingKeyCounts().containsKey("xx-XX"));
    }
}
