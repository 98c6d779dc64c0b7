package com.draterel.core.citizen.text;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The placeholder language shared by the citizen messages and their command
 * actions. Citizens expand a fixed set of roles and ask {@link Mode} how to
 * encode them: chat text is literal, command text is escaped.
 *
 * <p>Tokens are {@code {name}}, case-insensitive, and synonyms are accepted.
 * An unknown token is left as written, and a role without a value resolves to
 * the empty string.</p>
 */
public final class CitizenPlaceholders {

    /**
     * How a role is encoded for its destination. {@code TEXT} is literal;
     * {@code COMMAND} turns control characters into spaces and escapes
     * backslashes, quotes, square brackets and commas; single-word roles also
     * get their whitespace replaced by underscores.
     */
    public enum Mode { TEXT, COMMAND }

    /**
     * Public, documented placeholder.
     *
     * @param token             exactly as written in a message or command
     * @param descriptionKey    i18n key describing what it expands to
     * @param deathCommandsOnly true for {@code {killer}}, which only a death
     *                          command can know
     */
    public record Placeholder(String token, String descriptionKey, boolean deathCommandsOnly) {}

    /** The documented placeholders, with their description keys. */
    public static final List<Placeholder> DOCUMENTED = List.of(
            new Placeholder("{player}",      "citizen.placeholder.player",      false),
            new Placeholder("{player_uuid}", "citizen.placeholder.player_uuid", false),
            new Placeholder("{npc}",         "citizen.placeholder.npc",         false),
            new Placeholder("{npc_id}",      "citizen.placeholder.npc_id",      false),
            new Placeholder("{world}",       "citizen.placeholder.world",       false),
            new Placeholder("{x}",           "citizen.placeholder.x",           false),
            new Placeholder("{y}",           "citizen.placeholder.y",           false),
            new Placeholder("{z}",           "citizen.placeholder.z",           false),
            new Placeholder("{killer}",      "citizen.placeholder.killer",      true));

    /**
     * The values one expansion can draw on. Null members expand to the empty
     * string rather than to a literal {@code "null"}.
     */
    public record Context(String player,
                          String playerUuid,
                          String npc,
                          String npcId,
                          String world,
                          Integer x,
                          Integer y,
                          Integer z,
                          String killer) {

        public static Context of(String player, String playerUuid,
                                 String npc, String npcId,
                                 String world,
                                 Integer x, Integer y, Integer z) {
            // The killer stays null, so {killer} expands to "" outside death commands.
            return new Context(player, playerUuid, npc, npcId, world, x, y, z, null);
        }

        public Context withKiller(String killerName) {
            return new Context(player, playerUuid, npc, npcId, world, x, y, z, killerName);
        }
    }

    /** Which field a token reads. Synonyms share a slot. */
    private enum Slot { PLAYER, PLAYER_UUID, NPC, NPC_ID, WORLD, X, Y, Z, KILLER }

    /** Accepted spellings, lower case. */
    private static final Map<String, Slot> TOKENS = Map.ofEntries(
            Map.entry("player", Slot.PLAYER),
            Map.entry("playername", Slot.PLAYER),
            Map.entry("player_uuid", Slot.PLAYER_UUID),
            Map.entry("playeruuid", Slot.PLAYER_UUID),
            Map.entry("npc", Slot.NPC),
            Map.entry("npc_name", Slot.NPC),
            Map.entry("npcname", Slot.NPC),
            Map.entry("citizenname", Slot.NPC),
            Map.entry("npc_id", Slot.NPC_ID),
            Map.entry("npcid", Slot.NPC_ID),
            Map.entry("citizenid", Slot.NPC_ID),
            Map.entry("citizen", Slot.NPC_ID),
            Map.entry("world", Slot.WORLD),
            Map.entry("x", Slot.X),
            Map.entry("y", Slot.Y),
            Map.entry("z", Slot.Z),
            Map.entry("killer", Slot.KILLER));

    /** {@code {name}} - letters and underscores between the braces, nothing else. */
    private static final Pattern TOKEN = Pattern.compile("\\{([A-Za-z_]+)\\}");

    /** Control characters. */
    private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");

    /** A run of whitespace, replaced by an underscore in command words. */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private CitizenPlaceholders() {
    }

    /**
     * Expand every known token in {@code template}.
     *
     * @param context values to draw on; a null field means "not applicable"
     * @param mode    how to encode each value for its destination
     * @return the template with known tokens replaced; unknown tokens are
     *         returned verbatim, a null or empty template gives ""
     */
    public static String resolve(String template, Context context, Mode mode) {
        if (template == null || template.isEmpty()) return "";
        Matcher m = TOKEN.matcher(template);
        // Sixteen extra chars of capacity for values longer than their tokens.
        StringBuilder out = new StringBuilder(template.length() + 16);
        while (m.find()) {
            // Locale.ROOT keeps the lowercasing independent of the server's locale: "{PLAYER}" and
            // "{Player_UUID}" match.
            Slot slot = TOKENS.get(m.group(1).toLowerCase(Locale.ROOT));
            // An unknown token such as "{foo}" is copied back exactly as written.
            String replacement = slot == null
                    ? m.group()
                    : value(slot, context, mode);
            // Quoted: a value may contain $ or a backslash, which
            // appendReplacement would otherwise read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * @return true when the template contains at least one known token
     */
    public static boolean usesPlaceholders(String template) {
        if (template == null) return false;
        Matcher m = TOKEN.matcher(template);
        while (m.find()) {
            // Only known tokens count: a template holding just "{foo}" gives false.
            if (TOKENS.containsKey(m.group(1).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static String value(Slot slot, Context ctx, Mode mode) {
        // A null context expands every known token to "".
        if (ctx == null) return "";
        return switch (slot) {
            case PLAYER -> word(ctx.player(), mode);
            case PLAYER_UUID -> word(ctx.playerUuid(), mode);
            case NPC -> text(ctx.npc(), mode);
            case NPC_ID -> word(ctx.npcId(), mode);
            case WORLD -> word(ctx.world(), mode);
            // Coordinates are digits with an optional minus sign and are never escaped.
            case X -> ctx.x() != null ? String.valueOf(ctx.x()) : "";
            case Y -> ctx.y() != null ? String.valueOf(ctx.y()) : "";
            case Z -> ctx.z() != null ? String.valueOf(ctx.z()) : "";
            case KILLER -> word(ctx.killer(), mode);
        };
    }

    /**
     * A value that may span words ({@code {npc}}). Control characters become
     * spaces; in command mode the value is escaped.
     */
    private static String text(String value, Mode mode) {
        if (value == null) return "";
        // A newline in a name becomes a space, so chat and command text stay on one line.
        String v = CONTROL.matcher(value).replaceAll(" ");
        return mode == Mode.COMMAND ? escapeForCommand(v) : v;
    }

    /**
     * A value that must stay one command argument ({@code {player}}): in
     * command mode it is trimmed, whitespace runs become underscores and the
     * result is escaped.
     */
    private static String word(String value, Mode mode) {
        if (value == null) return "";
        String v = CONTROL.matcher(value).replaceAll(" ");
        if (mode == Mode.TEXT) return v;
        // Trimmed first so edge whitespace does not become underscores: " Ann  Lee " becomes
        // "Ann_Lee".
        v = WHITESPACE.matcher(v.trim()).replaceAll("_");
        // Escaping runs after the underscore step, so the inserted underscores are never escaped.
        return escapeForCommand(v);
    }

    /**
     * Prefix backslashes, double and single quotes, square brackets and commas
     * with a backslash.
     */
    static String escapeForCommand(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash is escaped too, so an existing one cannot escape the next character. "a,b"
            // becomes "a\,b" and "[x]" becomes "\[x\]".
            if (c == '\\' || c == '"' || c == '\'' || c == '[' || c == ']' || c == ',') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
