package com.draterel.core.dialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draterel.core.dialog.action.RepeatRule;
import com.draterel.core.storage.LoadResult;
import com.draterel.core.storage.PlayerDataStorage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Persisted, per player state a dialog action keeps across sessions and restarts:
 * when each tracked run happened - which backs the repeat rules of actions - plus
 * the scalar facts an action has set.
 *
 * <p>One {@code dialog_actions} row holds one player's whole state. Loading and
 * caching are done by {@link PlayerStateCache}: hits read the cache directly, a
 * miss waits a bounded moment for the load on the cache's worker, and saves are
 * queued on the same worker.</p>
 *
 * <p>A player whose row could not be read is kept in memory only - nothing is
 * ever written over the unreadable row.</p>
 */
public final class DialogStateStore {

    /**
     * Each player has one row in this table, holding the whole State as JSON under the player's
     * UUID.
     */
    static final String TABLE = "dialog_actions";
    /**
     * Cap on stored facts. Past 256, the oldest-inserted fact is dropped first.
     */
    static final int MAX_FACTS = 256;
    /**
     * Cap on tracked runs. Recording the 4097th run drops the oldest one.
     */
    static final int MAX_RUNS = 4096;
    /** Bound for the load a miss waits for. */
    static final long LOAD_WAIT_MS = 150L;

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");
    private static final Gson GSON = new Gson();
    /** Timed runs are only kept while they can still matter: one weekly window plus an hour. */
    private static final long TIMED_KEEP_MILLIS = RepeatRule.WEEK.windowMillis() + 3_600_000L;

    private final Supplier<PlayerDataStorage> storageFactory;
    private final PlayerStateCache<State> states;
    private final LongSupplier clock;

    /**
     * Both fields are volatile so the double-checked lock in storage() can read them without
     * holding the lock.
     */
    private volatile PlayerDataStorage storage;
    private volatile boolean storageResolved;

    public DialogStateStore(Supplier<PlayerDataStorage> storageFactory) {
        this(storageFactory, System::currentTimeMillis);
    }

    DialogStateStore(Supplier<PlayerDataStorage> storageFactory, LongSupplier clock) {
        this.storageFactory = storageFactory;
        this.clock = clock;
        // The loader runs on the cache's single worker. A miss in known() waits at most
        // LOAD_WAIT_MS for it.
        this.states = new PlayerStateCache<>("KS-DialogState", LOAD_WAIT_MS, this::load);
    }

    /** Current time of the store's clock in epoch millis. */
    public long now() {
        return clock.getAsLong();
    }

    /**
     * Tracking key of one action inside one dialog. The prefix separates one-shot
     * from timed runs, so the two never share a key for the same action id.
     */
    public static String key(RepeatRule rule, String dialogId, String actionKey) {
        // For example, ONCE with dialog "intro" and action "give" gives "o|intro|give". The same
        // ids under a timed rule give "t|intro|give". toJson prunes by the "t|" prefix.
        return (rule == RepeatRule.ONCE ? "o|" : "t|") + dialogId + "|" + actionKey;
    }

    /** Starts loading the player's state into the cache without waiting for it. */
    public void prefetch(UUID player) {
        states.prefetch(player);
    }

    public boolean isKnown(UUID player) {
        State s = states.known(player);
        // A broken state counts as not known, so callers treat an unreadable row like one that has
        // not loaded.
        return s != null && !s.broken;
    }

    /** Epoch millis of the player's last recorded run of {@code key}, or null. */
    public Long lastRun(UUID player, String key) {
        if (player == null || key == null) {
            return null;
        }
        State s = states.known(player);
        // A null result also covers a state that did not load within the wait, so it cannot tell
        // "never ran" from "not loaded".
        return s != null ? s.run(key) : null;
    }

    /**
     * True when an action under {@code rule} with tracking key {@code key} may run
     * now. Tracked rules only open once the player's state has been loaded, so a run
     * the storage has not yet loaded is never counted twice; an untracked rule never gates.
     */
    public boolean due(UUID player, RepeatRule rule, String key) {
        if (rule == null || !rule.tracked()) {
            return true;
        }
        State s = states.known(player);
        if (s == null || s.broken) {
            // State not (yet) loaded, or this player's row could not be read: a tracked
            // action waits instead of running on possibly-stale state.
            LOGGER.fine("Dialog state of " + player + " not known: '" + key + "' does not run now");
            return false;
        }
        // s.run(key) is null when this key has never been recorded.
        return rule.due(s.run(key), now());
    }

    /** Notes that {@code key} ran for {@code rule} and saves the player's state. */
    public void recordRun(UUID player, String username, RepeatRule rule, String key) {
        if (player == null || key == null || rule == null || !rule.tracked()) {
            return;
        }
        // The time is taken now, so a change queued behind a pending load records the call time,
        // not the load time.
        long at = now();
        // This runs inline when the state is known. Otherwise it runs on the worker after loading,
        // so the caller may return before the run is recorded.
        states.withState(player, s -> {
            s.putRun(key, at);
            save(player, username, s);
        });
    }

    /** The scalar fact stored under {@code name}, or null. */
    public String fact(UUID player, String name) {
        if (player == null || name == null) {
            return null;
        }
        State s = states.known(player);
        // Names are lowercased with ROOT on both read and write, so "Gold" and "gold" are the same
        // fact.
        return s != null ? s.fact(name.toLowerCase(Locale.ROOT)) : null;
    }

    /** Stores {@code value} under the fact {@code name} ({@code null} or empty clears it) and saves the player's state. */
    public void setFact(UUID player, String username, String name, String value) {
        if (player == null || name == null || name.isBlank()) {
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        states.withState(player, s -> {
            s.putFact(lower, value);
            save(player, username, s);
        });
    }

    /** Stops the storage worker after draining queued writes. */
    public void shutdown() {
        states.shutdown();
    }

    /** Evicts a departed player once no write of theirs is pending. */
    public void clearPlayer(UUID player) {
        states.clearPlayer(player);
    }

    /** Queues a save on the storage worker, pruning expired timed runs first. */
    private void save(UUID player, String username, State s) {
        PlayerDataStorage target = storage();
        // With no storage, or with an unreadable row, the change stays in memory only.
        if (target == null || s.broken) {
            return;
        }
        // The JSON is built here under the state's lock, so the worker writes a snapshot fixed at
        // this call even if the state changes later.
        String json = s.toJson(now());
        String name = username != null ? username : player.toString();
        // write() also caches s if nothing is cached yet, and keeps the entry alive in clearPlayer
        // until this save finishes.
        states.write(player, s, () -> {
            try {
                target.saveJson(TABLE, player, json, name);
            } catch (Exception e) {
                LOGGER.warning("Could not save dialog state of " + player + ": " + e.getMessage());
            }
        });
    }

    /** Blocking fetch + parse, run on the storage worker. */
    private State load(UUID player) {
        PlayerDataStorage source = storage();
        if (source == null) {
            // Without storage every player starts empty and not broken, and nothing survives the
            // server run.
            return new State();
        }
        try {
            // Only an actually-read row may become a State. A failed or unreadable read
            // rebuilt as empty state would overwrite real progress on the next save, so
            // such a row is kept in memory only, never written over.
            LoadResult result = source.loadJsonResult(TABLE, player);
            if (result.isFound() && State.isValidJson(result.json())) {
                return State.fromJson(result.json());
            }
            // The row exists but does not parse, or the read failed. Either way the state is
            // marked broken.
            if (result.isFound() || result.isError()) {
                LOGGER.warning("Dialog state of " + player + " could not be read"
                        + " - kept in memory only, nothing is saved over it");
                State broken = new State();
                broken.broken = true;
                return broken;
            }
            // No row means a new player, and the normal save path creates the row later.
            return new State();
        } catch (Exception e) {
            LOGGER.warning("Could not load dialog state of " + player + " (kept in memory only): " + e.getMessage());
            State broken = new State();
            broken.broken = true;
            return broken;
        }
    }

    /** The storage from the store's factory, resolved at most once. */
    private PlayerDataStorage storage() {
        if (!storageResolved) {
            synchronized (this) {
                // storageResolved is set only after storage, so a reader that sees it true also
                // sees the final storage value.
                if (!storageResolved) {
                    try {
                        storage = storageFactory != null ? storageFactory.get() : null;
                        if (storage != null) {
                            storage.ensureTableExists(TABLE);
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Dialog state is kept for this server run only: " + e.getMessage());
                        // After a failure the store stays without storage for the rest of the run.
                        // It is never retried, because storageResolved is still set.
                        storage = null;
                    }
                    storageResolved = true;
                }
            }
        }
        return storage;
    }

    /** One player's persisted dialog state. Keys are insertion-ordered oldest first. */
    static final class State {
        /**
         * Insertion order is what trim() relies on. Gson writes only runs and facts, because
         * broken is transient.
         */
        LinkedHashMap<String, Long> runs = new LinkedHashMap<>();
        LinkedHashMap<String, String> facts = new LinkedHashMap<>();
        /** Unreadable row: recorded runs live in memory only and nothing is ever written over it. */
        transient boolean broken;

        synchronized Long run(String key) {
            return runs.get(key);
        }

        /** Records a run newest-last so the oldest are the first to be trimmed away. */
        synchronized void putRun(String key, long when) {
            // A plain put on an existing key keeps its old position. Removing first moves the key
            // to the end.
            runs.remove(key);
            runs.put(key, when);
            trim(runs, MAX_RUNS);
        }

        synchronized String fact(String name) {
            return facts.get(name);
        }

        synchronized void putFact(String name, String value) {
            // Removing first moves an updated fact to the newest end, and a null or empty value
            // just stays removed.
            facts.remove(name);
            if (value != null && !value.isEmpty()) {
                facts.put(name, value);
            }
            trim(facts, MAX_FACTS);
        }

        synchronized String toJson(long now) {
            // Drop timed runs that can no longer influence any rule.
            runs.entrySet().removeIf(e -> e.getKey().startsWith("t|") && e.getValue() != null
                    && (now - e.getValue()) > TIMED_KEEP_MILLIS);
            return GSON.toJson(this);
        }

        static State fromJson(String json) {
            State s = GSON.fromJson(json, State.class);
            // Gson yields null for input with no JSON value, and that becomes an empty state.
            if (s == null) {
                return new State();
            }
            if (s.runs == null) {
                s.runs = new LinkedHashMap<>();
            }
            if (s.facts == null) {
                s.facts = new LinkedHashMap<>();
            }
            // Null entries are dropped so every stored key holds a value.
            s.runs.values().removeIf(v -> v == null);
            s.facts.values().removeIf(v -> v == null);
            return s;
        }

        /** True when the row parses into a state - a corrupt row must not overwrite real data on the next save. */
        static boolean isValidJson(String json) {
            try {
                return GSON.fromJson(json, State.class) != null;
            } catch (JsonParseException | IllegalStateException e) {
                return false;
            }
        }

        private static <V> void trim(LinkedHashMap<String, V> map, int max) {
            Iterator<String> oldest = map.keySet().iterator();
            // The hasNext check stops the loop if the map shrinks while being walked.
            while (map.size() > max && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
    }
}
