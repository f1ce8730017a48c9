/*
 * Builds and opens a paged 54-slot market window that lists the configured market items with their
 * current sell prices or cooldown notices. open slices the item list for the requested page,
 * computes prices off the main thread, then hops back to the main thread to call render, which
 * fills the inventory and opens it. MarketHolder is attached to each created inventory and
 * remembers the page and which market item sits in each slot.
 */
package com.bribetro.market.gui;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.economy.MarketPricingService;
import com.bribetro.market.util.DurationFormatter;
import com.bribetro.market.util.PriceFormatter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MarketGui {

    /**
     * Rows 0–4 (slots 0–44) hold items; the bottom row is kept for navigation, with PREV_SLOT and
     * NEXT_SLOT at its two ends.
     */
    public static final int PAGE_SIZE = 45;
    public static final int PREV_SLOT = 45;
    public static final int NEXT_SLOT = 53;

    private final QuietMarket plugin;
    private final MarketConfig marketConfig;
    private final MarketPricingService pricingService;

    public MarketGui(QuietMarket plugin, MarketConfig marketConfig, MarketPricingService pricingService) {
        this.plugin = plugin;
        this.marketConfig = marketConfig;
        this.pricingService = pricingService;
    }

    /**
     * Page is zero-based and should be zero or more. With 100 items, page 2 gives fromIndex 90 and
     * toIndex 100; page 3 clamps fromIndex from 135 to 100, giving an empty slice.
     */
    public void open(Player player, int page) {
        List<MarketConfig.MarketItem> allItems = marketConfig.getItems();
        int fromIndex = Math.min(page * PAGE_SIZE, allItems.size());
        int toIndex = Math.min(fromIndex + PAGE_SIZE, allItems.size());
        List<MarketConfig.MarketItem> pageItems = allItems.subList(fromIndex, toIndex);

        // Prices are computed on an async task and the window is built through runTask, because
        // Bukkit inventory and player calls belong on the main server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, MarketPricingService.PriceInfo> prices = pricingService.computeDisplayPrices(pageItems);
                Bukkit.getScheduler().runTask(plugin, () -> render(player, page, allItems.size(), pageItems, prices));
            } catch (SQLException e) {
                // On a database error the failure is only logged and no window is opened for the
                // player.
                plugin.getLogger().severe("Failed to load market prices: " + e.getMessage());
            }
        });
    }

    private void render(Player player, int page, int totalItems, List<MarketConfig.MarketItem> pageItems,
                        Map<String, MarketPricingService.PriceInfo> prices) {
        // The holder is created first so createInventory can record it as the inventory's holder;
        // the inventory reference is then set back on it.
        MarketHolder holder = new MarketHolder(page);
        Inventory inv = Bukkit.createInventory(holder, 54,
                QuietMarketMessages.text(player, "quietmarket.market.gui_title", QuietMarketMessages.of("page", page + 1)));
        holder.setInventory(inv);

        for (int i = 0; i < pageItems.size(); i++) {
            MarketConfig.MarketItem item = pageItems.get(i);
            // The price map is keyed by material name, so each item's entry is looked up by
            // item.material().name().
            MarketPricingService.PriceInfo info = prices.get(item.material().name());

            ItemStack display;
            // A non-null remaining cooldown replaces the item with a barrier. selfDepleted picks
            // between the depleted and category-locked lore, and both show the formatted remaining
            // time.
            if (info != null && info.cooldownRemainingMillis() != null) {
                display = new ItemStack(Material.BARRIER);
                ItemMeta meta = display.getItemMeta();
                meta.setDisplayName(item.material().name());
                String formatted = DurationFormatter.format(info.cooldownRemainingMillis(), player);
                meta.setLore(info.selfDepleted()
                        ? List.of(
                                QuietMarketMessages.text(player, "quietmarket.market.depleted_lore1", QuietMarketMessages.no()),
                                QuietMarketMessages.text(player, "quietmarket.market.depleted_lore2", QuietMarketMessages.of("time", formatted))
                        )
                        : List.of(
                                QuietMarketMessages.text(player, "quietmarket.market.category_locked_lore1", QuietMarketMessages.no()),
                                QuietMarketMessages.text(player, "quietmarket.market.category_locked_lore2", QuietMarketMessages.of("time", formatted))
                        ));
                display.setItemMeta(meta);
            } else {
                display = new ItemStack(item.material());
                ItemMeta meta = display.getItemMeta();
                // Without a computed price entry, the configured base price is shown instead.
                double price = info != null ? info.price() : item.basePrice();
                meta.setLore(List.of(
                        "§a$" + PriceFormatter.abbreviate(price),
                        QuietMarketMessages.text(player, "quietmarket.market.gui_tier", QuietMarketMessages.of("tier", item.tier()))
                ));
                display.setItemMeta(meta);
            }

            inv.setItem(i, display);
            // Slot i maps to the i-th item of this page, so the holder can map a slot back to its
            // market item.
            holder.getSlotToItem().put(i, item);
        }

        if (page > 0) {
            inv.setItem(PREV_SLOT, navItem(QuietMarketMessages.text(player, "quietmarket.gui.prev_page", QuietMarketMessages.no())));
        }
        // A next arrow appears only if items exist past this page. With 90 items, page 0 gets one
        // (45 < 90) and page 1 does not (90 < 90 is false).
        if ((page + 1) * PAGE_SIZE < totalItems) {
            inv.setItem(NEXT_SLOT, navItem(QuietMarketMessages.text(player, "quietmarket.gui.next_page", QuietMarketMessages.no())));
        }

        player.openInventory(inv);
    }

    private ItemStack navItem(String name) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Marks an inventory as a market window and carries its page number and slot-to-item map. Its
     * inventory is set after creation by render.
     */
    public static class MarketHolder implements InventoryHolder {
        private final int page;
        private final Map<Integer, MarketConfig.MarketItem> slotToItem = new HashMap<>();
        private Inventory inventory;

        public MarketHolder(int page) {
            this.page = page;
        }

        public int getPage() { return page; }
        public Map<Integer, MarketConfig.MarketItem> getSlotToItem() { return slotToItem; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
