package com.draterel.core.citizen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * World grouping for {@link CitizenService}'s tick. A citizen is resolved to
 * ONE world group, in descending priority:
 *
 * <ol>
 *   <li><b>live entity world</b> — the world the NPC entity actually lives in
 *       (see {@link CitizenWorldScope#liveWorld});
 *   <li><b>configured {@link CitizenData#worldName}</b>, compared
 *       case-insensitively;
 *   <li><b>the instance-copy rule</b> — {@link CitizenWorldMatch}.
 * </ol>
 */
final class CitizenWorldGroups {

    private CitizenWorldGroups() {
    }

    /**
     * Groups citizens by world, in priority order: live entity world, then the
     * configured name compared case-insensitively, then the injected
     * {@code matches} predicate.
     *
     * @param citizens      citizens to bucket (citizens without a world are skipped)
     * @param worldNames    live world names to bucket into (one group per world)
     * @param liveWorld     live world name of the citizen's entity, or null
     *                      when it cannot be read
     * @param configuredWorld the citizen's authored {@code worldName}
     * @param matches       {@code matches(citizenWorld, worldName)} predicate;
     *                      receives the authored (stored) name
     * @return worldName → citizens in that world; every world has a (possibly
     *         empty) list
     */
    static <C> Map<String, List<C>> byWorld(Collection<C> citizens,
                                            List<String> worldNames,
                                            Function<C, String> liveWorld,
                                            Function<C, String> configuredWorld,
                                            BiPredicate<String, String> matches) {
        // A LinkedHashMap keeps the order of worldNames. Pre-seeding an empty list means every
        // listed world has a non-null entry, and duplicate names become one key.
        Map<String, List<C>> groups = new LinkedHashMap<>();
        for (String world : worldNames) {
            groups.put(world, new ArrayList<>());
        }
        for (C citizen : citizens) {
            String world = worldFor(citizen, worldNames, liveWorld, configuredWorld, matches);
            // worldFor only returns entries of worldNames, so get never returns null here.
            if (world != null) groups.get(world).add(citizen);
        }
        return groups;
    }

    /** The world group a citizen is tracked in, or {@code null} when unassigned. */
    static <C> String worldFor(C citizen,
                               List<String> worldNames,
                               Function<C, String> liveWorld,
                               Function<C, String> configuredWorld,
                               BiPredicate<String, String> matches) {
        // A null live world means the entity could not be read, so the configured name decides
        // instead.
        String live = liveWorld.apply(citizen);
        if (live != null) {
            // A live world that is not among the given worlds leaves the citizen
            // unassigned. Deliberately NOT falling back to the configured name:
            // the entity is provably elsewhere.
            return worldNames.contains(live) ? live : null;
        }
        String configured = configuredWorld.apply(citizen);
        // A citizen with no configured name is left unassigned.
        if (configured == null) return null;
        // The case-insensitive pass runs over all worlds before the predicate pass, so a real name
        // match beats an instance copy listed earlier. With worlds [instance-Boss-boss2-<uuid>,
        // Boss/boss2] and configured "boss/boss2", the result is Boss/boss2.
        for (String world : worldNames) {
            if (world.equalsIgnoreCase(configured)) return world;
        }
        for (String world : worldNames) {
            // The first world in list order that matches wins.
            if (matches.test(configured, world)) return world;
        }
        return null;
    }
}
