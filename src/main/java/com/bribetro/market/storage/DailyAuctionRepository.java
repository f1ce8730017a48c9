/*
 * Keeps the daily auction in SQLite: one state row for the current cycle and a bids table keyed by
 * cycle id. Each method opens and closes its own connection, so no two calls share a transaction.
 * Starting a cycle with setState and removing old bids with clearBids are separate writes that the
 * caller must order.
 */
package com.bribetro.market.storage;

import com.bribetro.market.model.DailyAuctionBid;
import com.bribetro.market.model.DailyAuctionState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class DailyAuctionRepository {
    private final Database database;

    public DailyAuctionRepository(Database database) {
        this.database = database;
    }

    /**
     * The table only ever holds row id 1, so an empty result means no cycle has been stored yet.
     */
    public Optional<DailyAuctionState> getState() throws SQLException {
        String sql = "SELECT cycle_id, material, amount, start_price, ends_at FROM daily_auction_state WHERE id = 1";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return Optional.empty();
            }
            return Optional.of(new DailyAuctionState(
                    rs.getLong("cycle_id"),
                    rs.getString("material"),
                    rs.getInt("amount"),
                    rs.getDouble("start_price"),
                    rs.getLong("ends_at")));
        }
    }

    /**
     * Upserts row 1: the first call inserts it and later calls overwrite every column, so only one
     * cycle's state is kept. Existing bids are left untouched.
     */
    public void setState(long cycleId, String material, int amount, double startPrice, long endsAt) throws SQLException {
        String sql = """
                INSERT INTO daily_auction_state (id, cycle_id, material, amount, start_price, ends_at)
                VALUES (1, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    cycle_id = excluded.cycle_id,
                    material = excluded.material,
                    amount = excluded.amount,
                    start_price = excluded.start_price,
                    ends_at = excluded.ends_at
                """;
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cycleId);
            ps.setString(2, material);
            ps.setInt(3, amount);
            ps.setDouble(4, startPrice);
            ps.setLong(5, endsAt);
            ps.executeUpdate();
        }
    }

    /**
     * created_at is the current wall-clock time in milliseconds; the amount is stored as given,
     * with no check against the start price or other bids.
     */
    public void insertBid(long cycleId, UUID bidderUuid, double amount) throws SQLException {
        String sql = "INSERT INTO daily_auction_bids (cycle_id, bidder_uuid, amount, created_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cycleId);
            ps.setString(2, bidderUuid.toString());
            ps.setDouble(3, amount);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Highest amount first, so the first element is the top bid; a cycle with no bids gives an
     * empty list. Rows with equal amounts come back in no guaranteed order.
     */
    public List<DailyAuctionBid> findBidsForCycle(long cycleId) throws SQLException {
        String sql = "SELECT id, cycle_id, bidder_uuid, amount, created_at FROM daily_auction_bids WHERE cycle_id = ? ORDER BY amount DESC";
        List<DailyAuctionBid> results = new ArrayList<>();
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cycleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new DailyAuctionBid(
                            rs.getLong("id"),
                            rs.getLong("cycle_id"),
                            UUID.fromString(rs.getString("bidder_uuid")),
                            rs.getDouble("amount"),
                            rs.getLong("created_at")));
                }
            }
        }
        return results;
    }

    /**
     * Removes only the given cycle's bids; bids of other cycles stay.
     */
    public void clearBids(long cycleId) throws SQLException {
        String sql = "DELETE FROM daily_auction_bids WHERE cycle_id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cycleId);
            ps.executeUpdate();
        }
    }
}
