package com.draterel.core.kslang;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/**
 * {@code /kslang [code|auto]} — the player-facing language command.
 *
 * Without an argument it shows the player's current language and, when choice is allowed, the
 * list of {@link KsLang#getSupportedLanguages() supported languages}; with a code it sets an
 * override for that player and with {@code auto} (or {@code reset}) it clears the override so
 * the server's automatic language selection applies again. When the server has set a language
 * for everyone ({@link KsLang#isChoiceAllowed()} is {@code false}) no command can override it.
 *
 * <p>When a settings command is named in the {@code draterel.settings.command} system property,
 * the overview also points the player to it.
 */
public class KsLangCommand extends AbstractPlayerCommand {

    private static final String COLOR_OK = "#55FF55";
    private static final String COLOR_INFO = "#AAAAAA";
    private static final String COLOR_WARN = "#FFFF55";

    /**
     * System property holding the command that opens the settings window.
     * Absent or blank property = no hint is shown.
     */
    private static final String SETTINGS_COMMAND_PROPERTY = "draterel.settings.command";

    public KsLangCommand() {
        super("kslang", "Select your preferred language");
        requireNoPermission();
        // Arguments are not declared; execute splits the raw input string itself, so any trailing
        // text must be allowed through.
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(CommandContext ctx,
                           Store<EntityStore> store,
                           Ref<EntityStore> ref,
                           PlayerRef playerRef,
                           World world) {
        String input = ctx.getInputString();
        // The input still starts with the command name, so parts[0] is "kslang" and the argument
        // is parts[1]. A null input gives an empty array, which leads to the overview.
        String[] parts = input != null ? input.trim().split("\\s+") : new String[0];
        // Only the first word after the command counts. For example, "/kslang de-DE extra" uses
        // "de-DE" and ignores the rest.
        String arg = parts.length > 1 ? parts[1].trim() : null;
        Map<String, String> supported = KsLang.getSupportedLanguages();

        if (arg == null || arg.isEmpty()) {
            sendOverview(playerRef, supported);
            return;
        }

        // This check runs before auto/reset, so a server-wide language also blocks clearing an
        // override, not only setting one.
        if (!KsLang.isChoiceAllowed()) {
            String current = KsLang.getPlayerLanguage(playerRef);
            playerRef.sendMessage(Message.raw("[KsLang] The server sets the language for everyone: "
                    + describe(current, supported.getOrDefault(current, current))).color(COLOR_WARN));
            return;
        }

        // "auto"/"reset" clears the per-player override so the automatic language applies again.
        if ("auto".equalsIgnoreCase(arg) || "reset".equalsIgnoreCase(arg)) {
            KsLang.clearPlayerLanguage(playerRef.getUuid());
            // The language is read again after clearing, so the message shows whatever applies now
            // rather than the old override.
            String detected = KsLang.getPlayerLanguage(playerRef);
            playerRef.sendMessage(Message.raw("[KsLang] Language override removed. Using automatic: "
                    + describe(detected, supported.getOrDefault(detected, detected))).color(COLOR_OK));
            return;
        }

        // Case-insensitive match on the code, also accepting it without hyphens (e.g. "dede").
        for (Map.Entry<String, String> entry : supported.entrySet()) {
            // For example, "dede" or "DE-de" both match the key "de-DE". The first match in the
            // map's iteration order wins. The stored value is always the map's own key, never the
            // raw input.
            if (entry.getKey().equalsIgnoreCase(arg) || entry.getKey().replace("-", "").equalsIgnoreCase(arg)) {
                KsLang.setPlayerLanguage(playerRef.getUuid(), entry.getKey());
                playerRef.sendMessage(Message.raw("[KsLang] Language set to: "
                        + entry.getValue() + " (" + entry.getKey() + ")").color(COLOR_OK));
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[KsLang] Unknown language code: ").append(arg);
        sb.append("\nAvailable: ").append(String.join(", ", supported.keySet()));
        sb.append("\nUse /kslang auto to reset to auto-detect.");
        playerRef.sendMessage(Message.raw(sb.toString()).color(COLOR_WARN));
    }

    private static void sendOverview(PlayerRef playerRef, Map<String, String> supported) {
        String current = KsLang.getPlayerLanguage(playerRef);
        String override = KsLang.getPlayerOverride(playerRef.getUuid());
        boolean choiceAllowed = KsLang.isChoiceAllowed();

        // Where the current choice comes from: the server's forced language, the player's own
        // override, the server's default language, auto-detection from the player's game, or the server language.
        String source;
        // The branch order matters: a forced language outranks an override, which outranks the
        // default and then the game's language. A null or empty override both count as no
        // override.
        if (!choiceAllowed) {
            source = ", set by the server for everyone";
        } else if (override != null && !override.isEmpty()) {
            source = ", chosen by you";
        } else if (KsLang.getDefaultLanguage() != null) {
            source = ", the server's default language";
        } else if (KsLang.fromGame(playerRef.getLanguage(), supported.keySet()) != null) {
            source = ", auto-detected from your game";
        } else {
            source = ", the server language";
        }
        playerRef.sendMessage(Message.raw("[KsLang] Current language: "
                + describe(current, supported.getOrDefault(current, current)) + source).color(COLOR_OK));
        if (!choiceAllowed) {
            // Players can't choose, so no list or hints are shown.
            return;
        }
        StringBuilder available = new StringBuilder();
        for (Map.Entry<String, String> entry : supported.entrySet()) {
            if (available.length() > 0) {
                available.append(", ");
            }
            available.append(describe(entry.getKey(), entry.getValue()));
        }
        playerRef.sendMessage(Message.raw("Available: " + available).color(COLOR_INFO));
        playerRef.sendMessage(Message.raw("Change it with /kslang <code> (e.g. /kslang de-DE), or /kslang auto to follow your game language.").color(COLOR_INFO));
        // Mention the settings window command when one is configured.
        String settingsCommand = System.getProperty(SETTINGS_COMMAND_PROPERTY);
        if (settingsCommand != null && !settingsCommand.isBlank()) {
            playerRef.sendMessage(Message.raw("Or open the settings window: " + settingsCommand).color(COLOR_INFO));
        }
    }

    private static String describe(String code, String name) {
        // When the name equals the code, only the code is shown. This covers unknown codes passed
        // through getOrDefault(code, code), so ("de-DE", "de-DE") gives "de-DE" instead of "de-DE
        // (de-DE)".
        return name.equals(code) ? code : name + " (" + code + ")";
    }
}
