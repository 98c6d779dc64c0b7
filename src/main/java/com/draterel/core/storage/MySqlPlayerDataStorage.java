package com.draterel.core.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Player data in a MySQL or MariaDB database: one table per player table, one row per player
 * ({@code uuid}, {@code username}, {@code data} holding the JSON), each table created on first use.
 *
 * <p>One connection, opened by {@link #open} and renewed when it has gone stale. A failed
 * query is reported as {@link LoadResult.Status#ERROR} and pauses that player's saves
 * ({@link ReadFailureGuard}) like the file backend does.</p>
 */
public final class MySqlPlayerDataStorage implements PlayerDataStorage {

    /** Seconds to wait for the server when connecting or checking the connection. */
    static final int TIMEOUT_SECONDS = 5;

    private final String url;
    private final String user;
    private final String password;
    private final Logger logger;
    private final ReadFailureGuard guard;
    private final Set<String> tables = ConcurrentHashMap.newKeySet();

    private Connection connection;

    private MySqlPlayerDataStorage(String url, String user, String password, Logger logger) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.logger = logger;
        this.guard = new ReadFailureGuard(logger);
    }

    /**
     * Connects to {@code database} on {@code host:port}.
     *
     * @throws SQLException when the server cannot be reached or refuses the login
     */
    public static MySqlPlayerDataStorage open(String host, int port, String database, String user,
                                              String password, Logger logger) throws SQLException {
        // connectTimeout is in milliseconds: 5 seconds gives 5000.
        String url = "jdbc:mariadb://" + host + ":" + port + "/" + database
                + "?connectTimeout=" + TIMEOUT_SECONDS * 1000;
        MySqlPlayerDataStorage storage = new MySqlPlayerDataStorage(url, user, password, logger);
        // connection() expects the monitor to be held. Connecting here makes an unreachable server
        // or a refused login throw from open.
        synchronized (storage) {
            storage.connection();
        }
        return storage;
    }

    /** The live connection, reconnecting when the old one is gone. Callers hold the monitor. */
    private Connection connection() throws SQLException {
        // isValid waits up to TIMEOUT_SECONDS. If a reconnect throws, the field still holds the
        // closed connection, which fails this check, so the next call tries again.
        if (connection == null || !connection.isValid(TIMEOUT_SECONDS)) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                    // the old connection is dropped either way
                }
            }
            connection = DriverManager.getConnection(url, user, password);
        }
        return connection;
    }

    /** The table name, checked against {@link PlayerTables}' name rule, as it goes into SQL. */
    private static String table(String tableName) {
        if (!PlayerTables.validName(tableName)) {
            throw new IllegalArgumentException("Invalid player table name: " + tableName);
        }
        // The name is spliced into SQL rather than bound, so it is checked against the name rule
        // and quoted with backticks.
        return "`" + tableName + "`";
    }

    @Override
    public String loadJson(String tableName, UUID playerId) {
        return loadJsonResult(tableName, playerId).json();
    }

    @Override
    public LoadResult loadJsonResult(String tableName, UUID playerId) {
        return guard.record(tableName, playerId, read(tableName, playerId));
    }

    @Override
    public LoadResult peekJson(String tableName, UUID playerId) {
        return guard.recordProbe(tableName, playerId, read(tableName, playerId));
    }

    /**
     * All statements share one connection, so reads, writes and table creation hold the storage
     * monitor.
     */
    private synchronized LoadResult read(String tableName, UUID playerId) {
        String sql = "SELECT data FROM " + table(tableName) + " WHERE uuid = ?";
        // A failed table creation counts as an error like a failed query, so saves for the player
        // pause.
        try {
            create(tableName);
        } catch (SQLException e) {
            logger.warning("Could not read " + tableName + " data of " + playerId + ": " + e.getMessage());
            return LoadResult.error();
        }
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            st.setString(1, playerId.toString());
            try (ResultSet rs = st.executeQuery()) {
                // No row is "no data", not an error.
                if (!rs.next()) {
                    return LoadResult.absent();
                }
                String json = rs.getString(1);
                // A row whose text is not JSON is left in place and reported as an error.
                if (!JsonFilePlayerDataStorage.isParsableJson(json)) {
                    logger.warning("The " + tableName + " row of " + playerId + " does not hold valid JSON; it is kept as it is");
                    return LoadResult.error();
                }
                return LoadResult.found(json);
            }
        } catch (SQLException e) {
            logger.warning("Could not read " + tableName + " data of " + playerId + ": " + e.getMessage());
            return LoadResult.error();
        }
    }

    /**
     * Writes the player's row. Refused (and logged once) after a failed read of it; a blob
     * that is not JSON is rejected with an {@link IllegalArgumentException}, a failed query
     * throws {@link IllegalStateException}.
     */
    @Override
    public void saveJson(String tableName, UUID playerId, String json, String username) {
        if (guard.refuseSave(tableName, playerId)) {
            return;
        }
        if (!JsonFilePlayerDataStorage.isParsableJson(json)) {
            throw new IllegalArgumentException("Not saving " + tableName + " data of " + playerId
                    + ": the data is not JSON");
        }
        try {
            upsert(tableName, playerId, username, json);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save " + tableName + " data of " + playerId, e);
        }
    }

    /**
     * The uuid primary key makes a second save for the same player replace its row. updated_at is
     * refreshed by the column's ON UPDATE.
     */
    private synchronized void upsert(String tableName, UUID playerId, String username, String json) throws SQLException {
        String sql = "INSERT INTO " + table(tableName) + " (uuid, username, data) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE username = VALUES(username), data = VALUES(data)";
        create(tableName);
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            st.setString(1, playerId.toString());
            st.setString(2, username);
            st.setString(3, json);
            st.executeUpdate();
        }
    }

    @Override
    public synchronized void delete(String tableName, UUID playerId) {
        ensureTableExists(tableName);
        try (PreparedStatement st = connection().prepareStatement(
                "DELETE FROM " + table(tableName) + " WHERE uuid = ?")) {
            st.setString(1, playerId.toString());
            st.executeUpdate();
            // The guard is cleared only once the DELETE has run without error.
            guard.clear(tableName, playerId);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete " + tableName + " data of " + playerId, e);
        }
    }

    @Override
    public synchronized boolean exists(String tableName, UUID playerId) {
        ensureTableExists(tableName);
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT 1 FROM " + table(tableName) + " WHERE uuid = ?")) {
            st.setString(1, playerId.toString());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not look up " + tableName + " data of " + playerId, e);
        }
    }

    @Override
    public synchronized void ensureTableExists(String tableName) {
        try {
            create(tableName);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the table " + tableName, e);
        }
    }

    /**
     * Creates the table unless it was created or found in this run; every access goes through
     * it, as the file backend creates its folders on demand. Callers hold the monitor.
     */
    private void create(String tableName) throws SQLException {
        // A name is added only after its CREATE statement succeeds, so a failed creation is tried
        // again on the next access.
        if (tables.contains(tableName)) {
            return;
        }
        // CHAR(36) holds the 36-character text form of a UUID.
        String sql = "CREATE TABLE IF NOT EXISTS " + table(tableName) + " ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                + "username VARCHAR(64) NULL, "
                + "data LONGTEXT NOT NULL, "
                + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"
                + ") CHARACTER SET utf8mb4";
        try (Statement st = connection().createStatement()) {
            st.executeUpdate(sql);
        }
        tables.add(tableName);
    }

    /**
     * The table's rows for {@link StorageMigration#rowsToFiles}: uuid text and JSON of each row.
     */
    public StorageMigration.RowReader rowReader(String tableName) {
        return consumer -> {
            // The lambda runs later, outside any synchronized method, so it takes the monitor
            // itself for create and connection.
            synchronized (this) {
                create(tableName);
                try (Statement st = connection().createStatement();
                     ResultSet rs = st.executeQuery("SELECT uuid, data FROM " + table(tableName) + " ORDER BY uuid")) {
                    while (rs.next()) {
                        consumer.accept(rs.getString(1), rs.getString(2));
                    }
                }
            }
        };
    }

    /**
     * Stores rows for {@link StorageMigration#filesToRows}. Unlike
     * {@link #saveJson}, a failed write answers {@code false}.
     */
    public StorageMigration.RowWriter rowWriter(String tableName) {
        // This goes straight to upsert, without the save guard or the JSON check, and reports a
        // failure as false instead of throwing.
        return (playerId, username, json) -> {
            try {
                upsert(tableName, playerId, username, json);
                return true;
            } catch (SQLException e) {
                logger.warning("Could not copy " + tableName + " data of " + playerId + ": " + e.getMessage());
                return false;
            }
        };
    }

    @Override
    public synchronized void shutdown() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.fine("Closing the MySQL connection failed: " + e.getMessage());
            }
            // With the field cleared, a later call to connection() opens a new connection rather
            // than checking the closed one.
            connection = null;
        }
    }

    @Override
    public String getTypeName() {
        return "mysql";
    }
}
