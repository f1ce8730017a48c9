/*
 * Exercises the auction house end to end through PluginTestBase. Players join a simulated server,
 * run /q commands and click slots in the open inventory. The tests then check chat replies,
 * inventories and rows in the plugin database. They cover listing with price checks and combat
 * tags, 45-slot paging with navigation buttons, buying, cancelling, stale clicks, anvil search,
 * and delivery of pickups and queued sale messages on join. The helpers at the bottom wrap the
 * common steps, and rows runs raw SQL against the plugin's database to check what was stored.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AuctionTest extends PluginTestBase {

    @Test
    void sellListsTheHeldItem() throws Exception {
        StandInPlayer alice = join("alice");
        // The 1500 price is below alice's 5000, so the cap on the richest online balance does not
        // refuse it.
        setBalance(alice, 5000);
        // "1.5k" is parsed as 1500 and echoed in abbreviated form. The second line is the public
        // announcement, which the seller receives too.
        assertEquals("Item listed for $1.5K.\nalice listed a new item on the auction house. /q",
                sell(alice, new ItemStack(Material.DIAMOND, 3), "1.5k"));
        // Listing takes the item out of the main hand.
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());
        assertEquals(1, rows("SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND price = 1500",
                alice.getUniqueId().toString()));
    }

    @Test
    void sellRefusesEmptyHandBadOrTooHighPriceAndCombatTag() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        setBalance(alice, 100);
        setBalance(bob, 500);
        // Alice holds nothing yet, so even a valid price is refused.
        assertEquals("Hold the item you want to list.", run(alice, "/q sell 10"));
        ItemStack held = new ItemStack(Material.DIAMOND);
        assertEquals("Invalid amount.", sell(alice, held, "abc"));
        // The diamond set by the sell helper stays in hand, so from here on the commands run with
        // an item held.
        assertEquals("Invalid amount.", run(alice, "/q sell 0"));
        assertEquals("That price is too high.", run(alice, "/q sell 1000000000000000"));
        // Bob's 500 is the richest online balance, so 501 is one over the cap.
        assertEquals("The price can't be higher than the richest online balance ($500).", run(alice, "/q sell 501"));
        // The combat tag is player metadata holding an expiry time in epoch milliseconds. One
        // minute ahead means tagged.
        alice.setMetadata("bribetro_combattagged_until", System.currentTimeMillis() + 60_000);
        assertEquals("You can't list items while in combat.", run(alice, "/q sell 10"));
        // None of the refusals stored a row or took the held item.
        assertEquals(0, rows("SELECT COUNT(*) FROM listings"));
        assertEquals(held, alice.getInventory().getItemInMainHand());
        // An expired tag no longer blocks; 15 digits and the richest online balance (another player's) are allowed.
        alice.setMetadata("bribetro_combattagged_until", System.currentTimeMillis() - 1);
        // Bob's balance becomes the cap, so alice's own balance of 100 does not limit her price.
        setBalance(bob, 999_999_999_999_999d);
        assertTrue(run(alice, "/q sell 999999999999999").startsWith("Item listed for"));
    }

    @Test
    void browsesFortyFiveAPageWithPagingRefreshAndMyListings() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        setBalance(alice, 100);
        // 45 stone listings fill one page. Bob's diamond is listed last, so it is newest and comes
        // first, pushing the oldest stone to page 2.
        for (int i = 0; i < 45; i++) sell(alice, new ItemStack(Material.STONE), "1");
        sell(bob, new ItemStack(Material.DIAMOND), "5");
        run(alice, "/q");
        assertEquals("Auction House - Page 1", openTitle(alice));
        assertEquals(Material.DIAMOND, top(alice, 0).getType());
        // The second lore line names the seller. replaceAll strips the section-sign colour codes.
        assertEquals("Seller: bob", top(alice, 0).getItemMeta().getLore().get(1).replaceAll("§.", ""));
        assertEquals(Material.STONE, top(alice, 44).getType());
        // Slots 0 to 44 hold listings. Slot 45 is the previous-page button, absent on page 1.
        assertNull(top(alice, 45));
        // Slot 53 is the next-page button, shown because 46 listings exceed one page.
        assertEquals("Next page", name(top(alice, 53)));
        click(alice, 53);
        assertEquals("Auction House - Page 2", openTitle(alice));
        assertEquals(Material.STONE, top(alice, 0).getType());
        // Page 2 holds only the oldest stone.
        assertNull(top(alice, 1));
        assertEquals("Previous page", name(top(alice, 45)));
        // There is no next-page button on the last page.
        assertNull(top(alice, 53));
        click(alice, 45);
        assertEquals("Auction House - Page 1", openTitle(alice));
        click(alice, 53);
        // Slot 49, clicked on page 2, reopens page 1, as the title check shows.
        click(alice, 49);
        assertEquals("Auction House - Page 1", openTitle(alice));
        // My listings: alice's 45 fill exactly one page.
        click(alice, 50);
        assertEquals(Material.STONE, top(alice, 0).getType());
        assertEquals(Material.STONE, top(alice, 44).getType());
        // Exactly 45 own listings fit one page, so there is no next-page button.
        assertNull(top(alice, 53));
        assertEquals("Back to all listings", name(top(alice, 50)));
        click(alice, 50);
        assertEquals(Material.DIAMOND, top(alice, 0).getType());
    }

    @Test
    void clickOnAnotherSellersListingBuysIt() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        // Bob's 1500 covers the 1000 price and leaves 500.
        setBalance(bob, 1500);
        sell(alice, new ItemStack(Material.DIAMOND, 3), "1000");
        // Clears the listing messages so that said(alice) returns only the sale notice.
        alice.messages().clear();
        run(bob, "/q");
        click(bob, 0);
        assertEquals("Purchase complete.", said(bob));
        // Alice is online, so the sale message reaches her at once.
        assertEquals("Your item sold for $1K.", said(alice));
        assertEquals(500, balance(bob));
        assertEquals(1000, balance(alice));
        // The bought stack lands in the first free slot, unchanged.
        assertEquals(new ItemStack(Material.DIAMOND, 3), bob.getInventory().getItem(0));
        assertEquals(0, rows("SELECT COUNT(*) FROM listings"));
    }

    @Test
    void purchaseWithoutMoneyRestoresListingAndStaleClickFindsItGone() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        // Bob is one short of the 1000 price, and carol has exactly enough.
        setBalance(bob, 999);
        setBalance(carol, 1000);
        sell(alice, new ItemStack(Material.DIAMOND), "1000");
        // rows returns the first column as a long, here the listing id.
        long id = rows("SELECT id FROM listings");
        run(bob, "/q");
        // Both open the browser before either clicks, so bob's later click still targets a view
        // that shows the sold listing.
        run(carol, "/q");
        click(bob, 0);
        assertEquals("You don't have enough money.", said(bob));
        assertEquals(999, balance(bob));
        // After the failed payment the listing is back under its old id.
        assertEquals(1, rows("SELECT COUNT(*) FROM listings WHERE id = ?", id));
        click(carol, 0);
        assertEquals("Purchase complete.", said(carol));
        // Carol's purchase removed the row, so bob's click on his old view finds nothing, and no
        // money or item moves.
        click(bob, 0);
        assertEquals("That listing is no longer available.", said(bob));
        assertEquals(999, balance(bob));
        assertNull(bob.getInventory().getItem(0));
    }

    @Test
    void clickOnOwnListingCancelsItUnlessTheInventoryIsFull() throws Exception {
        StandInPlayer alice = join("alice");
        setBalance(alice, 10);
        sell(alice, new ItemStack(Material.DIAMOND, 2), "10");
        // All 36 storage slots hold full stacks, so the returned item would not fit.
        fill(alice);
        run(alice, "/q");
        click(alice, 0);
        assertEquals("Your inventory is full.", said(alice));
        // A refused cancel leaves the listing in place.
        assertEquals(1, rows("SELECT COUNT(*) FROM listings"));
        alice.getInventory().clear();
        click(alice, 0);
        assertEquals("Your listing was cancelled and the item returned.", said(alice));
        assertEquals(new ItemStack(Material.DIAMOND, 2), alice.getInventory().getItem(0));
        assertEquals(0, rows("SELECT COUNT(*) FROM listings"));

        // A seller who leaves before the cancel reaches the main thread keeps the listing.
        sell(alice, new ItemStack(Material.DIAMOND, 2), "10");
        run(alice, "/q");
        // The click is made directly, without running queued tasks, so the cancel is still pending
        // when alice quits.
        alice.click(0, ClickType.LEFT);
        server.quit("alice");
        // Queued work runs only now, after alice has left.
        server.runUntilIdle();
        assertEquals(1, rows("SELECT COUNT(*) FROM listings"));
    }

    @Test
    void searchFiltersByTranslatedName() throws Exception {
        StandInPlayer alice = join("alice");
        setBalance(alice, 10);
        sell(alice, new ItemStack(Material.DIAMOND), "1");
        sell(alice, new ItemStack(Material.STONE), "1");
        // The term matches the diamond's name in a translated form, and the stone is filtered out.
        assertEquals(Material.DIAMOND, search(alice, "Elmas").getType());
        assertNull(top(alice, 1));
    }

    @Test
    void searchMatchesDisplayNameOrEnglishMaterialName() throws Exception {
        StandInPlayer alice = join("alice");
        setBalance(alice, 10);
        ItemStack named = new ItemStack(Material.STONE);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Lucky Rock");
        named.setItemMeta(meta);
        sell(alice, named, "1");
        sell(alice, new ItemStack(Material.NETHERITE_AXE), "1");
        // The upper-case term still matches "Lucky Rock", so matching ignores case.
        assertEquals(Material.STONE, search(alice, "LUCKY").getType());
        assertNull(top(alice, 1));
        // A fragment that spans the space in the name "Netherite Axe" matches.
        assertEquals(Material.NETHERITE_AXE, search(alice, "rite ax").getType());
        assertNull(top(alice, 1));
        // With no match, slot 0 is empty.
        assertNull(search(alice, "gold"));
    }

    @Test
    void joinDeliversPickupsAndShowsQueuedSaleMessagesOnce() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        setBalance(bob, 100);
        sell(alice, new ItemStack(Material.DIAMOND, 2), "10");
        sell(alice, new ItemStack(Material.DIAMOND, 3), "20");
        // Alice leaves before the sales, so her sale messages are queued.
        server.quit("alice");
        fill(bob);
        run(bob, "/q");
        // Slot 1 is the older 2-diamond listing. Bought with a full inventory, it goes to pending
        // pickups.
        click(bob, 1);
        assertEquals("Purchase complete.\nYour inventory is full; the item will be delivered when you next join with room.", said(bob));
        click(bob, 0);
        // Both purchases were held back, one row per item.
        assertEquals(2, rows("SELECT COUNT(*) FROM pending_pickups"));
        server.quit("bob");
        bob = join("bob");
        // On rejoin both pickups stack into one slot: 2 + 3 = 5 diamonds.
        assertEquals(new ItemStack(Material.DIAMOND, 5), bob.getInventory().getItem(0));
        assertEquals(0, rows("SELECT COUNT(*) FROM pending_pickups"));
        // Queued messages come oldest first: the $10 sale happened before the $20 one.
        assertEquals("Your item sold for $10.\nYour item sold for $20.", said(join("alice")));
        server.quit("alice");
        // A second join shows nothing, because the queue was cleared after it was shown.
        assertEquals("", said(join("alice")));
    }

    @Test
    void joinDeliversPickupsOldestFirstAndStopsAtOneThatDoesNotFit() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        setBalance(bob, 100);
        // Listed in the order 2, 64, 1, so newest first puts 1 in slot 0, 64 in slot 1 and 2 in
        // slot 2.
        for (int amount : new int[] {2, 64, 1}) sell(alice, new ItemStack(Material.DIAMOND, amount), "1");
        fill(bob);
        run(bob, "/q");
        // Clicking from slot 2 down buys the oldest first, so the pickups are created in the order
        // 2, 64, 1.
        for (int slot = 2; slot >= 0; slot--) click(bob, slot);
        assertEquals(3, rows("SELECT COUNT(*) FROM pending_pickups"));
        server.quit("bob");
        // The inventory is filled before runUntilIdle, so delivery runs with slot 35 as the only
        // free slot.
        bob = server.join("bob", "en_us");
        fill(bob);
        bob.getInventory().clear(35);
        server.runUntilIdle();
        assertEquals(new ItemStack(Material.DIAMOND, 2), bob.getInventory().getItem(35));
        // Slot 35 took the 2 diamonds, then the 64-stack had no room and delivery stopped. The
        // single diamond stays pending even though it would have stacked onto the 2.
        assertEquals(2, rows("SELECT COUNT(*) FROM pending_pickups"));
    }

    private String sell(StandInPlayer player, ItemStack item, String price) {
        player.getInventory().setItemInMainHand(item);
        return run(player, "/q sell " + price);
    }

    /** Opens /q, types the term into the search anvil and gives back the first listing shown. */
    private ItemStack search(StandInPlayer player, String term) {
        run(player, "/q");
        // Slot 48 opens the search anvil.
        click(player, 48);
        assertEquals("Repair & Name", openTitle(player));
        player.rename(term);
        // Slot 2 is the anvil's result slot, and taking it submits the typed name.
        click(player, 2);
        assertEquals("Auction House - Page 1", openTitle(player));
        return top(player, 0);
    }

    private static String name(ItemStack item) {
        return item.getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    private ItemStack top(StandInPlayer player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static void fill(StandInPlayer player) {
        // Slots 0 to 35 are the hotbar and main storage; armour and offhand stay empty.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
    }

    private long rows(String sql, Object... params) throws Exception {
        try (Connection conn = plugin.getDatabase().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns 0 when the query yields no row.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }
}
