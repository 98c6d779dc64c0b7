package com.draterel.core.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The shared player-data tables KyuubiCore knows about, and the mods that use
 * them. One list, for every tool that needs to ask "which tables exist".
 */
public final class PlayerTables {

    /**
     * {@code fileDir} is the directory name the file backend uses for the
     * table's player files.
     */
    public record Table(String modId, String tableName, String pluginGroup,
                        String pluginName, String fileDir) {}

    /** Allowed characters and length of table and directory names. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,64}");

    /** The built-in tables, in the order {@link #all()} lists them. */
    private static final List<Table> DEFAULTS = List.of(
            new Table("quests", "quest_players", "draterel", "questbook", "players"),
            new Table("achievements", "achievement_players", "draterel", "achievements", "players"),
            new Table("seasonpass", "seasonpass_players", "draterel", "seasonpass", "players"),
            new Table("shop", "shop_players", "draterel", "core", "shop_data"),
            new Table("player_preferences", "player_preferences", "draterel", "core", "player_preferences"),
            new Table("dialog_answers", "dialog_answers", "draterel", "core", "dialog_answers"));

    /**
     * Tables added at runtime through {@link #register(Table)}, keyed by table
     * name.
     */
    private static final Map<String, Table> REGISTERED = new ConcurrentHashMap<>();

    private PlayerTables() {}

    /**
     * Adds a table to {@link #all()}.
     *
     * @throws IllegalArgumentException if the table is null or fails {@link #isValid(Table)}
     */
    public static void register(Table table) {
        // Checking here means all() only ever lists names that pass NAME for both table and
        // directory.
        if (table == null || !isValid(table)) {
            throw new IllegalArgumentException("Invalid player table: " + table);
        }
        // Registering the same table name again replaces the earlier entry.
        REGISTERED.put(table.tableName(), table);
    }

    /**
     * Removes a runtime-registered table; true if one was removed.
     */
    public static boolean unregister(String tableName) {
        // A null name answers false. ConcurrentHashMap.remove would throw on null.
        return tableName != null && REGISTERED.remove(tableName) != null;
    }

    /**
     * Defaults first, then registered ones sorted by table name. A registered
     * table with a default's name replaces it.
     */
    public static List<Table> all() {
        // LinkedHashMap keeps the first insertion position when a key is replaced. A registered
        // table that overrides a default keeps the default's place in the list.
        Map<String, Table> merged = new LinkedHashMap<>();
        for (Table t : DEFAULTS) {
            merged.put(t.tableName(), t);
        }
        // The concurrent map's values are copied first, so the sort works on a snapshot.
        List<Table> extra = new ArrayList<>(REGISTERED.values());
        extra.sort(Comparator.comparing(Table::tableName));
        for (Table t : extra) {
            merged.put(t.tableName(), t);
        }
        // Each call returns a new list. Callers may modify it without touching the tables.
        return new ArrayList<>(merged.values());
    }

    /**
     * All text fields set, and table and directory names within {@link #NAME}.
     */
    static boolean isValid(Table t) {
        // Only the form of each field is checked. Two tables may share a fileDir, as three
        // defaults share players.
        return t.modId() != null && !t.modId().isBlank()
                && validName(t.tableName())
                && validName(t.fileDir())
                && t.pluginGroup() != null && !t.pluginGroup().isBlank()
                && t.pluginName() != null && !t.pluginName().isBlank();
    }

    static boolean validName(String name) {
        // matches() needs the whole string to fit. "shop-data" or a 65-character name is refused.
        return name != null && NAME.matcher(name).matches();
    }
}
