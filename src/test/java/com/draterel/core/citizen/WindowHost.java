package com.draterel.core.citizen;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The console host for the NPC windows' tests: two NPCs from a file, and what one player was shown. */
final class WindowHost {

    /** Bob wears a player skin and is named in Kwee's command; Kwee is a wandering creature. */
    static final String TWO_NPCS = """
            {"citizens": [
              {"id": "bob", "name": "Bob", "group": "town", "worldName": "default", "posX": 10, "posY": 64, "posZ": 5,
               "isPlayerModel": true, "skinUsername": "Alice", "messages": ["Hello {player}!"]},
              {"id": "kwee", "name": "Kwee", "group": "forest", "worldName": "default", "posX": -20, "posY": 64, "posZ": 3,
               "entityTypeId": "Kweebec_Sapling", "movementType": "WANDER", "movementRadius": 5,
               "commandActions": [{"command": "kslang bob", "runAsServer": true}]}
            ]}""";

    final HytaleServer host;
    final Path folder;
    private int mark;

    WindowHost(Path folder) throws IOException {
        this(folder, TWO_NPCS);
    }

    WindowHost(Path folder, String citizens) throws IOException {
        this.folder = folder;
        // The file must exist before the server starts so that it is loaded at boot.
        Files.createDirectories(file().getParent());
        Files.writeString(file(), citizens);
        host = HytaleServer.start(folder);
    }

    Path file() {
        return folder.resolve("mods/draterel_core/citizens.json");
    }

    String saved() throws IOException {
        return Files.readString(file());
    }

    /** Runs the lines and returns what Admin was shown by them, one string. */
    String run(String... lines) {
        List<String> before = host.shown("Admin");
        // The mark is how many lines Admin had been shown before this call, so only the lines
        // produced by these commands are returned.
        mark = before.size();
        host.run(lines);
        List<String> all = host.shown("Admin");
        return String.join("\n", all.subList(mark, all.size()));
    }

    /** The last value set on that element property in {@code shown}, or null. */
    static String last(String shown, String property) {
        // Matching up to " = " keeps ".Text" from also matching ".TextSpans". For example, "set
        // #PageLabel.Text = 1 / 2" gives "1 / 2".
        String key = " set " + property + " = ";
        int at = shown.lastIndexOf(key);
        if (at < 0) return null;
        int end = shown.indexOf('\n', at);
        // A match on the last line, with no newline after it, runs to the end of the string.
        return shown.substring(at + key.length(), end < 0 ? shown.length() : end);
    }

    /** Every selector or document the host could not resolve for Admin, one per line. */
    String uiErrors() {
        StringBuilder out = new StringBuilder();
        for (String line : host.shown("Admin")) {
            if (line.startsWith("[ui error]") && !line.contains("nothing to click")) out.append(line).append('\n');
        }
        return out.toString();
    }

    void stop() {
        host.stop();
    }
}
