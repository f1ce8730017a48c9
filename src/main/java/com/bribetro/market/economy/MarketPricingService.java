/*
 * Prices market items that players sell. The price rises with the growth of a global activity
 * total since the item's last activity, up to a per-tier cap, and drops by a fixed step for each
 * unit sold, down to a floor. A sale that reaches the floor records a depletion time, which locks
 * every category mate for a configured cooldown. The display methods read price rows and the
 * global total to build PriceInfo. sell re-reads that state, computes the payout and commits
 * through attemptSell, trying up to five times, and rollbackAfterDepositFailure reverses a sale
 * using the pre-sale values kept in SellResult.
 */
package com.bribetro.market.economy;

import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.storage.MarketPriceRepository;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MarketPricingService {

    private final MarketConfig marketConfig;
    private final MarketPriceRepository priceRepository;
    private final Logger logger;

    public MarketPricingService(MarketConfig marketConfig,
                                MarketPriceRepository priceRepository,
                                Logger logger) {
        this.marketConfig = marketConfig;
        this.priceRepository = priceRepository;
        this.logger = logger;
    }

    /**
     * Holds the sale's payout and new price together with the pre-sale snapshot that revertSale
     * needs to undo it.
     */
    public record SellResult(
            double payout,
            double newPrice,
            double contribution,
            double preSaleCurrentPrice,
            Double preSaleLastActivityValue,
            double postSaleLastActivityValue,
            Long preSaleDepletedAt
    ) {}

    /**
     * cooldownRemainingMillis is null when no category mate is on cooldown; selfDepleted covers
     * only this item's own row.
     */
    public record PriceInfo(double price, Long cooldownRemainingMillis, boolean selfDepleted) {}

    public static class MarketDepletedException extends Exception {
        private final long remainingMillis;
        private final boolean selfDepleted;
        public MarketDepletedException(long remainingMillis, boolean selfDepleted) {
            this.remainingMillis = remainingMillis;
            this.selfDepleted = selfDepleted;
        }
        public long getRemainingMillis() { return remainingMillis; }
        public boolean isSelfDepleted() { return selfDepleted; }
    }

    // --- Depletion ---

    private long cooldownMillis() {
        // Fractional days are allowed and the cast truncates, so 1.5 days gives 129,600,000 ms.
        return (long) (marketConfig.getPricing().depletionCooldownDays() * 86_400_000L);
    }

    private boolean isDepleted(MarketPriceRepository.PriceRow row, long now) {
        // A missing row or a null depletedAt means not depleted; otherwise the row counts as
        // depleted until cooldownMillis after depletedAt.
        return row != null
                && row.depletedAt() != null
                && (now - row.depletedAt()) < cooldownMillis();
    }

    // Depleting one material locks every category mate until the longest remaining cooldown ends.
    private long groupRemainingMillis(MarketConfig.MarketItem item,
                                      Map<String, MarketPriceRepository.PriceRow> rows,
                                      long now) {
        long max = 0;
        for (MarketConfig.MarketItem mate : marketConfig.categoryMates(item)) {
            MarketPriceRepository.PriceRow row = rows.get(mate.material().name());
            if (isDepleted(row, now)) {
                // With a one-day cooldown and a depletion six hours ago, 18 hours remain.
                long remaining = cooldownMillis() - (now - row.depletedAt().longValue());
                max = Math.max(max, remaining);
            }
        }
        return max;
    }

    private static List<String> materialNames(List<MarketConfig.MarketItem> items) {
        return items.stream().map(i -> i.material().name()).toList();
    }

    // --- Display price ---

    public PriceInfo computeDisplayPrice(MarketConfig.MarketItem item) throws SQLException {
        List<MarketConfig.MarketItem> mates = marketConfig.categoryMates(item);
        Map<String, MarketPriceRepository.PriceRow> rows =
                priceRepository.findPrices(materialNames(mates));
        MarketPriceRepository.PriceRow row = rows.get(item.material().name());

        double globalTotal = priceRepository.readGlobalTotalValue();
        double price = effectivePrice(item, row, globalTotal);
        long now = System.currentTimeMillis();
        long groupRemaining = groupRemainingMillis(item, rows, now);
        Long remaining = groupRemaining > 0 ? groupRemaining : null;
        boolean selfDepleted = isDepleted(row, now);
        return new PriceInfo(price, remaining, selfDepleted);
    }

    public Map<String, PriceInfo> computeDisplayPrices(List<MarketConfig.MarketItem> pageItems) throws SQLException {
        // The set removes duplicate materials shared across categories, so a single query fetches
        // every mate of every item on the page.
        Set<String> materialSet = new HashSet<>();
        for (MarketConfig.MarketItem item : pageItems) {
            for (MarketConfig.MarketItem mate : marketConfig.categoryMates(item)) {
                materialSet.add(mate.material().name());
            }
        }
        Map<String, MarketPriceRepository.PriceRow> rows =
                priceRepository.findPrices(List.copyOf(materialSet));

        double globalTotal = priceRepository.readGlobalTotalValue();
        long now = System.currentTimeMillis();

        Map<String, PriceInfo> result = new HashMap<>();
        for (MarketConfig.MarketItem item : pageItems) {
            MarketPriceRepository.PriceRow row = rows.get(item.material().name());
            double price = effectivePrice(item, row, globalTotal);
            long groupRemaining = groupRemainingMillis(item, rows, now);
            Long remaining = groupRemaining > 0 ? groupRemaining : null;
            boolean selfDepleted = isDepleted(row, now);
            result.put(item.material().name(), new PriceInfo(price, remaining, selfDepleted));
        }
        return result;
    }

    private double effectivePrice(MarketConfig.MarketItem item, MarketPriceRepository.PriceRow row, double globalTotal) {
        // Base price is used when there is no row, when depletedAt is set at all (even after the
        // cooldown has passed), or when no activity value has been recorded yet.
        if (row == null || row.depletedAt() != null || row.lastActivityValue() == null) {
            return item.basePrice();
        }
        // Clamped at zero, so a global total below the stored activity value adds no bonus.
        double delta = Math.max(0, globalTotal - row.lastActivityValue());
        // Both per-tier arrays are indexed by item.tier(), which must be a valid index into them.
        double tierCap = marketConfig.getPricing().tierBonusCap()[item.tier()];
        double bonusPercentPerValue = marketConfig.getPricing().bonusPercentPerValue()[item.tier()];
        double cap = item.basePrice() * tierCap;
        // For base 100, current price 80, bonus factor 0.001 and delta 200, the candidate is 80 +
        // 100 * 0.001 * 200 = 100; with a tier cap of 1.5 the cap is 150, so the price is 100.
        double candidate = row.currentPrice() + item.basePrice() * bonusPercentPerValue * delta;
        return Math.min(cap, candidate);
    }

    // --- Sale ---

    public double estimatePayout(MarketConfig.MarketItem item, double effectivePrice, int quantity) {
        return computeSale(item, effectivePrice, quantity)[0];
    }

    // [payout, newPrice]. Each unit sold is worth one step less than the previous one,
    // down to the floor price.
    private double[] computeSale(MarketConfig.MarketItem item, double effectivePrice, int quantity) {
        double step = item.basePrice() * marketConfig.getPricing().tierDropPercentPerUnit()[item.tier()];
        double floor = item.basePrice() * marketConfig.getPricing().floorRatio();
        // Counts how many units are sold above the floor price; if the effective price is already
        // at or below the floor, this is 0 and every unit sells at the floor.
        long stepsToFloor = Math.max(0L, (long) Math.ceil((effectivePrice - floor) / step));
        int m = (int) Math.min(quantity, stepsToFloor);
        // Arithmetic series: with price 100, step 10, floor 50, stepsToFloor = ceil(50 / 10) = 5,
        // so selling 7 units gives 5 * 100 - 10 * 5 * 4 / 2 = 400 (100 + 90 + 80 + 70 + 60), plus
        // 2 * 50, for 500.
        double payout = (m * effectivePrice) - (step * m * (m - 1)) / 2.0
                + (quantity - m) * floor;
        // Continuing the example, the new price is max(50, 100 - 70) = 50. Payout is rounded to
        // cents, but newPrice is not rounded.
        double newPrice = Math.max(floor, effectivePrice - quantity * step);
        return new double[]{Math.round(payout * 100.0) / 100.0, newPrice};
    }

    private static final int MAX_ATTEMPTS = 5;

    // Throws MarketDepletedException if any category mate of `item` is still on cooldown.
    public SellResult sell(MarketConfig.MarketItem item, int quantity) throws SQLException, MarketDepletedException {
        String material = item.material().name();
        SQLException lastException = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                List<MarketConfig.MarketItem> mates = marketConfig.categoryMates(item);
                Map<String, MarketPriceRepository.PriceRow> rows =
                        priceRepository.findPrices(materialNames(mates));
                MarketPriceRepository.PriceRow row = rows.get(material);

                long now = System.currentTimeMillis();
                long groupRemaining = groupRemainingMillis(item, rows, now);
                if (groupRemaining > 0) {
                    // Carries the longest remaining cooldown in the category and whether this
                    // item's own row is depleted; it escapes the retry loop because only
                    // SQLException is caught.
                    throw new MarketDepletedException(groupRemaining, isDepleted(row, now));
                }

                double globalBefore = priceRepository.readGlobalTotalValue();
                // Pre-sale values are kept in SellResult so rollbackAfterDepositFailure can put
                // them back.
                double preSaleCurrentPrice = row != null ? row.currentPrice() : item.basePrice();
                Double preSaleLastActivityValue = row != null ? row.lastActivityValue() : null;
                Long preSaleDepletedAt = (row != null && row.depletedAt() != null)
                        ? row.depletedAt().longValue() : null;

                double effectivePrice = effectivePrice(item, row, globalBefore);
                double[] sale = computeSale(item, effectivePrice, quantity);
                double payout = sale[0];
                double newPrice = sale[1];

                // Caps how much a single sale can add to the global activity total.
                double contribution = Math.min(payout, marketConfig.getPricing().maxActivityContributionPerSale());
                double floor = item.basePrice() * marketConfig.getPricing().floorRatio();
                // The 1e-9 tolerance makes a price that lands on the floor through floating-point
                // error still count as depleted.
                Long depletedAt = (newPrice <= floor + 1e-9) ? now : null;

                MarketPriceRepository.AttemptResult attemptResult = priceRepository.attemptSell(
                        material, newPrice, preSaleLastActivityValue, contribution, depletedAt);

                // An uncommitted attempt loops back to re-read the rows and global total and
                // recompute everything.
                if (!attemptResult.committed()) {
                    continue; // not committed - re-read and retry
                }

                return new SellResult(payout, newPrice, contribution,
                        preSaleCurrentPrice, preSaleLastActivityValue,
                        attemptResult.globalTotalAfter(), preSaleDepletedAt);
            } catch (SQLException e) {
                lastException = e;
            }
        }
        // After five attempts, the last SQLException from any attempt is rethrown if there was
        // one, even if later attempts only failed to commit; otherwise a new one is thrown.
        throw lastException != null
                ? lastException
                : new SQLException("Sell transaction did not commit after " + MAX_ATTEMPTS + " attempts for " + material);
    }

    public void rollbackAfterDepositFailure(MarketConfig.MarketItem item, SellResult sellResult) {
        try {
            boolean reverted = priceRepository.revertSale(
                    item.material().name(),
                    sellResult.contribution(),
                    sellResult.preSaleCurrentPrice(),
                    sellResult.preSaleLastActivityValue(),
                    sellResult.postSaleLastActivityValue(),
                    sellResult.preSaleDepletedAt());
            // A false result is only logged, and the sale's price and activity changes stay in
            // place.
            if (!reverted) {
                logger.warning("Market price rollback skipped for " + item.material()
                        + " - a newer sale of the same material already landed on top of this one.");
            }
        } catch (SQLException e) {
            logger.severe("CRITICAL: market price rollback failed for " + item.material()
                    + " after a deposit failure - price/activity state may be permanently wrong for this material: "
                    + e.getMessage());
        }
    }
}
