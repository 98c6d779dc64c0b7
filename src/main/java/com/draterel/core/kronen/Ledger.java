/*
 * Keeps every account balance in memory and changes balances only through numbered bookings. Each
 * booking is written to a journal as PENDING and then APPLIED, applied in memory, and marked DONE
 * once a flush has saved the balances file. Each booking method validates its input, takes the
 * per-account locks in sorted order through withLocks, draws the next number from seq and hands
 * the legs to write. write and flush share the commit mutex, which guards account updates, the
 * dirty flag and the list of bookings still waiting for their DONE line. open must run before any
 * booking: it loads the saved balances, replays the journal over them, settles half-done bookings
 * and rebuilds the recent history and the daily transfer limits.
 */
package com.draterel.core.kronen;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The economy core: account balances kept in memory, every booking written to
 * the journal before it is applied, and the balances saved to a file on flush.
 */
final class Ledger {

    /**
     * Cap on the entries kept per account in the recent index; index drops the oldest entry
     * whenever a deque grows past it.
     */
    static final int RECENT_PER_ACCOUNT = 20;

    /** How far back the recent index is filled on load: 30 days. */
    static final long RECENT_WINDOW_MS = 30L * 86_400_000L;

    /** Migration marker while the migration is not yet confirmed. */
    static final String MIGRATION_PENDING = "pending:";

    /** Migration marker once the migration is confirmed. */
    static final String MIGRATION_DONE = "done:";

    /** The transfer rules applied to one booking. */
    record Rules(boolean transfersEnabled, long maxPerTransfer, long maxPerDay, long reportThreshold) {
        /**
         * Transfers allowed and all limits zero; a zero report threshold means transfer never
         * flags a booking, because it flags only when the threshold is above zero.
         */
        static final Rules NONE = new Rules(true, 0L, 0L, 0L);
    }

    /** What crash recovery did. */
    record Recovery(int redone, int failed, int completed, List<UUID> migrationsUnconfirmed) {
    }

    private final Logger logger;
    private final LongSupplier clock;
    /**
     * The balances file and the journal both live in the folder given to the constructor; nothing
     * is read from them until open runs.
     */
    private final BalanceStore store;
    private final Journal journal;

    /**
     * Values are replaced with new Account objects from the with-methods and put back, so readers
     * get a whole account, never one being edited.
     */
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /**
     * One lock per account id, created on first use by withLocks and kept afterwards so every
     * later booking on that id uses the same lock.
     */
    private final Map<UUID, ReentrantLock> locks = new ConcurrentHashMap<>();
    /** Newest first, trimmed to RECENT_PER_ACCOUNT. */
    private final Map<UUID, Deque<JournalEntry>> recent = new ConcurrentHashMap<>();
    /**
     * Holds what each sender moved in the trailing day; filled by index, both at recovery and
     * after each live transfer.
     */
    private final TransferLimits limits = new TransferLimits();
    /** The highest sequence number either in the balances or in a journal line. */
    private final AtomicLong seq = new AtomicLong();
    /**
     * Guards the account updates in write and touch together with appliedNotDone and dirty, so a
     * flush snapshot never sees only one leg of a transfer.
     */
    private final Object commitMutex = new Object();
    /**
     * Keeps concurrent saves from interleaving. Lock order, always: flush lock
     * first, then the commit mutex; never the other way round.
     */
    private final Object flushLock = new Object();
    /** Applied bookings whose DONE line is not written yet. */
    private final List<Long> appliedNotDone = new ArrayList<>();
    /**
     * Plain field, read and written only while holding the commit mutex; true means the account
     * map has changes the balances file lacks.
     */
    private boolean dirty;

    /**
     * Hooks called on the booking commit path, for tests. Volatile so a test
     * thread's assignment is visible to the booking threads.
     */
    interface CrashPoints {
        /**
         * Called after the PENDING line is on disk and before the APPLIED line is written.
         */
        default void afterPending(long seq) {
        }

        /**
         * Called after the legs are applied in memory and before the booking is indexed.
         */
        default void afterApplied(long seq) {
        }
    }

    /**
     * Default hooks do nothing.
     */
    private volatile CrashPoints crashPoints = new CrashPoints() {
    };

    Ledger(Path folder, Logger logger, LongSupplier clock) {
        this.logger = logger;
        this.clock = clock;
        this.store = new BalanceStore(folder, logger);
        this.journal = new Journal(folder, logger);
    }

    /**
     * Replaces the commit-path hooks; takes effect for bookings that read the field after the
     * assignment.
     */
    void crashPoints(CrashPoints points) {
        this.crashPoints = points;
    }

    /**
     * Passes fault injection straight to the journal.
     */
    void journalFaults(Journal.Faults faults) {
        journal.faults(faults);
    }

    /** Bookings the journal holds in doubt. */
    List<Long> inDoubt() {
        return journal.inDoubt();
    }

    /** Loads the balances and repairs bookings held open by a crashed process. */
    Recovery open() throws IOException {
        // The snapshot's accounts come first; replay then only moves each account forward past the
        // booking number it already carries.
        BalanceStore.Snapshot snapshot = store.load();
        accounts.putAll(snapshot.accounts());

        long now = clock.getAsLong();
        // Read from a day before the last save, and far enough back to fill the history window.
        long replayFrom = snapshot.savedAt() == 0L ? 0L : snapshot.savedAt() - 86_400_000L;
        // Example: with savedAt at day 100 and now at day 101, replayFrom is day 99 and
        // historyFrom is day 71, so reading starts at day 71. With no save (savedAt 0), reading
        // starts at 0.
        long historyFrom = now - RECENT_WINDOW_MS;
        Map<Long, Journal.Tracked> bookings = Journal.fold(journal.read(Math.min(replayFrom, historyFrom)));

        // Starts from the highest number the file knows, both its own seq and each account's last
        // booking, so new bookings never reuse a number.
        long maxSeq = snapshot.seq();
        for (Account a : accounts.values()) {
            maxSeq = Math.max(maxSeq, a.lastSeq());
        }
        int redone = 0;
        int failed = 0;
        List<Long> toDone = new ArrayList<>();

        // Each folded entry is one booking with the latest state its journal lines reached.
        for (Journal.Tracked tracked : bookings.values()) {
            Booking b = tracked.booking();
            maxSeq = Math.max(maxSeq, b.seq());
            switch (tracked.state()) {
                // A booking with only a PENDING line never reached memory; it is closed as failed,
                // and its balances are left as saved.
                case PENDING -> {
                    // Never applied; recovery records the fact and books nothing.
                    journal.failed(b.seq(), now, "recovery: never applied");
                    failed++;
                }
                // Its APPLIED line was written, so the balances must reflect it; after the save
                // below it gets its DONE line.
                case APPLIED -> {
                    redone += replay(b) ? 1 : 0;
                    toDone.add(b.seq());
                }
                // Replayed as well, because the saved file can be older than a DONE booking read
                // from the day before the save; replay skips it when the account is already past
                // it.
                case DONE -> redone += replay(b) ? 1 : 0;
                // Any other state neither books nor counts as redone.
                default -> {
                }
            }
            // Only states that count enter the recent history; index also drops bookings older
            // than historyFrom.
            if (tracked.state().counts()) {
                index(b, tracked.state(), historyFrom, now);
            }
        }
        // Later bookings continue from the highest number seen in the file or the journal.
        seq.set(maxSeq);
        if (redone > 0 || !toDone.isEmpty()) {
            // Taken because flush reads appliedNotDone and dirty under the same mutex.
            synchronized (commitMutex) {
                appliedNotDone.addAll(toDone);
                dirty = true;
            }
            // Pin the recovered state before recording confirmations: if this
            // save fails after an in-memory replay, the next start redoes the
            // replay from the journal again (idempotent) and retries.
            if (!flush()) {
                // The caller gets no ledger to book on; the journal still holds what is needed to
                // retry on the next start.
                throw new IOException("the recovered balances could not be saved");
            }
        }
        // Accounts whose migration marker still starts with "pending:" had their balance burned by
        // migrateOut but were never confirmed.
        List<UUID> unconfirmed = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.migration() != null && a.migration().startsWith(MIGRATION_PENDING)) {
                unconfirmed.add(a.id());
            }
        }
        // completed counts the APPLIED bookings queued for their DONE line.
        return new Recovery(redone, failed, toDone.size(), unconfirmed);
    }

    /** Brings the balances up to a booking; idempotent. */
    private boolean replay(Booking b) {
        // Returns true when at least one leg changed an account; a booking already in the file
        // changes nothing.
        boolean changed = false;
        for (Booking.Leg leg : b.legs()) {
            // A leg for an account the file lacks starts from an empty account stamped with the
            // booking time.
            Account a = accounts.getOrDefault(leg.account(), Account.empty(leg.account(), b.time()));
            // Example: an account whose last booking is 40 takes booking 42 but skips booking 38,
            // so replaying twice gives the same balances.
            if (a.lastSeq() < b.seq()) {
                accounts.put(leg.account(), remembered(applyLeg(a, leg, b.seq()), leg, b));
                changed = true;
            }
        }
        return changed;
    }

    /** Remembers a name and a sign-in recorded by the booking on the account. */
    private static Account remembered(Account a, Booking.Leg leg, Booking b) {
        // The name changes only when the leg carries a non-blank name different from the stored
        // one.
        Account next = a;
        if (leg.name() != null && !leg.name().isBlank() && !leg.name().equals(next.name())) {
            next = next.withName(leg.name());
        }
        long seen = leg.seen();
        if (isStartBalance(b)) {
            // A start balance marks the account as seen at booking time.
            seen = Math.max(seen, b.time());
        }
        // lastSeen only moves forward here; an older sign-in time leaves the account as it was.
        return seen > next.lastSeen() ? next.withLastSeen(seen) : next;
    }

    /** Whether the booking is the start balance mint. */
    static boolean isStartBalance(Booking b) {
        // All three must match: a MINT from source "kronen" with reason "start-balance".
        return b.kind() == JournalEntry.Kind.MINT
                && "kronen".equals(b.source())
                && "start-balance".equals(b.reason());
    }

    /** Saves the balances and records which bookings are now in the file. */
    boolean flush() {
        // Lock order is flush lock, then commit mutex, so two flushes cannot save out of order.
        synchronized (flushLock) {
            List<Account> copy;
            List<Long> done;
            long maxSeq;
            // The copy and the pending DONE list are taken together under the mutex, so every
            // booking in done is already in copy.
            synchronized (commitMutex) {
                if (!dirty) {
                    return true;
                }
                copy = new ArrayList<>(accounts.values());
                done = new ArrayList<>(appliedNotDone);
                maxSeq = seq.get();
                appliedNotDone.clear();
                dirty = false;
            }
            // The file is written outside the commit mutex, so bookings continue while it is
            // saved; they set dirty again and wait for the next flush.
            long now = clock.getAsLong();
            try {
                store.save(maxSeq, now, copy);
            } catch (IOException e) {
                // On failure the DONE list goes back in front and dirty is set again, so the next
                // flush retries the same bookings first.
                synchronized (commitMutex) {
                    appliedNotDone.addAll(0, done);
                    dirty = true;
                }
                logger.log(Level.SEVERE, "[Kronen] Could not save the balances file (the journal still holds every booking): " + e.getMessage());
                return false;
            }
            try {
                // DONE lines follow the save, so a DONE line only names bookings the file already
                // holds.
                journal.done(done, now, null);
            } catch (IOException e) {
                // A lost DONE line leaves the booking APPLIED in the journal; the next open
                // replays it, finds it already in the file and queues it again.
                this.logger.warning("[Kronen] Could not write DONE lines (bookings stay valid): " + e.getMessage());
            }
            return true;
        }
    }

    void close() {
        // The flush result is not checked before the journal is closed.
        flush();
        journal.close();
    }

    // --- Reads --------------------------------------------------------------

    long balance(UUID id) {
        // A null id and an unknown account both read as zero.
        Account a = id == null ? null : accounts.get(id);
        return a != null ? a.balance() : 0L;
    }

    Account account(UUID id) {
        return id == null ? null : accounts.get(id);
    }

    List<Account> accounts() {
        // An unmodifiable copy; later bookings do not show up in it.
        return List.copyOf(accounts.values());
    }

    long totalSupply() {
        long total = 0L;
        for (Account a : accounts.values()) {
            try {
                // Summed with an exact add; any overflow of the running total returns
                // Long.MAX_VALUE instead of a wrapped value.
                total = Math.addExact(total, a.balance());
            } catch (ArithmeticException e) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    /** Newest bookings touching the player, from the in-memory index. */
    List<JournalEntry> recent(UUID id, int limit) {
        // Locks the same deque monitor index uses, so a read never sees a half-trimmed list; a
        // limit of zero or less returns an empty list.
        Deque<JournalEntry> list = recent.get(id);
        if (list == null) {
            return List.of();
        }
        List<JournalEntry> out = new ArrayList<>();
        synchronized (list) {
            for (JournalEntry e : list) {
                if (out.size() >= limit) {
                    break;
                }
                out.add(e);
            }
            return out;
        }
    }

    /** Legs of every committed booking since the given time. */
    List<JournalEntry> journalSince(long since) {
        // Reads from the journal on disk, not from the recent index, so it reaches past the 30-day
        // window and the 20-entry cap.
        List<JournalEntry> rows = new ArrayList<>();
        for (Journal.Tracked t : Journal.fold(journal.read(since)).values()) {
            // The time check drops bookings read from the journal that are older than since.
            if (t.state().counts() && t.booking().time() >= since) {
                rows.addAll(t.booking().rows(t.state()));
            }
        }
        return rows;
    }

    /** Sent in the trailing 24 hours. */
    long sentInLastDay(UUID sender) {
        // Reads the same limit state that transfer checks against.
        return limits.sentInLastDay(sender, clock.getAsLong());
    }

    // --- Identity and admin -------------------------------------------------

    /** Remembers the current name of an account; creates it when allowed. */
    boolean touch(UUID id, String name, long seen, boolean create) {
        // The whole check-and-put runs under the commit mutex, so it cannot interleave with write
        // applying legs to the same account.
        synchronized (commitMutex) {
            Account a = accounts.get(id);
            boolean created = false;
            if (a == null) {
                if (!create) {
                    // An unknown account stays absent when create is false.
                    return false;
                }
                a = Account.empty(id, clock.getAsLong());
                created = true;
            }
            Account next = a;
            if (name != null && !name.isBlank() && !name.equals(a.name())) {
                next = next.withName(name);
            }
            // Any positive seen time overwrites lastSeen, whether or not it is newer.
            if (seen > 0L) {
                next = next.withLastSeen(seen);
            }
            // Only a real change or a new account is stored and marks the ledger dirty.
            if (created || !next.equals(a)) {
                accounts.put(id, next);
                dirty = true;
            }
            // True only when this call created the account.
            return created;
        }
    }

    /** The sign-in time found by {@link #arrive} and whether this is a first arrival. */
    record Arrival(long previousSeen, boolean first) {
    }

    /**
     * Reads the previous sign-in and refreshes the account in one step under
     * the commit mutex.
     */
    Arrival arrive(UUID id, String name, long now, boolean create) {
        // touch takes the commit mutex again; Java monitors are reentrant, so the nested lock does
        // not block.
        synchronized (commitMutex) {
            Account a = accounts.get(id);
            long previous = a != null ? a.lastSeen() : 0L;
            boolean exists = a != null || create;
            touch(id, name, now, create);
            // Example: a new account with create true has previous 0 and counts as first; an
            // existing account that has never been seen also counts as first.
            return new Arrival(previous, exists && previous == 0L);
        }
    }

    // --- Bookings ------------------------------------------------------------

    BookingResult mint(UUID id, long amount, String source, String reason) {
        // Credit: single adds the amount.
        return single(JournalEntry.Kind.MINT, id, amount, true, source, reason, null);
    }

    BookingResult burn(UUID id, long amount, String source, String reason) {
        // Debit: single subtracts the amount and refuses when the balance would fall below zero.
        return single(JournalEntry.Kind.BURN, id, amount, false, source, reason, null);
    }

    BookingResult adminGive(UUID id, long amount, String admin, String reason) {
        // Admin bookings need both a non-blank admin and a non-blank reason.
        if (blank(admin) || blank(reason)) {
            return BookingResult.refused(BookingResult.Outcome.REASON_REQUIRED, balance(id));
        }
        return single(JournalEntry.Kind.ADMIN_GIVE, id, amount, true, "kronen", reason, admin);
    }

    /** Takes up to the amount; never goes below zero, the taken amount is booked. */
    BookingResult adminTake(UUID id, long amount, String admin, String reason) {
        if (blank(admin) || blank(reason)) {
            return BookingResult.refused(BookingResult.Outcome.REASON_REQUIRED, balance(id));
        }
        if (!validAmount(amount)) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, balance(id));
        }
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            // Example: with balance 30 and amount 50, taken is 30 and the account ends at 0; with
            // balance 0 the take is refused as INSUFFICIENT.
            long taken = Math.min(amount, a.balance());
            if (taken <= 0L) {
                return BookingResult.refused(BookingResult.Outcome.INSUFFICIENT, a.balance());
            }
            long s = seq.incrementAndGet();
            return write(s, JournalEntry.Kind.ADMIN_TAKE,
                    List.of(new Booking.Leg(id, null, -taken, a.balance(), a.balance() - taken, null)),
                    "kronen", reason, admin, false);
        });
    }

    /** Sets the balance to an absolute value; ADMIN_SET booking, never MINT or BURN. */
    BookingResult adminSet(UUID id, long newBalance, String admin, String reason) {
        if (blank(admin) || blank(reason)) {
            return BookingResult.refused(BookingResult.Outcome.REASON_REQUIRED, balance(id));
        }
        // Range 0 to Money.MAX; zero is allowed here, unlike for amounts.
        if (newBalance < 0L || newBalance > Money.MAX) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, balance(id));
        }
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            long s = seq.incrementAndGet();
            return write(s, JournalEntry.Kind.ADMIN_SET,
                    List.of(new Booking.Leg(id, null, newBalance - a.balance(), a.balance(), newBalance, null)),
                    "kronen", reason, admin, false);
        });
    }

    /** Moves an account to a target value; booked as MINT or BURN per direction. */
    BookingResult setTo(UUID id, long target, String source, String reason) {
        // Checked before any lock, so a refusal costs no lock and no booking number.
        if (id == null || target < 0L || target > Money.MAX) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, balance(id));
        }
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            long delta = target - a.balance();
            if (delta == 0L) {
                // No booking and no number are used when the balance is already at the target.
                return BookingResult.nothingToBook(a.balance());
            }
            long s = seq.incrementAndGet();
            return write(s, delta > 0L ? JournalEntry.Kind.MINT : JournalEntry.Kind.BURN,
                    List.of(new Booking.Leg(id, null, delta, a.balance(), target, null)),
                    source, reason, null, false);
        });
    }

    BookingResult transfer(UUID from, UUID to, long amount, String source, String reason, Rules rules) {
        // Cheap checks run before the locks; the balance and limit checks below run under them.
        if (from == null || to == null) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, 0L);
        }
        if (from.equals(to)) {
            return BookingResult.refused(BookingResult.Outcome.SAME_ACCOUNT, balance(from));
        }
        if (!validAmount(amount)) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, balance(from));
        }
        if (!rules.transfersEnabled()) {
            return BookingResult.refused(BookingResult.Outcome.TRANSFERS_OFF, balance(from));
        }
        // Both accounts are locked, and write, with its limit record, runs inside this body, so a
        // second transfer from the same sender waits and then sees the first one's amount in
        // sentToday.
        return withLocks(List.of(from, to), () -> {
            Account sender = accountOrEmpty(from);
            Account recipient = accountOrEmpty(to);
            long sentToday = limits.sentInLastDay(from, clock.getAsLong());
            BookingResult.Outcome limit = TransferLimits.check(amount,
                    rules.maxPerTransfer(), rules.maxPerDay(), sentToday);
            if (limit == BookingResult.Outcome.LIMIT_PER_DAY) {
                // Example: maxPerDay 1000 and sentToday 800 report 200 still allowed; sentToday
                // 1200 reports 0.
                return BookingResult.limitReached(sender.balance(),
                        Math.max(0L, rules.maxPerDay() - sentToday));
            }
            if (limit != null) {
                return BookingResult.refused(limit, sender.balance());
            }
            if (sender.balance() < amount) {
                return BookingResult.refused(BookingResult.Outcome.INSUFFICIENT, sender.balance());
            }
            // A negative result is treated as going past the balance limit, and the transfer is
            // refused.
            long received = Money.addWithinLimit(recipient.balance(), amount);
            if (received < 0L) {
                return BookingResult.refused(BookingResult.Outcome.BALANCE_LIMIT, sender.balance());
            }
            // Example: threshold 500 flags a transfer of exactly 500; a threshold of 0 flags
            // nothing.
            boolean flagged = rules.reportThreshold() > 0L && amount >= rules.reportThreshold();
            long s = seq.incrementAndGet();
            // The sender leg comes first: write reports the first leg's after as the first balance
            // and the second leg's as the second.
            return write(s, JournalEntry.Kind.TRANSFER,
                    List.of(
                            new Booking.Leg(from, to, -amount, sender.balance(), sender.balance() - amount, null),
                            new Booking.Leg(to, from, amount, recipient.balance(), received, null)),
                    source, reason, null, flagged);
        });
    }

    /**
     * Step one of a migration: burns the whole balance and sets the
     * "pending:" marker.
     */
    BookingResult migrateOut(UUID id, String note) {
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            // An account already marked migrated cannot be migrated again.
            if (a.migrated()) {
                return BookingResult.refused(BookingResult.Outcome.ALREADY_MIGRATED, a.balance());
            }
            // Only a positive balance can be burned.
            if (a.balance() <= 0L) {
                return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, 0L);
            }
            long s = seq.incrementAndGet();
            // The marker carries the migration's own booking number: booking 57 sets "pending:57".
            return write(s, JournalEntry.Kind.MIGRATE,
                    List.of(new Booking.Leg(id, null, -a.balance(), a.balance(), 0L, MIGRATION_PENDING + s)),
                    "kronen", note, null, false);
        });
    }

    /**
     * Step two: replaces the "pending:" marker with "done:" and the id of the
     * migration booking.
     */
    BookingResult confirmMigration(UUID id, long booking) {
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            long s = seq.incrementAndGet();
            // A zero-delta leg: the balance stays as it is and only the marker becomes "done:"
            // plus the given booking number.
            return write(s, JournalEntry.Kind.MIGRATE,
                    List.of(new Booking.Leg(id, null, 0L, a.balance(), a.balance(),
                            MIGRATION_DONE + booking)),
                    "kronen", "confirmed", null, false);
        });
    }

    /**
     * Rollback of a migration: re-credits the burned amount and clears the
     * migration marker.
     */
    BookingResult undoMigration(UUID id, long amount, String note) {
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            // The credit is refused if it would pass the balance limit.
            long back = Money.addWithinLimit(a.balance(), amount);
            if (back < 0L) {
                return BookingResult.refused(BookingResult.Outcome.BALANCE_LIMIT, a.balance());
            }
            long s = seq.incrementAndGet();
            // The empty marker makes applyLeg clear the account's migration marker.
            return write(s, JournalEntry.Kind.MIGRATE,
                    List.of(new Booking.Leg(id, null, amount, a.balance(), back, "")),
                    "kronen", note, null, false);
        });
    }

    // --- Single-leg booking core ----------------------------------------------

    private BookingResult single(JournalEntry.Kind kind, UUID id, long amount, boolean in,
                                 String source, String reason, String admin) {
        // A null id gives a refusal with balance 0, because balance treats null as zero.
        if (id == null || !validAmount(amount)) {
            return BookingResult.refused(BookingResult.Outcome.INVALID_AMOUNT, balance(id));
        }
        long signedAmount = in ? amount : -amount;
        return withLocks(List.of(id), () -> {
            Account a = accountOrEmpty(id);
            long after = Money.addWithinLimit(a.balance(), signedAmount);
            // A negative after means a debit would go below zero or a credit past the limit; the
            // sign of signedAmount picks which outcome is reported.
            if (after < 0L) {
                return BookingResult.refused(
                        signedAmount < 0L ? BookingResult.Outcome.INSUFFICIENT : BookingResult.Outcome.BALANCE_LIMIT,
                        a.balance());
            }
            long s = seq.incrementAndGet();
            return write(s, kind,
                    List.of(new Booking.Leg(id, null, signedAmount, a.balance(), after, null)),
                    source, reason, admin, false);
        });
    }

    private BookingResult write(long s, JournalEntry.Kind kind, List<Booking.Leg> legs,
                                String source, String reason, String admin, boolean flagged) {
        // One clock reading serves as the booking time, the journal times and the index time.
        long t = clock.getAsLong();
        List<Booking.Leg> described = new ArrayList<>(legs.size());
        for (Booking.Leg leg : legs) {
            // Each leg is described with the account as stored now, which is null for an account
            // that does not exist yet.
            described.add(leg.describing(accounts.get(leg.account())));
        }
        Booking b = new Booking(s, t, kind, described, source == null ? "unknown" : source,
                emptyToNull(reason), admin, flagged);

        // Refusals report the first leg's balance before the booking, since memory stays
        // unchanged.
        long firstBefore = legs.get(0).before();
        long pendingAt;
        try {
            // The value returned for the PENDING line is handed to the APPLIED line.
            pendingAt = journal.pending(b);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "[Kronen] Booking " + s + " refused, the journal cannot be written: " + e.getMessage());
            return BookingResult.refused(BookingResult.Outcome.STORAGE_ERROR, firstBefore);
        }
        crashPoints.afterPending(s);

        // If the APPLIED line fails, memory is never touched and markFailed tries to close the
        // booking as failed.
        try {
            journal.applied(s, t, pendingAt);
        } catch (IOException e) {
            markFailed(s, t, e);
            return BookingResult.refused(BookingResult.Outcome.STORAGE_ERROR, firstBefore);
        }

        // All legs go in under one mutex hold, so a flush snapshot has either every leg of a
        // transfer or none.
        synchronized (commitMutex) {
            for (Booking.Leg leg : b.legs()) {
                Account current = accounts.get(leg.account());
                Account base = current != null ? current : Account.empty(leg.account(), t);
                accounts.put(leg.account(), applyLeg(base, leg, s));
            }
            // Queued for a DONE line, which flush writes only after a successful save.
            appliedNotDone.add(s);
            dirty = true;
        }
        crashPoints.afterApplied(s);
        // historyFrom 0 means a live booking is always indexed.
        index(b, JournalEntry.State.APPLIED, 0L, t);
        // Example: 25 sent from 100 to an account holding 10 gives first balance 75, second 35 and
        // amount 25.
        return new BookingResult(BookingResult.Outcome.OK, s, legs.get(0).after(),
                legs.size() > 1 ? legs.get(1).after() : 0L, 0L, Math.abs(legs.get(0).delta()));
    }

    private void markFailed(long s, long t, IOException cause) {
        try {
            // Closes the booking with a FAILED line so recovery does not treat it as applied.
            journal.failed(s, t, "applied line not confirmed");
            logger.log(Level.SEVERE, "[Kronen] Booking " + s + " refused, the journal could not confirm it: " + cause.getMessage());
        } catch (IOException e) {
            // Neither confirmed nor failed: the booking stays in doubt.
            logger.log(Level.SEVERE, "[Kronen] Booking " + s + " refused, the journal could not confirm it ("
                    + cause.getMessage() + ") and its FAILED line waits for the disk (" + e.getMessage()
                    + "); no other booking is accepted until it is written");
        }
    }

    /** Applies one leg, carrying the migration marker; an empty marker clears it. */
    private static Account applyLeg(Account base, Booking.Leg leg, long s) {
        // The account takes the leg's after value and the booking number as its last sequence,
        // which replay compares against.
        Account next = base.withBalance(leg.after(), s);
        // A null marker leaves the migration marker as it is; an empty marker clears it; any other
        // value replaces it.
        if (leg.migration() != null) {
            next = next.withMigration(leg.migration().isEmpty() ? null : leg.migration());
        }
        return next;
    }

    /**
     * Files a booking in the recent index and, for transfers of the last day,
     * in the limit state.
     */
    private void index(Booking b, JournalEntry.State state, long historyFrom, long now) {
        // Recovery passes the start of the 30-day window; live bookings pass 0.
        if (b.time() < historyFrom) {
            return;
        }
        for (JournalEntry row : b.rows(state)) {
            Deque<JournalEntry> list = recent.computeIfAbsent(row.account(), k -> new ArrayDeque<>());
            synchronized (list) {
                list.addFirst(row);
                // Newest entries go first, so trimming from the end drops the oldest.
                while (list.size() > RECENT_PER_ACCOUNT) {
                    list.pollLast();
                }
            }
        }
        // Only transfers within the trailing day feed the limits; the first leg is the sender's,
        // and its negative delta is turned back into the amount sent, so a delta of -25 records
        // 25.
        if (b.kind() == JournalEntry.Kind.TRANSFER && b.time() > now - TransferLimits.DAY_MS) {
            Booking.Leg out = b.legs().get(0);
            limits.record(out.account(), b.time(), -out.delta());
        }
    }

    private Account accountOrEmpty(UUID id) {
        Account a = accounts.get(id);
        // The empty account is not stored in the map; it only exists there once write puts a leg
        // for it.
        return a != null ? a : Account.empty(id, clock.getAsLong());
    }

    /**
     * Runs {@code body} with the account locks held in a deterministic order.
     */
    private <T> T withLocks(List<UUID> ids, Supplier<T> body) {
        // The TreeSet sorts the ids and drops duplicates, so two transfers A to B and B to A lock
        // in the same order and cannot deadlock.
        List<UUID> sorted = new ArrayList<>(new TreeSet<>(ids));
        List<ReentrantLock> held = new ArrayList<>(sorted.size());
        try {
            for (UUID id : sorted) {
                ReentrantLock lock = locks.computeIfAbsent(id, k -> new ReentrantLock());
                lock.lock();
                held.add(lock);
            }
            return body.get();
        } finally {
            Collections.reverse(held);
            held.forEach(ReentrantLock::unlock);
        }
    }

    private static boolean validAmount(long amount) {
        // Valid amounts run from 1 to Money.MAX; zero and negative amounts are refused.
        return amount > 0L && amount <= Money.MAX;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String emptyToNull(String s) {
        // Blank reasons are stored as null; others are stripped of surrounding whitespace.
        return s == null || s.isBlank() ? null : s.strip();
    }
}
