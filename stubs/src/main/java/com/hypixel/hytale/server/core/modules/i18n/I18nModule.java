// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.modules.i18n;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.StubContent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The game's own texts per language (stub-content/Languages/&lt;lang&gt;.json, flat key to text). */
public class I18nModule {

    private static final I18nModule INSTANCE = new I18nModule();

    private final Map<String, JsonObject> languages = new ConcurrentHashMap<>();

    public static I18nModule get() {
        return INSTANCE;
    }

    /** The text for the key in that language, or {@code null}. */
    public String getMessage(String language, String key) {
        if (language == null || key == null) {
            return null;
        }
        JsonObject texts = languages.computeIfAbsent(language, I18nModule::load);
        return texts.has(key) ? texts.get(key).getAsString() : null;
    }

    private static JsonObject load(String language) {
        String path = StubContent.ROOT + "Languages/" + language + ".json";
        try (InputStream in = I18nModule.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? new JsonObject()
                    : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return new JsonObject();
        }
    }
}
