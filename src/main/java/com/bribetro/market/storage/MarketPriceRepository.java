/*
 * Stores per-material prices in market_prices and one running total in market_activity row id 1,
 * opening a fresh connection from Database for every call. Sales and reverts run as single
 * transactions and use last_activity_value as a version stamp: a committed sale writes the global
 * total reached after its contribution, and a later sale or revert changes the row only if that
 * stamp still matches what the caller read. Rows with depleted_at set can be listed with
 * findElapsedDepleted once a cutoff passes and then returned to a base price with resetDepleted.
 */
package com.bribetro.market.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MarketPriceRepository {

    private final Database database;

    /**
     * lastActivityValue and depletedAt are null when their columns are SQL NULL; depleted_at is
     * read as an integer but exposed as a Double.
     */
    public record PriceRow(double currentPrice, Double lastActivityValue, Double depletedAt) {
    }

    public MarketPriceRepository(Database database) {
        this.database = database;
    }

    /**
     * Returns an empty Optional when the material has no row yet.
     */
    public Optional<PriceRow> findPrice(String material) throws SQLException {
        String sql = "SELECT current_price, last_activity_value, depleted_at FROM market_prices WHERE material = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, material);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                double currentPrice = rs.getDouble("current_price");
                double lastActivityRaw = rs.getDouble("last_activity_value");
                // wasNull must be checked right after each getter because getDouble and getLong
                // return 0 for NULL; this keeps a never-sold row (null stamp) apart from one whose
                // stamp is 0.
                Double lastActivity = rs.wasNull() ? null : lastActivityRaw;
                long depletedAtRaw = rs.getLong("depleted_at");
                Double depletedAt = rs.wasNull() ? null : (double) depletedAtRaw;
                return Optional.of(new PriceRow(currentPrice, lastActivity, depletedAt));
            }
        }
    }

    /**
     * Materials with no row are simply absent from the returned map, and a material listed twice
     * matches the same row once.
     */
    public Map<String, PriceRow> findPrices(List<String> materials) throws SQLException {
        Map<String, PriceRow> results = new HashMap<>();
        // Returning early avoids building "IN ()", which is not valid SQL.
        if (materials.isEmpty()) {
            return results;
        }
        // One placeholder per material, so three materials give "?,?,?", bound in list order
        // below.
        String placeholders = String.join(",", materials.stream().map(m -> "?").toList());
        String sql = "SELECT material, current_price, last_activity_value, depleted_at FROM market_prices WHERE material IN (" + placeholders + ")";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < materials.size(); i++) {
                ps.setString(i + 1, materials.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double currentPrice = rs.getDouble("current_price");
                    double lastActivityRaw = rs.getDouble("last_activity_value");
                    Double lastActivity = rs.wasNull() ? null : lastActivityRaw;
                    long depletedAtRaw = rs.getLong("depleted_at");
                    Double depletedAt = rs.wasNull() ? null : (double) depletedAtRaw;
                    results.put(rs.getString("material"), new PriceRow(currentPrice, lastActivity, depletedAt));
                }
            }
        }
        return results;
    }

    /**
     * Reads the single activity row and expects row id 1 to exist.
     */
    public double readGlobalTotalValue() throws SQLException {
        String sql = "SELECT total_value FROM market_activity WHERE id = 1";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getDouble("total_value");
        }
    }

    /**
     * globalTotalAfter is 0 when committed is false.
     */
    public record AttemptResult(boolean committed, double globalTotalAfter) {
    }

    /**
     * Seeds the row if needed, adds contribution to the global total, then sets the new price only
     * if last_activity_value still equals expectedLastActivityValue. Returns committed=false when
     * another writer got there first, so the caller can reread and retry.
     */
    public AttemptResult attemptSell(String material,
                                     double newPrice,
                                     Double expectedLastActivityValue,
                                     double contribution,
                                     Long depletedAt) throws SQLException {
        try (Connection conn = database.getConnection()) {
            // With auto-commit off, the seed, the total bump and the price update commit or roll
            // back together.
            conn.setAutoCommit(false);
            try {
                // INSERT OR IGNORE leaves an existing row untouched; a new row starts with a NULL
                // stamp, so a first sale passing a null expected value can match it.
                try (PreparedStatement seed = conn.prepareStatement(
                        "INSERT OR IGNORE INTO market_prices(material, current_price, last_activity_value) VALUES (?, ?, NULL)")) {
                    seed.setString(1, material);
                    seed.setDouble(2, newPrice);
                    seed.executeUpdate();
                }

                double newGlobalTotal;
                // RETURNING hands back the total after the increment in the same transaction; for
                // example 500 plus a contribution of 20 gives 520, which becomes the row's new
                // stamp.
                try (PreparedStatement bump = conn.prepareStatement(
                        "UPDATE market_activity SET total_value = total_value + ? WHERE id = 1 RETURNING total_value")) {
                    bump.setDouble(1, contribution);
                    try (ResultSet rs = bump.executeQuery()) {
                        rs.next();
                        newGlobalTotal = rs.getDouble("total_value");
                    }
                }

                int affected;
                // A plain "= ?" never matches NULL, so the second parameter lets a null expected
                // value match a row whose stamp is NULL; both parameters carry the same value.
                try (PreparedStatement cas = conn.prepareStatement(
                        "UPDATE market_prices SET current_price = ?, last_activity_value = ?, depleted_at = ? WHERE material = ? AND (last_activity_value = ? OR (last_activity_value IS NULL AND ? IS NULL))")) {
                    cas.setDouble(1, newPrice);
                    cas.setDouble(2, newGlobalTotal);
                    if (depletedAt == null) {
                        cas.setNull(3, Types.INTEGER);
                    } else {
                        cas.setLong(3, depletedAt);
                    }
                    cas.setString(4, material);
                    if (expectedLastActivityValue == null) {
                        cas.setNull(5, Types.DOUBLE);
                        cas.setNull(6, Types.DOUBLE);
                    } else {
                        cas.setDouble(5, expectedLastActivityValue);
                        cas.setDouble(6, expectedLastActivityValue);
                    }
                    affected = cas.executeUpdate();
                }

                // Zero rows means the stamp changed since the caller read it; rolling back also
                // undoes the seed insert and the total bump.
                if (affected == 0) {
                    conn.rollback();
                    return new AttemptResult(false, 0);
                }
                conn.commit();
                return new AttemptResult(true, newGlobalTotal);
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Undoes a committed sale: subtracts contribution from the global total and restores the
     * pre-sale price, stamp and depleted_at only if the row still carries
     * postSaleLastActivityValue. Returns whether the price row was restored.
     */
    public boolean revertSale(String material,
                              double contribution,
                              double preSaleCurrentPrice,
                              Double preSaleLastActivityValue,
                              double postSaleLastActivityValue,
                              Long preSaleDepletedAt) throws SQLException {
        try (Connection conn = database.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement decrement = conn.prepareStatement(
                        "UPDATE market_activity SET total_value = total_value - ? WHERE id = 1")) {
                    decrement.setDouble(1, contribution);
                    decrement.executeUpdate();
                }

                int affected;
                // The post-sale stamp is a non-null double, so no NULL branch is needed in this
                // match.
                try (PreparedStatement cas = conn.prepareStatement(
                        "UPDATE market_prices SET current_price = ?, last_activity_value = ?, depleted_at = ? WHERE material = ? AND last_activity_value = ?")) {
                    cas.setDouble(1, preSaleCurrentPrice);
                    if (preSaleLastActivityValue == null) {
                        cas.setNull(2, Types.DOUBLE);
                    } else {
                        cas.setDouble(2, preSaleLastActivityValue);
                    }
                    if (preSaleDepletedAt == null) {
                        cas.setNull(3, Types.INTEGER);
                    } else {
                        cas.setLong(3, preSaleDepletedAt);
                    }
                    cas.setString(4, material);
                    cas.setDouble(5, postSaleLastActivityValue);
                    affected = cas.executeUpdate();
                }
                // The commit happens whether or not the price row matched, so the total decrement
                // is kept even when false is returned.
                conn.commit();
                return affected > 0;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * Changes the row only when depleted_at is set and at or before cutoff, otherwise doing
     * nothing. Clearing the stamp to NULL makes any sale still holding the old stamp fail its
     * match.
     */
    public void resetDepleted(String material, double basePrice, long cutoff) throws SQLException {
        String sql = "UPDATE market_prices SET current_price = ?, last_activity_value = NULL, depleted_at = NULL WHERE material = ? AND depleted_at IS NOT NULL AND depleted_at <= ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setDouble(1, basePrice);
            ps.setString(2, material);
            ps.setLong(3, cutoff);
            ps.executeUpdate();
        }
    }

    /**
     * Uses the same condition as resetDepleted, so each material returned here qualifies for that
     * reset at the same cutoff.
     */
    public List<String> findElapsedDepleted(long cutoff) throws SQLException {
        List<String> materials = new ArrayList<>();
        String sql = "SELECT material FROM market_prices WHERE depleted_at IS NOT NULL AND depleted_at <= ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    materials.add(rs.getString("material"));
                }
            }
        }
        return materials;
    }
}
