package com.draterel.core.i18n;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.draterel.core.CorePlugin;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.config.CoreConfig;
import com.draterel.core.kslang.KsLang;
import com.draterel.core.registry.ModMenuRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Static facade over KsLang for player overrides, the default player language and the server
 * language. It also polls the stored preferences once a second and notifies players about changes
 * made by other writers.
 */
public final class KsLanguage {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Every language known to {@link KsLang}, with its native name. A language not
     *  listed here cannot be selected. */
    private static final List<LanguageOption> SUPPORTED = buildSupported();

    /** Once-flag for the change listener registered with the language store. */
    private static volatile boolean bridged = false;

    /**
     * Static members only; no instances.
     */
    private KsLanguage() {}

    /** Builds the selectable languages from the languages {@link KsLang} knows. */
    private static List<LanguageOption> buildSupported() {
        List<LanguageOption> list = new ArrayList<>();
        for (Map.Entry<String, String> e : KsLang.getKnownLanguages().entrySet()) {
            list.add(new LanguageOption(e.getKey(), e.getValue()));
        }
        // Built once when the class loads, so languages KsLang learns about later are not
        // selectable.
        return List.copyOf(list);
    }

    /**
     * Starts watching the language preferences for changes made outside this class and
     * registers a change listener with {@link KsLang} once.
     *
     * <p>Does nothing while the current plugin instance's watch is running; one left by an
     * earlier instance is replaced. The watch stops itself once the plugin instance that
     * started it is no longer the current one.</p>
     */
    public static synchronized void init() {
        // Compared by identity. A watch left by an earlier plugin instance does not match and is
        // replaced below.
        if (watcher != null && watchOwner == CorePlugin.getInstance()) {
            return;
        }
        // Cancels any leftover watch first, so init never leaves two polls scheduled.
        shutdown();
        synchronized (WATCH_LOCK) {
            // Snapshot taken before scheduling. Otherwise the first poll would compare against the
            // empty map and stamp -1 and report every stored key as changed.
            watched = KsLang.readPrefsNow();
            watchedStamp = KsLang.prefsLastModified();
        }
        // The flag is never reset, so the listener is added once per class load and stays
        // registered across shutdown and a later init.
        if (!bridged) {
            bridged = true;
            KsLang.addChangeListener((playerId, code) -> {
                // Record the new state so the poll does not report this change again.
                remember();
                notifyPlayer(playerId);
            });
        }
        // Captured by the poll and compared with the current instance on every run.
        CorePlugin owner = CorePlugin.getInstance();
        watchOwner = owner;
        watcher = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(() -> {
            if (CorePlugin.getInstance() != owner) {
                // The plugin that started this watch is gone: stop it, unless a newer one took over.
                synchronized (KsLanguage.class) {
                    if (watchOwner == owner) {
                        shutdown();
                    }
                }
                return;
            }
            checkForeignChanges();
        }, WATCH_SECONDS, WATCH_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Cancels the watch.
     */
    public static synchronized void shutdown() {
        ScheduledFuture<?> running = watcher;
        watcher = null;
        if (running != null) {
            // cancel(false) lets a poll already in progress finish. Only later runs are skipped.
            running.cancel(false);
        }
    }

    /** How often the preferences are checked for changes made by another writer. */
    private static final long WATCH_SECONDS = 1L;

    /** Guards the snapshot and its stamp. */
    private static final Object WATCH_LOCK = new Object();

    /** The preferences as last seen. */
    private static Map<String, String> watched = Map.of();

    /** The preferences' modification stamp at that point. */
    private static long watchedStamp = -1L;

    /** The scheduled check itself, {@code null} while there is no watch. */
    private static volatile ScheduledFuture<?> watcher;

    /** The plugin instance that started the watch. */
    private static CorePlugin watchOwner;

    /** Records the current preferences and their stamp, so that changes made through
     *  this class are not reported again by the next poll. */
    private static void remember() {
        Map<String, String> now = KsLang.readPrefsNow();
        long stamp = KsLang.prefsLastModified();
        synchronized (WATCH_LOCK) {
            watched = now;
            watchedStamp = stamp;
        }
    }

    /** Compares the preferences against the last snapshot and notifies the affected
     *  players. Does nothing while the stamp is unchanged. */
    private static void checkForeignChanges() {
        try {
            long stamp = KsLang.prefsLastModified();
            Map<String, String> before;
            synchronized (WATCH_LOCK) {
                // An unchanged stamp skips the read, so an idle poll costs one stamp lookup.
                if (stamp == watchedStamp) {
                    return;
                }
                // Taken before the read: a write in between shows up as the next cycle's change.
                watchedStamp = stamp;
                before = watched;
            }
            // Read outside the lock, so a slow read does not block remember.
            Map<String, String> now = KsLang.readPrefsNow();
            synchronized (WATCH_LOCK) {
                watched = now;
            }
            Set<String> changed = changedKeys(before, now);
            // A changed default or choice setting can affect every online player.
            if (changed.contains("_default") || changed.contains("_choice")) {
                notifyAllOnline();
                return;
            }
            for (String key : changed) {
                UUID playerId = parseUuid(key);
                if (playerId != null) {
                    notifyPlayer(playerId);
                }
            }
        } catch (Exception e) {
            // Swallowed so the scheduled task keeps running; an exception escaping a fixed-delay
            // task stops its later runs. The stamp may already be recorded, so that change is only
            // seen again once the stamp moves.
            LOGGER.fine("[Core] Language change check failed: " + e.getMessage());
        }
    }

    /** The keys added, changed or removed between two snapshots. */
    static Set<String> changedKeys(Map<String, String> before, Map<String, String> now) {
        // Sorted and free of duplicates. Example: before {a=en, b=de} and now {a=fr, c=de} give
        // {a, b, c}.
        Set<String> changed = new TreeSet<>();
        for (Map.Entry<String, String> e : now.entrySet()) {
            // A key missing from before compares as null, so a new key whose value is null does
            // not count as changed.
            if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                changed.add(e.getKey());
            }
        }
        for (String key : before.keySet()) {
            if (!now.containsKey(key)) {
                changed.add(key);
            }
        }
        return changed;
    }

    /**
     * Parses a preference key as a player ID, or returns null for keys that are not one.
     */
    private static UUID parseUuid(String key) {
        try {
            // Keys such as "_default" are not UUIDs and yield null, so they notify no single
            // player.
            return UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the selectable languages.
     */
    public static List<LanguageOption> supported() {
        return SUPPORTED;
    }

    /**
     * Tests whether a code is one of the selectable languages.
     */
    public static boolean isSupported(String code) {
        if (code == null) return false;
        for (LanguageOption o : SUPPORTED) {
            if (o.code().equals(code)) return true;
        }
        return false;
    }

    /**
     * Returns the native name of a supported code, or the code itself if unknown.
     */
    public static String nativeName(String code) {
        // A null code yields an empty name rather than null.
        if (code == null) return "";
        for (LanguageOption o : SUPPORTED) {
            if (o.code().equals(code)) return o.nativeName();
        }
        return code;
    }

    /**
     * Returns the player's stored override, or null if none is set.
     */
    public static String getOverride(UUID player) {
        if (player == null) return null;
        String stored = KsLang.getPlayerOverride(player);
        // A blank stored value counts as no override.
        return (stored == null || stored.isBlank()) ? null : stored;
    }

    /**
     * The language in effect for the player, as {@link KsLang#getPlayerLanguage(PlayerRef)}
     * resolves it.
     */
    public static String effective(PlayerRef player) {
        return KsLang.getPlayerLanguage(player);
    }

    /**
     * The language the player would get without an override: resolved from the game
     * language and the default language, ignoring any stored override.
     */
    public static String automatic(PlayerRef player) {
        String game = (player != null) ? player.getLanguage() : null;
        // The null first argument leaves out any stored override.
        return KsLang.resolve(null, KsLang.getDefaultLanguage(), false, game, codes());
    }

    /**
     * Sets or clears a player's override. Returns {@code false} for a null player.
     */
    public static boolean setPlayerChoice(PlayerRef player, String codeOrNull) {
        if (player == null) return false;
        return setPlayerChoice(player.getUuid(), codeOrNull);
    }

    /**
     * Sets or clears a player's override; {@code null}, blank or "auto" clears it.
     *
     * <p>Returns {@code false} without changing anything when the player is null, players
     * may not choose, or the code is not supported. Otherwise returns whether the stored
     * override now matches the requested one.</p>
     */
    public static boolean setPlayerChoice(UUID playerId, String codeOrNull) {
        if (playerId == null || !playersMayChoose()) {
            return false;
        }
        // Example: " Auto " becomes null and clears the override; " de " becomes "de".
        String code = normalizeChoice(codeOrNull);
        // Rejected before any write, so an unsupported code leaves the stored override untouched.
        if (code != null && !isSupported(code)) {
            return false;
        }
        if (code == null) {
            KsLang.clearPlayerLanguage(playerId);
        } else {
            KsLang.setPlayerLanguage(playerId, code);
        }

        // Verify that the store now holds the requested override, or none after clearing.
        return Objects.equals(getOverride(playerId), code);
    }

    /**
     * Reduces a language field to its stored form: null, blank and "auto" in any case
     * become null; every other value is trimmed.
     */
    static String normalizeChoice(String codeOrNull) {
        if (codeOrNull == null) return null;
        String trimmed = codeOrNull.trim();
        // Trimming comes first, so "  " and " AUTO " both become null.
        return (trimmed.isEmpty() || "auto".equalsIgnoreCase(trimmed))
                ? null : trimmed;
    }

    /**
     * The stored default player language, or {@code null} if none is set or it is not
     * supported.
     */
    public static String getDefaultPlayerLanguage() {
        String stored = KsLang.getDefaultLanguage();
        // isSupported(null) is false, so no stored default also yields null.
        return isSupported(stored) ? stored : null;
    }

    /**
     * Sets or clears the default player language and notifies all online players when it
     * changed. An unsupported code is logged and ignored.
     */
    public static void setDefaultPlayerLanguage(String codeOrNull) {
        String code = normalizeChoice(codeOrNull);
        if (code != null && !isSupported(code)) {
            LOGGER.warning("[Core] Ignored unsupported default player language: " + code);
            return;
        }
        // Only on an actual change. remember runs before notifying, so the poll does not report
        // this write a second time.
        if (KsLang.setDefaultLanguage(code)) {
            remember();
            notifyAllOnline();
        }
    }

    /**
     * Whether players may choose their own language.
     */
    public static boolean playersMayChoose() {
        return KsLang.isChoiceAllowed();
    }

    /**
     * Allows or forbids players to choose their own language and notifies all online
     * players when the setting changed.
     */
    public static void setPlayersMayChoose(boolean allowed) {
        // Same order as for the default language: record the state first, then notify.
        if (KsLang.setChoiceAllowed(allowed)) {
            remember();
            notifyAllOnline();
        }
    }

    // ==== Server language ====

    /**
     * Returns the server language.
     */
    public static String getServerLanguage() {
        return CoreAPI.getServerLanguage();
    }

    /**
     * Sets the server language, saves the config and reloads the translations.
     * Refuses a code not in {@link #SUPPORTED}.
     */
    public static void setServerLanguage(String code) {
        // A null code is refused here too, since isSupported(null) is false.
        if (!isSupported(code)) {
            LOGGER.warning("[Core] Ignored unsupported server language: " + code);
            return;
        }
        CorePlugin plugin = CorePlugin.getInstance();
        if (plugin == null) return;
        CoreConfig config = plugin.getCoreConfig();
        // An unchanged code returns early, with no save, reload or notification.
        if (config == null || code.equals(config.getLanguage())) return;
        config.setLanguage(code);
        config.save();
        // Translations reload from the saved code before mod menus are told about it.
        CoreI18n.getInstance().load(code, plugin.getDataDirectory());
        ModMenuRegistry.notifyLanguageChange(code);
        LOGGER.info("[Core] Server language changed to " + code);
    }

    // ==== internal ====

    private static Collection<String> codes() {
        // A new list on every call, in the order of SUPPORTED.
        List<String> codes = new ArrayList<>();
        for (LanguageOption o : SUPPORTED) {
            codes.add(o.code());
        }
        return codes;
    }

    /**
     * Notifies one online player of a language change, on the player's world thread.
     */
    private static void notifyPlayer(UUID playerId) {
        if (playerId == null) return;
        PlayerRef ref = onlinePlayer(playerId);
        if (ref == null) return;
        // Skipped for players who are offline.
        runOnWorld(ref, () -> CoreAPI.notifyLanguageChanged(ref, playerId));
    }

    /**
     * Notifies every online player of a language change, each on their world thread.
     */
    private static void notifyAllOnline() {
        Universe universe = Universe.get();
        if (universe == null) return;
        // A copy: the player list may change while notifying.
        for (PlayerRef ref : new ArrayList<>(universe.getPlayers())) {
            if (ref != null) {
                // Each player is notified on their own world thread.
                runOnWorld(ref, () -> CoreAPI.notifyLanguageChanged(ref, ref.getUuid()));
            }
        }
    }

    /**
     * The online player with that ID, or null if there is none or the lookup fails.
     */
    private static PlayerRef onlinePlayer(UUID playerId) {
        try {
            Universe universe = Universe.get();
            return universe != null ? universe.getPlayer(playerId) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the action on the player's world thread, or directly when already on it or
     * when the world cannot be found.
     */
    private static void runOnWorld(PlayerRef ref, Runnable action) {
        World world = null;
        try {
            UUID worldId = ref.getWorldUuid();
            Universe universe = Universe.get();
            if (worldId != null && universe != null) {
                world = universe.getWorld(worldId);
            }
        } catch (Exception ignored) {
            // Without a world the action runs directly below.
        }
        // Runs inline when already on the world thread. When the world is unknown, it runs on the
        // caller's thread, which may be the poll thread.
        if (world == null || world.isInThread()) {
            action.run();
        } else {
            world.execute(action);
        }
    }
}
