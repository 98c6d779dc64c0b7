// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** All worlds and all connected players of the server. */
public class Universe {

    private static volatile Universe instance;

    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return instance;
    }

    /** Host use: a fresh universe for a server start (the previous one, if any, is dropped). */
    public static Universe create() {
        instance = new Universe();
        return instance;
    }

    /** Host use: forget the universe at shutdown. */
    public static void clear() {
        instance = null;
    }

    /** Worlds by name, in creation order. */
    public Map<String, World> getWorlds() {
        synchronized (worlds) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(worlds));
        }
    }

    public World getWorld(String name) {
        if (name == null) {
            return null;
        }
        synchronized (worlds) {
            World w = worlds.get(name);
            if (w != null) {
                return w;
            }
            for (World world : worlds.values()) {
                if (world.getName().equalsIgnoreCase(name)) {
                    return world;
                }
            }
        }
        return null;
    }

    public World getWorld(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        synchronized (worlds) {
            for (World world : worlds.values()) {
                if (world.getWorldConfig().getUuid().equals(uuid)) {
                    return world;
                }
            }
        }
        return null;
    }

    /** Host use: creates (or returns) the world of that name. */
    public World addWorld(String name) {
        synchronized (worlds) {
            World existing = getWorld(name);
            if (existing != null) {
                return existing;
            }
            World world = new World(name);
            worlds.put(name, world);
            return world;
        }
    }

    /** Host use: stops and drops a world. */
    public void removeWorld(String name) {
        World world;
        synchronized (worlds) {
            world = worlds.remove(name);
        }
        if (world != null) {
            world.stop();
        }
    }

    /** Connected players, in joining order. */
    public List<PlayerRef> getPlayers() {
        List<PlayerRef> list = new ArrayList<>(players.values());
        list.sort((a, b) -> Long.compare(a.joinOrder(), b.joinOrder()));
        return list;
    }

    public PlayerRef getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    public PlayerRef getPlayerByUsername(String name) {
        for (PlayerRef p : players.values()) {
            if (p.getUsername().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Host use. */
    public void addPlayer(PlayerRef ref) {
        players.put(ref.getUuid(), ref);
    }

    /** Host use. */
    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
