/*
 * Keeps text messages for sellers in sale_notifications, with the seller UUID, the message and the
 * insert time. findBySeller reads a seller's queue in order, and deleteBySeller clears it up to a
 * given id. A caller is expected to read, show, then delete up to the last id it read, so any
 * message that arrives in between survives for the next read.
 */
package com.bribetro.market.storage;

import com.bribetro.market.model.SaleNotification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Messages queued for players who were offline, shown oldest first on their next join.
 */
public class SaleNotificationRepository {
    private final Database database;

    public SaleNotificationRepository(Database database) {
        this.database = database;
    }

    public void insert(UUID sellerUuid, String message) throws SQLException {
        String sql = "INSERT INTO sale_notifications (seller_uuid, message, created_at) VALUES (?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sellerUuid.toString());
            ps.setString(2, message);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    public List<SaleNotification> findBySeller(UUID sellerUuid) throws SQLException {
        // Messages with the same created_at are ordered by id.
        String sql = "SELECT id, seller_uuid, message, created_at FROM sale_notifications WHERE seller_uuid = ? ORDER BY created_at, id";
        List<SaleNotification> results = new ArrayList<>();
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new SaleNotification(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getString("message"),
                            rs.getLong("created_at")));
                }
            }
        }
        // The list is empty when nothing is queued. The last element's id is the value to pass as
        // upToId to deleteBySeller.
        return results;
    }

    /**
     * Deletes the seller's messages up to and including upToId, so one queued after a read stays.
     */
    public void deleteBySeller(UUID sellerUuid, long upToId) throws SQLException {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM sale_notifications WHERE seller_uuid = ? AND id <= ?")) {
            ps.setString(1, sellerUuid.toString());
            ps.setLong(2, upToId);
            ps.executeUpdate();
        }
    }
}
