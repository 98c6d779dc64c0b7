package com.draterel.core.citizen;

import com.hypixel.hytale.protocol.PlayerSkin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One NPC entity as the viewer saw it during a scan: a detached snapshot, safe to
 * read on any thread after the scan.
 *
 * @param entityUUID   the entity's lasting id
 * @param worldName    the world it was scanned in
 * @param name         what the viewer calls it: the citizen's name, its name tag or its role's name
 * @param roleName     the role it runs
 * @param npcTypeId    the NPC type it was spawned as
 * @param citizenId    the citizen it belongs to, or {@code null}
 * @param rider        the player riding it, or {@code null}
 * @param originalRole a ridden mount's role before it was mounted, or {@code null}
 * @param nameplate    the name tag text, or {@code null}
 * @param playerSkin   whether it wears a player skin instead of a creature model
 * @param modelId      its model asset id, or {@code null}
 * @param skinUsername the player whose skin a citizen wears, or {@code null}
 * @param skin         a captured copy of the worn skin, or {@code null}
 * @param attachments  the model's attachments, never {@code null}
 * @param state        how the viewer classifies it
 */
public record NpcViewerEntry(
        UUID entityUUID,
        String worldName,
        String name,
        String roleName,
        String npcTypeId,
        String citizenId,
        String rider,
        String originalRole,
        String nameplate,
        double posX,
        double posY,
        double posZ,
        boolean playerSkin,
        String modelId,
        String skinUsername,
        PlayerSkin skin,
        Map<String, String> attachments,
        State state
) {

    /** The viewer's classes of NPCs; the state sort follows this order. */
    public enum State {
        /** A citizen of this plugin. */
        NPC,
        /** A mount a player is riding. */
        MOUNT,
        /** Registered and protected by another mod. */
        MOD,
        /** A citizen role left without its citizen. */
        ORPHAN,
        /** The world's own NPC. */
        WORLD
    }

    /** The name shown on cards: the name, else the role, else "NPC". */
    public String getDisplayName() {
        // A blank name counts as missing, so a whitespace-only name falls through to the role, and
        // a blank role to "NPC".
        if (name != null && !name.isBlank()) return name;
        if (roleName != null && !roleName.isBlank()) return roleName;
        return "NPC";
    }

    /** Whole-block coordinates, {@code "x, y, z"}. */
    public String getPositionString() {
        // Locale.ROOT keeps the format the same on any server locale. %.0f rounds half-up instead
        // of flooring, so 12.6 shows as 13 and can differ from the block the entity stands in.
        return String.format(Locale.ROOT, "%.0f, %.0f, %.0f", posX, posY, posZ);
    }
}
