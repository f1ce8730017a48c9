/*
 * Handles clicks in the shop menu. Every click in a view whose top inventory has a ShopHolder is
 * cancelled, then the raw slot picks one action. The daily-auction and market slots open other
 * menus. The drill and saw slots run the same purchase sequence, each with its own config and item
 * factory. A purchase checks funds, builds the item, checks space, withdraws, adds the item and
 * refunds anything left over, sending a localized reply at each failure.
 */
package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.ShopConfig;
import com.bribetro.market.gui.ShopGui;
import com.bribetro.market.util.InventoryFit;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopGuiListener implements Listener {

    private final QuietMarket plugin;

    public ShopGuiListener(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory() returns the top inventory, so this also matches clicks in the player's
        // own inventory below the shop.
        if (!(event.getInventory().getHolder() instanceof ShopGui.ShopHolder)) {
            return;
        }
        // Cancelled before any slot check, so items can never move in or out of the shop view,
        // even through empty or unused slots.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        if (event.getRawSlot() == ShopGui.DAILY_AUCTION_SLOT) {
            if (!plugin.getDailyAuctionConfig().isEnabled()) {
                return;
            }
            // Deferred to the next server tick so the new menu opens after this click event has
            // finished; a disabled auction leaves the click with no effect.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getDailyAuctionGui().open(player));
            return;
        }
        if (event.getRawSlot() == ShopGui.MARKET_BUTTON_SLOT) {
            plugin.getMarketGui().open(player, 0);
            return;
        }
        if (event.getRawSlot() == ShopGui.DRILL_SLOT) {
            ShopConfig.DrillConfig drill = plugin.getShopConfig().getDrill();
            // With no drill config the click is ignored and no message is sent.
            if (drill == null) {
                return;
            }
            // has() is only a pre-check; the money is taken later by withdraw(), after the item is
            // built and the space checked, so a full inventory never costs money.
            if (!plugin.getEconomyService().has(player, drill.price())) {
                player.sendMessage(QuietMarketMessages.text(player,
                        "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
                return;
            }
            ItemStack drillItem = plugin.getDrillService().createDrill(drill, player);
            if (!InventoryFit.canFit(player.getInventory(), drillItem)) {
                player.sendMessage(QuietMarketMessages.text(player,
                        "quietmarket.error.inventory_full", QuietMarketMessages.no()));
                return;
            }
            // withdraw() can still fail if the balance dropped after has(), so its result is
            // checked and gets the same not-enough-money reply.
            if (!plugin.getEconomyService().withdraw(player, drill.price())) {
                player.sendMessage(QuietMarketMessages.text(player,
                        "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
                return;
            }
            // addItem returns whatever it could not place; a non-empty map means part of the drill
            // did not fit despite canFit, so the price just withdrawn is deposited back and
            // logged.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(drillItem);
            if (!leftover.isEmpty()) {
                plugin.getEconomyService().deposit(player, drill.price());
                plugin.getLogger().warning("Drill purchase leftover for player="
                        + player.getUniqueId() + " - buyer refunded " + drill.price());
                player.sendMessage(QuietMarketMessages.text(player,
                        "quietmarket.error.inventory_full", QuietMarketMessages.no()));
                return;
            }
            player.sendMessage(QuietMarketMessages.text(player,
                    "quietmarket.auction.purchase_success", QuietMarketMessages.no()));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 1f, 1f);
            return;
        }
        // Any other raw slot, including the player's own inventory slots, ends here; only the saw
        // slot goes on to the saw purchase, which repeats the drill steps above.
        if (event.getRawSlot() != ShopGui.SAW_SLOT) {
            return;
        }
        ShopConfig.SawConfig saw = plugin.getShopConfig().getSaw();
        if (saw == null) {
            return;
        }
        if (!plugin.getEconomyService().has(player, saw.price())) {
            player.sendMessage(QuietMarketMessages.text(player,
                    "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }
        ItemStack sawItem = plugin.getSawService().createSaw(saw, player);
        if (!InventoryFit.canFit(player.getInventory(), sawItem)) {
            player.sendMessage(QuietMarketMessages.text(player,
                    "quietmarket.error.inventory_full", QuietMarketMessages.no()));
            return;
        }
        if (!plugin.getEconomyService().withdraw(player, saw.price())) {
            player.sendMessage(QuietMarketMessages.text(player,
                    "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(sawItem);
        if (!leftover.isEmpty()) {
            plugin.getEconomyService().deposit(player, saw.price());
            plugin.getLogger().warning("Saw purchase leftover for player="
                    + player.getUniqueId() + " - buyer refunded " + saw.price());
            player.sendMessage(QuietMarketMessages.text(player,
                    "quietmarket.error.inventory_full", QuietMarketMessages.no()));
            return;
        }
        player.sendMessage(QuietMarketMessages.text(player,
                "quietmarket.auction.purchase_success", QuietMarketMessages.no()));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 1f, 1f);
    }
}
