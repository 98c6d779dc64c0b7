package com.draterel.core.kslang;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /kslang} through the console host and the rules it rests on. */
class KsLangTest {

    @TempDir
    Path folder;

    private HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) {
            host.stop();
        }
    }

    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void kslangShowsSetsClearsRefusesAndKeepsTheChoice() {
        host = HytaleServer.start(folder);
        // "dede" is accepted as de-DE, "xx" is refused, and the last line shows the choice in
        // effect.
        host.run("join Alex op", "/kslang", "/kslang dede", "/kslang xx", "/kslang");
        String alex = text(host.shown("Alex"));
        assertTrue(alex.contains("[chat Alex] [KsLang] Current language: English (en-US), auto-detected from your game"), alex);
        assertTrue(alex.contains("Available: Deutsch (de-DE), English (en-US), Español (es-ES)"), alex);
        assertTrue(alex.contains("[chat Alex] [KsLang] Language set to: Deutsch (de-DE)"), alex);
        assertTrue(alex.contains("[chat Alex] [KsLang] Unknown language code: xx"), alex);
        assertTrue(alex.contains("Current language: Deutsch (de-DE), chosen by you"), alex);
        // Stopped and started on the same folder, so the second run reads the choice back from
        // disk.
        host.stop();

        // The choice survives a restart; auto clears it again.
        host = HytaleServer.start(folder);
        host.run("join Alex op", "/kslang", "/kslang auto");
        alex = text(host.shown("Alex"));
        assertTrue(alex.contains("Current language: Deutsch (de-DE), chosen by you"), alex);
        assertTrue(alex.contains("Language override removed. Using automatic: English (en-US)"), alex);

        // The admin switches choosing off (hub, language tab): setting is refused.
        host.run("/ksadmin", "click #TabLang", "click #ChooseBtn", "close", "/kslang fr-FR", "/kslang");
        alex = text(host.shown("Alex"));
        assertTrue(alex.contains("[KsLang] The server sets the language for everyone: English (en-US)"), alex);
        assertTrue(alex.contains("Current language: English (en-US), set by the server for everyone"), alex);
    }

    @Test
    void resolveOrderOverrideDefaultGame() {
        List<String> codes = List.copyOf(KsLang.getKnownLanguages().keySet());
        // The order of the known languages does not matter to resolve, only their codes.
        assertEquals(9, codes.size());
        // The player's choice beats the default, the default beats the game language.
        assertEquals("fr-FR", KsLang.resolve("fr-FR", "de-DE", false, "es-ES", codes));
        assertEquals("de-DE", KsLang.resolve(null, "de-DE", false, "es-ES", codes));
        // Forced: the choice is ignored.
        assertEquals("de-DE", KsLang.resolve("fr-FR", "de-DE", true, "es-ES", codes));
        // Forced with no default set: the choice is still ignored, and the game language decides.
        assertEquals("es-ES", KsLang.resolve("fr-FR", null, true, "es-ES", codes));
        // Unknown codes are passed over.
        assertEquals("es-ES", KsLang.resolve("xx-XX", "yy-YY", false, "es-ES", codes));
        // The game language matches loosely: case, underscore, primary language.
        assertEquals("pt-BR", KsLang.resolve(null, null, false, "PT_br", codes));
        // de-AT is not known, but its primary language de matches de-DE.
        assertEquals("de-DE", KsLang.resolve(null, null, false, "de-AT", codes));
    }

    @Test
    void gameLanguageAndAnotherWritersPreferences() throws IOException {
        // A game language that matches no known language falls back to the server language.
        Files.createDirectories(folder.resolve("mods/draterel_core"));
        // Sets the server language to fr-FR. Cem's ja-JP matches nothing known, so Cem gets fr-FR.
        Files.writeString(folder.resolve("mods/draterel_core/config.json"), "{\"language\": \"fr-FR\"}");
        host = HytaleServer.start(folder);
        host.run("join Cem lang=ja-JP", "/kslang", "join Bea lang=de-AT", "/kslang");
        assertTrue(text(host.shown("Bea")).contains("Current language: Deutsch (de-DE), auto-detected from your game"));
        assertTrue(text(host.shown("Cem")).contains("Current language: Français (fr-FR), the server language"));

        // Another mod writes the shared preferences file: a server default, then Bea's own choice.
        Path prefs = folder.resolve("mods/draterel_kslang/preferences.json");
        Files.createDirectories(prefs.getParent());
        UUID bea = UUID.nameUUIDFromBytes("OfflinePlayer:Bea".getBytes(StandardCharsets.UTF_8));
        // Each stamp lies further ahead than the last, so every rewrite reads as newer than the
        // one before.
        write(prefs, "{\"_default\": \"it-IT\"}", 10_000);
        host.run("/kslang");
        assertTrue(text(host.shown("Bea")).contains("Current language: Italiano (it-IT), the server's default language"));
        write(prefs, "{\"_default\": \"it-IT\", \"" + bea + "\": \"pl-PL\"}", 20_000);
        host.run("/kslang");
        assertTrue(text(host.shown("Bea")).contains("Current language: Polski (pl-PL), chosen by you"));

        // A file that cannot be read is left as it is, not overwritten with one choice.
        write(prefs, "{\"_default\": \"it-IT\",", 30_000);
        host.run("/kslang fr-FR");
        assertEquals("{\"_default\": \"it-IT\",", Files.readString(prefs));
    }

    /** Writes the file with a modification stamp {@code ahead} ms in the future, so a reader sees a change. */
    private static void write(Path file, String json, long ahead) throws IOException {
        // The stamp is set after writing, because the write itself would reset it to now.
        Files.writeString(file, json);
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + ahead));
    }
}
