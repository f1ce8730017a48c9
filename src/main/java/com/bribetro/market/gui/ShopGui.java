/*
 * Builds and opens the 27-slot shop window. Gray panes frame the top row, bottom row and both
 * middle-row edges. Buttons are then placed into fixed slots. The daily auction button and the
 * market button overwrite border panes at slots 0 and 26, so panes must be placed before them. The
 * drill and saw entries fill middle-row slots only when their config exists. ShopHolder tags the
 * inventory so it can be recognised as this shop.
 */
package com.bribetro.market.gui;

import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.DailyAuctionConfig;
import com.bribetro.market.config.ShopConfig;
import com.bribetro.market.item.DrillService;
import com.bribetro.market.item.SawService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopGui {

    public static final int DAILY_AUCTION_SLOT = 0;
    public static final int DRILL_SLOT = 10;
    public static final int SAW_SLOT = 11;
    public static final int MARKET_BUTTON_SLOT = 26;

    private final ShopConfig shopConfig;
    private final DrillService drillService;
    private final SawService sawService;
    private final DailyAuctionConfig dailyAuctionConfig;

    public ShopGui(ShopConfig shopConfig, DrillService drillService, SawService sawService, DailyAuctionConfig dailyAuctionConfig) {
        this.shopConfig = shopConfig;
        this.drillService = drillService;
        this.sawService = sawService;
        this.dailyAuctionConfig = dailyAuctionConfig;
    }

    public void open(Player player) {
        ShopHolder holder = new ShopHolder();
        Inventory inv = Bukkit.createInventory(holder, 27, QuietMarketMessages.text(player, "quietmarket.shop.gui_title", QuietMarketMessages.no()));
        holder.setInventory(inv);

        // Fills slots 0–8 (top row) and 18–26 (bottom row) in one loop; slots 9 and 17 below close
        // the left and right edges of the middle row.
        for (int slot = 0; slot < 9; slot++) {
            inv.setItem(slot, pane());
            inv.setItem(slot + 18, pane());
        }
        inv.setItem(9, pane());
        inv.setItem(17, pane());

        // The daily auction button is shown only when that feature is enabled; otherwise slot 0
        // keeps its pane.
        if (dailyAuctionConfig.isEnabled()) {
            ItemStack dailyAuctionButton = new ItemStack(Material.GOLD_BLOCK);
            ItemMeta dailyAuctionMeta = dailyAuctionButton.getItemMeta();
            dailyAuctionMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.shop.daily_auction_button", QuietMarketMessages.no()));
            dailyAuctionButton.setItemMeta(dailyAuctionMeta);
            inv.setItem(DAILY_AUCTION_SLOT, dailyAuctionButton);
        }

        ShopConfig.DrillConfig drill = shopConfig.getDrill();
        // A null drill or saw config leaves the corresponding middle-row slot empty.
        if (drill != null) {
            inv.setItem(DRILL_SLOT, drillService.createDisplayItem(drill, player));
        }

        ShopConfig.SawConfig saw = shopConfig.getSaw();
        if (saw != null) {
            inv.setItem(SAW_SLOT, sawService.createDisplayItem(saw, player));
        }

        ItemStack marketButton = new ItemStack(Material.EMERALD);
        ItemMeta buttonMeta = marketButton.getItemMeta();
        buttonMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.shop.sell_to_server_button", QuietMarketMessages.no()));
        marketButton.setItemMeta(buttonMeta);
        // This button overwrites the bottom-right pane at slot 26.
        inv.setItem(MARKET_BUTTON_SLOT, marketButton);

        player.openInventory(inv);
    }

    private ItemStack pane() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // A single-space name keeps the filler pane's tooltip visually blank.
        meta.setDisplayName(" ");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Marker holder for the shop inventory, with the inventory set after creation in open.
     */
    public static class ShopHolder implements InventoryHolder {
        private Inventory inventory;

        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
