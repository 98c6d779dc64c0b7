package com.draterel.core.admin;

import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.config.CoreConfig;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;
import com.draterel.core.storage.StorageHealth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Server-health inputs of the admin hub — the things Core alone can see, mapped onto the
 * HealthModel tones.
 */
public record HubHealth(
        List<String> lockedFiles,
        /** Display path of the first locked file ({@code custom/} prefix = your copy), or null. */
        String lockedPath,
        /** Newest quarantined copy next to the locked file (e.g. {@code npcs.json.corrupt-…}), or null. */
        String corruptCopy,
        List<HealthModel.Coverage> coverage,
        List<StorageHealth.PausedSave> paused,
        /** {@code true} when {@code storage.type} is {@code mysql}. */
        boolean mysqlConfigured,
        /** {@code true} when the MySQL store is actually in effect. */
        boolean mysqlActive,
        String mysqlHost,
        /** UiKit version string, or null when it is not known. */
        String kitVersion,
        /** {@code true} when the web editor is running in this session. */
        boolean webRunning,
        /** {@code true} when the web editor is set to run from the next start. */
        boolean webNextStart,
        /** Snapshot of the last i18n reload, or null before the first one. */
        HubReload.Snapshot lastReload) {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core Admin");

    public static HubHealth collect(CorePlugin plugin) {
        CitizenService citizens = plugin.getCitizenService();
        // With the NPC module off the list is empty, so lockedLevel is OK and no path lookup
        // happens.
        List<String> locked = citizens != null ? citizens.getLockedFileNames() : List.of();
        String lockedPath = null;
        String corrupt = null;
        // Only the first locked file gets a display path and a quarantine lookup.
        if (!locked.isEmpty()) {
            Path dir = plugin.getDataDirectory();
            lockedPath = displayPath(dir, locked.get(0));
            corrupt = newestCorruptCopy(dir, locked.get(0));
        }
        CoreConfig config = plugin.getCoreConfig();
        boolean mysqlConfigured = "mysql".equalsIgnoreCase(config.getStorageType());
        // The MySQL host is read only when MySQL is configured. Otherwise it stays null.
        String host = mysqlConfigured ? config.getStorageConfig().mysql.host : null;
        return new HubHealth(
                locked,
                lockedPath,
                corrupt,
                readCoverage(),
                StorageHealth.pausedSaves(),
                mysqlConfigured,
                plugin.isMySQLStorageActive(),
                host,
                System.getProperty("draterel.uikit.version"),
                plugin.getWebEditorService() != null,
                config.isWebEditorOnNextStart(),
                HubReload.last());
    }

    public HealthModel.Level lockedLevel() {
        return lockedFiles.isEmpty() ? HealthModel.Level.OK : HealthModel.Level.BAD;
    }

    public HealthModel.Level langLevel() {
        return HealthModel.coverageLevel(coverage);
    }

    public HealthModel.Level dataLevel() {
        if (!paused.isEmpty()) {
            return HealthModel.Level.BAD;
        }
        // WARN only when MySQL is configured but not in effect; an active MySQL store is OK.
        if (mysqlConfigured && !mysqlActive) {
            return HealthModel.Level.WARN;
        }
        return HealthModel.Level.OK;
    }

    public HealthModel.Level kitLevel() {
        return kitVersion == null || kitVersion.isBlank()
                ? HealthModel.Level.WARN
                : HealthModel.Level.OK;
    }

    /** The last-reload tone: BAD on failure, WARN on skip, INFO before the first reload. */
    public HealthModel.Level reloadLevel() {
        return lastReload != null ? HealthModel.reloadLevel(lastReload.rows()) : HealthModel.Level.INFO;
    }

    /** Counts WARN/BAD items ("N things to check"); the reload item only counts when it is BAD. */
    public int warnings() {
        // A WARN (skips) or INFO reload is folded to OK, so only a failed reload adds to the
        // count.
        HealthModel.Level reload = reloadLevel() == HealthModel.Level.BAD
                ? HealthModel.Level.BAD : HealthModel.Level.OK;
        return HealthModel.warningCount(List.of(lockedLevel(), langLevel(), dataLevel(), kitLevel(), reload));
    }

    /**
     * Coverage per supported language, measured against the en-US translation count.
     * Best-effort: missing coverage signals must not break the hub.
     */
    private static List<HealthModel.Coverage> readCoverage() {
        try {
            Map<String, Integer> missing = CoreI18n.missingKeyCounts();
            // The base count is the en-US translation count minus one, floored at 1 so percent()
            // never divides by zero. For example, 401 en-US translations give a total of 400.
            int total = Math.max(1, CoreI18n.getInstance().getTranslationCount("en-US") - 1);
            List<String> order = new ArrayList<>();
            for (LanguageOption o : KsLanguage.supported()) {
                order.add(o.code());
            }
            return HealthModel.coverage(missing, total, order);
        } catch (RuntimeException e) {
            LOGGER.fine("Translation coverage unavailable: " + e.getMessage());
            return List.of();
        }
    }

    /** "custom/file" when a custom copy exists, else the bare file name. */
    private static String displayPath(Path dataDir, String fileName) {
        // Only the existence of the custom copy is checked. Without one, the bare name is shown
        // whatever the base folder holds.
        if (dataDir != null && Files.exists(dataDir.resolve("custom").resolve(fileName))) {
            return "custom/" + fileName;
        }
        return fileName;
    }

    /**
     * Newest {@code <fileName>.corrupt-…} quarantine copy in the data directory or its custom/ folder,
     * by lexicographic order of the name.
     */
    private static String newestCorruptCopy(Path dataDir, String fileName) {
        if (dataDir == null) {
            return null;
        }
        String prefix = fileName + ".corrupt-";
        String newest = null;
        // The data directory and custom/ are scanned together for one overall newest name. A name
        // in either can win.
        for (Path dir : List.of(dataDir, dataDir.resolve("custom"))) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                // The stream is iterated as an Iterable inside try-with-resources, so the
                // directory handle is always closed.
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = p.getFileName().toString();
                    // The order is plain String compareTo. A suffix that does not sort in time
                    // order picks the wrong copy.
                    if (name.startsWith(prefix) && (newest == null || name.compareTo(newest) > 0)) {
                        newest = name;
                    }
                }
            } catch (Exception e) {
                LOGGER.fine("Could not list " + dir + ": " + e.getMessage());
            }
        }
        return newest;
    }
}
