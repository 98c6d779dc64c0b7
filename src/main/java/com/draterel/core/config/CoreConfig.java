package com.draterel.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Core's settings, kept as {@code config.json} in the plugin's data
 * directory. A missing file is written with the defaults; an unreadable one
 * is left alone and the defaults are used for this session.
 */
public class CoreConfig {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** File name inside the data directory. */
    public static final String FILE_NAME = "config.json";

    /** Server language, e.g. {@code en-US}. */
    private String language = "en-US";

    /** {@code auto}, {@code kronen} or the name of another economy. */
    private String economyProvider = "auto";

    /** Showcase servers: visitors look around, nothing is written. */
    private boolean showcaseMode = false;

    /** Extra log output. */
    private boolean debug = false;

    private StorageConfig storage = new StorageConfig();

    private Modules modules = new Modules();

    /**
     * Transient, so Gson never writes this path into config.json and never reads one from it.
     */
    private transient Path file;

    /** Where player data is kept: {@code file} or {@code mysql}. */
    public static class StorageConfig {
        public String type = "file";
        public MysqlConfig mysql = new MysqlConfig();
    }

    /** Connection of the MySQL player-data storage. */
    public static class MysqlConfig {
        public String host = "localhost";
        public int port = 3306;
        public String database = "draterel";
        public String user = "draterel";
        public String password = "";
    }

    /** Optional parts that take effect at the next start. */
    public static class Modules {
        public boolean webEditor = false;
    }

    /**
     * Reads the config from the data directory; writes the defaults when the
     * file does not exist yet. Never returns {@code null}.
     */
    public static CoreConfig load(Path dataDir) {
        Path path = dataDir.resolve(FILE_NAME);
        CoreConfig config = null;
        if (Files.isRegularFile(path)) {
            try {
                // Gson returns null for an empty file. That case falls through as fresh, and the
                // file is then written with the defaults.
                config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), CoreConfig.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.warning("[Core] Could not read " + path + ", using defaults: " + e.getMessage());
                config = new CoreConfig();
                config.file = path;
                // The path is still set, so a later save() from this session writes the defaults
                // over the unreadable file.
                return config; // keep the broken file for the admin to fix
            }
        }
        boolean fresh = config == null;
        if (fresh) {
            config = new CoreConfig();
        }
        // A key given as JSON null overwrites the field's default. These fills keep the getters
        // below from meeting null parts.
        if (config.storage == null) config.storage = new StorageConfig();
        if (config.storage.mysql == null) config.storage.mysql = new MysqlConfig();
        if (config.modules == null) config.modules = new Modules();
        if (config.language == null || config.language.isBlank()) config.language = "en-US";
        config.file = path;
        if (fresh) {
            config.save();
        }
        return config;
    }

    /** Writes the config (temp file, then atomic replace). Returns whether it was written. */
    public synchronized boolean save() {
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits next to the target, on the same file system, so the move can be
            // atomic.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
            // Readers see either the old or the new whole file. A file system without atomic moves
            // throws an IOException here, which is logged and returns false.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            LOGGER.warning("[Core] Could not save " + file + ": " + e.getMessage());
            return false;
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEconomyProvider() {
        return economyProvider;
    }

    public boolean isShowcaseMode() {
        return showcaseMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getStorageType() {
        return storage.type;
    }

    public StorageConfig getStorageConfig() {
        return storage;
    }

    public boolean isWebEditorOnNextStart() {
        return modules.webEditor;
    }

    /** Sets the web editor flag for the next start and saves; returns whether it was saved. */
    public boolean setWebEditorOnNextStart(boolean enabled) {
        boolean old = modules.webEditor;
        modules.webEditor = enabled;
        // On a failed save the flag is put back, so memory keeps matching what is on disk.
        if (!save()) {
            modules.webEditor = old;
            return false;
        }
        return true;
    }
}
