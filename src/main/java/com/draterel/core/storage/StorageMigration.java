package com.draterel.core.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Carries player-data blobs between storage backends (files&lt;-&gt;rows).
 *
 * <p>Each player is copied on its own: a record that cannot be read, is not
 * valid JSON, or whose write throws or answers {@code false} is counted as
 * failed and the walk carries on. A source that cannot be walked at all ends
 * with {@link Outcome#ERROR}.
 */
public final class StorageMigration {

    public enum Outcome { DONE, NO_SOURCE, ERROR }

    /** {@code detail}: empty on DONE, otherwise the reason (NO_SOURCE/ERROR). */
    public record Result(String modId, Outcome outcome, int copied, int failed, String detail) {}

    /**
     * Writes one player's JSON document to the destination backend.
     *
     * <p>{@code true} means the record was stored; a rejected write must answer
     * {@code false}. A throw is treated like {@code false}.
     */
    @FunctionalInterface
    public interface RowWriter {
        boolean write(UUID playerId, String username, String json);
    }

    /** Visits every player blob of one source table. */
    @FunctionalInterface
    public interface RowReader {
        /**
         * @param consumer receives uuid text and the raw JSON blob
         */
        void readAll(BiConsumer<String, String> consumer) throws Exception;
    }

    private StorageMigration() {}

    /**
     * Files to rows: every {@code <uuid>.json} file in {@code dir}.
     */
    public static Result filesToRows(String modId, Path dir, RowWriter writer) {
        // A missing directory is NO_SOURCE, not ERROR. A null dir gives the detail "null".
        if (dir == null || !Files.isDirectory(dir)) {
            return new Result(modId, Outcome.NO_SOURCE, 0, 0, String.valueOf(dir));
        }
        // Snapshot the listing before writing anything.
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            // Only canonical <uuid>.json regular files are kept, so .bak and .tmp siblings are
            // skipped. Sorting makes the copy order repeatable.
            stream.filter(p -> playerFileId(p) != null).sorted().forEach(files::add);
        } catch (IOException e) {
            // A listing failure ends before any write, with both counts 0.
            return new Result(modId, Outcome.ERROR, 0, 0, e.getMessage());
        }
        int copied = 0, failed = 0;
        for (Path file : files) {
            UUID id = playerFileId(file);
            String json;
            try {
                json = Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                failed++;
                continue;
            }
            // Unparsable JSON is counted as failed and never handed to the writer.
            if (!JsonFilePlayerDataStorage.isParsableJson(json)) {
                failed++;
                continue;
            }
            boolean landed;
            try {
                // The username may be null when the blob has no usable username field.
                landed = writer.write(id, usernameOf(json), json);
            } catch (RuntimeException e) {
                landed = false;
            }
            if (landed) copied++; else failed++;
        }
        return new Result(modId, Outcome.DONE, copied, failed, "");
    }

    /** Rows to files: one {@code <uuid>.json} per row. */
    public static Result rowsToFiles(String modId, Path dir, RowReader reader) {
        // Array so the callback can update the counters.
        final int[] counts = {0, 0}; // copied, failed
        try {
            reader.readAll((uuidText, json) -> {
                // Row keys must be canonical UUID text as well. Anything else is counted as
                // failed.
                UUID id = parseCanonicalUuid(uuidText);
                if (id == null || !JsonFilePlayerDataStorage.isParsableJson(json)) {
                    counts[1]++;
                    return;
                }
                try {
                    // The directory is only created once a valid row arrives, so an empty source
                    // creates none.
                    Files.createDirectories(dir);
                    writeWithBackup(dir.resolve(id + ".json"), json);
                    counts[0]++;
                } catch (IOException e) {
                    counts[1]++;
                }
            });
        } catch (Exception e) {
            // Counts so far are kept. Files written before the throw stay on disk.
            return new Result(modId, Outcome.ERROR, counts[0], counts[1], String.valueOf(e.getMessage()));
        }
        return new Result(modId, Outcome.DONE, counts[0], counts[1], "");
    }

    /** {@code <canonical uuid>.json} to the uuid, anything else to null. */
    static UUID playerFileId(Path file) {
        String name = file.getFileName().toString();
        // The regular-file check skips directories whose name ends in .json.
        if (!name.endsWith(".json") || !Files.isRegularFile(file)) {
            return null;
        }
        // Example: "<uuid>.json" gives the text without its five-character ".json" suffix.
        return parseCanonicalUuid(name.substring(0, name.length() - ".json".length()));
    }

    /**
     * Accepts only the standard 36-character 8-4-4-4-12 form (hex in either
     * case); anything {@link UUID#fromString} would reformat is rejected.
     */
    static UUID parseCanonicalUuid(String text) {
        // The length check rejects short forms before parsing.
        if (text == null || text.length() != 36) {
            return null;
        }
        try {
            UUID id = UUID.fromString(text);
            // UUID.fromString also accepts shortened groups and reformats them. Comparing with
            // toString rejects any such text, while equalsIgnoreCase still allows upper-case hex.
            return id.toString().equalsIgnoreCase(text) ? id : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The non-blank {@code username} field of a JSON object; null on anything
     * else.
     */
    static String usernameOf(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonElement name = root.getAsJsonObject().get("username");
            if (name == null || !name.isJsonPrimitive()) {
                return null;
            }
            String value = name.getAsString();
            // getAsString also accepts numeric and boolean primitives, so a username of 42 gives
            // "42".
            return value == null || value.isBlank() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Backup plus temp file plus atomic move — the player data is the one thing not to risk. */
    static void writeWithBackup(Path file, String content) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + ".bak");
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        if (Files.exists(file)) {
            // Identical content returns before the backup step, so an existing .bak from an
            // earlier write is kept.
            if (content.equals(Files.readString(file, StandardCharsets.UTF_8))) {
                return; // identical — no rewrite, and no backup needed
            }
            // Only one backup generation is kept. A changed write replaces the previous .bak.
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        }
        // The new content is fully written to the temp file before the original is replaced.
        Files.writeString(temp, content, StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where an atomic move is unsupported, a plain replacing move is used instead.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Remove the orphaned temp file before rethrowing.
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
