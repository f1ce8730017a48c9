/*
 * Copy of the single daily auction state row for one cycle.
 */
package com.bribetro.market.model;

public record DailyAuctionState(long cycleId, String material, int amount, double startPrice, long endsAt) {
}
