package com.draterel.core.kslang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.CorePlugin;
import com.draterel.core.i18n.KsLanguage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * The stored language preferences of the KS mods and the rule that turns
 * them into a player's language.
 *
 * <p>The preferences are one flat JSON file shared by the KS mods,
 * {@code mods/draterel_kslang/preferences.json}: a player's UUID maps to
 * the language the player chose, {@code _default} to the server's default
 * player language and {@code _choice} to whether players may choose. Another
 * writer may change the file at any time; readers go by its modification stamp.</p>
 *
 * <p>A player's language is, in this order: the player's own choice (unless
 * the server forbids choosing), the default player language, the game's
 * language when it is one of the known languages (or shares their primary
 * language), the server language, and finally {@code en-US}.</p>
 */
public final class KsLang {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Preference key of the default player language. */
    public static final String KEY_DEFAULT = "_default";

    /** Preference key of the "players may choose" switch. */
    public static final String KEY_CHOICE = "_choice";

    /** Language used when nothing else matches. */
    public static final String FALLBACK = "en-US";

    /**
     * The insertion order is the fixed order callers see. CoreI18n also loads exactly these
     * languages.
     */
    private static final Map<String, String> KNOWN;

    static {
        Map<String, String> known = new LinkedHashMap<>();
        known.put("de-DE", "Deutsch");
        known.put("en-US", "English");
        known.put("es-ES", "Español");
        known.put("fr-FR", "Français");
        known.put("it-IT", "Italiano");
        known.put("pl-PL", "Polski");
        known.put("pt-BR", "Português (Brasil)");
        known.put("ru-RU", "Русский");
        known.put("tr-TR", "Türkçe");
        KNOWN = java.util.Collections.unmodifiableMap(known);
    }

    private static final Type MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Copy-on-write lets fire iterate while other threads add listeners.
     */
    private static final List<BiConsumer<UUID, String>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Last read preferences, valid while the file keeps {@link #cachedStamp}. */
    private static Map<String, String> cached = Map.of();
    /**
     * Long.MIN_VALUE never equals a real stamp (millis or -1), so the first prefs() call always
     * reads.
     */
    private static long cachedStamp = Long.MIN_VALUE;
    private static Path cachedFile;
    /** Whether the last read found the file but could not read or parse it. */
    private static boolean readFailed;

    private KsLang() {
    }

    // ── Languages ───────────────────────────────────────────────────────────

    /** Every known language: code to native name, in a fixed order. */
    public static Map<String, String> getKnownLanguages() {
        return KNOWN;
    }

    /** The languages a player may pick: code to native name. */
    public static Map<String, String> getSupportedLanguages() {
        return KNOWN;
    }

    // ── Player language ─────────────────────────────────────────────────────

    /** The language in effect for the player. */
    public static String getPlayerLanguage(PlayerRef playerRef) {
        Map<String, String> prefs = prefs();
        String override = playerRef != null ? prefs.get(playerRef.getUuid().toString()) : null;
        String game = playerRef != null ? playerRef.getLanguage() : null;
        // Forbidding choice makes resolve ignore the player's override.
        return resolve(override, prefs.get(KEY_DEFAULT), !choiceAllowed(prefs), game, KNOWN.keySet());
    }

    /** The player's stored choice, or {@code null}. */
    public static String getPlayerOverride(UUID playerId) {
        return playerId == null ? null : prefs().get(playerId.toString());
    }

    /** Stores the player's choice and tells the listeners. */
    public static void setPlayerLanguage(UUID playerId, String code) {
        if (playerId == null || code == null) {
            return;
        }
        if (write(playerId.toString(), code)) {
            fire(playerId, code);
        }
    }

    /** Removes the player's choice and tells the listeners. */
    public static void clearPlayerLanguage(UUID playerId) {
        if (playerId == null) {
            return;
        }
        if (write(playerId.toString(), null)) {
            fire(playerId, null);
        }
    }

    // ── Server-wide settings ────────────────────────────────────────────────

    /** The default player language, or {@code null} (automatic). */
    public static String getDefaultLanguage() {
        return prefs().get(KEY_DEFAULT);
    }

    /** Sets ({@code null}: clears) the default player language; true when it changed. */
    public static boolean setDefaultLanguage(String code) {
        return write(KEY_DEFAULT, code);
    }

    /** Whether players may choose their own language (default: yes). */
    public static boolean isChoiceAllowed() {
        return choiceAllowed(prefs());
    }

    /** Allows or forbids choosing; true when it changed. */
    public static boolean setChoiceAllowed(boolean allowed) {
        // An absent key already means allowed. Without this check, allowing would write "true" and
        // report a change that is none.
        if (allowed == isChoiceAllowed()) {
            return false;
        }
        return write(KEY_CHOICE, Boolean.toString(allowed));
    }

    /** Adds a listener told of every player choice set or cleared here: (player, code or null). */
    public static void addChangeListener(BiConsumer<UUID, String> listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    // ── Resolution ──────────────────────────────────────────────────────────

    /**
     * Resolves a language: the override (ignored when {@code forced}), then the
     * default, then the game language, each only when it matches one of
     * {@code codes}; otherwise the server language, else {@link #FALLBACK}. The game language also
     * matches case-insensitively, with {@code _} for {@code -}, and by its
     * primary language ({@code de-AT} gives {@code de-DE}).
     */
    public static String resolve(String override, String defaultLanguage, boolean forced,
                                 String gameLanguage, Collection<String> codes) {
        // A stored code that is not among the codes is skipped, not used.
        if (!forced && override != null && codes.contains(override)) {
            return override;
        }
        if (defaultLanguage != null && codes.contains(defaultLanguage)) {
            return defaultLanguage;
        }
        String game = fromGame(gameLanguage, codes);
        if (game != null) {
            return game;
        }
        String server = KsLanguage.getServerLanguage();
        return server != null && codes.contains(server) ? server : FALLBACK;
    }

    /** The one of {@code codes} the game language matches (see {@link #resolve}), or {@code null}. */
    static String fromGame(String gameLanguage, Collection<String> codes) {
        if (gameLanguage != null && !gameLanguage.isBlank()) {
            // "de_AT" becomes "de-AT" before comparing.
            String game = gameLanguage.trim().replace('_', '-');
            for (String code : codes) {
                if (code.equalsIgnoreCase(game)) {
                    return code;
                }
            }
            // The first code in iteration order with the same primary wins, e.g. "pt-PT" gives
            // "pt-BR".
            String primary = primary(game);
            for (String code : codes) {
                if (primary(code).equals(primary)) {
                    return code;
                }
            }
        }
        return null;
    }

    private static String primary(String code) {
        // Without a dash, or with one at the start, the whole code is the primary language.
        int dash = code.indexOf('-');
        return (dash > 0 ? code.substring(0, dash) : code).toLowerCase(Locale.ROOT);
    }

    // ── The preferences file ────────────────────────────────────────────────

    /** Reads the preferences from the file now, bypassing the cache. */
    public static synchronized Map<String, String> readPrefsNow() {
        Path file = prefsFile();
        // Reset before each read; read() sets it again only when an existing file fails.
        readFailed = false;
        Map<String, String> read = read(file);
        cached = read;
        cachedFile = file;
        // The stamp is stored with the content, so prefs() rereads once the file changes or its
        // path moves.
        cachedStamp = stamp(file);
        return read;
    }

    /** The preferences file's modification stamp (millis), {@code -1} when absent. */
    public static long prefsLastModified() {
        return stamp(prefsFile());
    }

    private static synchronized Map<String, String> prefs() {
        Path file = prefsFile();
        // The path is compared too, since it depends on the current plugin instance.
        if (!Objects.equals(file, cachedFile) || stamp(file) != cachedStamp) {
            return readPrefsNow();
        }
        return cached;
    }

    private static boolean choiceAllowed(Map<String, String> prefs) {
        // Only "false" in any case forbids choosing. An absent or any other value allows it.
        return !"false".equalsIgnoreCase(prefs.get(KEY_CHOICE));
    }

    /** Sets or removes one key and writes the file; true when the value changed and was written. */
    private static synchronized boolean write(String key, String value) {
        Path file = prefsFile();
        if (file == null) {
            return false;
        }
        // The file is re-read fresh so another writer's latest changes are kept, not overwritten
        // from a stale cache.
        Map<String, String> now = new TreeMap<>(readPrefsNow());
        // A file that exists but cannot be parsed is not overwritten, since it would be replaced
        // by this one key alone.
        if (readFailed) {
            return false;
        }
        // Setting the same value or removing an absent key writes nothing and returns false, so
        // callers fire no listeners.
        if (Objects.equals(now.get(key), value)) {
            return false;
        }
        if (value == null) {
            now.remove(key);
        } else {
            now.put(key, value);
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(now), StandardCharsets.UTF_8);
            // The temp file and atomic move keep other readers of the shared file from seeing a
            // half-written file.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warning("[KsLang] Could not save language preferences: " + e.getMessage());
            return false;
        }
        // The cache is refreshed so it holds what was just written, together with that file's
        // stamp.
        readPrefsNow();
        return true;
    }

    private static void fire(UUID playerId, String code) {
        // Listeners run on the caller's thread after write has released the lock. A failing
        // listener is logged and the others still run.
        for (BiConsumer<UUID, String> listener : LISTENERS) {
            try {
                listener.accept(playerId, code);
            } catch (RuntimeException e) {
                LOGGER.warning("[KsLang] Language listener failed: " + e);
            }
        }
    }

    /** {@code mods/draterel_kslang/preferences.json}, beside Core's data folder; null without a plugin. */
    private static Path prefsFile() {
        CorePlugin plugin = CorePlugin.getInstance();
        if (plugin == null) {
            return null;
        }
        Path own = plugin.getDataDirectory().toAbsolutePath();
        Path parent = own.getParent();
        // The file lives in a folder beside Core's data directory, or inside that directory when
        // it has no parent.
        return (parent != null ? parent : own).resolve("draterel_kslang").resolve("preferences.json");
    }

    private static long stamp(Path file) {
        try {
            // Both an absent file and an unreadable stamp give -1.
            return file != null && Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
        } catch (IOException e) {
            return -1L;
        }
    }

    private static Map<String, String> read(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            Map<String, String> parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), MAP);
            if (parsed == null) {
                return Map.of();
            }
            // Map.copyOf rejects null values, so JSON nulls are dropped first.
            parsed.values().removeIf(Objects::isNull);
            return Map.copyOf(parsed);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("[KsLang] Could not read language preferences: " + e.getMessage());
            // This is set only for a file that exists but fails to read. An absent file counts as
            // empty preferences and may be written.
            readFailed = true;
            return Map.of();
        }
    }
}
