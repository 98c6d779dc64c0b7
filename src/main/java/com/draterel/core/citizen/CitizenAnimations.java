package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * A citizen's animations ({@link CitizenData#animations}): played once it
 * stands (DEFAULT), on interaction (ON_INTERACT), when hit (ON_ATTACK), when
 * a player comes within range (PROXIMITY) and every {@code interval} seconds
 * (TIMED, TIMED_RANDOM), optionally
 * stopped after {@code stopTime} seconds. Emote reactions play on the emote
 * slot. Call on the citizen's world thread.
 */
final class CitizenAnimations {

    /**
     * Cached once; values() copies the array on every call.
     */
    private static final AnimationSlot[] SLOTS = AnimationSlot.values();

    private CitizenAnimations() {
    }

    /** Plays every animation of the citizen with that trigger. */
    static void trigger(CitizenData c, String trigger) {
        if (c.animations == null) return;
        for (CitizenData.AnimationConfig a : c.animations) {
            // Matches case-insensitively; trigger itself must not be null.
            if (a != null && trigger.equalsIgnoreCase(a.type)) play(c, a);
        }
    }

    /**
     * The TIMED animations whose interval has passed (TIMED_RANDOM waits a
     * random part up to twice the interval); the next time is kept in the
     * citizen's markers.
     */
    static void timed(CitizenData c, long now) {
        if (c.animations == null) return;
        List<CitizenData.AnimationConfig> list = c.animations;
        for (int i = 0; i < list.size(); i++) {
            CitizenData.AnimationConfig a = list.get(i);
            if (a == null || a.interval <= 0 || a.type == null) continue;
            boolean random = a.type.equalsIgnoreCase("TIMED_RANDOM");
            if (!random && !a.type.equalsIgnoreCase("TIMED")) continue;
            // Keyed by list position, so reordering or removing animations moves their schedules
            // to other entries.
            String key = "anim:" + i;
            Long due = c.playerMarkers.get(key);
            // Due exactly at now counts as passed and plays.
            if (due != null && due > now) continue;
            // TIMED_RANDOM waits uniformly between 0 and twice the interval: interval 10 gives 0
            // to 20 seconds, 10 on average.
            double seconds = random ? a.interval * 2 * ThreadLocalRandom.current().nextDouble() : a.interval;
            c.playerMarkers.put(key, now + Math.round(seconds * 1000.0));
            // The first pass only sets the marker. With interval 5 at now=1000 the first play
            // comes at the first call with now >= 6000.
            if (due != null) play(c, a);
        }
    }

    /** Plays an emote on the citizen (an emote reaction). */
    static void emote(CitizenData c, String emoteId) {
        Ref<EntityStore> ref = c.entityRef;
        if (ref == null || !ref.isValid() || emoteId == null || emoteId.isBlank()) return;
        AnimationUtils.playAnimation(ref, AnimationSlot.Emote, emoteId.trim(), true, ref.getStore());
    }

    /** Plays one of the citizen's animations (and schedules its stop). */
    static void play(CitizenData c, CitizenData.AnimationConfig a) {
        Ref<EntityStore> ref = c.entityRef;
        if (ref == null || !ref.isValid() || a.animationName == null || a.animationName.isBlank()) return;
        // Out-of-range slot numbers clamp: -1 gives the first slot, 99 the last.
        AnimationSlot slot = SLOTS[Math.max(0, Math.min(SLOTS.length - 1, a.animationSlot))];
        AnimationUtils.playAnimation(ref, slot, a.animationName, true, ref.getStore());
        if (!a.stopAfterTime || a.stopTime <= 0) return;
        // The world is taken now; the stop is scheduled off-thread and handed back to that world's
        // thread.
        World world = ref.getStore().getExternalData().getWorld();
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
            // The citizen may have despawned during the delay.
            if (!ref.isValid()) return;
            if (a.stopAnimation != null && !a.stopAnimation.isBlank()) {
                AnimationUtils.playAnimation(ref, slot, a.stopAnimation, true, ref.getStore());
            } else {
                AnimationUtils.stopAnimation(ref, slot, ref.getStore());
            }
        }), Math.round(a.stopTime * 1000.0), TimeUnit.MILLISECONDS);
    }
}
