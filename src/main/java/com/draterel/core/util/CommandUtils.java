package com.draterel.core.util;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Looks up and runs command lines on behalf of the server or a player, as shop
 * services and NPC actions do.
 */
public final class CommandUtils {

    private CommandUtils() {}

    /** How a dispatched command line ended. */
    public enum Status { RAN, UNKNOWN, DENIED, FAILED }

    /** The end of a dispatch; {@link #ran()} is true when the command executed. */
    public record Outcome(Status status, String detail) {
        public boolean ran() {
            return status == Status.RAN;
        }

        @Override
        public String toString() {
            // For example "FAILED: boom", or just "UNKNOWN" when the detail is null or blank.
            return detail == null || detail.isBlank() ? status.name() : status + ": " + detail;
        }
    }

    /** The line without leading slashes and surrounding blanks; null stays null. */
    public static String stripSlash(String line) {
        if (line == null) return null;
        // The second strip drops blanks that sat between the slashes and the command, so "  / give
        // x" becomes "give x".
        return line.strip().replaceFirst("^/+", "").strip();
    }

    /** True when the line's root command (name or alias) is registered on the server. */
    public static boolean isCommandRegistered(String line) {
        return find(line) != null;
    }

    /** True when the line's command is registered and the player holds its permission. */
    public static boolean canRun(PlayerRef playerRef, String line) {
        AbstractCommand command = find(line);
        if (command == null || playerRef == null) return false;
        String permission = command.getPermission();
        // A command with a null or blank permission counts as open to every player.
        return permission == null || permission.isBlank() || playerRef.hasPermission(permission);
    }

    /**
     * Runs the line as the server ({@code "server"}) or as the player ({@code "player"}).
     * The future never fails: an unknown command, a missing permission or an error while
     * running come back as an {@link Outcome} that did not run.
     */
    public static CompletableFuture<Outcome> dispatch(Player player, String line, String mode) {
        String cmd = stripSlash(line);
        // The command is looked up before the mode or permission is checked, so an unregistered
        // command reports UNKNOWN even for a player who could not run it. For a null or blank line
        // the detail is empty.
        if (cmd == null || cmd.isEmpty() || find(cmd) == null) {
            return CompletableFuture.completedFuture(new Outcome(Status.UNKNOWN, root(cmd)));
        }
        // Any mode other than exactly "server", null included, runs the line as the player.
        boolean asServer = "server".equals(mode);
        // Only player runs are checked against the permission. A player run with no player is
        // DENIED.
        if (!asServer && (player == null || !canRun(player.getPlayerRef(), cmd))) {
            return CompletableFuture.completedFuture(new Outcome(Status.DENIED, root(cmd)));
        }
        CommandSender sender = asServer ? ConsoleSender.INSTANCE : player;
        try {
            // handle turns a failed future into a FAILED outcome, so the returned future always
            // completes normally. A null error message becomes the text "null".
            return CommandManager.get().handleCommand(sender, cmd)
                    .handle((ok, error) -> error == null
                            ? new Outcome(Status.RAN, null)
                            : new Outcome(Status.FAILED, String.valueOf(error.getMessage())));
        } catch (RuntimeException e) {
            // This covers handleCommand throwing before it returns a future.
            return CompletableFuture.completedFuture(new Outcome(Status.FAILED, e.getMessage()));
        }
    }

    /** The registered command the line starts with, by name or alias, or null. */
    private static AbstractCommand find(String line) {
        String root = root(stripSlash(line));
        // An empty root returns null without asking the command manager.
        return root.isEmpty() ? null : CommandManager.get().getCommand(root);
    }

    private static String root(String line) {
        if (line == null) return "";
        // The root is the first whitespace-separated word, lowercased with Locale.ROOT so the
        // result does not depend on the default locale. For example "Give Bob 3" gives "give".
        return line.strip().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
    }
}
