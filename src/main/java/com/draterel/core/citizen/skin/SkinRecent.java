package com.draterel.core.citizen.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The looks an admin applied lately, newest first, kept in memory per admin (lost on restart).
 * The customizer offers them as "recent" templates.
 */
public final class SkinRecent {

    /** How many looks are kept per admin. */
    static final int MAX = 3;

    /**
     * The per-admin lists are plain ArrayLists. Every read and write locks on the list itself.
     */
    private static final Map<UUID, List<Entry>> RECENT = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private SkinRecent() {
    }

    /** Where an applied look came from. */
    public enum Origin {
        /** Edited by hand in the customizer. */
        EDITED,
        /** Taken from another NPC. */
        NPC,
        /** Taken from a player. */
        PLAYER
    }

    /**
     * One remembered look.
     *
     * @param key      stable id of this entry (the template tile's action argument)
     * @param name     the source's name: the NPC, the player, or the edited NPC
     * @param forNpc   the NPC the look was applied to
     * @param atMillis when it was applied
     */
    public record Entry(String key, SkinLook look, Origin origin, String name, String forNpc, long atMillis) {
    }

    /** The admin's recent looks, newest first. */
    public static List<Entry> of(UUID admin) {
        List<Entry> list = admin != null ? RECENT.get(admin) : null;
        if (list == null) return List.of();
        synchronized (list) {
            // Copied under the lock, so callers iterate without holding it while add() runs.
            return List.copyOf(list);
        }
    }

    /** The entry with this key, or {@code null}. */
    public static Entry find(UUID admin, String key) {
        for (Entry e : of(admin)) {
            // A null key never matches and yields null.
            if (e.key().equals(key)) return e;
        }
        return null;
    }

    /**
     * Remembers an applied look as the newest entry. The same look applied again moves to the
     * front instead of taking a second slot; beyond {@link #MAX} the oldest is dropped.
     */
    public static void add(UUID admin, Origin origin, String name, String forNpc, long atMillis, SkinLook look) {
        if (admin == null || look == null) return;
        List<Entry> list = RECENT.computeIfAbsent(admin, k -> new ArrayList<>());
        synchronized (list) {
            // Duplicates are detected by SkinLook equality, so an equal look keeps only its newest
            // entry.
            list.removeIf(e -> e.look().equals(look));
            // Keys come from one counter shared by all admins, so they are unique for the process
            // lifetime. In base 36 the 35th key is "z" and the 36th "10".
            list.add(0, new Entry(Long.toString(SEQ.incrementAndGet(), 36), look, origin, name, forNpc, atMillis));
            while (list.size() > MAX) list.remove(list.size() - 1);
        }
    }
}
