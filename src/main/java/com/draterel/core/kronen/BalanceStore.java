package com.draterel.core.kronen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The balance file {@code balances.json}, plus a periodically refreshed {@code .bak}.
 *
 * <p>Each save also writes the last booking seq and a {@code savedAt} timestamp alongside the
 * accounts.
 */
final class BalanceStore {

    static final String FILE_NAME = "balances.json";

    /** At most one {@code .bak} refresh per interval (ten minutes). */
    static final long BACKUP_EVERY_MS = 10L * 60L * 1000L;

    /**
     * The contents of a balances file.
     *
     * @param accounts the balances, keyed by account id
     * @param seq      the last booking written to this file
     * @param savedAt  when this file was written (0 if the field is missing)
     */
    record Snapshot(long seq, long savedAt, Map<UUID, Account> accounts) {
        Snapshot {
            // The copy makes the snapshot immutable and throws on null keys or values. Its
            // iteration order is unspecified, so the file's account order is not kept.
            accounts = Map.copyOf(accounts);
        }

        static Snapshot empty() {
            return new Snapshot(0L, 0L, Map.of());
        }
    }

    /** A balances file exists but neither it nor its backup can be read. */
    static final class UnreadableException extends IOException {
        UnreadableException(final String message) {
            super(message);
        }
    }

    private final Path file;
    private final Path backup;
    private final Logger logger;

    /** 0 until the first backup of this process. */
    private long lastBackup;

    /** False until the main file was loaded or written successfully, so a broken file is never backed up. */
    private boolean fileIsGood;

    BalanceStore(final Path folder, final Logger logger) {
        this.file = folder.resolve(FILE_NAME);
        // The backup sits beside the main file as balances.json.bak.
        this.backup = folder.resolve(FILE_NAME + ".bak");
        this.logger = logger;
    }

    /** True if a balances file or its backup exists. */
    boolean exists() {
        return Files.exists(this.file) || Files.exists(this.backup);
    }

    /**
     * Reads the balances, falling back to the backup only if the main file is missing or
     * unreadable. After a fallback the backup is not refreshed until the main file has been
     * written fresh.
     */
    Snapshot load() throws IOException {
        if (!exists()) {
            return Snapshot.empty();
        }
        String problem = null;
        if (Files.exists(this.file)) {
            try {
                final Snapshot snapshot = parse(Files.readString(this.file, StandardCharsets.UTF_8));
                // Only a successful parse marks the file good, so only then may a later save copy
                // it over the backup.
                this.fileIsGood = true;
                return snapshot;
            } catch (IOException | RuntimeException e) {
                // If the main file is absent, problem stays null and appears as such in the
                // messages below.
                problem = e.getMessage();
            }
        }
        if (Files.exists(this.backup)) {
            try {
                final Snapshot fromBackup = parse(Files.readString(this.backup, StandardCharsets.UTF_8));
                this.logger.warning("[Kronen] " + this.file + " could not be read (" + problem
                        + "); using the backup " + this.backup.getFileName()
                        + " - bookings after it are restored from the journal");
                // fileIsGood stays false after a fallback. The next save therefore writes the main
                // file without first copying it over the backup, which is the only good copy left.
                setAsideBroken();
                return fromBackup;
            } catch (IOException | RuntimeException e) {
                // Both messages are kept so the exception says why each copy failed.
                problem = problem + " / backup: " + e.getMessage();
            }
        }
        throw new UnreadableException(this.file + " cannot be read: " + problem);
    }

    /**
     * Renames the broken file aside instead of deleting it. Best-effort: if the rename fails the
     * backup stays, and the warning says so.
     */
    private void setAsideBroken() {
        if (!Files.exists(this.file)) {
            return;
        }
        // The timestamp suffix keeps repeated failures from clashing. Files.move without
        // REPLACE_EXISTING fails on an existing target.
        final Path aside = this.file.resolveSibling(FILE_NAME + ".broken-" + System.currentTimeMillis());
        try {
            Files.move(this.file, aside);
            this.logger.warning("[Kronen] The unreadable balances file was moved to " + aside.getFileName());
        } catch (IOException e) {
            this.logger.warning("[Kronen] The unreadable balances file could not be moved aside ("
                    + e.getMessage() + "); the backup is kept as it is");
        }
    }

    /** Writes the balances atomically and refreshes the backup if the backup interval has passed. */
    synchronized void save(final long seq, final long now, final Collection<Account> accounts) throws IOException {
        final JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("seq", seq);
        root.addProperty("savedAt", now);

        final JsonObject list = new JsonObject();
        for (final Account a : accounts) {
            final JsonObject o = new JsonObject();
            o.addProperty("b", a.balance());
            // Null name and migration are left out, and parse reads a missing field back as null.
            if (a.name() != null) {
                o.addProperty("n", a.name());
            }
            o.addProperty("c", a.created());
            o.addProperty("s", a.lastSeen());
            o.addProperty("q", a.lastSeq());
            if (a.migration() != null) {
                o.addProperty("m", a.migration());
            }
            list.add(a.id().toString(), o);
        }
        root.add("accounts", list);

        // Back up what is on disk before overwriting it - but never a file not known to be good.
        if (this.fileIsGood && Files.exists(this.file) && now - this.lastBackup >= BACKUP_EVERY_MS) {
            Files.copy(this.file, this.backup, StandardCopyOption.REPLACE_EXISTING);
            this.lastBackup = now;
        }
        AtomicFiles.write(this.file, root.toString());
        // Set only after the write returned, so a failed write leaves the flag as it was.
        this.fileIsGood = true;
    }

    /** Parses a balances file, rejecting it whole if any balance is out of range. */
    static Snapshot parse(final String json) {
        final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        final Map<UUID, Account> accounts = new LinkedHashMap<>();
        // A missing accounts object yields no accounts, but seq and savedAt are still read.
        final JsonObject list = root.getAsJsonObject("accounts");
        if (list != null) {
            for (final Map.Entry<String, JsonElement> e : list.entrySet()) {
                final UUID id = UUID.fromString(e.getKey());
                final JsonObject o = e.getValue().getAsJsonObject();
                // "b" is required: a missing balance throws, which rejects the whole file like any
                // other parse error.
                final long balance = o.get("b").getAsLong();
                // One bad balance rejects the file whole, so load falls back to the backup instead
                // of keeping part of the data.
                if (balance < 0L || balance > Money.MAX) {
                    throw new IllegalStateException("balance out of range for " + id);
                }
                accounts.put(id, new Account(id, balance, string(o, "n"), number(o, "c"), number(o, "s"), number(o, "q"), string(o, "m")));
            }
        }
        return new Snapshot(number(root, "seq"), number(root, "savedAt"), accounts);
    }

    private static long number(final JsonObject o, final String key) {
        final JsonElement e = o.get(key);
        // Missing or JSON null reads as 0, so files without savedAt or seq still load.
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }

    private static String string(final JsonObject o, final String key) {
        final JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
