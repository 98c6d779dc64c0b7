package com.draterel.core.citizen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matching between a Citizen's stored {@link CitizenData#worldName} and the worlds
 * that exist at runtime.
 *
 * <p>Variants of "the same" world name that must all point at one world:</p>
 * <ul>
 *   <li>exact: {@code Boss/boss2} vs {@code Boss/boss2}</li>
 *   <li>case drift: a config saving {@code BOSS/boss2} against the runtime
 *       world {@code Boss/boss2}</li>
 *   <li>stored from a copy: {@code Boss-boss2} (see {@link #storedWorldName})
 *       against the world {@code Boss/boss2}</li>
 *   <li>instance copy: the citizen belongs in the template world but is shown
 *       inside an instance copy named {@code "instance-" + template + "-" + uuid},
 *       with '/' in the template replaced by '-'. Only the final fixed-length
 *       UUID segment is unambiguous, so the template part is matched greedily</li>
 * </ul>
 *
 * <p>The instance-copy rule compares the WHOLE template name: a prefix test
 * alone would pull citizens defined in {@code Boss/boss1} into copies of other
 * templates.</p>
 */
public final class CitizenWorldMatch {

    /** Prefix of instance-copy world names. */
    static final String INSTANCE_PREFIX = "instance-";

    /** An instance copy name: prefix + greedy template + a standard UUID in the last segment. */
    private static final Pattern INSTANCE_COPY = Pattern.compile(
            "(?i)^" + INSTANCE_PREFIX + "(.+)-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private CitizenWorldMatch() {
    }

    /**
     * Does a citizen with {@code citizenWorld} belong in {@code worldName}?
     *
     * <p>This overload assumes the citizen's own world is not loaded, so the
     * instance-copy rule always applies. Runtime code should use
     * {@link #matches(String, String, Predicate)} with the live world set.</p>
     *
     * @param citizenWorld the raw value of {@link CitizenData#worldName}
     * @param worldName    the (runtime-formatted) name of the candidate world
     * @return true when the citizen may be spawned/kept in the candidate world
     */
    public static boolean matches(String citizenWorld, String worldName) {
        return matches(citizenWorld, worldName, name -> false);
    }

    /**
     * Instance-aware variant: {@code worldName} is only treated as an instance
     * copy of the citizen's world while that world itself is not loaded
     * (i.e. {@code isLoadedWorld} is false for it).
     *
     * @param citizenWorld  the raw value of {@link CitizenData#worldName}
     * @param worldName     the (runtime-formatted) name of the candidate world
     * @param isLoadedWorld true for names of worlds that are currently loaded
     * @return true when the citizen may be spawned/kept in the candidate world
     */
    public static boolean matches(String citizenWorld, String worldName, Predicate<String> isLoadedWorld) {
        if (citizenWorld == null || worldName == null || citizenWorld.isEmpty()) {
            return false;
        }
        if (safeName(citizenWorld).equalsIgnoreCase(safeName(worldName))) {
            return true;
        }
        String template = instanceTemplate(worldName);
        if (template == null || !template.equalsIgnoreCase(safeName(citizenWorld))) {
            return false;
        }
        // the copy only takes the citizen while its own world is not loaded
        return !isLoadedWorld.test(citizenWorld);
    }

    /**
     * Extracts the template name from an instance-copy world name, or returns
     * {@code null} when {@code worldName} is not an instance copy.
     *
     * @param worldName a (runtime-formatted) world name
     * @return the template name as it appears in the copy name (e.g.
     *         {@code "Boss-boss2"} for {@code "instance-Boss-boss2-<uuid>"}), or null
     */
    public static String instanceTemplate(String worldName) {
        if (worldName == null) return null;
        Matcher m = INSTANCE_COPY.matcher(worldName);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The world name a citizen should be STORED under when it is in
     * {@code worldName}: the template name for an instance copy (with '/'
     * as '-', since the copy name cannot tell them apart), the name itself otherwise.
     *
     * @param worldName the (runtime-formatted) world name
     * @return the template name for an instance copy, the given name otherwise
     */
    public static String storedWorldName(String worldName) {
        String template = instanceTemplate(worldName);
        return template != null ? template : worldName;
    }

    /**
     * Loaded worlds whose name contains {@code citizenWorld} (case-insensitive)
     * while none of the loaded worlds matches the citizen. Editor worlds
     * ({@code instance-edit-…}) and validation worlds
     * ({@code instance-validate-…}) are excluded.
     *
     * @param citizenWorld the raw value of the citizen's {@code worldName}
     * @param loadedWorlds runtime-formatted names of all currently loaded worlds
     * @return the candidate worlds; empty when none or when a loaded world matches
     */
    public static List<String> lostOldMatches(String citizenWorld, Collection<String> loadedWorlds) {
        if (citizenWorld == null || citizenWorld.isEmpty() || loadedWorlds == null) return List.of();
        Set<String> loaded = new HashSet<>();
        for (String world : loadedWorlds) {
            if (world != null) loaded.add(safeName(world).toLowerCase(Locale.ROOT));
        }
        Predicate<String> isLoaded = name -> loaded.contains(safeName(name).toLowerCase(Locale.ROOT));
        for (String world : loadedWorlds) {
            if (matches(citizenWorld, world, isLoaded)) return List.of();
        }
        String needle = citizenWorld.toLowerCase(Locale.ROOT);
        List<String> lost = new ArrayList<>();
        for (String world : loadedWorlds) {
            if (world == null) continue;
            String name = world.toLowerCase(Locale.ROOT);
            if (name.startsWith("instance-edit-") || name.startsWith("instance-validate-")) continue;
            if (name.contains(needle)) lost.add(world);
        }
        return lost;
    }

    /** A template name as it appears (with '/' replaced by '-') inside a copy name. */
    static String safeName(String template) {
        return template.replace('/', '-');
    }

}
