/*
 * Stores and reads auction listings in the listings table, one row per item, holding the seller
 * UUID, serialized item bytes, price and creation time in epoch milliseconds. Reads go through
 * query, which binds positional parameters and maps each row to a Listing, and through countWhere
 * for totals. Each list query appends the same ORDER clause, so LIMIT/OFFSET pages stay consistent
 * from one call to the next. claimAndDelete removes a row and hands it to the caller, and reinsert
 * writes such a row back unchanged. Each method opens and closes its own connection.
 */
package com.bribetro.market.storage;

import com.bribetro.market.model.Listing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Auction listings. Every list is in one stable order, newest first, with the id breaking ties.
 */
public class ListingRepository {
    /**
     * claimAndDelete's RETURNING clause names the same columns, so query maps both kinds of
     * statement with the same by-name getters.
     */
    private static final String COLUMNS = "SELECT id, seller_uuid, item_bytes, price, created_at FROM listings";
    /**
     * Sorting on id after created_at gives listings made in the same millisecond a fixed order, so
     * a page boundary cannot shift between two requests.
     */
    private static final String ORDER = " ORDER BY created_at DESC, id DESC";

    private final Database database;

    public ListingRepository(Database database) {
        this.database = database;
    }

    public void insert(UUID sellerUuid, byte[] itemBytes, double price) throws SQLException {
        String sql = "INSERT INTO listings (seller_uuid, item_bytes, price, created_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, sellerUuid.toString());
            ps.setBytes(2, itemBytes);
            ps.setDouble(3, price);
            // created_at is the wall-clock time at insert and is what the newest-first order sorts
            // on.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    public List<Listing> findAllPage(int offset, int limit) throws SQLException {
        // Arguments go in as limit, then offset, to match the placeholder order. For example,
        // offset 45 and limit 45 return the 46th to 90th newest listings.
        return query(COLUMNS + ORDER + " LIMIT ? OFFSET ?", limit, offset);
    }

    public List<Listing> findBySeller(UUID sellerUuid, int offset, int limit) throws SQLException {
        return query(COLUMNS + " WHERE seller_uuid = ?" + ORDER + " LIMIT ? OFFSET ?", sellerUuid.toString(), limit, offset);
    }

    /**
     * Unpaged: every listing, item bytes included, is loaded into memory.
     */
    public List<Listing> findAll() throws SQLException {
        return query(COLUMNS + ORDER);
    }

    public int count() throws SQLException {
        return countWhere("SELECT COUNT(*) FROM listings");
    }

    public int countBySeller(UUID sellerUuid) throws SQLException {
        return countWhere("SELECT COUNT(*) FROM listings WHERE seller_uuid = ?", sellerUuid.toString());
    }

    /**
     * Deletes and returns the row in one statement, so of two clicks on the same listing only one
     * gets it. Empty when the listing is already gone.
     */
    public Optional<Listing> claimAndDelete(long id) throws SQLException {
        // query runs this DELETE through executeQuery like a SELECT. When no row has the id, the
        // result set is empty.
        String sql = "DELETE FROM listings WHERE id = ? RETURNING id, seller_uuid, item_bytes, price, created_at";
        List<Listing> claimed = query(sql, id);
        // The lookup is by id, and only the first returned row is used.
        return claimed.isEmpty() ? Optional.empty() : Optional.of(claimed.get(0));
    }

    /**
     * Puts a claimed listing back as it was, its id and creation time included.
     */
    public void reinsert(Listing listing) throws SQLException {
        // id and created_at are written from the Listing rather than generated again, so the
        // listing returns to its old place in the newest-first order.
        String sql = "INSERT INTO listings (id, seller_uuid, item_bytes, price, created_at) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, listing.id());
            ps.setString(2, listing.sellerUuid().toString());
            ps.setBytes(3, listing.itemBytes());
            ps.setDouble(4, listing.price());
            ps.setLong(5, listing.createdAt());
            ps.executeUpdate();
        }
    }

    private List<Listing> query(String sql, Object... params) throws SQLException {
        List<Listing> results = new ArrayList<>();
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // setObject lets one helper bind Strings, ints and longs alike. JDBC parameter
                // indices start at 1.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(new Listing(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBytes("item_bytes"),
                            rs.getDouble("price"),
                            rs.getLong("created_at")));
                }
            }
        }
        return results;
    }

    private int countWhere(String sql, Object... params) throws SQLException {
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // A COUNT(*) without GROUP BY yields one row. The 0 fallback only covers a result
                // with no rows.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
