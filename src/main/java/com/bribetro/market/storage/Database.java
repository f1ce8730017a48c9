package com.bribetro.market.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

public class Database {
    private final String url;

    public Database(JavaPlugin plugin) {
        try {
            // Loading the class registers the sqlite driver with DriverManager; without it
            // getConnection would find no driver, so startup fails here instead.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Shaded sqlite-jdbc driver class not found", e);
        }
        File dataFolder = plugin.getDataFolder();
        // SQLite creates the database file but not its parent folder, so the folder must exist
        // first.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        this.url = "jdbc:sqlite:" + new File(dataFolder, "market.db").getAbsolutePath();
    }

    /**
     * Opens a new connection to {@code market.db} with WAL journal mode and a 5 000 ms busy
     * timeout enabled on every connection. Callers are responsible for closing it.
     */
    public Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        try (Statement st = conn.createStatement()) {
            // Set first so that a locked database makes statements wait up to five seconds instead
            // of failing at once.
            st.execute("PRAGMA busy_timeout = 5000");
            // WAL lets readers go on while another connection writes, which matters because every
            // caller opens its own connection.
            st.execute("PRAGMA journal_mode = WAL");
        } catch (SQLException e) {
            // Closed here, since the caller never receives it.
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * Each statement can be repeated: tables use IF NOT EXISTS and seed rows use INSERT OR IGNORE,
     * so init can run on every startup.
     */
    public void init() throws SQLException {
        try (Connection conn = getConnection();
             Statement st = conn.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS listings (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    seller_uuid TEXT NOT NULL,
                    item_bytes BLOB NOT NULL,
                    price REAL NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """);
            st.execute("""
                CREATE TABLE IF NOT EXISTS pending_pickups (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    owner_uuid TEXT NOT NULL,
                    item_bytes BLOB NOT NULL,
                    reason TEXT NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """);
            st.execute("""
                CREATE TABLE IF NOT EXISTS market_prices (
                    material TEXT PRIMARY KEY,
                    current_price REAL NOT NULL,
                    last_activity_value REAL,
                    depleted_at INTEGER
                )
                """);
            // Adds depleted_at to a market_prices table created before that column existed; where
            // the column is already there, the duplicate-column error is swallowed and any other
            // error still propagates.
            try {
                st.execute("ALTER TABLE market_prices ADD COLUMN depleted_at INTEGER");
            } catch (SQLException e) {
                if (!e.getMessage().contains("duplicate column name")) {
                    throw e;
                }
            }
            // CHECK (id = 1) limits the table to a single row.
            st.execute("""
                CREATE TABLE IF NOT EXISTS market_activity (
                    id INTEGER PRIMARY KEY CHECK (id = 1),
                    total_value REAL NOT NULL
                )
                """);
            // Seeds that row with a zero total; on later starts the existing total is kept.
            st.execute("INSERT OR IGNORE INTO market_activity(id, total_value) VALUES (1, 0)");
            st.execute("""
                CREATE TABLE IF NOT EXISTS balances (
                    uuid TEXT PRIMARY KEY,
                    balance REAL NOT NULL DEFAULT 0
                )
                """);
            st.execute("""
                CREATE TABLE IF NOT EXISTS sale_notifications (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    seller_uuid TEXT NOT NULL,
                    message TEXT NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """);
            st.execute("""
                CREATE TABLE IF NOT EXISTS daily_auction_state (
                    id INTEGER PRIMARY KEY CHECK (id = 1),
                    cycle_id INTEGER NOT NULL,
                    material TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    start_price REAL NOT NULL,
                    ends_at INTEGER NOT NULL
                )
                """);
            // Bids link to a cycle only by the cycle_id value, with no foreign key, so replacing
            // the state row leaves old bids in place.
            st.execute("""
                CREATE TABLE IF NOT EXISTS daily_auction_bids (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    cycle_id INTEGER NOT NULL,
                    bidder_uuid TEXT NOT NULL,
                    amount REAL NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """);
        }
    }
}
