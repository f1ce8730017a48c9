/*
 * Persists items owed to players in pending_pickups, each row holding the owner UUID, serialized
 * item bytes, a reason string and the insert time in epoch milliseconds. findByOwner returns one
 * owner's rows in order, and delete removes a single row by id. Together they let a caller hand
 * out entries in turn and delete each one once it is delivered. Each method opens its own
 * connection and passes SQLException on to the caller.
 */
package com.bribetro.market.storage;

import com.bribetro.market.model.PendingPickup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Items held for players until they have room, delivered oldest first.
 */
public class PendingPickupRepository {
    private final Database database;

    public PendingPickupRepository(Database database) {
        this.database = database;
    }

    public void insert(UUID ownerUuid, byte[] itemBytes, String reason) throws SQLException {
        String sql = "INSERT INTO pending_pickups (owner_uuid, item_bytes, reason, created_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ownerUuid.toString());
            ps.setBytes(2, itemBytes);
            ps.setString(3, reason);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    public List<PendingPickup> findByOwner(UUID ownerUuid) throws SQLException {
        // Pickups stored in the same millisecond are ordered by id.
        String sql = "SELECT id, owner_uuid, item_bytes, reason, created_at FROM pending_pickups WHERE owner_uuid = ? ORDER BY created_at, id";
        List<PendingPickup> results = new ArrayList<>();
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ownerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new PendingPickup(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("owner_uuid")),
                            rs.getBytes("item_bytes"),
                            rs.getString("reason"),
                            rs.getLong("created_at")));
                }
            }
        }
        // The list is empty, not null, when the owner has nothing pending.
        return results;
    }

    public void delete(long id) throws SQLException {
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM pending_pickups WHERE id = ?")) {
            ps.setLong(1, id);
            // An id that no longer exists matches no row, and the delete simply affects nothing.
            ps.executeUpdate();
        }
    }
}
