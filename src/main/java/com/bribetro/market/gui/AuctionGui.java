/*
 * Builds a paged 54-slot chest view of market listings and lets a player put the item in their
 * main hand up for sale. Listings are loaded on an async task, either through the repository's
 * paging and count queries or, when a search term is given, by filtering every listing in memory.
 * Seller names are also resolved on that task, and the results go back to the main thread for
 * rendering. Each rendered inventory carries an AuctionHolder with its page, filter, search term
 * and a map from slot to listing id, so a click can be traced back to a listing.
 */
package com.bribetro.market.gui;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.model.Listing;
import com.bribetro.market.storage.ListingRepository;
import com.bribetro.market.util.ItemNameTranslations;
import com.bribetro.market.util.PriceFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionGui {

    /**
     * Attached to each rendered view so click handling can reopen it with the same page, mine-only
     * flag and search term, and can find the listing behind a clicked slot.
     */
    public static class AuctionHolder implements InventoryHolder {
        private final int page;
        private final boolean mineOnly;
        private final String searchTerm;
        /**
         * Only render fills this, and only for listing slots 0 to 44, so a control slot or an
         * empty slot has no key here.
         */
        private final Map<Integer, Long> slotToListingId = new HashMap<>();
        private Inventory inventory;

        public AuctionHolder(int page, boolean mineOnly, String searchTerm) {
            this.page = page;
            this.mineOnly = mineOnly;
            this.searchTerm = searchTerm;
        }

        public int getPage() {
            return page;
        }

        public boolean isMineOnly() {
            return mineOnly;
        }

        public String getSearchTerm() {
            return searchTerm;
        }

        public Map<Integer, Long> getSlotToListingId() {
            return slotToListingId;
        }

        /**
         * Has to be called right after Bukkit.createInventory, because the inventory needs the
         * holder first; until then getInventory returns null.
         */
        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Listings fill slots 0 to 44 and the controls sit in the bottom row, 45 to 53; PAGE_SIZE
     * equals PREV_SLOT, so the two ranges never overlap.
     */
    public static final int PAGE_SIZE = 45;
    public static final int PREV_SLOT = 45;
    public static final int NEXT_SLOT = 53;
    public static final int SEARCH_SLOT = 48;
    public static final int REFRESH_SLOT = 49;
    public static final int MY_AUCTIONS_SLOT = 50;

    private final QuietMarket plugin;
    private final ListingRepository listingRepository;

    public AuctionGui(QuietMarket plugin, ListingRepository listingRepository) {
        this.plugin = plugin;
        this.listingRepository = listingRepository;
    }

    public void open(Player player, int page) {
        open(player, page, false, null);
    }

    public void open(Player player, int page, boolean mineOnly) {
        open(player, page, mineOnly, null);
    }

    /**
     * Pages are zero-based, so page 2 starts at offset 90 and covers listings 91 to 135. If
     * loading throws SQLException, nothing opens and the error is only logged.
     */
    public void open(Player player, int page, boolean mineOnly, String searchTerm) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<Listing> pageListings;
                int total;
                if (searchTerm != null && !searchTerm.isBlank()) {
                    // Searching filters all listings in memory and pages the matches here
                    List<Listing> matches = new ArrayList<>();
                    for (Listing listing : listingRepository.findAll()) {
                        // The mine-only filter runs before the text match, so a search in "my
                        // auctions" only looks at the player's own listings.
                        if (mineOnly && !listing.sellerUuid().equals(player.getUniqueId())) {
                            continue;
                        }
                        if (!matchesSearch(listing, searchTerm)) {
                            continue;
                        }
                        matches.add(listing);
                    }
                    total = matches.size();
                    // Both bounds are clamped to the match count, so a page past the end gives an
                    // empty view instead of an exception. With 50 matches, page 1 takes 45 to 50,
                    // and page 2 takes 50 to 50.
                    int from = Math.min(page * PAGE_SIZE, matches.size());
                    int to = Math.min(from + PAGE_SIZE, matches.size());
                    pageListings = matches.subList(from, to);
                } else {
                    // Without a search the database does the paging, and total comes from a
                    // separate count that render uses to decide whether a next-page arrow is
                    // shown.
                    pageListings = mineOnly
                            ? listingRepository.findBySeller(player.getUniqueId(), page * PAGE_SIZE, PAGE_SIZE)
                            : listingRepository.findAllPage(page * PAGE_SIZE, PAGE_SIZE);
                    total = mineOnly
                            ? listingRepository.countBySeller(player.getUniqueId())
                            : listingRepository.count();
                }
                // Each distinct seller on the page is looked up once, off the main thread; a null
                // name is kept and handled in render.
                Map<UUID, String> sellerNames = new HashMap<>();
                for (Listing listing : pageListings) {
                    UUID sellerUuid = listing.sellerUuid();
                    if (!sellerNames.containsKey(sellerUuid)) {
                        String name = Bukkit.getOfflinePlayer(sellerUuid).getName();
                        sellerNames.put(sellerUuid, name);
                    }
                }
                // The inventory is built and opened back on the main thread.
                Bukkit.getScheduler().runTask(plugin, () ->
                        render(player, page, mineOnly, searchTerm, pageListings, total, sellerNames));
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load listings: " + e.getMessage());
            }
        });
    }

    /**
     * A listing matches if its custom display name contains the term, ignoring case, or if its
     * English type name contains the lowercased term, or if any other language matches. The stored
     * bytes are deserialized on every call, so a search costs one deserialization per candidate
     * listing.
     */
    private boolean matchesSearch(Listing listing, String searchTerm) {
        String term = searchTerm.toLowerCase(Locale.ROOT);
        ItemStack item = ItemStack.deserializeBytes(listing.itemBytes());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()
                && meta.getDisplayName().toLowerCase(Locale.ROOT).contains(term)) {
            return true;
        }
        if (ItemNameTranslations.englishName(item.getType()).contains(term)) {
            return true;
        }
        return ItemNameTranslations.matchesAnyLanguage(item.getType(), term);
    }

    private void render(Player player, int page, boolean mineOnly, String searchTerm,
            List<Listing> pageListings, int total, Map<UUID, String> sellerNames) {
        AuctionHolder holder = new AuctionHolder(page, mineOnly, searchTerm);
        Inventory inv = Bukkit.createInventory(holder, 54,
                QuietMarketMessages.text(player, "quietmarket.auction.gui_title", QuietMarketMessages.of("page", page + 1)));
        holder.setInventory(inv);

        // The listing at index i goes into slot i, and that slot is recorded against its id. The
        // price line and the seller line are added after any lore the item already has.
        for (int i = 0; i < pageListings.size(); i++) {
            Listing listing = pageListings.get(i);
            ItemStack item = ItemStack.deserializeBytes(listing.itemBytes());
            ItemMeta meta = item.getItemMeta();
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            lore.add("§a$" + PriceFormatter.abbreviate(listing.price()));
            String sellerName = sellerNames.get(listing.sellerUuid());
            // When no name could be resolved, the first eight characters of the seller's UUID
            // string are shown instead.
            if (sellerName == null) {
                sellerName = listing.sellerUuid().toString().substring(0, 8);
            }
            lore.add(QuietMarketMessages.text(player, "quietmarket.auction.gui_seller", QuietMarketMessages.of("name", sellerName)));
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(i, item);
            holder.getSlotToListingId().put(i, listing.id());
        }

        // The previous arrow only appears after the first page. The next arrow appears while
        // listings remain past this page: with a total of 90, page 0 shows it (45 < 90) and page 1
        // does not (90 < 90 is false).
        if (page > 0) {
            inv.setItem(PREV_SLOT, navItem(QuietMarketMessages.text(player, "quietmarket.gui.prev_page", QuietMarketMessages.no())));
        }
        if ((page + 1) * PAGE_SIZE < total) {
            inv.setItem(NEXT_SLOT, navItem(QuietMarketMessages.text(player, "quietmarket.gui.next_page", QuietMarketMessages.no())));
        }

        ItemStack search = new ItemStack(Material.BIRCH_SIGN);
        ItemMeta searchMeta = search.getItemMeta();
        searchMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.auction.gui_search", QuietMarketMessages.no()));
        // The sign only gets a lore line while a non-blank search term is active, so the player
        // can see which filter is applied.
        if (searchTerm != null && !searchTerm.isBlank()) {
            searchMeta.setLore(List.of(
                    QuietMarketMessages.text(player, "quietmarket.auction.gui_search_active", QuietMarketMessages.of("term", searchTerm))));
        }
        search.setItemMeta(searchMeta);
        inv.setItem(SEARCH_SLOT, search);

        ItemStack refresh = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta refreshMeta = refresh.getItemMeta();
        refreshMeta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.auction.gui_refresh", QuietMarketMessages.no()));
        refresh.setItemMeta(refreshMeta);
        inv.setItem(REFRESH_SLOT, refresh);

        ItemStack myAuctions = new ItemStack(Material.CHEST);
        ItemMeta myAuctionsMeta = myAuctions.getItemMeta();
        // The same chest slot reads as "back to market" in the mine-only view and as "my auctions"
        // otherwise.
        myAuctionsMeta.setDisplayName(mineOnly
                ? QuietMarketMessages.text(player, "quietmarket.auction.gui_back_to_market", QuietMarketMessages.no())
                : QuietMarketMessages.text(player, "quietmarket.auction.gui_my_auctions", QuietMarketMessages.no()));
        myAuctions.setItemMeta(myAuctionsMeta);
        inv.setItem(MY_AUCTIONS_SLOT, myAuctions);

        player.openInventory(inv);
    }

    private ItemStack navItem(String name) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    public void listHeldItem(Player player, double price) {
        // The held stack is cloned and the hand cleared on the main thread before the async
        // insert, so the item stays out of the player's hands while the write runs; the serialized
        // clone is what gets stored.
        ItemStack heldItem = player.getInventory().getItemInMainHand().clone();
        player.getInventory().setItemInMainHand(null);
        byte[] itemBytes = heldItem.serializeAsBytes();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                listingRepository.insert(player.getUniqueId(), itemBytes, price);
                // The confirmation, the server-wide broadcast and the sound run only after the
                // insert succeeds, back on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.listed_success", QuietMarketMessages.of("price", PriceFormatter.abbreviate(price))));
                    QuietMarketMessages.broadcast("quietmarket.auction.broadcast", QuietMarketMessages.of("player", player.getName()));
                    player.playSound(player.getLocation(), Sound.ITEM_BOOK_PUT, 1f, 1f);
                });
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to list item: " + e.getMessage());
                // Give the item back when the listing could not be stored. What does not fit, or
                // all of it once the player has left, is dropped where the player stands.
                Bukkit.getScheduler().runTask(plugin, () ->
                        (player.isOnline() ? player.getInventory().addItem(heldItem).values() : List.of(heldItem))
                                .forEach(left -> player.getWorld().dropItem(player.getLocation(), left)));
            }
        });
    }
}
