/*
 * Bid row: one amount from one bidder in one cycle.
 */
package com.bribetro.market.model;

import java.util.UUID;

public record DailyAuctionBid(long id, long cycleId, UUID bidderUuid, double amount, long createdAt) {
}
