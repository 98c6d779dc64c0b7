package com.draterel.core.kronen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The monthly journal of every {@link Booking}: one {@code journal/YYYY-MM.jsonl} per month,
 * one JSON line per state change of a booking.
 *
 * <p>Append-only: the PENDING line of a booking is written before the booking is applied. After a
 * crash the last line of a month file may be unfinished - {@link #read(long)} does not count an
 * incomplete line, and the writer cuts such a tail off before the next append. A failed write is
 * cut off again. A refused booking stays in doubt until its FAILED line is durable; every further
 * write first retries those FAILED lines and fails while they cannot be written.
 */
final class Journal implements AutoCloseable {

    static final String DIR = "journal";

    /** One parsed journal line; {@link #booking} is set for PENDING lines (the booking part). */
    record Line(JournalEntry.State state, long seq, long time, Booking booking, String note) {}

    /** The current state of one booking, as it results from all of its lines. */
    record Tracked(Booking booking, JournalEntry.State state) {}

    /**
     * Test seam: injects faults into the journal writes. The defaults do nothing.
     */
    interface Faults {

        /**
         * The number of bytes one write attempt may write ({@code -1} = everything): the rest is
         * cut off as if the disk had filled up or died in the middle of the line.
         */
        default int writeLimit(int length) {
            return -1;
        }

        /** Runs directly before an fsync; an exception stands in for an fsync that fails. */
        default void beforeSync() throws IOException {}
    }

    private static final byte NEWLINE = '\n';

    /**
     * The size of the read buffer and of one window of the backward scan for the last complete
     * line, so the scan's memory use does not depend on the size of the file.
     */
    private static final int TAIL_SCAN = 64 * 1024;

    private final Path dir;
    private final Logger logger;
    private final Object writeLock = new Object();
    private final Object syncLock = new Object();
    /** The open month file, or {@code null}. */
    private FileChannel file;
    private YearMonth fileMonth;
    /** The known end of the file, i.e. the length up to its last complete line (0 = empty). */
    private long end;
    /** Refused bookings whose FAILED line is not yet durable. */
    private final Map<Long, Doubt> doubts = new LinkedHashMap<>();
    /** Monotonically rising counter of all safely written bytes (all month files). */
    private volatile long written;
    /** Fence: bytes written up to here (counter) may have been lost by a failed write or fsync. */
    private volatile long failedUpTo;
    /** Durability watermark: an fsync has copied every safely written byte up to here to disk. */
    private final AtomicLong synced = new AtomicLong();
    private volatile Faults faults = new Faults() {};

    Journal(Path folder, Logger logger) {
        this.dir = folder.resolve(DIR);
        this.logger = logger;
    }

    void faults(Faults faults) { this.faults = faults; }

    /**
     * Appends a PENDING line for the booking and returns the byte counter at which the line
     * starts. Only then may the booking be applied.
     *
     * @throws IOException - if the line could not be written: the booking must then be refused
     */
    long pending(Booking booking) throws IOException {
        byte[] line = (toJson(booking).toString() + "\n").getBytes(StandardCharsets.UTF_8);
        return uninterrupted(() -> {
            synchronized (writeLock) {
                settleDoubtsLocked();
                // The counter after the write minus the line length is where the line starts: with
                // 1000 bytes written before and a 120-byte line, writeLocked returns 1120 and this
                // returns 1000.
                return writeLocked(month(booking.time()), line) - line.length;
            }
        });
    }

    /**
     * Settles a booking as applied and <i>directly durable</i>: the APPLIED line is fsynced on the
     * spot - sharing the fsync with its predecessors and any parallel applies.
     *
     * @param pendingAt the {@link #pending(Booking)} counter - if a failed write or failed fsync
     *                  happened after it, this booking's PENDING line cannot be relied on and the
     *                  call fails
     */
    void applied(long seq, long bookingTime, long pendingAt) throws IOException {
        long at = append(bookingTime, stateLine(JournalEntry.State.APPLIED, seq, bookingTime, null));
        // failedUpTo holds the counter at a failed write or fsync. A PENDING line starting below
        // it lies in bytes that may be lost. The APPLIED line has already been appended when this
        // throws.
        if (pendingAt < failedUpTo) {
            // No fsync would make the PENDING line safe any more
            throw new IOException("the PENDING line was written before a failed write or sync");
        }
        uninterrupted(() -> {
            // The counter after the APPLIED line also covers the earlier PENDING line, so one
            // fsync makes both durable.
            syncTo(at);
            return null;
        });
    }

    /**
     * Writes a FAILED line for the booking, durably. If it cannot be written now, it is retried
     * before every further write.
     */
    void failed(long seq, long bookingTime, String reason) throws IOException {
        uninterrupted(() -> {
            synchronized (writeLock) {
                // A repeated call for the same seq keeps the first reason; the doubt is removed
                // only once its FAILED line is fsynced.
                doubts.putIfAbsent(seq, new Doubt(seq, bookingTime, reason));
                settleDoubtsLocked();
            }
            return null;
        });
    }

    /** Appends a DONE line for each of the given bookings. */
    void done(Collection<Long> seqs, long at, String reason) throws IOException {
        if (seqs.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (long seq : seqs) {
            // Lines are joined with line feeds only; append adds the final one.
            if (!lines.isEmpty()) {
                lines.append('\n');
            }
            lines.append(stateLine(JournalEntry.State.DONE, seq, at, reason));
        }
        append(at, lines.toString());
    }

    /** The refused bookings whose FAILED line is not yet durable. */
    List<Long> inDoubt() {
        synchronized (writeLock) {
            // A copy taken under the lock, so callers never see the map change.
            return List.copyOf(doubts.keySet());
        }
    }

    /** Closes the journal - FAILED lines still owed are tried once more first. */
    @Override
    public void close() {
        try {
            uninterrupted(() -> {
                closeLocked();
                return null;
            });
        } catch (IOException e) {
            logger.fine("[Kronen] journal close: " + e.getMessage());
        }
    }

    private void closeLocked() {
        synchronized (writeLock) {
            if (!doubts.isEmpty()) {
                try {
                    settleDoubtsLocked();
                } catch (IOException e) {
                    // The refused booking has only its PENDING line: after a restart it may count.
                    // Logged loudly, never silent.
                    logger.severe("[Kronen] Booking(s) " + doubts.keySet() + " were refused, but their "
                                  + "FAILED line could not be written (" + e.getMessage() + "). If the server stops now "
                                  + "they may count after the restart - check these accounts in the protocol.");
                }
            }
            if (file != null) {
                try {
                    // Only the current month file needs an fsync here; fileFor already forced any
                    // earlier one before switching.
                    file.force(false);
                } catch (IOException e) {
                    logger.fine("[Kronen] journal sync at close: " + e.getMessage());
                }
            }
            closeFileLocked();
        }
    }

    // --- read access -------------------------------------------------------

    /** Reads the parsed lines of all journal files of months no older than {@code since}. */
    List<Line> read(long since) {
        List<Line> lines = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return lines;
        }
        YearMonth from = month(since);
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            // Zero-padded YYYY-MM names sort lexically in month order, so the files are read
            // oldest first.
            list.filter(p -> p.getFileName().toString().matches("\\d{4}-\\d{2}\\.jsonl"))
                .filter(p -> !YearMonth.parse(p.getFileName().toString().substring(0, 7)).isBefore(from))
                .sorted()
                .forEach(files::add);
        } catch (IOException e) {
            logger.warning("[Kronen] Could not list the journal: " + e.getMessage());
            return lines;
        }
        // A one-element array, because the lambda cannot assign a local counter.
        int[] skipped = {0};
        for (Path file : files) {
            try {
                boolean partial = readLines(file, raw -> {
                    Line line = parse(raw);
                    if (line == null) {
                        skipped[0]++;
                    } else {
                        lines.add(line);
                    }
                });
                if (partial) {
                    logger.fine("[Kronen] Skipped the unfinished last line of " + file.getFileName());
                }
            } catch (IOException e) {
                logger.warning("[Kronen] Could not read " + file + ": " + e.getMessage());
            }
        }
        if (skipped[0] > 0) {
            logger.warning("[Kronen] Skipped " + skipped[0] + " unreadable journal line(s) "
                           + "(torn by a crash or edited)");
        }
        return lines;
    }

    /**
     * Streams the <i>complete</i> lines of a journal file to {@code sink} (in file order).
     *
     * <p>Bytes and not characters accumulate: a line torn by a crash - possibly inside a multi-byte
     * character - does not throw for the entire file, the line is merely skipped as unreadable
     * ({@link #parse(String)} returns {@code null}). Returns whether the file ends with an
     * unfinished piece without a line feed.
     */
    static boolean readLines(Path file, Consumer<String> sink) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[TAIL_SCAN];
            ByteArrayOutputStream line = new ByteArrayOutputStream(512);
            int n;
            // read returns -1 at the end of the stream, and 0 only for an empty buffer, which this
            // one never is.
            while ((n = in.read(buffer)) > 0) {
                int from = 0;
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == NEWLINE) {
                        // Decoding waits for the whole line, so a multi-byte character split
                        // across two buffer reads still decodes correctly.
                        line.write(buffer, from, i - from);
                        String raw = line.toString(StandardCharsets.UTF_8);
                        line.reset();
                        if (!raw.isBlank()) {
                            sink.accept(raw);
                        }
                        from = i + 1;
                    }
                }
                // The bytes after the last line feed carry over into the next read.
                line.write(buffer, from, n - from);
            }
            // A whitespace-only tail does not count as an unfinished line.
            return line.size() > 0 && !line.toString(StandardCharsets.UTF_8).isBlank();
        }
    }

    /**
     * Rebuilds the state of every booking from its lines. The first PENDING line of a
     * {@code seq} counts, later ones for the same {@code seq} are ignored.
     */
    static Map<Long, Tracked> fold(List<Line> lines) {
        // Sorted by seq, so callers get bookings in sequence order.
        Map<Long, Tracked> bookings = new TreeMap<>();
        for (Line line : lines) {
            if (line.state() == JournalEntry.State.PENDING && line.booking() != null) {
                bookings.putIfAbsent(line.seq(), new Tracked(line.booking(), JournalEntry.State.PENDING));
                continue;
            }
            Tracked known = bookings.get(line.seq());
            // A state only moves forward; lines of unknown bookings are ignored
            if (known != null && rank(line.state()) > rank(known.state())) {
                bookings.put(line.seq(), new Tracked(known.booking(), line.state()));
            }
        }
        return bookings;
    }

    /** Progress within one lifecycle: a later phase wins - APPLIED after PENDING, DONE/FAILED last. */
    private static int rank(JournalEntry.State state) {
        // No default branch: a new State constant fails to compile until it gets a rank here.
        return switch (state) {
            case PENDING -> 0;
            case APPLIED -> 1;
            case DONE -> 2;
            case FAILED -> 3;
        };
    }

    static YearMonth month(long time) {
        // The month comes from the booking's time in UTC, not from the write time or the host
        // zone, so a booking always lands in the same file.
        return YearMonth.from(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC));
    }

    // --- the writer --------------------------------------------------------

    /**
     * An action whose file I/O must not be broken by an interrupt of the calling thread: a
     * {@link java.nio.channels.FileChannel} closes itself when its thread is interrupted during I/O.
     * {@link #uninterrupted(Io)} clears the interrupt status for the duration of the action and
     * restores it afterwards.
     */
    @FunctionalInterface
    private interface Io<T> {
        T run() throws IOException;
    }

    private static <T> T uninterrupted(Io<T> body) throws IOException {
        // Thread.interrupted() reads and clears the flag, so the channel is not closed by an
        // interrupt during the body.
        boolean wasInterrupted = Thread.interrupted();
        try {
            return body.run();
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Appends one or more lines under the write lock and returns the byte counter after them. */
    private long append(long bookingTime, String lines) throws IOException {
        byte[] bytes = (lines + "\n").getBytes(StandardCharsets.UTF_8);
        return uninterrupted(() -> {
            synchronized (writeLock) {
                settleDoubtsLocked();
                return writeLocked(month(bookingTime), bytes);
            }
        });
    }

    /**
     * Writes complete lines to the file of this month; returns the byte counter after them.
     * Truncates the file first if it holds an unfinished tail. On a failed write the
     * just-written bytes are cut off again.
     */
    private long writeLocked(YearMonth month, byte[] bytes) throws IOException {
        FileChannel f = fileFor(month);
        long at;
        try {
            // A size differing from the known end means a tail was left behind, for instance by a
            // crash or by another writer of the file.
            if (f.size() != end) {
                // The file differs from its known end: cut it back to its last complete line,
                // otherwise the tail would glue onto this line
                end = cutToLastLine(f, fileMonth);
            }
            at = end;
        } catch (IOException e) {
            // The state of the file is unknown now - drop it
            failedUpTo = written;
            closeFileLocked();
            throw e;
        }
        try {
            int limit = faults.writeLimit(bytes.length);
            // With a fault limit only the first bytes are written, which simulates a torn line.
            ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, limit < 0 ? bytes.length : Math.min(limit, bytes.length));
            long pos = at;
            while (buffer.hasRemaining()) {
                // Positional writes at the known end; write may take fewer bytes than remain,
                // hence the loop.
                pos += f.write(buffer, pos);
            }
            if (limit >= 0) {
                throw new IOException("write failed after " + limit + " bytes (test)");
            }
        } catch (IOException e) {
            // A failed write may have left bytes behind - cut them off; if that fails too,
            // the state of the file is unknown and it is dropped
            try {
                // Truncating to the start of this write removes any partial line, so the next
                // append starts on a clean line boundary.
                f.truncate(at);
                end = at;
            } catch (IOException te) {
                // written has not been advanced by the failed bytes, so the fence covers
                // everything that was safely written before.
                failedUpTo = written;
                closeFileLocked();
            }
            throw e;
        }
        // end and the counter advance only after the whole buffer is written; a failed write
        // leaves both unchanged.
        end = at + bytes.length;
        written += bytes.length;
        return written;
    }

    /**
     * Makes sure that every byte written up to {@code target} (counter) is fsynced. One fsync
     * covers everything written before it, so a caller whose bytes an earlier fsync already
     * covered finds the {@link #synced} watermark high enough and returns without I/O.
     */
    private void syncTo(long target) throws IOException {
        synchronized (syncLock) {
            // Equality is included: target is a counter after bytes, so bytes ending exactly at
            // the fence may be lost too.
            if (target <= failedUpTo) {
                // An earlier write or fsync already failed: these bytes can no longer be trusted
                throw new IOException("an earlier write or sync of the journal failed");
            }
            if (synced.get() >= target) {
                // An earlier fsync has already copied these bytes to the disk
                return;
            }
            FileChannel f;
            long upTo;
            // The file and counter are read together, so upTo only claims bytes that were in this
            // channel before the fsync starts.
            synchronized (writeLock) {
                f = file;
                upTo = written;
            }
            if (f == null) {
                // The file was closed after an error
                throw new IOException("the journal file was closed after an error");
            }
            // The fsync runs outside writeLock, so appends continue while it runs; syncLock lets
            // only one fsync run at a time. syncTo takes writeLock while holding syncLock, and
            // nothing in this class takes them in the other order.
            try {
                faults.beforeSync();
                f.force(false);
            } catch (IOException e) {
                synchronized (writeLock) {
                    // If the file was switched meanwhile, the switch forced the old file and
                    // raised synced. When that covers target and no fence covers it, these bytes
                    // are durable despite this failure.
                    if (file != f && synced.get() >= target && target > failedUpTo) {
                        // Another fsync made these bytes durable before this one failed
                        return;
                    }
                    failedUpTo = written;
                    if (file == f) {
                        // After a failed fsync the state of the file is unknown - drop it
                        closeFileLocked();
                    }
                }
                throw e;
            }
            // Raised with max, because fileFor and settleDoubtsLocked also raise synced, and the
            // watermark must never fall.
            synced.accumulateAndGet(upTo, Math::max);
        }
    }

    /**
     * Writes and fsyncs a FAILED line for every booking in {@link #doubts}, under the write lock.
     * Every write goes through here first. On an error all of them are retried next time.
     */
    private void settleDoubtsLocked() throws IOException {
        if (doubts.isEmpty()) {
            return;
        }
        // A copy, so the doubts are removed only after the fsync, and a failure leaves all of them
        // for the next retry.
        List<Doubt> open = new ArrayList<>(doubts.values());
        try {
            for (Doubt d : open) {
                writeLocked(month(d.time()),
                    (stateLine(JournalEntry.State.FAILED, d.seq(), d.time(), d.note()) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            FileChannel f = file;
            faults.beforeSync();
            if (f == null) {
                // The file was already dropped - the FAILED lines cannot be made durable
                throw new IOException("the journal file was closed after an error");
            }
            f.force(false);
            // This fsync covers every byte written so far, so parallel syncTo callers can return
            // without I/O.
            synced.accumulateAndGet(written, Math::max);
        } catch (IOException e) {
            // Any of the FAILED lines may be lost, so everything up to here is fenced off.
            failedUpTo = written;
            closeFileLocked();
            throw new IOException("booking(s) " + doubts.keySet() + " still in doubt: " + e.getMessage(), e);
        }
        for (Doubt d : open) {
            doubts.remove(d.seq());
        }
    }

    private record Doubt(long seq, long time, String note) {}

    private FileChannel fileFor(YearMonth month) throws IOException {
        if (file != null && file.isOpen() && month.equals(fileMonth)) {
            return file;
        }
        // Make the previous month file durable before switching
        if (file != null && file.isOpen()) {
            try {
                file.force(false);
                synced.accumulateAndGet(written, Math::max);
            } catch (IOException e) {
                failedUpTo = written;
                closeFileLocked();
                throw e;
            }
        }
        // A channel that closed itself lost any guarantee for its bytes, so they are fenced off.
        if (file != null && !file.isOpen()) {
            // Closed unexpectedly (e.g. after a thread interrupt): assume its state is lost
            failedUpTo = written;
        }
        closeFileLocked();
        Files.createDirectories(dir);
        // READ as well as WRITE - the tail scan reads the file
        FileChannel f = FileChannel.open(dir.resolve(month + ".jsonl"),
            StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            // On opening, end is set to the last complete line; any unfinished tail is cut before
            // the first append.
            end = cutToLastLine(f, month);
        } catch (IOException e) {
            // Do not leak the open channel
            f.close();
            throw e;
        }
        file = f;
        fileMonth = month;
        return f;
    }

    /**
     * Cuts an unfinished tail (piece without line feed) off the end of the file - from an earlier
     * failed write or a crash in the middle of a line.
     *
     * <p>The backward scan reads {@link #TAIL_SCAN}-byte windows from the end towards the
     * <i>last</i> line feed, so memory use is constant and the file is not read as a whole.
     */
    private long cutToLastLine(FileChannel f, YearMonth month) throws IOException {
        long length = f.size();
        if (length == 0) {
            return 0;
        }
        long keep = 0;
        // The cast is safe: the size is capped at TAIL_SCAN.
        ByteBuffer chunk = ByteBuffer.allocate((int) Math.min(TAIL_SCAN, length));
        long pos = length;
        scan:
        while (pos > 0) {
            // Windows run backwards from the end: a 150000-byte file is read as 65536 bytes at
            // 84464, 65536 at 18928, then 18928 at 0.
            int size = (int) Math.min(chunk.capacity(), pos);
            pos -= size;
            chunk.clear().limit(size);
            long at = pos;
            while (chunk.hasRemaining()) {
                int n = f.read(chunk, at);
                // End of file: the file shrank while it was being scanned.
                if (n < 0) {
                    break;
                }
                at += n;
            }
            // Only the bytes actually read are searched.
            for (int i = chunk.position() - 1; i >= 0; i--) {
                if (chunk.get(i) == NEWLINE) {
                    // Everything up to and including the line feed is kept.
                    keep = pos + i + 1;
                    break scan;
                }
            }
        }
        // Without any line feed keep stays 0, and the whole file is cut.
        if (keep < length) {
            f.truncate(keep);
            logger.warning("[Kronen] Cut an unfinished line of " + (length - keep)
                           + " byte(s) off the end of the journal " + month + ".jsonl "
                           + "(a crash or a failed write); it never counted");
        }
        return keep;
    }

    private void closeFileLocked() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                logger.fine("[Kronen] journal close: " + e.getMessage());
            }
            file = null;
            // With fileMonth cleared, the next fileFor opens the file again instead of reusing a
            // closed one.
            fileMonth = null;
        }
    }

    // --- JSON -------------------------------------------------------------

    private static String stateLine(JournalEntry.State state, long seq, long at, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("st", state.name());
        o.addProperty("seq", seq);
        o.addProperty("t", at);
        if (reason != null) {
            o.addProperty("note", reason);
        }
        return o.toString();
    }

    static JsonObject toJson(Booking b) {
        JsonObject o = new JsonObject();
        o.addProperty("st", JournalEntry.State.PENDING.name());
        o.addProperty("seq", b.seq());
        o.addProperty("t", b.time());
        o.addProperty("k", b.kind().name());
        o.addProperty("src", b.source());
        if (b.reason() != null) {
            o.addProperty("why", b.reason());
        }
        if (b.admin() != null) {
            o.addProperty("adm", b.admin());
        }
        if (b.flagged()) {
            o.addProperty("flag", true);
        }
        JsonArray legs = new JsonArray();
        for (Booking.Leg leg : b.legs()) {
            JsonObject l = new JsonObject();
            l.addProperty("a", leg.account().toString());
            if (leg.counter() != null) {
                l.addProperty("c", leg.counter().toString());
            }
            l.addProperty("d", leg.delta());
            l.addProperty("p", leg.before());
            l.addProperty("b", leg.after());
            if (leg.migration() != null) {
                l.addProperty("m", leg.migration());
            }
            if (leg.name() != null) {
                l.addProperty("n", leg.name());
            }
            // seen is written only when positive; parse reads a missing "s" as 0.
            if (leg.seen() > 0) {
                l.addProperty("s", leg.seen());
            }
            legs.add(l);
        }
        o.add("legs", legs);
        return o;
    }

    /** Parses one journal line; {@code null} when torn or unknown. */
    static Line parse(String raw) {
        try {
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            JournalEntry.State state = JournalEntry.State.valueOf(o.get("st").getAsString());
            long seq = o.get("seq").getAsLong();
            long time = o.get("t").getAsLong();
            String note = text(o, "note");
            if (state != JournalEntry.State.PENDING) {
                return new Line(state, seq, time, null, note);
            }
            List<Booking.Leg> legs = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("legs")) {
                JsonObject l = e.getAsJsonObject();
                String counter = text(l, "c");
                legs.add(new Booking.Leg(
                    UUID.fromString(l.get("a").getAsString()),
                    counter != null ? UUID.fromString(counter) : null,
                    l.get("d").getAsLong(),
                    l.get("p").getAsLong(),
                    l.get("b").getAsLong(),
                    text(l, "m"),
                    text(l, "n"),
                    l.has("s") ? l.get("s").getAsLong() : 0));
            }
            // A PENDING line without legs is treated like a torn line and counted as unreadable.
            if (legs.isEmpty()) {
                return null;
            }
            Booking booking = new Booking(seq, time,
                JournalEntry.Kind.valueOf(o.get("k").getAsString()),
                legs,
                text(o, "src"),
                text(o, "why"),
                text(o, "adm"),
                o.has("flag") && o.get("flag").getAsBoolean());
            return new Line(state, seq, time, booking, note);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An explicit JSON null reads the same as a missing key.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
