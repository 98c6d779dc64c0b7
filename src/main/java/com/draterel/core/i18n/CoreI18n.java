package com.draterel.core.i18n;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draterel.core.kslang.KsLang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Core's translations.
 *
 * <p>Each language is a flat key-to-text JSON shipped at
 * {@code lang/<ll-CC>.json} on the classpath. Custom translations (written at
 * run time, e.g. NPC names) are kept per language in
 * {@code <dataDir>/localization/<ll-CC>.json} and take precedence over the
 * shipped texts. Lookups run in the language {@link I18nContext} sets for the
 * current viewer, fall back to {@link #FALLBACK} and finally to the key
 * itself.</p>
 */
public final class CoreI18n {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Language every other language falls back to; also the coverage base. */
    public static final String FALLBACK = "en-US";

    /** Classpath folder of the shipped language files. */
    static final String RESOURCE_DIR = "lang/";

    /** Data-directory folder of the custom translations. */
    static final String CUSTOM_DIR = "localization";

    /**
     * Gson needs the full generic type, because Map<String, String>.class cannot express the type
     * arguments.
     */
    private static final Type MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final CoreI18n INSTANCE = new CoreI18n();

    /** Shipped texts per language. */
    private final Map<String, Map<String, String>> bundled = new ConcurrentHashMap<>();

    /** Custom texts per language, persisted in the data directory. */
    private final Map<String, Map<String, String>> custom = new ConcurrentHashMap<>();

    private volatile String currentLanguage = FALLBACK;
    private volatile Path dataDir;

    private CoreI18n() {
    }

    public static CoreI18n getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the server language and (re)reads the shipped and the custom
     * translations of every known language.
     */
    public synchronized void load(String language, Path dataDir) {
        if (language != null && !language.isBlank()) {
            currentLanguage = language;
        }
        this.dataDir = dataDir;
        // Between these clears and the refill, lookups see no custom texts. getExact then reads
        // shipped texts lazily through computeIfAbsent.
        bundled.clear();
        custom.clear();
        // Only languages known to KsLang are preloaded. Any other language gets its shipped texts
        // on first lookup and has no custom texts until one is set.
        for (String code : languages()) {
            bundled.put(code, readBundled(code));
            custom.put(code, readCustom(code));
        }
        LOGGER.info("[Core] Translations loaded, server language " + currentLanguage
                + " (" + getTranslationCount(currentLanguage) + " texts)");
    }

    /** The server language. */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * The text for {@code key} in the current context's language, falling back
     * to {@link #FALLBACK}; the key itself when no language has it.
     */
    public String get(String key) {
        String text = lookup(I18nContext.get(), key);
        return text != null ? text : key;
    }

    /**
     * As {@link #get(String)}, with {@code {0}}, {@code {1}}, ... replaced by
     * the arguments. Without arguments the text is returned untouched.
     */
    public String get(String key, Object... args) {
        return fill(get(key), args);
    }

    /** Whether {@link #get(String)} finds a text for the key. */
    public boolean has(String key) {
        return lookup(I18nContext.get(), key) != null;
    }

    /** The text for {@code key} in exactly {@code language}, or {@code null}. */
    public String getExact(String language, String key) {
        if (language == null || key == null) {
            return null;
        }
        Map<String, String> own = custom.get(language);
        String text = own != null ? own.get(key) : null;
        if (text == null) {
            // computeIfAbsent also caches an empty map for a language without a file, so the
            // classpath is searched once per language until the next load.
            Map<String, String> shipped = bundled.computeIfAbsent(language, CoreI18n::readBundled);
            text = shipped.get(key);
        }
        return text;
    }

    /** Number of keys with a text in {@code language}, shipped and custom together. */
    public int getTranslationCount(String language) {
        Map<String, String> shipped = bundled.computeIfAbsent(language, CoreI18n::readBundled);
        Map<String, String> own = custom.getOrDefault(language, Map.of());
        // Custom keys that override a shipped key are not counted twice. With 100 shipped and 5
        // custom keys, 2 of them overriding, the count is 103.
        int count = shipped.size();
        for (String key : own.keySet()) {
            if (!shipped.containsKey(key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Per known language, how many of the shipped {@link #FALLBACK} keys it has
     * no text for.
     */
    public static Map<String, Integer> missingKeyCounts() {
        CoreI18n i18n = INSTANCE;
        Map<String, String> base = i18n.bundled.computeIfAbsent(FALLBACK, CoreI18n::readBundled);
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String code : languages()) {
            int missing = 0;
            for (String key : base.keySet()) {
                // getExact also sees custom texts, so a custom translation fills a key the shipped
                // file lacks.
                if (i18n.getExact(code, key) == null) {
                    missing++;
                }
            }
            out.put(code, missing);
        }
        return out;
    }

    /**
     * Sets ({@code value} non-null) or removes ({@code null}) a custom
     * translation and writes that language's custom file.
     */
    public synchronized void setCustomTranslation(String language, String key, String value) {
        if (language == null || key == null) {
            return;
        }
        // The stored maps are immutable and replaced whole, so concurrent readers see the old or
        // the new map, never one being changed. The TreeMap writes the keys sorted.
        Map<String, String> own = new TreeMap<>(custom.getOrDefault(language, Map.of()));
        if (value == null) {
            own.remove(key);
        } else {
            own.put(key, value);
        }
        custom.put(language, Map.copyOf(own));
        // Without a data directory the change lives only in memory, and the next load clears it.
        Path dir = dataDir;
        if (dir == null) {
            return;
        }
        try {
            Path folder = dir.resolve(CUSTOM_DIR);
            Files.createDirectories(folder);
            Path file = folder.resolve(language + ".json");
            Path tmp = folder.resolve(language + ".json.tmp");
            // Writing to a temp file and moving it over the target means the file is never seen
            // half-written.
            Files.writeString(tmp, GSON.toJson(own), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warning("[Core] Could not save custom translation " + language + "/" + key + ": " + e.getMessage());
        }
    }

    // ── internal ────────────────────────────────────────────────────────────

    private String lookup(String language, String key) {
        if (key == null) {
            return null;
        }
        // A context without a language falls back to the server language.
        String text = getExact(language != null ? language : currentLanguage, key);
        return text != null ? text : getExact(FALLBACK, key);
    }

    /** Replaces {@code {n}} with the n-th argument; no arguments leave the text as is. */
    static String fill(String template, Object... args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        String out = template;
        for (int i = 0; i < args.length; i++) {
            // Replacements run in order over the growing text, so an argument containing "{1}" is
            // itself filled by the next argument. A placeholder with no matching argument stays as
            // it is.
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }

    private static Iterable<String> languages() {
        return KsLang.getKnownLanguages().keySet();
    }

    private static Map<String, String> readBundled(String language) {
        try (InputStream in = CoreI18n.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + language + ".json")) {
            // A language without a shipped file is not an error; it simply has no shipped texts.
            if (in == null) {
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> parsed = GSON.fromJson(reader, MAP);
                // A JSON null value makes Map.copyOf throw. The catch below then leaves the whole
                // language without shipped texts.
                return parsed == null ? Map.of() : Map.copyOf(parsed);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("[Core] Could not read language file " + language + ": " + e.getMessage());
            return Map.of();
        }
    }

    private Map<String, String> readCustom(String language) {
        Path dir = dataDir;
        if (dir == null) {
            return Map.of();
        }
        Path file = dir.resolve(CUSTOM_DIR).resolve(language + ".json");
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            Map<String, String> parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), MAP);
            return parsed == null ? Map.of() : Map.copyOf(parsed);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("[Core] Could not read custom translations " + file + ": " + e.getMessage());
            return Map.of();
        }
    }
}
