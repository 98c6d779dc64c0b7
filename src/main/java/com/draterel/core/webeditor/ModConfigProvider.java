package com.draterel.core.webeditor;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * Interface für Module die Config-Dateien bereitstellen.
 */
public interface ModConfigProvider {

    /** Eindeutige Mod-ID */
    String getModId();

    /** Alle Config-Dateien als Gson JsonElement: Name → JsonElement */
    Map<String, JsonElement> exportConfigs();

    /** Localization: Sprache → { key → Übersetzung } */
    Map<String, Map<String, String>> exportLocalization();

    /** Config-Datei importieren */
    void importConfig(String fileName, JsonElement data);

    /**
     * Imports one config file on behalf of the owner described by {@code rights}.
     *
     * <p>The returned names are reported to the editor after saving. The default defers to
     * {@link #importConfig(String, JsonElement)} and reports nothing.
     */
    default List<String> importConfig(String fileName, JsonElement data, EditorImportRights rights) {
        // The rights are ignored here, so a provider that must restrict console edits has to
        // override this overload.
        importConfig(fileName, data);
        // An empty list means the editor reports nothing as kept.
        return List.of();
    }

    /** Localization importieren (optional) */
    default void importLocalization(String language, Map<String, String> translations) {}

    /** Lädt neu und gibt eine Meldung zurück. */
    String reload();
}
