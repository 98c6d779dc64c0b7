package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.kronen.BookingResult.Outcome;
import com.draterel.core.kronen.JournalEntry.Kind;
import com.draterel.core.kronen.KronenStateMachine.Policy;
import com.draterel.core.kronen.KronenStateMachine.Status;
import com.draterel.core.kronen.Ledger.Arrival;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole Kronen currency for one carrier: the state machine around it, the ledger it steers, the provider.
 * Installs share one carrier lock, so one server has one Kronen ledger.
 *
 * <p><b>What happens when:</b>
 * {@link #setup()} reads the config and prepares lock and ledger, but <i>registers</i> nothing; a prepared
 * {@link KronenState#READY} is shown as off until {@link #start()} registers the provider and starts the saver;
 * {@link #boot()} then decides against the other economies. The own {@link Policy} stays <i>preliminary</i> until
 * the server has booted (the guard sits in {@link KronenStateMachine#atBoot}).
 *
 * <p>{@code now} always arrives from the host; this class calls {@link System#currentTimeMillis()} nowhere.
 */
public final class KronenKit {

    public static final String VERSION = "4";
    public static final String DATA_FOLDER_NAME = "draterel_kronen";
    public static final String CURRENCY_ID = "kronen";
    public static final String OWN_SOURCE = "kronen";
    public static final String PERM_BALANCE = "ks.kronen.user.balance";
    public static final String PERM_PAY = "ks.kronen.user.pay";
    public static final String PERM_ADMIN = "ks.kronen.admin";
    /**
     * The saver flushes every 5 seconds.
     */
    public static final long FLUSH_EVERY_MS = 5000L;
    public static final int MANY_SMALL_COUNT = 10;
    public static final int MANY_SMALL_SENDERS = 3;
    /**
     * The many-small window is 24 hours in milliseconds.
     */
    public static final long MANY_SMALL_WINDOW_MS = 86400000L;
    static final String REASON_START = "start-balance";

    private final KronenHost host;
    private final Logger logger;
    private final CarrierLock lock;
    private final KronenEconomyProvider provider;
    private final KronenCurrency currency;
    private final KronenTexts texts = new KronenTexts();
    private final KronenNotices notices;
    private final TransferThrottle throttle = new TransferThrottle();
    private final List<Consumer<Status>> listeners = new CopyOnWriteArrayList<>();
    private volatile KronenConfig config = KronenConfig.defaults();
    private volatile CurrencyNames names = new CurrencyNames(config.names());
    private volatile Status status;
    private volatile Status prepared;
    private volatile Ledger ledger;
    private volatile boolean lockHeld;
    private volatile boolean started;
    private volatile boolean booted;
    private volatile Ledger.CrashPoints crashPoints;
    private final KronenSaver saver;

    public KronenKit(KronenHost host) {
        this(host, CarrierLock.ProcessId.current(), CarrierLock.systemProcesses(), true);
    }

    /** Test seam: an own process id and process table, without toasts. */
    KronenKit(KronenHost host, CarrierLock.ProcessId self, CarrierLock.ProcessTable processes) {
        this(host, self, processes, false);
    }

    private KronenKit(KronenHost host, CarrierLock.ProcessId self, CarrierLock.ProcessTable processes,
                      boolean inGame) {
        this.host = host;
        this.logger = host.logger();
        this.lock = new CarrierLock(host.dataFolder(), self, processes);
        ClassLoader own = KronenKit.class.getClassLoader();
        this.provider = new KronenEconomyProvider(new KronenProviderBackend(this), own, logger);
        this.currency = new KronenCurrency(this, new CallerSource(own, host::pluginOf, host.carrierId()));
        // The test constructor passes inGame false, so notices run without toasts there.
        this.notices = new KronenNotices(this, host, inGame ? new KronenToasts(host) : null);
        this.status = KronenStateMachine.Status.initial(host.now());
        // The saver's beat check answers true while no lock is held, so it has nothing to renew;
        // with the lock held, the result of the carrier lock's heartbeat is passed back.
        this.saver = new KronenSaver(this::flushNow,
                () -> !lockHeld || lock.beat(host.carrierId(), host.now()),
                logger, String.valueOf(host.dataFolder()));
    }

    // == Lifecycle ===========================================================

    /**
     * Beat 1: config, lock, ledger. No registration -- the provider is registered by {@link #start()}.
     */
    public synchronized void setup() {
        loadConfig();
        prepare();
    }

    /**
     * Beat 2 (after a successful {@link #setup()}): registration and the saver.
     */
    public synchronized void start() {
        // This flag is set before goReady, which may return early. A later applyConfig that turns
        // the currency back on still knows start() has happened.
        started = true;
        goReady();
    }

    /** Beat 3: the server has booted -- the moment the decision is allowed to see the other economies. */
    public synchronized void boot() {
        // This flag is set first for the same reason: re-enabling after boot has to run the boot
        // decision again.
        booted = true;
        decideAtBoot();
    }

    /**
     * Sequence: notices, saver, ledger (with its last save), provider, lock. The saver beats the lock, so it has to
     * stop before the lock is released.
     */
    public synchronized void shutdown() {
        // Notices stop first, so none goes out while the data is being torn down.
        notices.shutdown();
        stopData();
        setStatus(new Status(KronenState.OFF, "shutdown", host.now()));
    }

    /**
     * Persist the switch and apply it. A config that could not be read refuses -- a save here would overwrite the
     * broken file.
     */
    public synchronized Status setEnabled(boolean on) throws IOException {
        // A save here would replace a file that could not be parsed, and the operator's settings
        // would be lost.
        if (config.unreadable()) {
            throw new IOException("config.json cannot be read; fix it by hand first");
        }
        KronenConfig next = config.withEnabled(on);
        next.save(host.dataFolder());
        applyConfig(next);
        return status;
    }

    /** Save the complete config and apply it. */
    public synchronized KronenConfig saveConfig(KronenConfig next) throws IOException {
        if (config.unreadable()) {
            throw new IOException("config.json cannot be read; fix it by hand first");
        }
        // The stored enabled flag always overrides the incoming one. Only setEnabled can switch
        // the currency on or off.
        KronenConfig kept = next.withEnabled(config.enabled()); // the enabled switch stays the dedicated switch
        kept.save(host.dataFolder());
        applyConfig(kept);
        return kept;
    }

    /** Pick up the file from the disk and apply it exactly like {@link #saveConfig}. */
    public synchronized Status reloadConfig() {
        applyConfig(KronenConfig.load(host.dataFolder(), logger));
        return status;
    }

    private void applyConfig(KronenConfig next) {
        config = next;
        names = new CurrencyNames(next.names());
        // Only an OFF to enabled change, or the reverse, does anything here. On enabling, the
        // lifecycle beats are replayed in their order, but only the ones the host has already
        // passed.
        if (next.enabled() && status.state() == KronenState.OFF) {
            prepare();
            if (started) {
                goReady();
            }
            if (booted) {
                decideAtBoot();
            }
        } else if (!next.enabled() && status.state() != KronenState.OFF) {
            stopData();
            setStatus(new Status(KronenState.OFF, "disabled", host.now()));
        }
        // all other field changes (names, amounts, times) take effect on the next call -- the config is read live
    }

    // == Config ==============================================================

    private void loadConfig() {
        KronenConfig loaded = KronenConfig.load(host.dataFolder(), logger);
        // The untouched default is only removed when it was read fine and is disabled. An
        // unreadable file is never removed.
        if (!loaded.enabled() && !loaded.unreadable()) {
            // a disabled default the operator never touched is removed again
            KronenConfig.removeUntouchedDefault(host.dataFolder(), logger);
        }
        config = loaded;
        names = new CurrencyNames(loaded.names());
    }

    // == State ===============================================================

    private void prepare() {
        long now = host.now();
        String otherCarrier = null;
        boolean dataReadable = true;
        Policy policy = policy();

        // The lock is claimed only for an enabled config that could be read. Otherwise no lock is
        // taken and no ledger is opened, and atStart decides OFF from the flags.
        if (config.enabled() && !config.unreadable()) {
            try {
                CarrierLock.Claim claim = lock.claim(host.carrierId(), host.carrierPriority(), now, VERSION);
                if (claim.won()) {
                    lockHeld = true;
                    KronenSaver.logTakeover(logger, claim, now);
                    // The saver starts as soon as the lock is won, even if the ledger then fails
                    // to open. This keeps the heartbeat alive.
                    saver.start(); // the heartbeat runs as soon as the lock is held
                } else {
                    otherCarrier = claim.other().carrier();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "[Kronen] The data folder " + host.dataFolder()
                        + " cannot be written: " + e.getMessage());
                dataReadable = false; // no lock, no ledger: the currency stays off, but the server keeps running
            }

            // With a BLOCKED policy the lock may be held, but no ledger is opened.
            if (lockHeld && policy != Policy.BLOCKED) {
                dataReadable = openLedger();
            }
        }

        prepared = KronenStateMachine.atStart(config.enabled(), config.unreadable(), policy, otherCarrier,
                dataReadable, now);
        // READY still needs start(); until then the outside sees "off"
        Status visible = prepared.state() == KronenState.READY
                ? new Status(KronenState.OFF, "starting", now) : prepared;
        setStatus(visible);
        logState(prepared);
    }

    private boolean openLedger() {
        Ledger opened = new Ledger(host.dataFolder(), logger, host::now);
        // Crash points are set before open(), so they are already in place while open() runs its
        // recovery.
        if (crashPoints != null) {
            opened.crashPoints(crashPoints);
        }
        try {
            Ledger.Recovery recovery = opened.open();
            // The recovery summary is logged only when recovery found something to report.
            if (recovery.redone() > 0 || recovery.failed() > 0 || recovery.completed() > 0) {
                logger.info("[Kronen] Journal recovery: " + recovery.redone() + " booking(s) redone, "
                        + recovery.failed() + " unfinished one(s) marked failed (no balance changed), "
                        + recovery.completed() + " completed");
            }
            if (!recovery.migrationsUnconfirmed().isEmpty()) {
                logger.warning("[Kronen] " + recovery.migrationsUnconfirmed().size()
                        + " account(s) were being moved to another economy when the server stopped; check them there: "
                        + recovery.migrationsUnconfirmed());
            }
            // The ledger field is assigned only after open() succeeded. A failed open leaves it
            // null, so no booking can reach a half-loaded ledger.
            ledger = opened;
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "[Kronen] Balances cannot be loaded (" + e.getMessage()
                    + "). The currency stays off; nothing was overwritten.");
            return false;
        }
    }

    private void goReady() {
        // The provider is registered only when prepare decided READY and a ledger exists.
        if (prepared == null || prepared.state() != KronenState.READY || ledger == null) {
            return;
        }
        // This guard makes a second call a no-op: once READY or ACTIVE, the provider is not
        // registered again.
        if (status.state() == KronenState.READY || status.state() == KronenState.ACTIVE) {
            return;
        }
        setStatus(new Status(KronenState.READY, "starting", host.now()));
        provider.register();
        saver.start();
    }

    private void decideAtBoot() {
        // The boot decision runs from READY only. OFF, STEPPED_BACK and RESTING are left as they
        // are.
        if (status.state() != KronenState.READY) {
            return; // anything but READY stays what it is
        }
        String other = host.otherEconomy();
        // the host names no other economy: ask the provider side
        if (other == null) {
            other = provider.otherEnabledProvider();
        }

        Status next = KronenStateMachine.atBoot(status, policy(), other, host.now());
        setStatus(next);
        // The provider is registered only if it is not already registered, which guards against a
        // second registration.
        if (next.state() == KronenState.ACTIVE && !provider.registered()) {
            provider.register();
        }
        logState(next);
    }

    private void stopData() {
        // The saver beats the lock, so it must stop before the release below. Otherwise a late
        // beat could renew a lock this kit has already given up.
        saver.stop(); // no more beats before the lock is released
        Ledger live = ledger;
        // The field is cleared before close, so callers that read the field from now on see no
        // ledger. A caller that already holds the old reference keeps using it until it returns.
        ledger = null;
        if (live != null) {
            live.close();
        }
        provider.unregister();
        if (lockHeld) {
            lock.release(host.carrierId());
            lockHeld = false;
        }
        // Clearing the prepared state means a later goReady does nothing until prepare has run
        // again, so a disabled kit cannot re-register by itself.
        prepared = null;
    }

    /**
     * Synchronous save of the ledger; {@code true} when there is nothing to save or the save worked. Not
     * synchronized, so it also gets through while {@link #migrate} holds the kit.
     */
    public boolean flushNow() {
        // The field is read once because shutdown may null it during the flush. This method is not
        // synchronized, so the saver can still flush while migrate holds the kit.
        Ledger live = ledger; // read once: shutdown may pull it to null during the flush
        return live == null || live.flush();
    }

    private void setStatus(Status next) {
        status = next;
        // The listener list is copy-on-write, so a listener may be added while this loop runs. One
        // failing listener is logged, and the others are still called.
        for (Consumer<Status> listener : listeners) {
            try {
                listener.accept(next);
            } catch (RuntimeException e) {
                logger.warning("[Kronen] State listener failed: " + e);
            }
        }
    }

    private void logState(Status snapshot) {
        String text = switch (snapshot.state()) {
            case OFF -> "off (" + snapshot.reason() + ")";
            case READY -> "ready (decided when the server has booted)";
            case ACTIVE -> "active (" + snapshot.reason() + ")";
            case STEPPED_BACK -> "stepped back: the server uses " + snapshot.reason() + "; balances are kept";
            case RESTING -> "resting: " + snapshot.reason() + " carries the currency";
        };
        logger.info("[Kronen] " + host.carrierId() + " kit " + VERSION + ": " + text);
    }

    // == Facade ==============================================================

    /**
     * The config's force switch raises the host's policy to {@link Policy#FORCE}, unless the host is
     * {@link Policy#BLOCKED}.
     */
    public Policy policy() {
        Policy own = host.policy();
        // BLOCKED from the host always wins over the config's force switch.
        return own != Policy.BLOCKED && config.force() ? Policy.FORCE : own;
    }

    public Status status() {
        return status;
    }

    public KronenConfig config() {
        return config;
    }

    public KronenHost host() {
        return host;
    }

    public KronenCurrency currency() {
        return currency;
    }

    public KronenEconomyProvider provider() {
        return provider;
    }

    public void onStateChange(Consumer<Status> listener) {
        listeners.add(listener);
    }

    /** Whether this kit answers {@code /kronen} and the admin command -- false only while resting. */
    public boolean ownsCommands() {
        return status.state() != KronenState.RESTING;
    }

    /** The commands for the host to register. */
    public AbstractCommand createCommand() {
        return new KronenCommand(this);
    }

    public AbstractCommand createAdminCommand() {
        return new KronenAdminCommand(this);
    }

    /** Open the admin UI for the player. */
    public boolean openAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        return KronenAdminPage.open(this, player, playerRef, ref, store);
    }

    public void openAdmin(PlayerRef playerRef) {
        KronenAdminPage.open(this, playerRef);
    }

    /** Test seam: passed on to the ledger for crash points. */
    void crashPoints(Ledger.CrashPoints points) {
        crashPoints = points;
        Ledger live = ledger;
        if (live != null) {
            live.crashPoints(points);
        }
    }

    /** The raw ledger. Null while the data is not readable. */
    Ledger ledgerOrNull() {
        return ledger;
    }

    /** The ledger only in the states that may book, otherwise null. */
    Ledger bookable() {
        Ledger live = ledger;
        // Callers that may change balances go through this method. Read-only methods use the
        // ledger field directly and answer 0 or empty when it is null.
        return live != null && status.state().books() ? live : null;
    }

    // == Balances ============================================================

    public long balance(UUID player) {
        Ledger live = ledger;
        return live == null ? 0 : live.balance(player);
    }

    public Account account(UUID player) {
        Ledger live = ledger;
        return live == null ? null : live.account(player);
    }

    public List<Account> accounts() {
        Ledger live = ledger;
        return live == null ? List.of() : live.accounts();
    }

    public long totalSupply() {
        Ledger live = ledger;
        return live == null ? 0 : live.totalSupply();
    }

    public List<JournalEntry> history(UUID player, int limit) {
        Ledger live = ledger;
        return live == null ? List.of() : live.recent(player, limit);
    }

    /** The journal since {@code since}. */
    public List<JournalEntry> journalSince(long since) {
        Ledger live = ledger;
        return live == null ? List.of() : live.journalSince(since);
    }

    public long sentInLastDay(UUID sender) {
        Ledger live = ledger;
        return live == null ? 0 : live.sentInLastDay(sender);
    }

    /** Known accounts with their last known name plus the online players -- the input of the name search. */
    public List<NameMatch.Candidate> candidates() {
        Map<UUID, NameMatch.Candidate> out = new LinkedHashMap<>();
        for (Account account : accounts()) {
            if (account.name() != null) {
                out.put(account.id(), new NameMatch.Candidate(account.id(), account.name(), false, account.lastSeen()));
            }
        }
        // Online entries overwrite stored ones with the current name, online true and now as last
        // seen. Because the map is a LinkedHashMap, a replaced entry keeps its first position.
        host.onlinePlayers().forEach((id, name) -> out.put(id,
                new NameMatch.Candidate(id, name, true, host.now())));
        return new ArrayList<>(out.values());
    }

    /** Remember a name without a time stamp. */
    public void rememberName(UUID player, String name) {
        Ledger live = ledger;
        if (live != null && player != null && name != null && !name.isBlank()) {
            // A time of 0 records the name without moving the last-seen time.
            live.touch(player, name.strip(), 0, status.state().books());
        }
    }

    /** What a booking means to a player, as the command shows it. */
    public String label(JournalEntry entry, String language) {
        return KronenCommand.label(this, entry, language);
    }

    /** A machine reason ({@code daily-quest}) in words for humans. */
    public String reasonText(String reason, String language) {
        return KronenReasons.text(this, language, reason);
    }

    /**
     * Who was meant -- online wins over stored, so a name change is shown at once; offline falls back to the last
     * name we saw; a completely unknown id stays anonymous.
     */
    public String nameOf(UUID player) {
        String online = host.onlinePlayers().get(player);
        if (online != null) {
            return online;
        }
        Account account = account(player);
        return account != null ? account.name() : null;
    }

    /** Rounded to the configured number of decimals. */
    public long roundToPrecision(long cents) {
        return Money.roundTo(cents, config.decimals());
    }

    // == Booking (the low floor for commands, UI, and provider) ==============

    public BookingResult deposit(UUID player, long cents, String source, String reason) {
        return single(player, cents, source, reason, true);
    }

    public BookingResult withdraw(UUID player, long cents, String source, String reason) {
        return single(player, cents, source, reason, false);
    }

    /**
     * The rounded amount of a withdrawal. A positive amount that rounds to 0 becomes the negative sentinel
     * {@code -1}, so the withdrawal is refused instead of booking nothing.
     */
    public long withdrawalCents(long cents) {
        long amount = roundToPrecision(cents);
        // The sentinel is -1. If the precision rounds a withdrawal of 3 cents to 0, the result is
        // -1, and single refuses it as an invalid amount. A request of 0 stays 0.
        return cents > 0 && amount == 0 ? -1 : amount;
    }

    /** {@code cents} rounded to the precision; a withdrawal that rounds to nothing is refused. */
    private BookingResult single(UUID player, long cents, String source, String reason, boolean in) {
        Ledger live = bookable();
        if (live == null) {
            return BookingResult.refused(Outcome.NOT_ACTIVE, balance(player));
        }
        long amount = in ? roundToPrecision(cents) : withdrawalCents(cents);
        // A negative request is refused before the rounded value is looked at. A negative amount
        // can only come from the withdrawal sentinel.
        if (cents < 0 || amount < 0) {
            return BookingResult.refused(Outcome.INVALID_AMOUNT, live.balance(player));
        }
        // A deposit that rounds to 0 books nothing. A withdrawal that rounds to 0 is refused
        // above.
        if (amount == 0) {
            return BookingResult.nothingToBook(live.balance(player));
        }
        // An empty source falls back to the carrier id here, while transfers fall back to
        // "kronen".
        String src = source == null || source.isBlank() ? host.carrierId() : source;
        return in ? live.mint(player, amount, src, reason) : live.burn(player, amount, src, reason);
    }

    /** Set the absolute balance, booked with the reason {@code set}. */
    BookingResult setBalance(UUID player, long cents, String source) {
        Ledger live = bookable();
        if (live == null) {
            return BookingResult.refused(Outcome.NOT_ACTIVE, balance(player));
        }
        String src = source == null || source.isBlank() ? host.carrierId() : source;
        return live.setTo(player, roundToPrecision(cents), src, "set");
    }

    // == Transfers ===========================================================

    /**
     * Player to player. The sender draws on their throttle first and gets the slot back if the ledger rejects the
     * booking.
     */
    public BookingResult transfer(UUID from, UUID to, long cents, String source, String reason) {
        Ledger live = bookable();
        if (live == null) {
            return BookingResult.refused(Outcome.NOT_ACTIVE, balance(from));
        }
        long amount = roundToPrecision(cents);
        String src = source == null || source.isBlank() ? "kronen" : source;
        long now = host.now();

        // The slot is reserved before the ledger call, so two quick transfers cannot both slip
        // past the throttle. Every path that does not book hands the slot back.
        Long slot = throttle.reserve(from, now);
        if (slot == null) {
            return BookingResult.refused(Outcome.TOO_FAST, live.balance(from));
        }

        BookingResult result = live.transfer(from, to, amount, src, reason,
                new Ledger.Rules(config.transfersEnabled(), config.maxPerTransferCents(),
                        config.maxPerDayCents(), config.reportThresholdCents()));
        if (!result.ok()) {
            throttle.giveBack(from, now, slot); // a refused transfer is no transfer
            return result;
        }

        // A threshold of 0 or less turns the report off.
        if (config.reportThresholdCents() > 0 && amount >= config.reportThresholdCents()) {
            // the log entry says which booking, who and how much
            logger.info("[Kronen] Transfer No. " + result.booking() + " of "
                    + format(amount, host.serverLanguage()) + " from " + from + " to " + to
                    + " is at or above the report threshold");
        }
        // a failing notice must not take the booking down
        notify(() -> notices.transferReceived(from, to, amount, reason, result.counterAfter()));
        return result;
    }

    // == Administration ======================================================

    /**
     * Administrative bookings. The notice goes out after the booking, whatever its outcome.
     */
    public BookingResult adminGive(UUID player, long cents, String admin, String reason) {
        Ledger live = bookable();
        // The notice is sent even when the booking is refused or the kit is not active, because it
        // reports the result as it is.
        BookingResult result = live == null ? BookingResult.refused(Outcome.NOT_ACTIVE, balance(player))
                : live.adminGive(player, roundToPrecision(cents), admin, reason);
        notify(() -> notices.teamChanged(player, result, reason, Kind.ADMIN_GIVE, admin));
        return result;
    }

    public BookingResult adminTake(UUID player, long cents, String admin, String reason) {
        Ledger live = bookable();
        BookingResult result = live == null ? BookingResult.refused(Outcome.NOT_ACTIVE, balance(player))
                : live.adminTake(player, roundToPrecision(cents), admin, reason);
        notify(() -> notices.teamChanged(player, result, reason, Kind.ADMIN_TAKE, admin));
        return result;
    }

    /** Set the exact balance. */
    public BookingResult adminSet(UUID player, long cents, String admin, String reason) {
        Ledger live = bookable();
        BookingResult result = live == null ? BookingResult.refused(Outcome.NOT_ACTIVE, balance(player))
                : live.adminSet(player, roundToPrecision(cents), admin, reason);
        notify(() -> notices.teamChanged(player, result, reason, Kind.ADMIN_SET, admin));
        return result;
    }

    /**
     * Notices report; they never decide. A notice that throws is logged, the finished booking stands.
     */
    private void notify(Runnable notice) {
        try {
            notice.run();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "[Kronen] A notice after a booking failed (the booking counts)", e);
        }
    }

    // == Migration (stepped back) ============================================

    /** The preview of a migration -- nothing is booked. */
    public KronenMigration.Preview migrationPreview(BigDecimal rate) {
        return KronenMigration.preview(accounts(), rate);
    }

    /** Move everything to the named economy. Only while the kit has stepped back -- refuses everywhere else. */
    public synchronized KronenMigration.Report migrate(KronenMigration.Target target, BigDecimal rate) {
        Ledger live = ledger;
        // Migration needs both a ledger and STEPPED_BACK; any other state throws.
        if (live == null || status.state() != KronenState.STEPPED_BACK) {
            throw new IllegalStateException(
                    "balances can only be moved while the currency has stepped back");
        }
        KronenMigration.Report report = KronenMigration.execute(live, target, rate, logger);
        // the result also lands in the console, not only in the response to the caller
        logger.info("[Kronen] Moved " + report.moved() + " account(s) to " + target.name()
                + " (" + format(report.totalMoved(), host.serverLanguage()) + "), "
                + report.failed() + " refused and booked back, " + report.skipped() + " skipped"
                + (report.unclear() > 0 ? ", " + report.unclear()
                + " unclear (still marked, check them there): " + report.unclearAccounts() : ""));
        return report;
    }

    // == Presence ============================================================

    public void playerJoined(UUID player, String name) {
        Ledger live = ledger;
        if (live == null || player == null) {
            return;
        }
        // the start balance is only booked in states that book
        boolean books = status.state().books();
        Arrival arrival = live.arrive(player, name, host.now(), books);

        // The start balance is booked only once, on an account's first arrival, only while the kit
        // books, and only when the configured amount is positive. If the mint fails, the failure
        // is logged and the join goes on.
        if (arrival.first() && books && config.startBalanceCents() > 0) {
            BookingResult result = live.mint(player, config.startBalanceCents(), "kronen", "start-balance");
            if (!result.ok()) {
                logger.warning("[Kronen] Start balance for " + name + " (" + player + ") not booked: "
                        + result.outcome());
            }
        }

        // An account whose last-seen time is still 0, for example one only named by rememberName,
        // gets no absence summary.
        if (arrival.previousSeen() > 0) {
            notify(() -> notices.summarizeAbsence(player, arrival.previousSeen()));
        }
    }

    public void playerLeft(UUID player) {
        Ledger live = ledger;
        if (live != null && player != null) {
            // Only the time is updated here; a null name leaves the stored name as it is.
            live.touch(player, null, host.now(), false); // only the time
        }
        if (player != null) {
            // Notices and the throttle forget the player even when there is no ledger.
            notices.forget(player);
            throttle.forget(player);
        }
    }

    // == Notices (toasts) ====================================================

    /** A loading screen opened for the player. */
    public void playerConnecting(UUID player) {
        if (player != null) {
            notices.loading(player);
        }
    }

    /** The player is ready for the notices. */
    public void playerReady(UUID player) {
        if (player != null) {
            notices.ready(player);
        }
    }

    // == Own language ========================================================

    /**
     * Host wording wins, the kit's own wording follows, English is the last ring, and the key itself is the line of
     * last resort -- so an untranslated string comes out as {@code kronen.trade.title} instead of an empty gap.
     */
    public String t(String language, String key, Object... args) {
        String text = textOrNull(language, key);
        // Both host and kit wording are tried in the caller's language first, then in en-US, and
        // the key itself is the final fallback.
        if (text == null && !"en-US".equals(language)) {
            text = textOrNull("en-US", key);
        }
        if (text == null) {
            text = key;
        }
        if (args.length == 0) {
            return text;
        }
        // Plain {N} slots, not MessageFormat, so apostrophes stay as written. Only {0}..{99} are slots -- anything
        // else stays literal.
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // A slot beyond the arguments stays literal. "{1} sent {0}" with ("5", "Ann") becomes
            // "Ann sent 5", while "{2}" with two arguments stays "{2}".
            String value = index < args.length ? String.valueOf(args[index]) : matcher.group();
            // Values are quoted, so a "$" or "\" inside a name is copied as text rather than read
            // as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static final java.util.regex.Pattern PLACEHOLDER =
            java.util.regex.Pattern.compile("\\{(\\d{1,2})}");

    String textOrNull(String language, String key) {
        String own = host.text(language, key);
        return own != null ? own : texts.get(language, key);
    }

    KronenTexts kitTexts() {
        return texts;
    }

    // == Formatting (own grouping and decimal separators) =====================

    public MoneyFormat.Separators separators(String language) {
        MoneyFormat.Separators fallback = MoneyFormat.defaults(language);
        String grouping = textOrNull(language, "kronen.format.grouping");
        String decimal = textOrNull(language, "kronen.format.decimal");
        // An empty grouping separator is kept, meaning no grouping, while an empty decimal
        // separator falls back to the language default.
        return new MoneyFormat.Separators(grouping != null ? grouping : fallback.grouping(),
                                          decimal != null && !decimal.isEmpty() ? decimal : fallback.decimal());
    }

    public String formatNumber(long cents, String language) {
        return MoneyFormat.number(cents, separators(language), config.alwaysShowDecimals(), config.decimals());
    }

    /** {@code 3.400 Kronen}, {@code 3,72 Krone}, {@code 1 Krone} -- the form follows the amount. */
    public String format(long cents, String language) {
        String number = formatNumber(cents, language);
        String symbol = config.symbol();
        // The configured symbol replaces the name. Only an empty symbol lets the amount choose the
        // singular or plural form.
        return number + " " + (symbol.isEmpty() ? names.name(cents, language) : symbol);
    }

    /** Like {@link #format} but with a plus sign for positive amounts. */
    public String signed(long cents, String language) {
        // Zero and negative amounts get no plus sign.
        return (cents > 0 ? "+" : "") + format(cents, language);
    }

    public String name(long cents, String language) {
        return names.name(cents, language);
    }

    /** The plural form with a capital first letter -- for headings. */
    public String title(String language) {
        // The form is picked with an amount of 2 whole units so the plural comes back. An empty
        // name is returned as it is.
        String plural = names.name(Money.ofWhole(2), language);
        return plural.isEmpty() ? plural : Character.toUpperCase(plural.charAt(0)) + plural.substring(1);
    }

    /**
     * Whether a currency name names our currency: the id or any configured name form, ignoring case.
     */
    public boolean isOwnCurrency(String currencyName) {
        if (currencyName == null || currencyName.isBlank()) {
            // A blank or missing currency name is read as this currency.
            return true; // no argument means our currency
        }
        String wanted = currencyName.strip();
        // The id matches regardless of the configured names.
        if (wanted.equalsIgnoreCase("kronen")) {
            return true;
        }
        for (Map<String, String> forms : names.all().values()) {
            for (String form : forms.values()) {
                if (form.equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }
}
