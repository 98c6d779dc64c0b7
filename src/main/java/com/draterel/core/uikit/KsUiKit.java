package com.draterel.core.uikit;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Registers the KS UI kit's textures as common assets.
 *
 * <p>The textures are read from the jar directory {@value #RESOURCE_DIR}, listed in
 * {@code kit.index} (first line {@code version=N}, then one file name per line), and registered
 * under {@value #ASSET_DIR}. The highest registered kit version is kept in a JVM-wide system
 * property, so when several plugins ship the kit only a newer version replaces the registered
 * textures.
 */
public final class KsUiKit {

    /** Pack the textures are registered on. */
    private static final String PACK = "DrateRel:UiKit";
    /** Asset directory of the registered textures. */
    public static final String ASSET_DIR = "UI/Custom/KSPremium/";

    /** Resource directory of the textures inside the jar. */
    private static final String RESOURCE_DIR = "ks-ui-kit/";
    /** System property holding the highest registered kit version. */
    private static final String VERSION_PROPERTY = "draterel.uikit.version";

    /** Texture path prefix for Java-side consumers. */
    public static final String JAVA_PATH = "KSPremium/";

    private KsUiKit() {}

    /**
     * Registers the UI textures. Returns the number of textures registered by this call —
     * {@code 0} if the index is missing, the asset module is not available, or the same or a
     * newer version is already registered.
     */
    public static int register(Logger log) {
        List<String> index = readIndex();
        // The first non-blank line must start with "version="; otherwise nothing is registered.
        if (index.isEmpty() || !index.get(0).startsWith("version=")) {
            log.warning("[KS UI kit] ks-ui-kit/kit.index missing - UI textures not registered");
            return 0;
        }
        // An unparsable number yields 0. That never beats the default of 0 read below, so such an
        // index registers nothing.
        int version = parseVersion(index.get(0));

        CommonAssetModule assets = CommonAssetModule.get();
        if (assets == null) {
            log.warning("[KS UI kit] CommonAssetModule not available - UI textures not registered");
            return 0;
        }

        // Read, compare, register and set the version property as one step, so concurrent
        // registrations from several plugins cannot interleave.
        synchronized (System.getProperties()) {
            // If the property is absent or not an integer, 0 is used, so the first valid kit with
            // version 1 or higher always registers.
            int registered = Integer.getInteger(VERSION_PROPERTY, 0);
            if (registered >= version) return 0; // same or newer version already registered
            int count = 0;
            // Names after the first line are paths relative to RESOURCE_DIR; each is registered as
            // ASSET_DIR + name.
            for (String name : index.subList(1, index.size())) {
                byte[] bytes = readResource(RESOURCE_DIR + name);
                // A missing texture is skipped, but the version below is still recorded, so a
                // later call with the same version will not retry it.
                if (bytes == null) {
                    log.warning("[KS UI kit] texture missing in jar: " + name);
                    continue;
                }
                assets.addCommonAsset(PACK, new KitTexture(ASSET_DIR + name, bytes), false);
                count++;
            }
            // The version is stored even when no texture was found, so count may be 0 here.
            System.setProperty(VERSION_PROPERTY, Integer.toString(version));
            log.info("[KS UI kit] v" + version + " registered, " + count + " textures"
                    + (registered > 0 ? " (replaced v" + registered + ")" : ""));
            return count;
        }
    }

    /** @return the index lines ({@code version=N} first, then one texture file name per line). */
    private static List<String> readIndex() {
        List<String> lines = new ArrayList<>();
        InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + "kit.index");
        if (in == null) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are trimmed and blank ones dropped, so index.get(0) is the first non-blank
                // line.
                if (!line.isBlank()) lines.add(line.trim());
            }
        } catch (IOException e) {
            // A read failure yields an empty list, which register treats like a missing index.
            lines.clear();
        }
        return lines;
    }

    private static int parseVersion(String line) {
        try {
            // Example: "version=12" gives 12.
            return Integer.parseInt(line.substring("version=".length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readResource(String path) {
        try (InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(path)) {
            // Returns null for a missing resource as well as for a read error.
            return in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** UI texture served from in-memory bytes. */
    private static final class KitTexture extends CommonAsset {

        private final byte[] bytes;

        KitTexture(String name, byte[] bytes) {
            // The same array is passed to the base class and kept for getBlob0.
            super(name, bytes);
            this.bytes = bytes;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            return CompletableFuture.completedFuture(bytes);
        }
    }
}
