/*
 * When a player joins, two kinds of queued data are loaded for them off the main thread: item
 * stacks waiting as pending pickups, and stored sale notification messages. Each non-empty list
 * goes to a main-thread task that gives the items or sends the messages. Pickup rows are deleted
 * one at a time as each item is handed over, while notification rows are deleted in one call
 * before they are shown.
 */
package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.model.PendingPickup;
import com.bribetro.market.model.SaleNotification;
import com.bribetro.market.storage.PendingPickupRepository;
import com.bribetro.market.storage.SaleNotificationRepository;
import com.bribetro.market.util.InventoryFit;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class PendingPickupListener implements Listener {
    private final QuietMarket plugin;
    private final PendingPickupRepository pendingPickupRepository;
    private final SaleNotificationRepository saleNotificationRepository;

    public PendingPickupListener(
            QuietMarket plugin,
            PendingPickupRepository pendingPickupRepository,
            SaleNotificationRepository saleNotificationRepository
    ) {
        this.plugin = plugin;
        this.pendingPickupRepository = pendingPickupRepository;
        this.saleNotificationRepository = saleNotificationRepository;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Both queries share one async task, but each has its own try, so a failure in one is
        // logged and does not stop the other.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<PendingPickup> pickups = pendingPickupRepository.findByOwner(player.getUniqueId());
                if (!pickups.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> deliver(player, pickups));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load pending pickups: " + e.getMessage());
            }

            try {
                // Rows are looked up by the joining player's UUID as seller.
                List<SaleNotification> sales = saleNotificationRepository.findBySeller(player.getUniqueId());
                if (!sales.isEmpty()) {
                    // The rows read are deleted at once, so each message is shown at most once. If
                    // the player leaves before the main-thread task runs, the messages are not
                    // shown. A row stored after the read has a higher id and stays.
                    saleNotificationRepository.deleteBySeller(player.getUniqueId(),
                            sales.stream().mapToLong(SaleNotification::id).max().getAsLong());
                    Bukkit.getScheduler().runTask(plugin, () -> deliverSaleNotifications(player, sales));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load sale notifications: " + e.getMessage());
            }
        });
    }

    /**
     * Messages are sent in list order, followed by one sound for the whole batch.
     */
    private void deliverSaleNotifications(Player player, List<SaleNotification> sales) {
        if (!player.isOnline()) return;
        for (SaleNotification sale : sales) {
            player.sendMessage(sale.message());
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
    }

    /**
     * Goes through pickups in list order and stops at the first one where the player is offline,
     * the item does not fit whole, the delete fails, or addItem leaves something over. Example:
     * five pickups where the third does not fit; two are given and rows three to five stay for a
     * later join.
     */
    private void deliver(Player player, List<PendingPickup> pickups) {
        if (!player.isOnline()) return;
        for (PendingPickup pickup : pickups) {
            if (!player.isOnline()) break;
            // Rebuilds the stack from the bytes stored with serializeAsBytes.
            ItemStack item = ItemStack.deserializeBytes(pickup.itemBytes());
            if (!InventoryFit.canFit(player.getInventory(), item)) break;
            // The row is deleted here, before its item is given, so neither a rejoin nor a failed
            // delete can deliver it twice.
            try {
                pendingPickupRepository.delete(pickup.id());
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to clear delivered pickup: " + e.getMessage());
                break;
            }
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            // Any leftover stops delivery of the remaining pickups.
            if (!leftover.isEmpty()) break;
        }
    }
}
