/*
 * Stored message for a seller, with id and creation time.
 */
package com.bribetro.market.model;

import java.util.UUID;

public record SaleNotification(long id, UUID sellerUuid, String message, long createdAt) {
}
