/*
 * Market listing with its item held as raw bytes and a price.
 */
package com.bribetro.market.model;

import java.util.UUID;

public record Listing(long id, UUID sellerUuid, byte[] itemBytes, double price, long createdAt) {
}
