package com.draterel.core.dialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draterel.core.storage.LoadResult;
import com.draterel.core.storage.PlayerDataStorage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Persists the answers a player gave to dialog inputs, as one JSON blob per
 * player in the player data storage.
 *
 * <p>Bounded: {@link #MAX_DIALOGS} dialogs are kept, each with at most
 * {@link #MAX_NODES_PER_DIALOG} nodes, the oldest forgotten first.</p>
 */
public final class DialogAnswerStore {

    /** Storage table for the per-player answer blob. */
    static final String TABLE = "dialog_answers";
    /** How many dialogs keep their answers; the oldest are forgotten first. */
    static final int MAX_DIALOGS = 64;
    /** How many nodes per dialog may be remembered. */
    static final int MAX_NODES_PER_DIALOG = 32;

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");
    private static final Gson GSON = new Gson();

    private final Supplier<PlayerDataStorage> storageFactory;
    private final PlayerStateCache<Answers> cache;
    /**
     * The storage is resolved lazily on first use. Both fields are volatile for the double-checked
     * read in storage().
     */
    private volatile PlayerDataStorage storage;
    private volatile boolean storageResolved;

    /**
     * @param storageFactory the per-player storage. With no storage answers are
     *     kept in memory only.
     */
    public DialogAnswerStore(Supplier<PlayerDataStorage> storageFactory) {
        this.storageFactory = storageFactory;
        this.cache = new PlayerStateCache<>("KS-DialogAnswers", DialogStateStore.LOAD_WAIT_MS, this::load);
    }

    public void prefetch(UUID player) {
        cache.prefetch(player);
    }

    /**
     * The answer to {@code nodeId} in {@code dialogId}, or {@code null} when it
     * is not known.
     */
    public String answer(UUID player, String dialogId, String nodeId) {
        if (player == null || dialogId == null || nodeId == null) {
            return null;
        }
        Answers answers = cache.known(player);
        return answers != null ? answers.get(dialogId, nodeId) : null;
    }

    /** The answer in {@code dialogId} the player gave most recently, or {@code null}. */
    public String lastAnswer(UUID player, String dialogId) {
        if (player == null || dialogId == null) {
            return null;
        }
        Answers answers = cache.known(player);
        return answers != null ? answers.last(dialogId) : null;
    }

    /**
     * Remembers a non-empty answer and writes the player's blob through the
     * cache. {@code username} is stored next to the uuid, falling back to the
     * uuid itself.
     */
    public void put(UUID player, String username, String dialogId, String nodeId, String answer) {
        // An empty answer is treated like a missing one and is never stored.
        if (player == null || dialogId == null || nodeId == null || answer == null || answer.isEmpty()) {
            return;
        }
        cache.withState(player, answers -> {
            // The answer is kept in memory even when it cannot be saved, so reads in this run
            // still see it.
            answers.put(dialogId, nodeId, answer);
            PlayerDataStorage target = storage();
            // A broken load is never written back, so the unread data on disk is not overwritten.
            if (target == null || answers.broken) {
                return;
            }
            // The JSON is built inside withState, so the snapshot written includes this put.
            String json = answers.toJson();
            String name = username != null ? username : player.toString();
            cache.write(player, answers, () -> {
                try {
                    target.saveJson(TABLE, player, json, name);
                } catch (Exception e) {
                    LOGGER.warning("Could not save dialog answers of " + player + ": " + e.getMessage());
                }
            });
        });
    }

    public void shutdown() {
        cache.shutdown();
    }

    /** Drops one player's answers from the cache. */
    public void clearPlayer(UUID player) {
        cache.clearPlayer(player);
    }

    private Answers load(UUID player) {
        PlayerDataStorage source = storage();
        if (source == null) {
            return new Answers();
        }
        try {
            LoadResult result = source.loadJsonResult(TABLE, player);
            // The text is parsed twice: once to check its shape, then again to build the object.
            if (result.isFound() && Answers.isValidJson(result.json())) {
                return Answers.fromJson(result.json());
            }
            // Text that was found but is unreadable, or a read error, gives a broken blob. Only
            // "not found" gives a fresh, savable one.
            if (result.isFound() || result.isError()) {
                LOGGER.warning("Dialog answers of " + player + " could not be read - kept in memory only, nothing is saved over them");
                Answers broken = new Answers();
                broken.broken = true;
                return broken;
            }
            return new Answers();
        } catch (Exception e) {
            LOGGER.warning("Could not load dialog answers of " + player + " (kept in memory only): " + e.getMessage());
            Answers broken = new Answers();
            broken.broken = true;
            return broken;
        }
    }

    private PlayerDataStorage storage() {
        // storageResolved is written after storage, so a reader that sees true also sees the
        // storage. It is set even on failure, so the factory is asked only once per run.
        if (!storageResolved) {
            synchronized (this) {
                if (!storageResolved) {
                    try {
                        storage = storageFactory != null ? storageFactory.get() : null;
                        if (storage != null) {
                            storage.ensureTableExists(TABLE);
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Dialog answers are kept for this server run only: " + e.getMessage());
                        storage = null;
                    }
                    storageResolved = true;
                }
            }
        }
        return storage;
    }

    /**
     * The per-player blob: dialog id -&gt; node id -&gt; answer, insertion
     * ordered at both levels so eviction forgets the oldest first, plus the node
     * answered last per dialog. Its fields are the stored JSON format.
     */
    static final class Answers {
        /**
         * The fields are declared as LinkedHashMap so that Gson restores them in insertion order,
         * which eviction depends on.
         */
        LinkedHashMap<String, LinkedHashMap<String, String>> dialogs = new LinkedHashMap<>();
        LinkedHashMap<String, String> last = new LinkedHashMap<>();

        /** Not persisted: set when the load failed, so nothing is saved over the unread data. */
        transient boolean broken;

        synchronized String get(String dialogId, String nodeId) {
            Map<String, String> nodes = dialogs.get(dialogId);
            return nodes != null ? nodes.get(nodeId) : null;
        }

        /** The answer the player gave most recently in this dialog, or {@code null}. */
        synchronized String last(String dialogId) {
            String nodeId = last.get(dialogId);
            return nodeId != null ? get(dialogId, nodeId) : null;
        }

        /** Re-inserting an existing node/dialog moves it to the end, so the oldest is evicted first. */
        synchronized void put(String dialogId, String nodeId, String answer) {
            LinkedHashMap<String, String> nodes = dialogs.remove(dialogId);
            if (nodes == null) {
                nodes = new LinkedHashMap<>();
            }
            nodes.remove(nodeId);
            nodes.put(nodeId, answer);
            // Trimming happens before re-insertion, so a 33rd node in one dialog drops that
            // dialog's oldest node.
            trim(nodes, MAX_NODES_PER_DIALOG);
            dialogs.put(dialogId, nodes);
            // The 65th dialog evicts the oldest dialog with all its answers.
            trim(dialogs, MAX_DIALOGS);
            last.remove(dialogId);
            last.put(dialogId, nodeId);
            // This keeps last in step with dialogs, dropping the entry of any dialog that was just
            // evicted.
            last.keySet().retainAll(dialogs.keySet());
        }

        synchronized String toJson() {
            return GSON.toJson(this);
        }

        static Answers fromJson(String json) {
            Answers parsed = GSON.fromJson(json, Answers.class);
            if (parsed == null) {
                return new Answers();
            }
            if (parsed.dialogs == null) {
                parsed.dialogs = new LinkedHashMap<>();
            }
            if (parsed.last == null) {
                parsed.last = new LinkedHashMap<>();
            }
            // Drop null node maps so later reads and writes need not handle them.
            parsed.dialogs.values().removeIf(nodes -> nodes == null);
            return parsed;
        }

        /** Whether the text parses as this shape. */
        static boolean isValidJson(String json) {
            try {
                return GSON.fromJson(json, Answers.class) != null;
            } catch (JsonParseException | IllegalStateException e) {
                return false;
            }
        }

        private static <V> void trim(LinkedHashMap<String, V> map, int max) {
            Iterator<String> oldest = map.keySet().iterator();
            // Keys are removed through the iterator, so the map is trimmed without a
            // ConcurrentModificationException.
            while (map.size() > max && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
    }
}
