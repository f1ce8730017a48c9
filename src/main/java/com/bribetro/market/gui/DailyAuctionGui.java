/*
 * Shows the current daily auction lot in a five-slot hopper view. open reads the stored auction
 * state and that cycle's bids on an async task and resolves the leading bidder's name there. It
 * then renders on the main thread, or, when no state exists, only sends a message. The holder
 * keeps the start price and top bid as they were at render time, for use when the player clicks a
 * bid button.
 */
package com.bribetro.market.gui;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.model.DailyAuctionBid;
import com.bribetro.market.model.DailyAuctionState;
import com.bribetro.market.storage.DailyAuctionRepository;
import com.bribetro.market.util.DurationFormatter;
import com.bribetro.market.util.PriceFormatter;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DailyAuctionGui {

    /**
     * Holds a snapshot taken when the view opened. currentHighestAmount is null if the cycle had
     * no bids then, and neither value changes if others bid while the view is open.
     */
    public static class DailyAuctionHolder implements InventoryHolder {
        private final double startPrice;
        private final Double currentHighestAmount;
        private Inventory inventory;

        public DailyAuctionHolder(double startPrice, Double currentHighestAmount) {
            this.startPrice = startPrice;
            this.currentHighestAmount = currentHighestAmount;
        }

        public double getStartPrice() {
            return startPrice;
        }

        public Double getCurrentHighestAmount() {
            return currentHighestAmount;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * A hopper has exactly five slots, 0 to 4, and every one of them is assigned here.
     */
    public static final int ITEM_SLOT = 0;
    public static final int INFO_SLOT = 1;
    public static final int FILLER_SLOT = 2;
    public static final int QUICK_BID_SLOT = 3;
    public static final int CHAT_BID_SLOT = 4;

    private final QuietMarket plugin;
    private final DailyAuctionRepository repository;

    public DailyAuctionGui(QuietMarket plugin, DailyAuctionRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public void open(Player player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<DailyAuctionState> stateOpt = repository.getState();
                // With no stored state, bids are never queried and no inventory opens.
                if (stateOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.daily_auction.no_lot", QuietMarketMessages.no())));
                    return;
                }
                DailyAuctionState state = stateOpt.get();
                List<DailyAuctionBid> bids = repository.findBidsForCycle(state.cycleId());
                // The first bid of the cycle is taken as the highest one
                DailyAuctionBid highest = bids.isEmpty() ? null : bids.get(0);
                // Resolved off the main thread; the name may still be null, and render then shows
                // "?".
                String bidderName = highest != null ? Bukkit.getOfflinePlayer(highest.bidderUuid()).getName() : null;
                Bukkit.getScheduler().runTask(plugin, () -> render(player, state, highest, bidderName));
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load daily auction state: " + e.getMessage());
            }
        });
    }

    private void render(Player player, DailyAuctionState state,
                        DailyAuctionBid highest, String bidderName) {
        DailyAuctionHolder holder = new DailyAuctionHolder(state.startPrice(),
                highest != null ? highest.amount() : null);
        Inventory inv = Bukkit.createInventory(holder, InventoryType.HOPPER,
                QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_title", QuietMarketMessages.no()));
        holder.setInventory(inv);

        // valueOf throws IllegalArgumentException when the stored name is not a Material constant.
        Material material = Material.valueOf(state.material());
        // Only the display count is capped: a lot of 100 of an item stacking to 64 shows as 64.
        ItemStack itemDisplay = new ItemStack(material, Math.min(state.amount(), material.getMaxStackSize()));
        ItemMeta itemMeta = itemDisplay.getItemMeta();
        // Clamped at zero, so once the end time has passed the lot shows no time left instead of a
        // negative duration.
        long remainingMillis = Math.max(0L, state.endsAt() - System.currentTimeMillis());
        itemMeta.setLore(List.of(
                QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_start_price", QuietMarketMessages.of("price", PriceFormatter.abbreviate(state.startPrice()))),
                QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_time_left", QuietMarketMessages.of("time", DurationFormatter.format(remainingMillis, player)))
        ));
        itemDisplay.setItemMeta(itemMeta);
        inv.setItem(ITEM_SLOT, itemDisplay);

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_current_bid_title", QuietMarketMessages.no()));
        // The info paper shows either the top amount with the bidder's name or a localized "no
        // bid" line, never both.
        infoMeta.setLore(List.of(
                highest != null
                        ? "§f" + PriceFormatter.abbreviate(highest.amount()) + " - " + (bidderName != null ? bidderName : "?")
                        : QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_no_bid", QuietMarketMessages.no())
        ));
        info.setItemMeta(infoMeta);
        inv.setItem(INFO_SLOT, info);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        // A single space as the name keeps the filler pane from showing its default item name on
        // hover.
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        inv.setItem(FILLER_SLOT, filler);

        ItemStack quickBid = new ItemStack(Material.GOLD_INGOT);
        ItemMeta quickBidMeta = quickBid.getItemMeta();
        quickBidMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_quick_bid", QuietMarketMessages.no()));
        quickBid.setItemMeta(quickBidMeta);
        inv.setItem(QUICK_BID_SLOT, quickBid);

        ItemStack chatBid = new ItemStack(Material.EMERALD);
        ItemMeta chatBidMeta = chatBid.getItemMeta();
        chatBidMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.daily_auction.gui_chat_bid", QuietMarketMessages.no()));
        chatBid.setItemMeta(chatBidMeta);
        inv.setItem(CHAT_BID_SLOT, chatBid);

        player.openInventory(inv);
    }
}
