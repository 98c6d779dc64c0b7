package com.draterel.core.kronen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Who is allowed to book, decided by {@code carrier.lock}.
 *
 * <p>The lock is created as a link to a fully written file, which the filesystem grants to exactly one
 * caller. An existing lock is taken over only if its holder is stale: its process is gone, its pid
 * now belongs to another process, or - where the start time cannot be checked - its heartbeat is
 * too old.
 *
 * <p>The process table is injected, so the protocol can be tested without real processes.
 */
public final class CarrierLock {

    public static final String FILE_NAME = "carrier.lock";

    /** Allowed difference between the recorded and the observed start time of a holder's process. */
    public static final long START_TOLERANCE_MS = 5_000L;

    public static final long HEARTBEAT_MS = 60_000L;

    /** A holder whose heartbeat is older than this is stale, if its start time cannot be checked. */
    public static final long STALE_MS = 180_000L;

    /** Returned by {@link ProcessTable#startOf} when the start time is not known. */
    public static final long UNKNOWN_START = -1L;

    private final Path file;

    private final ProcessId self;

    private final ProcessTable processes;

    /**
     * Identity that survives a pid being reused: the pid plus the moment the process started.
     *
     * @param pid   the operating system's process id
     * @param start the moment this process started, in epoch millis
     */
    public record ProcessId(long pid, long start) {

        public static ProcessId current() {
            final ProcessHandle self = ProcessHandle.current();
            final long start = self.info().startInstant()
                    .map(Instant::toEpochMilli)
                    // Fall back to the runtime's own start time if the operating system does not report one.
                    .orElseGet(() -> ManagementFactory.getRuntimeMXBean().getStartTime());
            return new ProcessId(self.pid(), start);
        }
    }

    /** The two questions about other processes. Injectable so tests need no real ones. */
    @FunctionalInterface
    public interface ProcessTable {

        boolean alive(long pid);

        /** The moment a process started, or {@value CarrierLock#UNKNOWN_START} if not known. */
        default long startOf(final long pid) {
            return UNKNOWN_START;
        }
    }

    /**
     * The carrier as the lock file records it.
     *
     * @param carrier the carrier's name
     * @param since   when this holder took the lock
     * @param beat    when this holder last renewed the lock
     */
    public record Holder(
            String carrier,
            int priority,
            long pid,
            long start,
            long since,
            String kitVersion,
            long beat) {

        public Holder(
                final String carrier,
                final int priority,
                final long pid,
                final long start,
                final long since,
                final String kitVersion) {
            // Without an explicit heartbeat, beat equals since.
            this(carrier, priority, pid, start, since, kitVersion, since);
        }
    }

    /**
     * What a claim came to.
     *
     * @param won      this process holds the lock
     * @param other    the live holder that kept the lock, or {@code null}
     * @param replaced the stale holder that was taken over, or {@code null}
     * @param why      why the replaced holder was stale, or {@code null}
     */
    public record Claim(boolean won, Holder other, Holder replaced, String why) {

        public Claim(final boolean won, final Holder other) {
            this(won, other, null, null);
        }
    }

    public CarrierLock(final Path folder, final ProcessId self, final ProcessTable processes) {
        this.file = folder.resolve(FILE_NAME);
        this.self = self;
        this.processes = processes;
    }

    /** The production process table. */
    public static ProcessTable systemProcesses() {
        return new ProcessTable() {

            @Override
            public boolean alive(final long pid) {
                // An empty handle, meaning no such process, counts as not alive.
                return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
            }

            @Override
            public long startOf(final long pid) {
                return ProcessHandle.of(pid)
                        .flatMap(process -> process.info().startInstant())
                        .map(Instant::toEpochMilli)
                        .orElse(UNKNOWN_START);
            }
        };
    }

    /**
     * Tries to take the lock. The creation is atomic, therefore exactly one of any number of competing
     * servers wins.
     */
    public Claim claim(
            final String carrier,
            final int priority,
            final long now,
            final String kitVersion) throws IOException {
        Files.createDirectories(this.file.getParent());
        final Holder mine =
                new Holder(carrier, priority, this.self.pid(), this.self.start(), now, kitVersion, now);
        // The temp file is made in the lock's own directory because a hard link cannot cross
        // filesystems. The lock name appears only after the content is fully written, so a reader
        // never sees a partial lock.
        final Path pending = Files.createTempFile(this.file.getParent(), FILE_NAME, ".new");
        try {
            Files.writeString(
                    pending,
                    toJson(mine),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE);
            // createLink throws FileAlreadyExistsException if the lock exists. Any other
            // IOException, for example when links are unsupported, propagates, and the temp file
            // is still removed in finally.
            Files.createLink(this.file, pending);
            return new Claim(true, null);
        } catch (final FileAlreadyExistsException taken) {
            final Holder current = read();
            // An unreadable lock (null) is treated as free to take.
            final String stale = current == null ? null : staleReason(current, now);
            if (current != null && stale == null) {
                // A live holder keeps the lock unless it is this very process under the same name.
                final boolean sameProcess = current.pid() == this.self.pid() && current.start() == this.self.start();
                if (!sameProcess || !current.carrier().equals(carrier)) {
                    return new Claim(false, current);
                }
            }
            // Unreadable, stale or our own lock: overwrite it.
            AtomicFiles.write(this.file, toJson(mine));
            // replaced is set only when a stale holder was taken over, not for an unreadable or
            // own lock.
            return new Claim(true, null, stale != null ? current : null, stale);
        } finally {
            // The lock keeps its content after the temp name is deleted, because both names share
            // the same file.
            Files.deleteIfExists(pending);
        }
    }

    /**
     * Renews the lock. Returns {@code false} if the lock is missing, unreadable or no longer ours
     * under the given name.
     */
    public boolean beat(final String carrier, final long now) {
        final Holder current = read();
        if (current != null
                && current.carrier().equals(carrier)
                && current.pid() == this.self.pid()
                && current.start() == this.self.start()) {
            try {
                AtomicFiles.write(this.file, toJson(new Holder(
                        current.carrier(),
                        current.priority(),
                        current.pid(),
                        current.start(),
                        current.since(),
                        current.kitVersion(),
                        now)));
            } catch (final IOException kept) {
                // A failed write keeps the old heartbeat; the lock is still ours.
            }
            // Returns true even when the write failed: ownership was confirmed by the read above.
            return true;
        }
        return false;
    }

    /** Deletes the lock on orderly shutdown - but only if we are still the ones who hold it. */
    public void release(final String carrier) {
        // Deleting only our own lock keeps a stopping server from removing a successor's lock.
        final Holder current = read();
        if (current != null
                && current.carrier().equals(carrier)
                && current.pid() == this.self.pid()
                && current.start() == this.self.start()) {
            try {
                Files.deleteIfExists(this.file);
            } catch (final IOException kept) {
                // A failed deletion must not block a clean stop.
            }
        }
    }

    /** The current holder, or {@code null} if there is no lock file or it cannot be read. */
    public Holder read() {
        try {
            if (!Files.exists(this.file)) {
                return null;
            }
            final JsonObject o = JsonParser.parseString(Files.readString(this.file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Missing since reads as 0, missing beat falls back to since, and missing kit becomes
            // "?". A missing carrier, priority, pid or start throws and makes the lock unreadable.
            final long since = o.has("since") ? o.get("since").getAsLong() : 0L;
            return new Holder(
                    o.get("carrier").getAsString(),
                    o.get("priority").getAsInt(),
                    o.get("pid").getAsLong(),
                    o.get("start").getAsLong(),
                    since,
                    o.has("kit") ? o.get("kit").getAsString() : "?",
                    o.has("beat") ? o.get("beat").getAsLong() : since);
        } catch (final IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** Whether {@code holder} still counts as the carrier. */
    boolean isLive(final Holder holder, final long now) {
        return staleReason(holder, now) == null;
    }

    /** Why the holder no longer counts as a carrier, or {@code null} if it does. */
    String staleReason(final Holder holder, final long now) {
        // For our own pid only the start time decides; the alive check would be pointless. A
        // different start means the lock was left by an earlier process that had this pid.
        if (holder.pid() == this.self.pid()) {
            return holder.start() == this.self.start() ? null : "an earlier process with this pid";
        }
        if (!this.processes.alive(holder.pid())) {
            return "its process is gone";
        }
        // A known start time decides whether the pid still belongs to the holder's process.
        final long owner = this.processes.startOf(holder.pid());
        // A start of 0 or less skips the comparison and leaves the decision to the heartbeat.
        if (owner != UNKNOWN_START && holder.start() > 0L) {
            // With the 5000 ms tolerance, recorded start 1000 and observed 5900 is the same
            // process, while observed 7000 is another.
            return Math.abs(owner - holder.start()) <= START_TOLERANCE_MS
                    ? null
                    : "its pid now belongs to another process";
        }
        // Without a start time to compare, only the heartbeat can tell.
        final long last = Math.max(holder.beat(), holder.since());
        // Example: since 100000, beat 100000, now 400000 gives 300000 > 180000, so the holder is
        // stale ("no heartbeat for 5 min"; the minutes round down). STALE_MS is three HEARTBEAT_MS
        // intervals.
        return now - last <= STALE_MS ? null : "no heartbeat for " + (now - last) / 60_000L + " min";
    }

    private static String toJson(final Holder holder) {
        final JsonObject o = new JsonObject();
        o.addProperty("carrier", holder.carrier());
        o.addProperty("priority", holder.priority());
        o.addProperty("pid", holder.pid());
        o.addProperty("start", holder.start());
        o.addProperty("since", holder.since());
        o.addProperty("kit", holder.kitVersion());
        o.addProperty("beat", holder.beat());
        return o.toString();
    }
}
