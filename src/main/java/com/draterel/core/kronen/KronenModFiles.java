package com.draterel.core.kronen;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The default {@link KronenSources.Files}: reads JSON files below the server's mods folder.
 * <ul>
 *   <li>Only paths made of safe segments are resolved, and the result must stay inside the mods
 *       folder.</li>
 *   <li>Only {@code .json} files are read by {@link #readAll}, at most {@link #MAX_FILES} per folder.</li>
 *   <li>A file larger than {@link #MAX_BYTES} is rejected before it is read.</li>
 * </ul>
 * {@link #read} never throws: a missing file is {@link KronenSources.Read#MISSING}, an unreadable or
 * invalid one {@link KronenSources.Read#BROKEN}. {@link #readAll} answers an empty list for a folder that
 * does not exist and a single broken read for a folder that cannot be listed.
 */
final class KronenModFiles implements KronenSources.Files {

    /** The size limit of a file handed to the JSON parser. */
    static final long MAX_BYTES = 4L * 1024 * 1024;

    /** The number of files read per folder at most. */
    static final int MAX_FILES = 500;

    /** A relative path of file-safe characters, segments separated by '/'. */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+)*");

    private final Path mods;
    private final Predicate<String> installed;

    KronenModFiles(final Path mods, final Predicate<String> installed) {
        // Stored absolute and normalized, so the startsWith check in resolve compares paths of the
        // same form.
        this.mods = mods.toAbsolutePath().normalize();
        this.installed = installed;
    }

    @Override
    public boolean installed(final String plugin) {
        return this.installed.test(plugin);
    }

    @Override
    public KronenSources.Read read(final String folder, final String path) {
        final Path file = resolve(folder, path);
        if (file == null || !Files.isRegularFile(file)) return KronenSources.Read.MISSING;
        return parse(file);
    }

    @Override
    public List<KronenSources.Read> readAll(final String folder, final String dir) {
        final Path base = resolve(folder, dir);
        if (base == null || !Files.isDirectory(base)) return List.of();
        final List<Path> files = new ArrayList<>();
        // Sorted before the limit, so with more than 500 files the same first 500 by path are read
        // on every call. The listing stream is closed by try-with-resources.
        try (Stream<Path> list = Files.list(base)) {
            // a directory named *.json is not a file
            list.filter(file -> file.getFileName().toString().endsWith(".json")
                                && Files.isRegularFile(file))
                    .sorted()
                    .limit(MAX_FILES)
                    .forEach(files::add);
        } catch (final IOException | RuntimeException e) {
            // the folder exists but cannot be listed: report it as broken rather than empty
            return List.of(KronenSources.Read.BROKEN);
        }
        final List<KronenSources.Read> out = new ArrayList<>();
        // Parsing happens outside the listing try block, so each bad file becomes its own BROKEN
        // entry and does not affect the other files.
        for (final Path p : files) out.add(parse(p));
        return out;
    }

    /**
     * Resolves a folder and a relative path below the mods folder. Both must match {@link #SAFE} and
     * contain no "..", and the normalized result must stay inside the mods folder.
     *
     * @return the resolved path, or {@code null} for anything not allowed
     */
    private Path resolve(final String folder, final String path) {
        // The pattern accepts segments made of dots, so ".." is rejected separately. This also
        // rejects names such as "a..b".
        if (folder == null || path == null || !SAFE.matcher(folder).matches()
                || !SAFE.matcher(path).matches() || folder.contains("..") || path.contains("..")) {
            return null;
        }
        final Path p = this.mods.resolve(folder).resolve(path).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as "mods2" does
        // not count as inside "mods".
        return p.startsWith(this.mods) ? p : null;
    }

    /** Checks the size, then parses the file; any failure is a broken read. */
    private static KronenSources.Read parse(final Path file) {
        try {
            // The size is checked before the file is read, so an oversized file is never loaded
            // into memory.
            if (Files.size(file) > MAX_BYTES) return KronenSources.Read.BROKEN;
            return KronenSources.Read.of(JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)));
        } catch (final IOException | RuntimeException e) {
            return KronenSources.Read.BROKEN;
        }
    }
}
