package com.bribetro.market.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;

/**
 * Balances are stored in the balances table and cached for online players. Version tokens from one
 * counter decide which cache write wins.
 */
public class BalanceRepository {
    private final Database database;

    /**
     * On merge, a higher version replaces a lower one and never the other way round.
     */
    private record CacheEntry(double balance, long version) {}

    private final ConcurrentHashMap<UUID, CacheEntry> cache = new ConcurrentHashMap<>();
    private final AtomicLong versionCounter = new AtomicLong();

    public BalanceRepository(Database database) {
        this.database = database;
    }

    /** Returns cached balance if present, otherwise reads from DB without caching. */
    public double getBalance(UUID uuid) throws SQLException {
        CacheEntry entry = cache.get(uuid);
        if (entry != null) return entry.balance();
        // Uncached reads return 0.0 for a player with no row.
        return loadBalanceFromDb(uuid);
    }

    public double loadBalanceFromDb(UUID uuid) throws SQLException {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT balance FROM balances WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0.0;
            }
        }
    }

    /** Returns a new version token to pass to completeJoin. */
    public long beginJoinVersion() {
        return versionCounter.incrementAndGet();
    }

    /** Stores the balance loaded for a joining player. Yields to any concurrent adjustBalance write. */
    public void completeJoin(UUID uuid, double loaded, long version) {
        // Example: a join takes version 5 and loads 100. An adjustment then commits version 6 with
        // 150. The merge keeps 150 because 6 > 5.
        cache.merge(uuid, new CacheEntry(loaded, version),
            (existing, candidate) -> existing.version() > candidate.version() ? existing : candidate);
    }

    /** Evicts the player's balance from cache on quit. */
    public void onQuit(UUID uuid) {
        cache.remove(uuid);
    }

    public record AdjustResult(boolean success, double balance) {}

    /**
     * Atomically adds {@code delta} to the player's balance.
     * For debits ({@code delta < 0}) the UPDATE only succeeds when {@code balance >= -delta}.
     * Returns {@code AdjustResult(false, current)} when the debit cannot be satisfied.
     * The version token is always consumed, even for a failed debit.
     */
    public AdjustResult adjustBalance(UUID uuid, double delta) throws SQLException {
        try (Connection conn = database.getConnection()) {
            // The insert, the update and any fallback select form one transaction.
            conn.setAutoCommit(false);
            try {
                // Ensure a row exists so the UPDATE always has a target
                try (PreparedStatement ins = conn.prepareStatement(
                        "INSERT OR IGNORE INTO balances(uuid, balance) VALUES (?, 0)")) {
                    ins.setString(1, uuid.toString());
                    ins.executeUpdate();
                }

                double resultBalance;
                boolean success;

                if (delta >= 0) {
                    // Deposit or zero-delta — always succeeds
                    try (PreparedStatement upd = conn.prepareStatement(
                            "UPDATE balances SET balance = balance + ? WHERE uuid = ? RETURNING balance")) {
                        upd.setDouble(1, delta);
                        upd.setString(2, uuid.toString());
                        try (ResultSet rs = upd.executeQuery()) {
                            // The INSERT OR IGNORE above guarantees a row, so next() finds one.
                            rs.next();
                            resultBalance = rs.getDouble(1);
                            success = true;
                        }
                    }
                } else {
                    // Conditional debit: only subtract if balance is sufficient
                    double amount = -delta;
                    try (PreparedStatement upd = conn.prepareStatement(
                            "UPDATE balances SET balance = balance - ? WHERE uuid = ? AND balance >= ? RETURNING balance")) {
                        upd.setDouble(1, amount);
                        upd.setString(2, uuid.toString());
                        upd.setDouble(3, amount);
                        try (ResultSet rs = upd.executeQuery()) {
                            if (rs.next()) {
                                resultBalance = rs.getDouble(1);
                                success = true;
                            } else {
                                // Insufficient funds — read the current balance
                                success = false;
                                try (PreparedStatement sel = conn.prepareStatement(
                                        "SELECT balance FROM balances WHERE uuid = ?")) {
                                    sel.setString(1, uuid.toString());
                                    try (ResultSet rs2 = sel.executeQuery()) {
                                        rs2.next();
                                        resultBalance = rs2.getDouble(1);
                                    }
                                }
                            }
                        }
                    }
                }

                // Taken before commit, so this write orders after any join token issued earlier.
                long newVersion = versionCounter.incrementAndGet();
                conn.commit();

                // Only successful writes for online players reach the cache. Offline balances are
                // read from the database.
                if (success && Bukkit.getOfflinePlayer(uuid).isOnline()) {
                    cache.merge(uuid,
                        new CacheEntry(resultBalance, newVersion),
                        (existing, candidate) ->
                            existing.version() > candidate.version() ? existing : candidate);
                }
                return new AdjustResult(success, resultBalance);
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
}
