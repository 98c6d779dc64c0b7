package com.draterel.core.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Player data as one {@code <uuid>.json} file per player in the table's folder.
 *
 * <p>A table of Core lives in Core's data directory under the folder {@link PlayerTables} names
 * for it ({@code shop_data}, {@code dialog_answers}, ...); a table of another DrateRel mod in that
 * mod's folder beside it ({@code <group>_<name>/<fileDir>}); a table nobody registered in a folder
 * of its own name. Writes keep the previous file as {@code .bak} and replace the file through a
 * temp file and an atomic move.</p>
 *
 * <p>A file that exists but cannot be read, or does not hold JSON, is reported as
 * {@link LoadResult.Status#ERROR}, never as "no data", and saves for that player are refused
 * until a later read succeeds ({@link ReadFailureGuard}), so the unread file is not overwritten.</p>
 */
public final class JsonFilePlayerDataStorage implements PlayerDataStorage {

    private static final String CORE_GROUP = "draterel";
    private static final String CORE_NAME = "core";
    private static final Gson GSON = new Gson();

    private final Path dataDir;
    private final Logger logger;
    private final ReadFailureGuard guard;

    /**
     * @param dataDir Core's data directory
     * @param logger  where read and write problems are reported
     */
    public JsonFilePlayerDataStorage(Path dataDir, Logger logger) {
        this.dataDir = dataDir;
        this.logger = logger;
        this.guard = new ReadFailureGuard(logger);
    }

    /**
     * Whether the text is one complete JSON document, read strictly (a bare word, a truncated
     * file or trailing text is not).
     */
    public static boolean isParsableJson(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // Strict mode rejects the lenient forms Gson would otherwise accept, such as bare
            // words.
            reader.setStrictness(Strictness.STRICT);
            GSON.getAdapter(JsonElement.class).read(reader);
            // A complete first value followed by more text still fails here, since the reader is
            // not at the end.
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The folder holding the table's player files. */
    public Path tableDir(String tableName) {
        // The name becomes part of a path, so it is checked before anything is resolved from it.
        if (!PlayerTables.validName(tableName)) {
            throw new IllegalArgumentException("Invalid player table name: " + tableName);
        }
        for (PlayerTables.Table t : PlayerTables.all()) {
            if (t.tableName().equals(tableName)) {
                if (CORE_GROUP.equals(t.pluginGroup()) && CORE_NAME.equals(t.pluginName())) {
                    return dataDir.resolve(t.fileDir());
                }
                // A table of another mod lives beside Core's folder, under its parent. A data
                // directory with no parent (a filesystem root) falls back to itself.
                Path parent = dataDir.toAbsolutePath().getParent();
                Path modDir = (parent != null ? parent : dataDir).resolve(t.pluginGroup() + "_" + t.pluginName());
                return modDir.resolve(t.fileDir());
            }
        }
        // A table nobody registered gets a folder of its own name inside Core's data directory.
        return dataDir.resolve(tableName);
    }

    private Path file(String tableName, UUID playerId) {
        return tableDir(tableName).resolve(playerId + ".json");
    }

    @Override
    public String loadJson(String tableName, UUID playerId) {
        return loadJsonResult(tableName, playerId).json();
    }

    @Override
    public LoadResult loadJsonResult(String tableName, UUID playerId) {
        return guard.record(tableName, playerId, read(tableName, playerId));
    }

    @Override
    public LoadResult peekJson(String tableName, UUID playerId) {
        return guard.recordProbe(tableName, playerId, read(tableName, playerId));
    }

    private LoadResult read(String tableName, UUID playerId) {
        Path file = file(tableName, playerId);
        String json;
        try {
            json = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return LoadResult.absent();
        } catch (IOException | RuntimeException e) {
            logger.warning("Could not read " + file + ": " + e);
            return LoadResult.error();
        }
        // A file that exists but is not JSON is kept untouched and reported as an error, not as
        // absent, so it is not overwritten.
        if (!isParsableJson(json)) {
            logger.warning("Player data file " + file + " does not hold valid JSON; it is kept as it is");
            return LoadResult.error();
        }
        return LoadResult.found(json);
    }

    /**
     * Writes the player's file. Refused (and logged once) after a failed read of it; a blob
     * that is not JSON is rejected with an {@link IllegalArgumentException}, a failed write
     * throws {@link UncheckedIOException}.
     */
    @Override
    public void saveJson(String tableName, UUID playerId, String json, String username) {
        // The guard is checked first, so a refused save returns quietly even when the blob is not
        // JSON.
        if (guard.refuseSave(tableName, playerId)) {
            return;
        }
        if (!isParsableJson(json)) {
            throw new IllegalArgumentException("Not saving " + tableName + " data of " + playerId
                    + ": the data is not JSON");
        }
        Path file = file(tableName, playerId);
        try {
            // The table folder is created on first save.
            Files.createDirectories(file.getParent());
            StorageMigration.writeWithBackup(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    /** Removes the player's file and its backup. */
    @Override
    public void delete(String tableName, UUID playerId) {
        Path file = file(tableName, playerId);
        try {
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".bak"));
            // The guard is cleared only after both deletes succeed. If either throws, the refusal
            // stays in force.
            guard.clear(tableName, playerId);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + file, e);
        }
    }

    @Override
    public boolean exists(String tableName, UUID playerId) {
        return Files.isRegularFile(file(tableName, playerId));
    }

    @Override
    public void ensureTableExists(String tableName) {
        Path dir = tableDir(tableName);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + dir, e);
        }
    }

    /** Nothing is held open between calls. */
    @Override
    public void shutdown() {
    }

    @Override
    public String getTypeName() {
        return "file";
    }
}
