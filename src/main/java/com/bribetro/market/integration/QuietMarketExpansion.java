/*
 * Exposes market data as PlaceholderAPI placeholders under the quietmarket identifier. onRequest
 * matches the parameter against fixed names or the price_ prefix and delegates to the plugin's
 * economy service, listing repository, pricing service or daily auction repository. Lookup and
 * database failures become empty strings, except the listing count, which falls back to "0".
 * Unrecognised parameters return null.
 */
package com.bribetro.market.integration;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.economy.MarketPricingService;
import com.bribetro.market.model.DailyAuctionBid;
import com.bribetro.market.model.DailyAuctionState;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;

public class QuietMarketExpansion extends PlaceholderExpansion {

    private final QuietMarket plugin;

    public QuietMarketExpansion(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "quietmarket"; }
    @Override public String getAuthor()     { return "marketauthor"; }
    @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()      { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A null player yields an empty string for every parameter.
        if (player == null) return "";

        if (params.equals("balance")) {
            return String.valueOf(plugin.getEconomyService().getBalance(player));
        }

        if (params.equals("balance_formatted")) {
            return plugin.getEconomyService().format(plugin.getEconomyService().getBalance(player));
        }

        if (params.equals("listings")) {
            try {
                return String.valueOf(plugin.getListingRepository().countBySeller(player.getUniqueId()));
            } catch (SQLException e) {
                return "0";
            }
        }

        if (params.startsWith("price_")) {
            return marketPrice(params.substring("price_".length()));
        }

        if (params.equals("dailyauction_item")) {
            return dailyAuctionState().map(DailyAuctionState::material).orElse("");
        }

        if (params.equals("dailyauction_amount")) {
            return dailyAuctionState().map(s -> String.valueOf(s.amount())).orElse("");
        }

        if (params.equals("dailyauction_price")) {
            return dailyAuctionState().map(this::currentDailyAuctionPrice).map(String::valueOf).orElse("");
        }

        if (params.equals("dailyauction_timeleft")) {
            return dailyAuctionState()
                    .map(s -> formatDuration(s.endsAt() - System.currentTimeMillis()))
                    .orElse("");
        }

        // Null tells PlaceholderAPI the parameter is not one this expansion handles.
        return null;
    }

    /**
     * Material names are matched case-insensitively via upper-casing, so price_diamond and
     * price_DIAMOND resolve the same. An unknown material, a material not listed in the market
     * config, or a database error all return "".
     */
    private String marketPrice(String materialName) {
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return "";
        }

        MarketConfig marketConfig = plugin.getMarketConfig();
        Optional<MarketConfig.MarketItem> item = marketConfig.getItems().stream()
                .filter(i -> i.material() == material)
                .findFirst();

        if (item.isEmpty()) return "";

        try {
            MarketPricingService.PriceInfo priceInfo = plugin.getMarketPricingService().computeDisplayPrice(item.get());
            return String.valueOf(priceInfo.price());
        } catch (SQLException e) {
            return "";
        }
    }

    /**
     * Wraps the repository lookup so a database error behaves like having no auction state, making
     * every daily auction placeholder return "".
     */
    private Optional<DailyAuctionState> dailyAuctionState() {
        try {
            return plugin.getDailyAuctionRepository().getState();
        } catch (SQLException e) {
            return Optional.empty();
        }
    }

    private double currentDailyAuctionPrice(DailyAuctionState state) {
        try {
            List<DailyAuctionBid> bids = plugin.getDailyAuctionRepository().findBidsForCycle(state.cycleId());
            // With no bids the start price is shown; otherwise the first bid in the repository's
            // returned list is taken as the current price. The start price is also the fallback on
            // a database error.
            return bids.isEmpty() ? state.startPrice() : bids.get(0).amount();
        } catch (SQLException e) {
            return state.startPrice();
        }
    }

    /**
     * Splits the remaining time into whole days, hours and minutes, dropping seconds. For example,
     * 90061000 ms is 90061 seconds, which is 1 day, 1 hour and 1 minute, giving "1g 1s". An
     * auction already past its end returns "0s".
     */
    private String formatDuration(long millis) {
        if (millis <= 0) {
            return "0s";
        }

        long totalSeconds = millis / 1000L;
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;

        if (days > 0) {
            return days + "g " + hours + "s";
        }

        if (hours > 0) {
            return hours + "s " + minutes + "d";
        }

        return minutes + "d";
    }
}
