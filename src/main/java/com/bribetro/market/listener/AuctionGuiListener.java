/*
 * Turns clicks in the auction GUI into navigation, search, cancellation and purchase. Every click
 * while an AuctionHolder inventory is open is cancelled. Control slots reopen the GUI with a
 * changed page, filter or search term. A listing slot starts an asynchronous claimAndDelete, which
 * removes the listing before any money moves. The claimed listing then returns to the main thread:
 * the seller's own listing goes back to them, and any other player pays and receives it. The
 * failure paths after a successful claim call reinsertListing. pendingSearch carries a search
 * click over to the next auction inventory close, which opens the search prompt.
 */
package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.gui.AuctionGui;
import com.bribetro.market.model.Listing;
import com.bribetro.market.storage.ListingRepository;
import com.bribetro.market.storage.PendingPickupRepository;
import com.bribetro.market.storage.SaleNotificationRepository;
import com.bribetro.market.util.InventoryFit;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class AuctionGuiListener implements Listener {

    private final QuietMarket plugin;
    private final ListingRepository listingRepository;
    private final PendingPickupRepository pendingPickupRepository;
    private final SaleNotificationRepository saleNotificationRepository;
    /**
     * Holds the view a player had when they pressed search. It is written on that click and
     * removed on the next close of an auction inventory by the same player.
     */
    private final Map<UUID, SearchIntent> pendingSearch = new ConcurrentHashMap<>();
    private record SearchIntent(int page, boolean mineOnly, String searchTerm) {}

    public AuctionGuiListener(QuietMarket plugin, ListingRepository listingRepository,
                              PendingPickupRepository pendingPickupRepository,
                              SaleNotificationRepository saleNotificationRepository) {
        this.plugin = plugin;
        this.listingRepository = listingRepository;
        this.pendingPickupRepository = pendingPickupRepository;
        this.saleNotificationRepository = saleNotificationRepository;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof AuctionGui.AuctionHolder auctionHolder)) return;
        // Cancelling every click while the auction GUI is open stops items being moved in or out,
        // including clicks on empty slots.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        // Önceki sayfa
        if (slot == AuctionGui.PREV_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            // Going back is clamped at page 0. Going forward is not bounded in this listener.
            plugin.getAuctionGui().open(player, Math.max(0, auctionHolder.getPage() - 1),
                    auctionHolder.isMineOnly(), auctionHolder.getSearchTerm());
            return;
        }
        // Sonraki sayfa
        if (slot == AuctionGui.NEXT_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            plugin.getAuctionGui().open(player, auctionHolder.getPage() + 1,
                    auctionHolder.isMineOnly(), auctionHolder.getSearchTerm());
            return;
        }
        // Yenile (aramayı temizler)
        if (slot == AuctionGui.REFRESH_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            // Refresh keeps the mine-only filter but clears the search term and returns to page 0.
            plugin.getAuctionGui().open(player, 0, auctionHolder.isMineOnly(), null);
            return;
        }
        // Sadece kendi ilanlarım
        if (slot == AuctionGui.MY_AUCTIONS_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            // Toggling the filter restarts at page 0, since the previous page index belonged to
            // the other listing set.
            plugin.getAuctionGui().open(player, 0, !auctionHolder.isMineOnly(), auctionHolder.getSearchTerm());
            return;
        }
        // Arama
        if (slot == AuctionGui.SEARCH_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            pendingSearch.put(player.getUniqueId(), new SearchIntent(
                    auctionHolder.getPage(), auctionHolder.isMineOnly(), auctionHolder.getSearchTerm()));
            // The intent must be stored before closeInventory, because the close event is what
            // reads it and opens the search prompt.
            player.closeInventory();
            return;
        }

        // Any slot without a listing ends here, with the click already cancelled.
        Long listingId = auctionHolder.getSlotToListingId().get(slot);
        if (listingId == null) return;

        // Page, filter and search term are captured now so the view can be reopened the same way
        // after the async claim.
        int currentPage = auctionHolder.getPage();
        boolean currentMineOnly = auctionHolder.isMineOnly();
        String currentSearchTerm = auctionHolder.getSearchTerm();

        // The database claim runs off the main thread. handlePurchaseOrCancel schedules all player
        // and inventory work back onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                handlePurchaseOrCancel(player, listingId, currentPage, currentMineOnly, currentSearchTerm));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof AuctionGui.AuctionHolder)) return;
        SearchIntent intent = pendingSearch.remove(event.getPlayer().getUniqueId());
        if (intent == null) return;
        Player player = (Player) event.getPlayer();
        // The search prompt is opened in a separate task rather than inside the close event
        // itself.
        Bukkit.getScheduler().runTask(plugin, () ->
                plugin.getAuctionSearch().openFor(player, intent.page(), intent.mineOnly(), intent.searchTerm()));
    }

    private void handlePurchaseOrCancel(Player player, long listingId, int returnPage, boolean returnMineOnly, String returnSearchTerm) {
        try {
            // The listing is deleted before deciding whether this is a cancel or a purchase; an
            // empty result is reported to the player as the listing being gone.
            Optional<Listing> claimed = listingRepository.claimAndDelete(listingId);
            if (claimed.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
                        QuietMarketMessages.text(player, "quietmarket.auction.listing_gone", QuietMarketMessages.no())));
                return;
            }
            Listing listing = claimed.get();

            // Clicking your own listing cancels it instead of buying it.
            if (listing.sellerUuid().equals(player.getUniqueId())) {
                Bukkit.getScheduler().runTask(plugin, () -> cancelOnMain(player, listing, returnPage, returnMineOnly, returnSearchTerm));
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> processPurchaseOnMain(player, listing, returnPage, returnMineOnly, returnSearchTerm));
        } catch (SQLException e) {
            plugin.getLogger().severe("Purchase failed for listing id=" + listingId + ": " + e.getMessage());
        }
    }

    private void cancelOnMain(Player player, Listing listing, int returnPage, boolean returnMineOnly, String returnSearchTerm) {
        ItemStack item = ItemStack.deserializeBytes(listing.itemBytes());
        // If the seller has left or their inventory is full, the listing returns to the market
        // instead of being queued for pickup.
        if (!player.isOnline() || !InventoryFit.canFit(player.getInventory(), item)) {
            reinsertListing(listing, "seller inventory full on cancel");
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.inventory_full", QuietMarketMessages.no()));
            if (player.isOnline()) plugin.getAuctionGui().open(player, returnPage, returnMineOnly, returnSearchTerm);
            return;
        }
        // canFit was checked just before, so the item is added without inspecting addItem's
        // leftover.
        player.getInventory().addItem(item);
        player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.cancelled", QuietMarketMessages.no()));
        if (player.isOnline()) plugin.getAuctionGui().open(player, returnPage, returnMineOnly, returnSearchTerm);
    }

    private void processPurchaseOnMain(Player player, Listing listing, int returnPage, boolean returnMineOnly, String returnSearchTerm) {
        // Both the balance check and the withdrawal must succeed. Otherwise the listing, already
        // deleted by the claim, is reinserted and no money has moved.
        if (!plugin.getEconomyService().has(player, listing.price()) ||
            !plugin.getEconomyService().withdraw(player, listing.price())) {
            reinsertListing(listing, "buyer lacked funds");
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }

        // getOfflinePlayer gives an account target whether or not the seller is online.
        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.sellerUuid());
        boolean depositOk = plugin.getEconomyService().deposit(seller, listing.price());
        if (!depositOk) {
            plugin.getLogger().severe("Seller deposit failed for listing id=" + listing.id()
                    + " seller=" + listing.sellerUuid() + " price=" + listing.price()
                    + " buyer=" + player.getUniqueId() + " - refunding buyer and restoring listing to the market.");
            // The buyer is refunded only when the seller could not be paid; the listing is
            // reinserted whether or not that refund succeeds.
            boolean refundOk = plugin.getEconomyService().deposit(player, listing.price());
            if (!refundOk) {
                plugin.getLogger().severe("CRITICAL: buyer refund failed after seller deposit also failed for listing id=" + listing.id()
                        + " buyer=" + player.getUniqueId() + " amount=" + listing.price()
                        + " - buyer was charged but received neither the item nor a refund - manual admin compensation required.");
            }
            reinsertListing(listing, "seller deposit failed");
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }

        // At this point both sides of the payment are done, so the item is either delivered or
        // queued for pickup and the listing does not go back to the market.
        giveOrQueueItem(player, listing.itemBytes(), "satin-alma");
        player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.purchase_success", QuietMarketMessages.no()));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_YES, 1f, 1f);
        if (player.isOnline()) plugin.getAuctionGui().open(player, returnPage, returnMineOnly, returnSearchTerm);

        Player onlineSeller = Bukkit.getPlayer(listing.sellerUuid());
        // The message is built once, so the same text goes either to the online seller or into the
        // notification queue.
        String soldMessage = QuietMarketMessages.text(onlineSeller, "quietmarket.auction.item_sold", QuietMarketMessages.of(
                "price", plugin.getEconomyService().format(listing.price())));
        if (onlineSeller != null) {
            onlineSeller.sendMessage(soldMessage);
            onlineSeller.playSound(onlineSeller.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
        } else {
            // Satıcı çevrimdışı - mesajı DB kuyruğuna al; hata yalnızca loglanır.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    saleNotificationRepository.insert(listing.sellerUuid(), soldMessage);
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to queue sale notification for seller=" + listing.sellerUuid() + ": " + e.getMessage());
                }
            });
        }
    }

    /**
     * Listing'i claimAndDelete'tan sonra pazara geri yükler. Bu başarısız olursa ilan pazardan
     * kaybolabilir; bu yüzden durum CRITICAL olarak loglanır.
     */
    private void reinsertListing(Listing listing, String reasonForReinsert) {
        try {
            listingRepository.reinsert(listing);
        } catch (SQLException e) {
            plugin.getLogger().severe("CRITICAL: failed to reinsert listing id=" + listing.id()
                    + " seller=" + listing.sellerUuid() + " price=" + listing.price()
                    + " after " + reasonForReinsert + " - the listing may now be PERMANENTLY LOST from the market "
                    + "(item and/or funds may need manual admin compensation): " + e.getMessage());
        }
    }

    /**
     * Delivery runs as its own main-thread task, so it happens after the success message, sound
     * and GUI reopen above.
     */
    private void giveOrQueueItem(Player player, byte[] itemBytes, String reason) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean offline = !player.isOnline();
            // Fit is checked only for online players; an offline buyer's item goes straight to
            // pending pickups.
            boolean full = !offline && !InventoryFit.canFit(player.getInventory(), ItemStack.deserializeBytes(itemBytes));

            if (offline || full) {
                insertPendingPickupSync(player.getUniqueId(), itemBytes, reason);
                if (!offline) player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.inventory_full_pending", QuietMarketMessages.no()));
                return;
            }

            ItemStack item = ItemStack.deserializeBytes(itemBytes);
            // addItem returns the parts it could not place. Each part is stored as a separate
            // pending pickup, so a partial fit splits the item between the inventory and the
            // queue.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (!leftover.isEmpty()) {
                for (ItemStack leftoverItem : leftover.values()) {
                    insertPendingPickupSync(player.getUniqueId(), leftoverItem.serializeAsBytes(), reason);
                }
                player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.inventory_full_pending", QuietMarketMessages.no()));
            }
        });
    }

    /**
     * Called from inside the delivery task, so this repository write runs on the main thread,
     * unlike the claim in handlePurchaseOrCancel.
     */
    private void insertPendingPickupSync(UUID playerUuid, byte[] itemBytes, String reason) {
        try {
            pendingPickupRepository.insert(playerUuid, itemBytes, reason);
        } catch (SQLException e) {
            // Para zaten çekildi. DB eklemesi başarısız olursa eşya tamamen kaybolur.
            plugin.getLogger().severe("CRITICAL: pending pickup insert failed AFTER payment already succeeded - item LOST. player=" + playerUuid
                    + " itemBytes=" + itemBytes.length + "B reason=" + reason
                    + " - manual admin compensation required: " + e.getMessage());
        }
    }
}
