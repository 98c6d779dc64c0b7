// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads the stand-in's game content: small JSON files under {@code stub-content/} on the
 * classpath, laid out like an asset pack.
 */
public final class StubContent {

    public static final String ROOT = "stub-content/";

    private StubContent() {
    }

    /** The JSON array of a content file, empty when the file is absent. */
    public static JsonArray array(String relative) {
        try (InputStream in = StubContent.class.getClassLoader().getResourceAsStream(ROOT + relative)) {
            if (in == null) {
                return new JsonArray();
            }
            JsonElement root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content root as a folder (the base asset pack's root). */
    public static Path root() {
        URL url = StubContent.class.getClassLoader().getResource(ROOT);
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return Paths.get(url.toURI());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return Path.of("stubs/src/main/resources/" + ROOT);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    public static double num(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : def;
    }

    public static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
