package com.draterel.core.kronen;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Locale lookup for the user-facing Kronen strings: {@code lang/<locale>.json} on the
 * classpath.
 *
 * <p>A missing file, key or malformed locale yields {@code null}. Files load lazily per
 * locale and are cached.
 */
final class KronenTexts {

    /** Resource path of the language files. */
    static final String RESOURCE_DIR = "kronen-kit/CoreKronen/lang/";

    /**
     * Only the form ll-CC, such as en-US, is accepted; anything else gets null or an empty map
     * before a resource name is built from it.
     */
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2}-[A-Z]{2}");
    private static final Type MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final Gson GSON = new Gson();

    private final Map<String, Map<String, String>> loaded = new ConcurrentHashMap<>();

    /** The user-facing string for {@code key} in {@code language}, or {@code null}. */
    String get(String language, String key) {
        if (language == null || key == null || !LANGUAGE.matcher(language).matches()) {
            return null;
        }
        // The result of a load is cached even when empty, so a missing or unparsable file is not
        // read again by this instance.
        return loaded.computeIfAbsent(language, KronenTexts::load).get(key);
    }

    /** Every key of {@code language} (empty map if there is no such file or locale). */
    Map<String, String> all(String language) {
        return language == null || !LANGUAGE.matcher(language).matches()
                ? Map.of() : loaded.computeIfAbsent(language, KronenTexts::load);
    }

    private static Map<String, String> load(String language) {
        try (var in = KronenTexts.class.getClassLoader()
                .getResourceAsStream(RESOURCE_DIR + language + ".json")) {
            if (in == null) {
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> parsed = GSON.fromJson(reader, MAP);
                // Map.copyOf throws on a null value, which the catch below turns into an empty map
                // for the whole locale.
                return parsed == null ? Map.of() : Map.copyOf(parsed);
            }
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }
}
