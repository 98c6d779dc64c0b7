package com.draterel.core.citizen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Write-protecting persistence for the citizen data files.
 *
 * <p>A file that failed to load is write-locked, and a file whose content changed on disk since
 * it was read is not overwritten either: {@link #write} then leaves the file untouched - in-game
 * changes are lost rather than destroying content the store does not understand. Every write to
 * an existing file keeps a timestamped backup; the last {@link #BACKUP_KEEP} per file are
 * retained (see {@link #listBackups}).
 *
 * <p>Concurrency: all public operations are synchronized on the store; {@link #write} snapshots
 * the file fingerprint itself, so the check-then-write is atomic under that lock.
 *
 * <p><b>Single writer:</b> one store instance per backup directory. The locks live on that
 * instance, so two stores over the same directory would not see each other's locks.
 */
final class CitizenFileStore {

    /**
     * Backups kept per file name. Older ones are deleted on each backup.
     */
    static final int BACKUP_KEEP = 10;

    enum WriteResult { WRITTEN, UNCHANGED, BLOCKED_LOCKED, BLOCKED_CHANGED_ON_DISK, FAILED }

    /** Pure save decision, see {@link #decide}. */
    enum Decision { WRITE, UNCHANGED, BLOCKED_LOCKED, BLOCKED_CHANGED_ON_DISK }

    /** Notified (synchronously) when a write is warn-logged as blocked - see {@link #setBlockedWriteListener}. */
    interface BlockedWriteListener {
        void onBlocked(String fileName, String message);
    }

    /**
     * Created on first touch of a path and only dropped by reset(), so the lock, baseline and disk
     * hash persist across reads and writes.
     */
    private static final class FileState {
        /** Disk fingerprint of the last known on-disk state (null = file did not exist). */
        String diskHash;
        /** Fingerprint of the last content written or registered as baseline. */
        String contentHash;
        /** Reason the file is write-locked, or null when saving is allowed. */
        String lockReason;
        /** Last blocked desired-content fingerprint that was warn-logged (to stay quiet on repeats). */
        String lastBlockedHash;
    }

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");
    private static final DateTimeFormatter CORRUPT_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final String UNREADABLE = "<unreadable>";

    private final Path backupDir;
    private final Map<Path, FileState> states = new HashMap<>();
    private BlockedWriteListener blockedListener;

    CitizenFileStore(Path backupDir) {
        this.backupDir = backupDir;
    }

    /**
     * Pure save decision (testable without a filesystem): unchanged content is a no-op, a
     * locked file blocks, and an on-disk change the store does not know about blocks - in
     * both blocked cases nothing is written and the file on disk is preserved.
     */
    static Decision decide(boolean locked, String baselineHash, String newHash,
                           String knownDiskHash, String currentDiskHash) {
        // Checked first: content that matches the baseline returns UNCHANGED even when the file is
        // locked or changed on disk, so a no-op save never warns.
        if (newHash.equals(baselineHash)) {
            return Decision.UNCHANGED;
        }
        if (locked) {
            return Decision.BLOCKED_LOCKED;
        }
        // Null on both sides means the file is still absent and counts as equal. A file deleted
        // since it was read (known hash, current null) blocks. An unreadable file yields
        // "<unreadable>", which never equals a digest, so it blocks too.
        if (!Objects.equals(knownDiskHash, currentDiskHash)) {
            return Decision.BLOCKED_CHANGED_ON_DISK;
        }
        return Decision.WRITE;
    }

    /** Register the listener informed about blocked saves. */
    synchronized void setBlockedWriteListener(BlockedWriteListener listener) {
        this.blockedListener = listener;
    }

    /** Forget all tracked files (lock state and baselines). */
    synchronized void reset() {
        states.clear();
    }

    /**
     * Read a file, track its fingerprint and clear its lock. Returns null when the file does
     * not exist.
     *
     * @throws IOException when the file exists but cannot be read
     */
    synchronized byte[] read(Path file) throws IOException {
        FileState st = state(file);
        // The lock is cleared before the existence check, so reading a missing file also unlocks
        // it.
        st.lockReason = null;
        if (!Files.exists(file)) {
            st.diskHash = null;
            return null;
        }
        byte[] raw = Files.readAllBytes(file);
        st.diskHash = hash(raw);
        return raw;
    }

    /**
     * Write-protect a file (later writes are blocked, the file stays untouched until it is read
     * again) and keep a snapshot of the broken version: if the on-disk content is the same
     * broken file as last time, its existing copy is reused instead of adding one timestamped
     * copy per attempt.
     */
    synchronized void lock(Path file, String reason) {
        FileState st = state(file);
        st.lockReason = reason;
        // Records the current fingerprint only when none is known. A hash from an earlier
        // successful read is kept.
        if (st.diskHash == null && Files.exists(file)) {
            st.diskHash = currentDiskHash(file);
        }
        Path copy = copyCorrupt(file);
        severe(file.getFileName() + " could not be loaded (" + reason + "). The file is kept unchanged"
                + (copy != null ? " (copy: " + copy.getFileName() + ")" : "")
                + " and nothing is written to it until it loads again."
                + " NPCs from this file are not active (on a reload they keep their last loaded state)."
                + " Fix the file and run /kscitizen reload.");
    }

    /**
     * Preserve a file whose loaded content was partially rejected: the broken original is
     * copied aside, but saving is NOT locked. The rebuilt file will overwrite the original;
     * the copy is the way back.
     */
    synchronized void preserveCorrupt(Path file, String reason) {
        Path copy = copyCorrupt(file);
        severe(file.getFileName() + " could not be loaded (" + reason + ")"
                + (copy != null ? "; copy kept as " + copy.getFileName() : "")
                + ". It is rebuilt from the loaded NPCs.");
    }

    /**
     * Register the content currently considered an acceptable on-disk state (after a load or a
     * rebuild). Writes whose content matches it skip the file entirely.
     */
    synchronized void setBaseline(Path file, String content) {
        // A null content clears the baseline, so the next write is never treated as UNCHANGED.
        state(file).contentHash = content != null ? hash(content) : null;
    }

    synchronized boolean isLocked(Path file) {
        FileState st = states.get(key(file));
        return st != null && st.lockReason != null;
    }

    synchronized boolean anyLocked() {
        for (FileState st : states.values()) {
            if (st.lockReason != null) return true;
        }
        return false;
    }

    /** Names of all currently locked files (sorted) - for status output and warnings. */
    synchronized List<String> lockedFileNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<Path, FileState> e : states.entrySet()) {
            if (e.getValue().lockReason != null) {
                names.add(e.getKey().getFileName().toString());
            }
        }
        names.sort(null);
        return names;
    }

    /** The block reason when a write to this file would be refused, null when it may proceed. */
    synchronized String writeBlockReason(Path file) {
        // The same checks as decide() but without the UNCHANGED step, since no new content is
        // given. An untracked path has a known hash of null, so it is blocked whenever the file
        // exists on disk.
        FileState st = states.get(key(file));
        if (st != null && st.lockReason != null) {
            return lockedMessage(file);
        }
        String known = st != null ? st.diskHash : null;
        if (!Objects.equals(known, currentDiskHash(file))) {
            return changedMessage(file);
        }
        return null;
    }

    /**
     * Save a primary file after a model change. An existing file is backed up first, then the
     * content is written via a temp file and a move onto the target.
     */
    synchronized WriteResult write(Path file, String content) {
        FileState st = state(file);
        String newHash = hash(content);
        // The disk fingerprint is read inside the lock, so no other call of this store can change
        // the file between check and write. This costs one full file read per save.
        Decision decision = decide(st.lockReason != null, st.contentHash, newHash,
                st.diskHash, currentDiskHash(file));
        switch (decision) {
            case UNCHANGED -> { return WriteResult.UNCHANGED; }
            case BLOCKED_LOCKED -> {
                warnBlocked(file, st, newHash, lockedMessage(file));
                return WriteResult.BLOCKED_LOCKED;
            }
            case BLOCKED_CHANGED_ON_DISK -> {
                warnBlocked(file, st, newHash, changedMessage(file));
                return WriteResult.BLOCKED_CHANGED_ON_DISK;
            }
            default -> { }
        }
        try {
            // backup() logs and swallows its own errors, so a failed backup does not stop the
            // save.
            if (Files.exists(file)) backup(file);
            writeAtomic(file, content);
            // Both hashes become newHash because the written bytes are exactly content in UTF-8,
            // which is what hash(String) digests. Resetting lastBlockedHash lets a later block
            // warn again.
            st.diskHash = newHash;
            st.contentHash = newHash;
            st.lastBlockedHash = null;
            return WriteResult.WRITTEN;
        } catch (IOException e) {
            LOGGER.warning("Failed to save " + file.getFileName() + ": " + e.getMessage());
            return WriteResult.FAILED;
        }
    }

    /**
     * Save a derived file - written only when its own content changed, without lock, on-disk
     * change check or backup.
     */
    synchronized boolean writeDerived(Path file, String content) {
        FileState st = state(file);
        String newHash = hash(content);
        // There is no lock or disk check here. With no baseline (contentHash null) the first call
        // always writes.
        if (newHash.equals(st.contentHash)) return false;
        try {
            writeAtomic(file, content);
            st.contentHash = newHash;
            st.diskHash = newHash;
            return true;
        } catch (IOException e) {
            LOGGER.warning("Failed to save " + file.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    /** Timestamped backups of {@code fileName}, oldest first. */
    synchronized List<Path> listBackups(String fileName) {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(backupDir)) return result;
        String prefix = fileName + ".";
        try (Stream<Path> files = Files.list(backupDir)) {
            files.filter(p -> {
                String n = p.getFileName().toString();
                return n.startsWith(prefix) && n.endsWith(".bak");
            }).forEach(result::add);
        } catch (IOException e) {
            LOGGER.fine("Could not list citizen backups: " + e.getMessage());
        }
        // The stamp is fixed-width and zero-padded, so name order is time order within one file
        // name.
        result.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        return result;
    }

    private FileState state(Path file) {
        return states.computeIfAbsent(key(file), k -> new FileState());
    }

    private static Path key(Path file) {
        // Normalized absolute path, so "./data/a.json" and its absolute form share one state.
        // Symlinks are not resolved.
        return file.toAbsolutePath().normalize();
    }

    private void warnBlocked(Path file, FileState st, String newHash, String reason) {
        // Repeated blocked saves of the same content log and notify once. Different content warns
        // again.
        if (newHash.equals(st.lastBlockedHash)) return;
        st.lastBlockedHash = newHash;
        LOGGER.warning(reason);
        BlockedWriteListener listener = blockedListener;
        if (listener != null) {
            try {
                listener.onBlocked(file.getFileName().toString(), reason);
            } catch (Exception e) {
                LOGGER.fine("Blocked-write listener failed: " + e.getMessage());
            }
        }
    }

    private static String lockedMessage(Path file) {
        return file.getFileName() + " failed to load and is write-locked: in-game NPC changes for it"
                + " are NOT saved. Fix the file (see the server log) and run /kscitizen reload.";
    }

    private static String changedMessage(Path file) {
        return file.getFileName() + " was changed on disk since it was loaded: in-game NPC changes"
                + " for it are NOT saved, the file on disk is kept. Run /kscitizen reload to load the file.";
    }

    private static void severe(String message) {
        LOGGER.severe(message);
        // Also printed to stderr so it shows even when the logger is not routed to the console.
        System.err.println("[DrateRel Citizens] SEVERE: " + message);
    }

    /** Backup the existing on-disk file, then prune to the newest {@link #BACKUP_KEEP}. */
    private void backup(Path file) {
        try {
            Files.createDirectories(backupDir);
            String name = file.getFileName().toString();
            // Millisecond stamp. Two backups within the same millisecond replace each other.
            Path target = backupDir.resolve(name + "." + LocalDateTime.now().format(BACKUP_STAMP) + ".bak");
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            List<Path> backups = listBackups(name);
            // Deletes the oldest first. With 12 backups, i = 0 and 1 are removed and 10 remain.
            for (int i = 0; i < backups.size() - BACKUP_KEEP; i++) {
                Files.deleteIfExists(backups.get(i));
            }
        } catch (IOException e) {
            LOGGER.warning("Could not back up " + file.getFileName() + " before saving: " + e.getMessage());
        }
    }

    /** Whole-file write: temp file in the same directory, then move onto the target (atomic when supported). */
    static void writeAtomic(Path file, String content) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        // The temp file sits beside the target so the move stays on one filesystem. A leftover
        // .tmp from an earlier failed write is truncated and overwritten.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copy an unloadable file beside itself, returning the copy - unless an identical copy
     * already exists (then reuse it, broken files are copied once, not per attempt).
     */
    private static Path copyCorrupt(Path file) {
        if (!Files.exists(file)) return null;
        try {
            byte[] bytes = Files.readAllBytes(file);
            Path dir = file.toAbsolutePath().getParent();
            String prefix = file.getFileName() + ".corrupt-";
            try (Stream<Path> siblings = Files.list(dir)) {
                for (Path sibling : (Iterable<Path>) siblings::iterator) {
                    if (sibling.getFileName().toString().startsWith(prefix)
                            && Arrays.equals(Files.readAllBytes(sibling), bytes)) {
                        return sibling;
                    }
                }
            }
            // Second-precision stamp. Two different broken contents in the same second overwrite
            // one copy.
            Path copy = file.resolveSibling(prefix + LocalDateTime.now().format(CORRUPT_STAMP));
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            LOGGER.warning("Could not copy broken file " + file.getFileName() + ": " + e.getMessage());
            return null;
        }
    }

    private static String currentDiskHash(Path file) {
        if (!Files.exists(file)) return null;
        try {
            return hash(Files.readAllBytes(file));
        } catch (IOException e) {
            // The sentinel never matches a hex digest, so an unreadable file always counts as
            // changed on disk.
            return UNREADABLE;
        }
    }

    static String hash(String content) {
        return hash(content.getBytes(StandardCharsets.UTF_8));
    }

    static String hash(byte[] bytes) {
        try {
            // 64 lower-case hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
