package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * World-scoping helpers for {@link CitizenService}: keeps each world's
 * citizens and players paired, so a world's citizens are only shown to the
 * players standing in that world.
 */
public final class CitizenWorldScope {

    private CitizenWorldScope() {
    }

    /**
     * One populated world's slice of the tick: the world, its citizens and its
     * players.
     */
    public record WorldSlice(World world, List<CitizenData> citizens, List<Player> players) {

        /**
         * Returns a new slice whose {@link #players} are narrowed to those whose
         * entity is in this world's {@code EntityStore} — players may have
         * changed worlds since the slice was computed.
         */
        public WorldSlice onThread() {
            // Only players are filtered again; the citizens list is passed through unchanged.
            return new WorldSlice(world, citizens, onThisWorld(world, players));
        }
    }

    /**
     * The world a live citizen's entity is actually in, read through its
     * entity reference's store.
     *
     * @return the world, or {@code null} when the entity is not resolvable
     */
    public static World liveWorld(CitizenData citizen) {
        try {
            com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref =
                    citizen.entityRef;
            // A missing or invalid ref (such as a removed entity) gives null instead of a stale
            // world.
            if (ref == null || !ref.isValid()) return null;
            // The world is taken from the entity's own store, not from the authored worldName.
            return ref.getStore().getExternalData().getWorld();
        } catch (Exception e) {
            // any failure means "not resolvable from here"
            return null;
        }
    }

    /**
     * The given players that stand in {@code world}, compared by the UUIDs of
     * the world's player refs.
     */
    public static List<Player> playersIn(World world, Collection<Player> onlinePlayers) {
        // With a null world, nobody is returned, so playersInWorldOf shows an unresolvable citizen
        // to no one.
        if (world == null) return List.of();

        // The UUIDs are collected into a set, so each online player is checked in constant time.
        Set<UUID> inWorld = new HashSet<>();
        for (PlayerRef ref : world.getPlayerRefs()) {
            inWorld.add(ref.getUuid());
        }

        List<Player> result = new ArrayList<>();
        for (Player player : onlinePlayers) {
            try {
                PlayerRef ref = player.getPlayerRef();
                // Players without a ref, or whose lookup throws, are silently left out.
                if (ref != null && inWorld.contains(ref.getUuid())) {
                    result.add(player);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * The given players that currently stand in the citizen's own live world.
     */
    public static List<Player> playersInWorldOf(CitizenData citizen, Collection<Player> players) {
        return playersIn(liveWorld(citizen), players);
    }

    /**
     * Narrows {@code players} to those whose entity reference is valid and
     * lives in {@code world}'s {@code EntityStore}. Anything unresolvable is
     * dropped.
     */
    public static List<Player> onThisWorld(World world, List<Player> players) {
        // world must be non-null, because its store is read before any player is checked.
        Store<EntityStore> store = world.getEntityStore().getStore();
        List<Player> result = new ArrayList<>(players.size());
        for (Player player : players) {
            try {
                Ref<EntityStore> ref = player.getReference();
                // The store is compared by identity, and only after the ref is known to be valid.
                if (ref != null && ref.isValid() && ref.getStore() == store) {
                    result.add(player);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Groups the citizens by world for this tick and returns one
     * {@link WorldSlice} per world that has players, each with its citizens
     * and its players.
     *
     * <p>Keys are the worlds the universe currently has, never names taken
     * from {@code citizen.worldName}.</p>
     *
     * @param citizens the citizens to distribute
     * @return one slice per populated world; empty when there is no universe
     *         or no populated world
     */
    public static List<WorldSlice> slices(Collection<CitizenData> citizens,
                                          Collection<Player> onlinePlayers) {
        // When there is no universe, there are no slices at all.
        Universe universe = Universe.get();
        if (universe == null) return List.of();

        Map<String, World> worlds = new LinkedHashMap<>();
        for (World world : universe.getWorlds().values()) {
            // Worlds with no players get no slice, so their citizens are left out of this tick.
            if (world.getPlayerCount() > 0) worlds.put(world.getName(), world);
        }
        if (worlds.isEmpty()) return List.of();

        // Live entity world first, then the configured name (see CitizenWorldGroups).
        List<String> worldNames = new ArrayList<>(worlds.keySet());
        // Only populated world names are given, so a citizen whose live world has no players ends
        // up unassigned.
        Map<String, List<CitizenData>> groups = CitizenWorldGroups.byWorld(
                citizens, worldNames,
                citizen -> {
                    World live = liveWorld(citizen);
                    return live != null ? live.getName() : null;
                },
                citizen -> citizen.worldName,
                CitizenService::matchesWorld);

        List<WorldSlice> slices = new ArrayList<>(worlds.size());
        for (Map.Entry<String, World> entry : worlds.entrySet()) {
            World world = entry.getValue();
            // byWorld seeds every name, so this list is never null even when a world has no
            // citizens.
            slices.add(new WorldSlice(world,
                    groups.get(entry.getKey()), playersIn(world, onlinePlayers)));
        }
        return slices;
    }
}
