package com.draterel.core.citizen;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Plays a SoundEvent at a citizen's position via {@link PlaySoundEvent3D}, so
 * the sound comes from the NPC rather than being a player-relative 2D sound.
 *
 * <ul>
 *   <li>The packet carries the <em>sound index</em> from the
 *       {@link SoundEvent} asset map, not the string id. An empty or unknown id
 *       maps to {@code -1} and nothing is sent.</li>
 *   <li>Position comes from {@code resolvedPosX/Y/Z} with the authored
 *       position as fallback.</li>
 * </ul>
 */
final class CitizenSounds {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    private CitizenSounds() {
    }

    /**
     * @return the registry index for {@code soundEventId} — {@code -1} for an
     *         empty or unknown id
     */
    static int soundIndex(String soundEventId) {
        if (soundEventId == null || soundEventId.isBlank()) return -1;
        // A LinkageError is also caught, so an asset class that cannot load yields -1 instead of
        // an error.
        try {
            // The id is trimmed, so surrounding whitespace still resolves.
            return SoundEvent.getAssetMap().getIndexOrDefault(soundEventId.trim(), -1);
        } catch (Exception | LinkageError e) {
            // asset lookup unavailable — treat as "no event"
            return -1;
        }
    }

    /** @return the citizen's current world position (resolved, authored fallback) */
    static Position positionOf(CitizenData citizen) {
        // Zero means "unresolved" on each axis separately. Resolved (0, 64, 10) with authored (5,
        // 70, 5) gives (5, 64, 10).
        double x = citizen.resolvedPosX != 0 ? citizen.resolvedPosX : citizen.posX;
        double y = citizen.resolvedPosY != 0 ? citizen.resolvedPosY : citizen.posY;
        double z = citizen.resolvedPosZ != 0 ? citizen.resolvedPosZ : citizen.posZ;
        return new Position(x, y, z);
    }

    /**
     * Sends the sound event to every non-null receiver; failures for a single
     * receiver are ignored.
     * @return false when the sound event is unknown and nothing was sent
     */
    static boolean playAt(CitizenData citizen, String soundEventId, Collection<PlayerRef> receivers) {
        // Returning early on -1 means no packet is ever built with an invalid index.
        int index = soundIndex(soundEventId);
        if (index < 0) {
            LOGGER.fine("Unknown sound event '" + soundEventId + "' for citizen " + citizen.id);
            return false;
        }
        // One packet is built and sent to every receiver.
        PlaySoundEvent3D packet = new PlaySoundEvent3D(index, SoundCategory.SFX,
                positionOf(citizen), 1.0f, 1.0f);
        // receivers must be non-null. The method returns true even when no receiver got the sound.
        for (PlayerRef receiver : receivers) {
            try {
                if (receiver != null) receiver.getPacketHandler().writeNoCache(packet);
            } catch (Exception ignored) {
                // offline/disconnecting receiver — no sound for them
            }
        }
        return true;
    }
}
