package com.draterel.core.citizen.text;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenData;

import org.joml.Vector3d;

/**
 * Entry points for rendering a citizen's texts: chat lines, command actions,
 * death commands and the chat prefix. Names come from {@link CitizenNames},
 * placeholders from {@link CitizenPlaceholders}.
 */
public final class CitizenTexts {

    /**
     * Who killed the citizen, for death commands: {@code name} fills
     * {@code {killer}}, the player fields fill {@code {player}} and
     * {@code {player_uuid}}.
     */
    public record Killer(String name, String playerName, String playerUuid) {
        /**
         * All fields null, so {killer}, {player} and {player_uuid} expand to "".
         */
        public static final Killer NONE = new Killer(null, null, null);
    }

    private CitizenTexts() {
    }

    /**
     * Render a chat/message template for one player, with the citizen's name
     * in that player's language.
     */
    public static String forChat(String template, Player player, CitizenData citizen) {
        // A null player reads the citizen's name in the server language.
        PlayerRef ref = player != null ? player.getPlayerRef() : null;
        return CitizenPlaceholders.resolve(
                template, context(player, citizen, CitizenNames.forViewer(citizen, ref)), CitizenPlaceholders.Mode.TEXT);
    }

    /**
     * Render a command action, with the citizen's name in the server language.
     */
    public static String forCommand(String template, Player player, CitizenData citizen) {
        // Command text uses the server language, so the command does not vary with the player's
        // language.
        return CitizenPlaceholders.resolve(
                template, context(player, citizen, CitizenNames.forServer(citizen)), CitizenPlaceholders.Mode.COMMAND);
    }

    /**
     * Render a command action fired by the citizen's death. The NPC is named in
     * the server language, the coordinates are the citizen's position, and
     * {@code {killer}} comes from {@code killer}.
     */
    public static String forDeathCommand(String template, CitizenData citizen,
                                         String worldName, Killer killer) {
        Killer k = killer != null ? killer : Killer.NONE;
        // The citizen must be non-null. A null worldName falls back to the citizen's stored world.
        CitizenPlaceholders.Context ctx = new CitizenPlaceholders.Context(
                k.playerName(), k.playerUuid(),
                CitizenNames.forServer(citizen), citizen.id,
                worldName != null ? worldName : citizen.worldName,
                floor(position(citizen, 0)), floor(position(citizen, 1)), floor(position(citizen, 2)),
                k.name());
        return CitizenPlaceholders.resolve(template, ctx, CitizenPlaceholders.Mode.COMMAND);
    }

    /** The {@code [Name] } prefix for a citizen's chat, in the reader's language. */
    public static String chatPrefix(CitizenData citizen, PlayerRef reader) {
        return "[" + CitizenNames.forViewer(citizen, reader) + "] ";
    }

    private static CitizenPlaceholders.Context context(Player player, CitizenData citizen,
                                                       String npcName) {
        String name = null;
        String uuid = null;
        // The citizen must be non-null. Its world stands in until the player's world is known.
        String world = citizen.worldName;
        Integer x = null, y = null, z = null;

        if (player != null) {
            PlayerRef ref = player.getPlayerRef();
            if (ref != null) {
                name = ref.getUsername();
                uuid = ref.getUuid() != null ? ref.getUuid().toString() : null;
                // Any failure here leaves all three coordinates null, so {x}, {y} and {z} expand
                // to "".
                try {
                    Transform transform = ref.getTransform();
                    Vector3d pos = transform != null ? transform.getPosition() : null;
                    if (pos != null) {
                        x = floor(pos.x);
                        y = floor(pos.y);
                        z = floor(pos.z);
                    }
                } catch (Exception ignored) {
                    // {x} expands to "" rather than failing the whole line
                }
            }
            try {
                if (player.getWorld() != null) world = player.getWorld().getName();
            } catch (Exception ignored) {
                // the citizen's world stands in
            }
        }
        return CitizenPlaceholders.Context.of(name, uuid, npcName, citizen.id, world, x, y, z);
    }

    /**
     * One axis of the citizen's position: the resolved position when it is
     * non-zero, otherwise the stored one.
     */
    private static double position(CitizenData citizen, int axis) {
        return switch (axis) {
            // Zero counts as unresolved, so a resolved coordinate of exactly 0 falls back to the
            // stored one.
            case 0 -> citizen.resolvedPosX != 0 ? citizen.resolvedPosX : citizen.posX;
            case 1 -> citizen.resolvedPosY != 0 ? citizen.resolvedPosY : citizen.posY;
            default -> citizen.resolvedPosZ != 0 ? citizen.resolvedPosZ : citizen.posZ;
        };
    }

    private static Integer floor(double value) {
        // Floor rather than truncation: -2.3 gives -3, whereas a plain cast gives -2. Values
        // outside int range saturate at its limits.
        return (int) Math.floor(value);
    }
}
