package com.draterel.core.dialog;

import com.draterel.core.citizen.text.CitizenPlaceholders;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Substitutes dialog placeholders at presentation time.
 * - {@code {player}}/{@code {PlayerName}} → the player's name.
 * - {@code {npc}}/{@code {citizen}}/{@code {citizenname}} → the NPC's name.
 * Runs on translated text, never on i18n keys.
 */
public final class DialogPlaceholders {

    private DialogPlaceholders() {}

    public static String text(String text, String playerName, String npcName) {
        // Null becomes "". Text without a brace is returned unchanged.
        if (text == null || text.indexOf('{') < 0) return text == null ? "" : text;
        String out = text;
        if (playerName != null) {
            // Plain, case-sensitive replacement with no escaping, so {Player} is left as written.
            out = out.replace("{player}", playerName).replace("{PlayerName}", playerName);
        }
        if (npcName != null) {
            out = out.replace("{npc}", npcName).replace("{citizen}", npcName)
                     .replace("{citizenname}", npcName);
        }
        return out;
    }

    private static final Pattern TOKEN =
            Pattern.compile("\\{([A-Za-z_]+)\\}");

    /**
     * Resolves the placeholders of a console command before dispatch. Unlike
     * {@link #text} the substituted values are escaped for command use.
     *
     * <p>Backed by {@link CitizenPlaceholders} in command mode. The NPC tokens
     * resolve to this NPC; its id stands in when its name is unknown.
     */
    public static String command(String command, String playerName, String playerUuid,
            String npcName, String npcId, String world) {
        if (command == null) return "";
        if (command.indexOf('{') < 0) return command;

        String id = npcId == null ? "" : npcId;
        // A null name falls back to the id, which is itself "" when null.
        String name = npcName == null ? id : npcName;
        CitizenPlaceholders.Context ctx = CitizenPlaceholders.Context.of(
                playerName, playerUuid, name, id, world, null, null, null);
        Map<String, String> values = Map.of(
                "player_uuid", escaped("{player_uuid}", ctx),
                "player", escaped("{player}", ctx),
                "PlayerName", escaped("{player}", ctx),
                "npc_id", escaped("{npc_id}", ctx),
                "citizen", escaped("{npc_id}", ctx),
                "npc", escaped("{npc}", ctx),
                "citizenname", escaped("{npc}", ctx),
                "world", escaped("{world}", ctx));
        Matcher m = TOKEN.matcher(command);
        StringBuilder out = new StringBuilder(command.length() + 16);
        while (m.find()) {
            // Unknown tokens are kept as written.
            String value = values.get(m.group(1));
            // quoteReplacement keeps any $ or \ in a value literal instead of being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(
                    value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String escaped(String token, CitizenPlaceholders.Context ctx) {
        return CitizenPlaceholders.resolve(token, ctx, CitizenPlaceholders.Mode.COMMAND);
    }
}
