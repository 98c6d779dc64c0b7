package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;

import java.util.List;

/**
 * What of an NPC runs through the server console: console command actions,
 * legacy interact commands (always console), death commands, command
 * reactions - and the permission guarding them. Only admins with console
 * rights may change any of it; {@link NpcSummary#consoleCount} is the
 * form-side twin.
 */
public final class NpcConsole {

    private NpcConsole() {}

    /** Whether the citizen carries any console line. */
    public static boolean has(CitizenData c) {
        // A null citizen has no console lines.
        if (c == null) return false;
        if (c.commandActions != null) {
            for (CitizenData.CommandAction a : c.commandActions) {
                // A command action counts only when it runs as server. Death commands below count
                // whatever their flag.
                if (a != null && a.runAsServer && a.command != null && !a.command.isBlank()) return true;
            }
        }
        if (c.interactCommands != null) {
            // Legacy interact commands always run through the console.
            for (String s : c.interactCommands) if (s != null && !s.isBlank()) return true;
        }
        if (c.deathCommands != null) {
            for (CitizenData.CommandAction a : c.deathCommands) {
                if (a != null && a.command != null && !a.command.isBlank()) return true;
            }
        }
        if (c.proximityReactions != null) {
            for (CitizenData.ProximityReaction r : c.proximityReactions) {
                // The type match ignores case. A command reaction counts even with an empty value.
                if (r != null && "command".equalsIgnoreCase(r.type)) return true;
            }
        }
        return false;
    }

    /** Whether the console configuration differs between the two snapshots. */
    public static boolean changed(CitizenData before, CitizenData after) {
        // Two citizens without console lines both give "", so a permission change alone never
        // counts as changed.
        return !signature(before).equals(signature(after));
    }

    /**
     * The permission field is locked for a viewer without console rights while
     * the form holds console lines: it decides who may trigger them.
     */
    public static boolean permissionLocked(NpcForm form, boolean mayConsole) {
        // A viewer with console rights is never locked. Without rights, the lock holds only while
        // the form has console lines.
        return !mayConsole && form != null && NpcSummary.consoleCount(form) > 0;
    }

    /** Whether committing {@code line} adds, replaces or edits a console command. */
    public static boolean touches(NpcEditors.Line line, List<NpcForm.Command> commands) {
        if (line == null) return false;
        // A line marked console always counts. Otherwise it counts only when it overwrites an
        // existing console command at its index. An out-of-range index means adding a non-console
        // line.
        if (line.console()) return true;
        int i = line.index();
        return i >= 0 && commands != null && i < commands.size() && commands.get(i).console();
    }

    /** Whether committing the reaction edit adds, replaces or edits a command reaction. */
    public static boolean touches(NpcEditors.ReactionEdit edit, List<NpcForm.Reaction> reactions) {
        if (edit == null) return false;
        // Matches "command" exactly, unlike the case-insensitive check in has.
        if ("command".equals(edit.type())) return true;
        int i = edit.index();
        return i >= 0 && reactions != null && i < reactions.size() && reactions.get(i).console();
    }

    /**
     * A stable text of the citizen's console configuration, {@code ""} when it
     * has none. The permission is part of it only while there are console
     * lines to guard.
     */
    public static String signature(CitizenData c) {
        // "" when there are no console lines, matching changed(): the permission matters only
        // while there is something to guard.
        if (c == null || !has(c)) return "";
        StringBuilder sb = new StringBuilder();
        if (c.commandActions != null) {
            for (CitizenData.CommandAction a : c.commandActions) {
                if (a != null && a.runAsServer && a.command != null && !a.command.isBlank()) {
                    // Trimmed, so whitespace-only edits are no change. List order is kept, so
                    // reordering is a change.
                    sb.append("cmd:").append(a.command.trim()).append('\n');
                }
            }
        }
        if (c.interactCommands != null) {
            for (String s : c.interactCommands) {
                if (s != null && !s.isBlank()) sb.append("legacy:").append(s.trim()).append('\n');
            }
        }
        if (c.deathCommands != null) {
            for (CitizenData.CommandAction a : c.deathCommands) {
                if (a != null && a.command != null && !a.command.isBlank()) {
                    sb.append("death:").append(a.command.trim()).append('\n');
                }
            }
        }
        if (c.proximityReactions != null) {
            for (CitizenData.ProximityReaction r : c.proximityReactions) {
                if (r != null && "command".equalsIgnoreCase(r.type)) {
                    // A null reaction value reads as an empty command.
                    sb.append("react:").append(r.value != null ? r.value.trim() : "").append('\n');
                }
            }
        }
        // The permission comes last, with no trailing newline.
        sb.append("perm:").append(c.permission != null ? c.permission.trim() : "");
        return sb.toString();
    }
}
