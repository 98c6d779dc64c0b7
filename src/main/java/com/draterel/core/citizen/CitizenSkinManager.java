package com.draterel.core.citizen;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.draterel.core.citizen.skin.SkinSources;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The skins of the usernames player-model citizens wear.
 *
 * <p>A skin is taken off the player wearing it while that player is online
 * and kept in a cache, which is also written to a derived file so NPCs keep
 * their look across restarts while their player is offline. No profile
 * service is reachable from the plugin: a username that was never seen
 * online has no skin.</p>
 */
public class CitizenSkinManager {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");
    private static final Gson GSON = new Gson();
    private static final Type CACHE_TYPE = new TypeToken<Map<String, PlayerSkin>>() { }.getType();

    private final Map<String, PlayerSkin> cache = new ConcurrentHashMap<>();
    private final Path cacheFile;
    private final CitizenFileStore store;

    CitizenSkinManager(Path cacheFile, CitizenFileStore store) {
        this.cacheFile = cacheFile;
        this.store = store;
        load();
    }

    /**
     * Trim and lower-case with Locale.ROOT, so " Steve" and "steve" share one entry whatever the
     * server's default locale is.
     */
    private static String key(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }

    /** The cached skin of {@code username}, or {@code null}. */
    public PlayerSkin getCachedSkin(String username) {
        if (username == null || username.isBlank()) return null;
        return cache.get(key(username));
    }

    /**
     * The skin of {@code username}: the cached one, else the one the player
     * wears right now (read on the player's world thread, then cached).
     * Completes with {@code null} when the name is unknown.
     */
    public CompletableFuture<PlayerSkin> fetchSkin(String username) {
        PlayerSkin cached = getCachedSkin(username);
        // A hit, a null name and a blank name all complete at once; for the last two the value is
        // the null cache miss.
        if (cached != null || username == null || username.isBlank()) {
            return CompletableFuture.completedFuture(cached);
        }
        PlayerRef online = SkinSources.onlineByName(username);
        World world = online != null && Universe.get() != null
                ? Universe.get().getWorld(online.getWorldUuid()) : null;
        if (world == null) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<PlayerSkin> result = new CompletableFuture<>();
        // The live skin is read and cached on the player's world thread. putSkin there also
        // rewrites the cache file before the future completes.
        world.execute(() -> {
            try {
                PlayerSkin skin = SkinSources.liveSkin(online);
                if (skin != null) putSkin(username, skin);
                result.complete(skin);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /** The skin {@code username} wears, when that player is among {@code players}; else {@code null}. */
    public PlayerSkin getLiveSkin(String username, Collection<Player> players) {
        if (username == null || players == null) return null;
        for (Player player : players) {
            PlayerRef ref = player != null ? player.getPlayerRef() : null;
            if (ref != null && username.trim().equalsIgnoreCase(ref.getUsername())) {
                return SkinSources.liveSkin(ref);
            }
        }
        return null;
    }

    /** Cache a skin for {@code username}. */
    public void putSkin(String username, PlayerSkin skin) {
        if (username == null || username.isBlank() || skin == null) return;
        // A new PlayerSkin is built from the argument rather than keeping the caller's instance.
        cache.put(key(username), new PlayerSkin(skin));
        save();
    }

    /** Drop the cached skin of {@code username}. */
    public void invalidateSkin(String username) {
        if (username == null || username.isBlank()) return;
        // The file is rewritten only when an entry was actually removed.
        if (cache.remove(key(username)) != null) save();
    }

    private void load() {
        // A missing file leaves the cache empty.
        if (cacheFile == null || !Files.isRegularFile(cacheFile)) return;
        try {
            Map<String, PlayerSkin> read = GSON.fromJson(
                    Files.readString(cacheFile, StandardCharsets.UTF_8), CACHE_TYPE);
            if (read != null) {
                read.forEach((k, v) -> {
                    // File keys are normalised again so they match lookups. Null keys and values
                    // are skipped, and keys that normalise alike keep the last one read.
                    if (k != null && v != null) cache.put(key(k), v);
                });
            }
        } catch (Exception e) {
            // A broken file is only logged, so construction still succeeds and whatever was read
            // before the failure stays.
            LOGGER.warning("Could not read the NPC skin cache " + cacheFile.getFileName() + ": " + e.getMessage());
        }
    }

    private void save() {
        if (cacheFile == null || store == null) return;
        // Every change rewrites the whole file. A TreeMap sorts the keys so unchanged entries keep
        // the same order between saves.
        store.writeDerived(cacheFile, GSON.toJson(new TreeMap<>(cache), CACHE_TYPE));
    }
}
