package com.draterel.core.webeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Restore points for web editor imports.
 *
 * <p>Before an import is written, the files it touches are copied aside into a point of their
 * own; restoring a point copies them back into the data folders.
 */
public final class WebEditorBackups {

    private static final Logger LOGGER = Logger.getLogger("DrateRel WebEditor");

    /** Points kept; older ones are deleted after each save. */
    static final int KEEP = 20;

    /**
     * The id doubles as the point's directory name. Fixed-width digits make lexical order equal
     * time order.
     */
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Must match ID_FORMAT exactly, or list() and read() will not see the points save() creates.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\d{8}-\\d{6}-\\d{3}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String META = "meta.json";

    private final Path root;

    WebEditorBackups(Path root) {
        this.root = root;
    }

    /**
     * Snapshots every file one import replaces or deletes, before it is written.
     *
     * @return the restore point's id, or null when no file could be recorded
     */
    String snapshot(JsonObject payload, Map<String, Path> dataDirs, String by) throws IOException {
        List<String[]> files = new ArrayList<>();
        Set<String> summary = new LinkedHashSet<>();

        JsonObject changes = child(payload, "changes");
        for (String modId : changes.keySet()) {
            for (String file : child(changes, modId).keySet()) {
                files.add(new String[]{modId, file});
                summary.add(modId + " " + file);
            }
        }

        // Localization changes copy the module's whole localization folder.
        JsonObject texts = child(payload, "localizationChanges");
        for (String modId : texts.keySet()) {
            Path base = dataDirs.get(modId);
            Path folder = base != null ? base.resolve("localization") : null;
            // A module without a data folder or localization folder adds neither files nor a
            // summary line.
            if (folder == null || !Files.isDirectory(folder)) continue;
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    // Paths are relative to the module's data folder and use forward slashes, e.g.
                    // "localization/en.json".
                    files.add(new String[]{modId, base.relativize(file).toString().replace('\\', '/')});
                }
            }
            // The summary names only the changed languages, though every file in the folder was
            // queued.
            summary.add(modId + " texts " + String.join(", ", child(texts, modId).keySet()));
        }

        return save(files, dataDirs, by, String.join("; ", summary));
    }

    /**
     * A point of its own over the files of {@code id}, taken before going back to it, so the
     * restore itself can be undone.
     *
     * @return the new point's id, or null when {@code id} is unknown or nothing was recorded
     */
    String snapshotOf(String id, Map<String, Path> dataDirs, String by) throws IOException {
        Point point = read(id);
        if (point == null) return null;
        List<String[]> files = new ArrayList<>();
        for (Entry entry : point.entries()) {
            files.add(new String[]{entry.modId(), entry.path()});
        }
        // Records the current state of the same files, so restoring the new point undoes the
        // restore.
        return save(files, dataDirs, by, "Before going back to " + id);
    }

    /** Newest first. */
    public List<Point> list() {
        List<Point> points = new ArrayList<>();
        if (!Files.isDirectory(root)) return points;
        try (Stream<Path> dirs = Files.list(root)) {
            // Folders whose names are not ids are ignored; reverse order puts the newest first.
            dirs.map(dir -> dir.getFileName().toString())
                .filter(name -> ID_PATTERN.matcher(name).matches())
                .sorted(Comparator.reverseOrder())
                .forEach(name -> {
                    Point point = read(name);
                    if (point != null) points.add(point);
                });
        } catch (IOException e) {
            LOGGER.warning("Could not list web editor restore points: " + e.getMessage());
        }
        return points;
    }

    /**
     * Puts a point's files back into the data folders, overwriting whatever is there now, and
     * deletes files that did not exist when the point was taken.
     *
     * @return the modules whose files were touched
     */
    Set<String> restore(String id, Map<String, Path> dataDirs) throws IOException {
        Point point = read(id);
        // Unlike snapshotOf, an unknown or unreadable id is an error here.
        if (point == null) throw new IllegalArgumentException("No restore point " + id);
        Set<String> mods = new LinkedHashSet<>();

        for (Entry entry : point.entries()) {
            Path base = dataDirs.get(entry.modId());
            Path target = base != null ? inside(base, entry.path()) : null;
            // Entries whose module is no longer mapped, or whose path leaves the data folder, are
            // skipped.
            if (target == null) continue;

            if (entry.existed()) {
                Path copy = inside(root.resolve(id).resolve(entry.modId()), entry.path());
                // Without its copy the current file is left alone, not deleted.
                if (copy == null || !Files.isRegularFile(copy)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(copy, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                // The import created this file, so going back removes it.
                Files.deleteIfExists(target);
            }
            mods.add(entry.modId());
        }
        return mods;
    }

    private String save(List<String[]> files, Map<String, Path> dataDirs, String by, String summary)
            throws IOException {
        String id = LocalDateTime.now().format(ID_FORMAT);
        Path dir = root.resolve(id);

        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String[] file : files) {
            Path base = dataDirs.get(file[0]);
            Path source = base != null ? inside(base, file[1]) : null;
            if (source == null) continue;
            // Re-derived from the normalized path so "a/../b.json" and "b.json" dedupe to one
            // entry.
            String path = base.relativize(source).toString().replace('\\', '/');
            // The key includes the module, since modules can share relative paths.
            if (!seen.add(file[0] + "/" + path)) continue;

            // Files that do not exist yet are recorded too, so restore deletes them.
            boolean existed = Files.isRegularFile(source);
            if (existed) {
                Path copy = dir.resolve(file[0]).resolve(path);
                Files.createDirectories(copy.getParent());
                Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            entries.add(new Entry(file[0], path, existed));
        }
        // Nothing recorded leaves no directory, no meta.json and no pruning.
        if (entries.isEmpty()) return null;

        Files.createDirectories(dir);
        Point point = new Point(id, System.currentTimeMillis(), by, summary, entries);
        // meta.json is written after the copies; read() ignores a folder without it.
        Files.writeString(dir.resolve(META), GSON.toJson(point), StandardCharsets.UTF_8);
        // Runs after writing, so the new point counts toward KEEP.
        prune();
        return id;
    }

    private Point read(String id) {
        if (id == null || !ID_PATTERN.matcher(id).matches()) return null;
        Path meta = root.resolve(id).resolve(META);
        if (!Files.isRegularFile(meta)) return null;
        try {
            return GSON.fromJson(Files.readString(meta, StandardCharsets.UTF_8), Point.class);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Could not read web editor restore point " + id + ": " + e.getMessage());
            return null;
        }
    }

    private void prune() {
        List<Point> points = list();
        // Newest first, so indices from KEEP on are the oldest: with 22 points, the last 2 go.
        for (int i = KEEP; i < points.size(); i++) {
            try (Stream<Path> walk = Files.walk(root.resolve(points.get(i).id()))) {
                // Reverse order deletes children before their directories.
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException e) {
                LOGGER.warning("Could not remove old restore point " + points.get(i).id() + ": " + e.getMessage());
            }
        }
    }

    /** Resolves {@code relative} under {@code base}; null when it would leave {@code base}. */
    private static Path inside(Path base, String relative) {
        Path resolved = base.resolve(relative).normalize();
        // Path.startsWith compares whole names, so "mods2" is not inside "mods"; an absolute
        // relative path also fails.
        return resolved.startsWith(base.normalize()) ? resolved : null;
    }

    private static JsonObject child(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject()
                ? parent.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Component names are the keys in meta.json; renaming one leaves older points unreadable.
     */
    public record Entry(String modId, String path, boolean existed) {}

    public record Point(String id, long time, String by, String summary, List<Entry> entries) {}
}
