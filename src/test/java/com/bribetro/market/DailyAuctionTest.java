/*
 * Tests the daily auction. A single lot lives in daily_auction_state with a cycle id, material,
 * amount, start price and end time, bids go in daily_auction_bids, and the auction opens from slot
 * 0 of /shop. The tests steer the lot by updating its row directly, move time on with sweep, and
 * bid through the quick-bid button or a chat line. They cover how a new cycle draws its lot, the
 * shop view, minimum increases and outbid messages in two locales, settlement by the sweep or at
 * start-up, and config sections that turn the feature off.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DailyAuctionTest extends PluginTestBase {

    /** Runs SQL with parameters; the first column of each row. */
    private List<Object> sql(String sql, Object... args) throws Exception {
        try (Connection c = plugin.getDatabase().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            List<Object> out = new ArrayList<>();
            // execute returns false for UPDATE and DELETE, so those yield an empty list.
            if (ps.execute()) try (ResultSet rs = ps.getResultSet()) { while (rs.next()) out.add(rs.getObject(1)); }
            return out;
        }
    }

    private Object lot(String column) throws Exception {
        List<Object> r = sql("SELECT " + column + " FROM daily_auction_state");
        // Returns null when there is no lot row, as with the feature turned off.
        return r.isEmpty() ? null : r.get(0);
    }

    /** Sets the lot, its start price 2000, ending in msLeft (negative: ended). */
    private void setLot(String material, int amount, long msLeft) throws Exception {
        // With no WHERE clause, the statement rewrites every state row. A negative msLeft puts
        // ends_at in the past.
        sql("UPDATE daily_auction_state SET material = ?, amount = ?, start_price = 2000, ends_at = ?",
                material, amount, System.currentTimeMillis() + msLeft);
    }

    private void sweep() {
        // Advances 1200 ticks, then runs queued tasks so that any settlement work finishes before
        // the assertions.
        server.tick(1200);
        server.runUntilIdle();
    }

    private StandInPlayer rich(String name, String locale) {
        StandInPlayer p = join(name, locale);
        // 10,000 covers every bid these tests place.
        setBalance(p, 10_000);
        return p;
    }

    private void openAuction(StandInPlayer p) {
        run(p, "/shop");
        click(p, 0);
    }

    private String chatBid(StandInPlayer p, String line) {
        openAuction(p);
        // Slot 4 starts a typed bid. Messages are cleared so said returns only the reply to the
        // chat line.
        click(p, 4);
        p.messages().clear();
        p.chat(line);
        server.runUntilIdle();
        return said(p);
    }

    private static String lore(StandInPlayer p, int slot) {
        // Joins the lore lines with | and strips colour codes, so the whole lore compares as one
        // string.
        return String.join("|", p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()).replaceAll("§.", "");
    }

    @Test
    void startOpensCycleWithRandomPoolLotPriceInRarityRangeRoundedTo50EndingInADay() throws Exception {
        Map<String, int[]> range = Map.of("GOLD_INGOT", new int[] {500, 2000}, "DIAMOND", new int[] {2000, 10000},
                "NETHERITE_INGOT", new int[] {10000, 50000}, "ELYTRA", new int[] {50000, 200000});
        Set<Object> drawn = new HashSet<>();
        boolean oddFifty = false;
        // 40 fresh starts give each of the four materials a chance to be drawn, and the test needs
        // every one of them.
        for (int i = 0; i < 40; i++) {
            Object material = lot("material");
            int amount = (Integer) lot("amount");
            double price = (Double) lot("start_price");
            long endsIn = (Long) lot("ends_at") - System.currentTimeMillis();
            drawn.add(material);
            // A price ending in 50 shows that prices round to 50, not to 100.
            oddFifty |= price % 100 == 50;
            assertEquals(1, lot("cycle_id"));
            assertTrue(material.equals("ELYTRA") ? amount == 1 : amount >= 1 && amount <= 64);
            assertTrue(price >= range.get(material)[0] && price <= range.get(material)[1] && price % 50 == 0);
            // The end time falls within ten seconds below 24 hours (86,400,000 ms) from now.
            assertTrue(endsIn > 86_390_000L && endsIn <= 86_400_000L);
            // Deleting the state row before the restart makes start-up open a new cycle 1.
            sql("DELETE FROM daily_auction_state");
            server.stop();
            start(true, true);
        }
        assertEquals(range.keySet(), drawn);
        assertTrue(oddFifty);
    }

    @Test
    void shopSlotZeroOpensHopperWithLotStartPriceAndTimeLeft() throws Exception {
        // 9,030,000 ms is 2h 30m 30s, and the display drops the seconds to show 2h 30m.
        setLot("DIAMOND", 5, 9_030_000);
        StandInPlayer alice = join("alice");
        openAuction(alice);
        assertEquals("Daily Auction", openTitle(alice));
        ItemStack lot = alice.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.DIAMOND, lot.getType());
        assertEquals(5, lot.getAmount());
        assertEquals("Start price: $2K|Time left: 2h 30m", lore(alice, 0));
        assertEquals("No bids yet", lore(alice, 1));
    }

    @Test
    void quickBidBidsMinimumIncreaseShowsBidderTellsOutbidBroadcasts() throws Exception {
        StandInPlayer alice = rich("alice", "en_us");
        // Bob uses the Turkish locale, so his broadcasts and replies come in that language.
        StandInPlayer bob = rich("bob", "tr_tr");
        setLot("DIAMOND", 5, 3_600_000);

        openAuction(alice);
        bob.messages().clear();
        // Slot 3 is quick bid.
        click(alice, 3);
        // With no bids, quick bid offers the start price plus 5%: 2000 * 1.05 = 2100.
        assertEquals("Your bid of $2.1K was placed.\n[Daily Auction] alice bid $2.1K", said(alice));
        assertEquals("[Günlük Açık Artırma] alice $2.1K teklif verdi", said(bob));
        assertEquals("2.1K - alice", lore(alice, 1));

        openAuction(bob);
        alice.messages().clear();
        click(bob, 3);
        assertEquals("You have been outbid in the daily auction.\n[Daily Auction] bob bid $2.2K", said(alice));
        click(bob, 3); // raises his own top bid: no outbid notice to himself
        assertEquals("$2.3K teklifin verildi.\n[Günlük Açık Artırma] bob $2.3K teklif verdi", said(bob));
        // Each step adds 5% of the previous bid, unrounded: 2100 * 1.05 = 2205, then 2205 * 1.05 =
        // 2315.25.
        assertEquals(List.of(2100.0, 2205.0, 2315.25), sql("SELECT amount FROM daily_auction_bids ORDER BY id"));
    }

    @Test
    void chatBidTakesOneLineOutOfPublicChatAndRefusesBadAmounts() throws Exception {
        StandInPlayer alice = rich("alice", "en_us");
        StandInPlayer bob = rich("bob", "en_us");
        // Bob can afford 2500 but not 2600.
        setBalance(bob, 2_500);
        setLot("DIAMOND", 5, 3_600_000);

        openAuction(bob);
        click(bob, 4);
        assertEquals("Type your bid amount in chat.", said(bob));
        alice.messages().clear();
        bob.messages().clear();
        bob.chat("abc");
        server.runUntilIdle();
        assertEquals("That is not a valid bid amount.", said(bob));
        bob.chat("3000"); // the wait is over: a plain chat line again
        assertEquals("<bob> 3000", said(alice));

        assertEquals("That is not a valid bid amount.", chatBid(bob, "0"));
        // With no bids, a typed bid's minimum is the start price itself, 2000, although quick bid
        // adds 5%.
        assertEquals("Your bid is too low. The minimum is $2K.", chatBid(bob, "1999"));
        assertEquals("You don't have enough money.", chatBid(bob, "2600"));
        assertTrue(chatBid(bob, "2000").startsWith("Your bid of $2K was placed."));
        // After bob's 2000, the minimum is 2000 * 1.05 = 2100.
        assertEquals("Your bid is too low. The minimum is $2.1K.", chatBid(alice, "2099"));
        // Only the accepted bid was stored.
        assertEquals(List.of(2000.0), sql("SELECT amount FROM daily_auction_bids"));
    }

    @Test
    void sweepSettlesEndedLotWithHighestBidderWhoCanPayThenStartsNextCycle() throws Exception {
        StandInPlayer alice = rich("alice", "en_us");
        StandInPlayer bob = rich("bob", "en_us");
        setLot("DIAMOND", 5, 3_600_000);
        chatBid(bob, "2000");
        chatBid(alice, "3000");
        // Alice is top bidder at 3000 but now can't pay, so settlement must fall to bob.
        setBalance(alice, 100);
        sweep();
        // The lot has not ended yet, so the sweep leaves cycle 1 running.
        assertEquals(1, lot("cycle_id"));

        alice.messages().clear();
        bob.messages().clear();
        setLot("DIAMOND", 5, -1000);
        sweep();
        assertEquals("You had the highest bid in the daily auction but not enough money to pay it.", said(alice));
        assertEquals("You won the daily auction for $2K!", said(bob));
        // Bob pays his own bid: 10,000 - 2000 = 8000.
        assertEquals(8_000, balance(bob));
        assertEquals(new ItemStack(Material.DIAMOND, 5), bob.getInventory().getItem(0));
        assertEquals(2, lot("cycle_id"));
        assertTrue((Long) lot("ends_at") > System.currentTimeMillis() + 86_000_000L);
        // The bids are gone once the next cycle starts.
        assertTrue(sql("SELECT * FROM daily_auction_bids").isEmpty());

        // Three elytras need three free slots; with two, all go to pending pickups.
        setLot("ELYTRA", 3, 3_600_000);
        chatBid(bob, "2000");
        // Slot 0 holds the 5 won diamonds, and the 33 stone stacks take slots 1 to 33, leaving
        // slots 34 and 35 free.
        for (int i = 0; i < 33; i++) bob.getInventory().addItem(new ItemStack(Material.STONE, 64));
        setLot("ELYTRA", 3, -1000);
        sweep();
        // Bob still pays: 8000 - 2000 = 6000.
        assertEquals(6_000, balance(bob));
        // Slot 34 stays empty, so none of the elytras were placed.
        assertNull(bob.getInventory().getItem(34));
        assertEquals(3, sql("SELECT * FROM pending_pickups WHERE owner_uuid = ?", bob.getUniqueId().toString()).size());

        // A bid typed after the sweep has settled the lot, before the next one opens, is refused.
        setBalance(alice, 10_000);
        setLot("DIAMOND", 5, 3_600_000);
        chatBid(bob, "2000");
        openAuction(alice);
        click(alice, 4);
        setLot("DIAMOND", 5, -1000);
        while (!sql("SELECT * FROM daily_auction_bids").isEmpty()) server.tick(1);
        alice.messages().clear();
        alice.chat("2500");
        server.runUntilIdle();
        assertEquals("There is no daily auction right now.", said(alice));
    }

    @Test
    void lotEndedWhileServerWasDownIsSettledAtStartAndOfflinePlayersAreToldOnJoin() throws Exception {
        StandInPlayer alice = rich("alice", "en_us");
        StandInPlayer bob = rich("bob", "en_us");
        setLot("DIAMOND", 5, 3_600_000);
        // Alice bids and then leaves, so her outbid notice has to be queued.
        chatBid(alice, "2000");
        server.quit("alice");
        chatBid(bob, "2100");
        // The lot ends and the server stops with no sweep in between, so start-up has to settle
        // it.
        setLot("DIAMOND", 5, -1000);
        server.stop();
        start(true, true);
        // Start-up settled cycle 1 and opened cycle 2.
        assertEquals(2, lot("cycle_id"));
        assertEquals("You have been outbid in the daily auction.", said(join("alice")));
        bob = join("bob");
        assertEquals("You won the daily auction for $2.1K!", said(bob));
        // 10,000 - 2100 = 7900.
        assertEquals(7_900, balance(bob));
        assertEquals(new ItemStack(Material.DIAMOND, 5), bob.getInventory().getItem(0));
    }

    @Test
    void configWithoutValidDailyAuctionSectionTurnsFeatureOff() throws Exception {
        String base = new String(plugin.getResource("config.yml").readAllBytes());
        // Variants: the section renamed, a zero increase, a tier removed, a tier whose min of 3000
        // exceeds its max of 2000, a lower-case material, and an amount of 65.
        for (String yaml : List.of(base.replace("dailyAuction:", "dailyAuctionOff:"),
                base.replace("minIncreasePercent: 5", "minIncreasePercent: 0"),
                base.replace("    legendary:\n      min: 50000\n      max: 200000\n", ""),
                base.replace("min: 500\n", "min: 3000\n"),
                base.replace("material: ELYTRA", "material: elytra"),
                base.replace("amount: 16", "amount: 65"))) {
            // Clears any lot, so a null cycle_id afterwards shows that no cycle was started.
            sql("DELETE FROM daily_auction_state");
            restartWithConfig(yaml);
            StandInPlayer alice = join("alice");
            run(alice, "/shop");
            // Slot 0 shows a gray pane in place of the auction entry.
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, alice.getOpenInventory().getTopInventory().getItem(0).getType());
            click(alice, 0);
            sweep();
            // Clicking the pane leaves the shop open.
            assertEquals("Shop", openTitle(alice));
            // The yaml text is the failure message, naming the variant that failed.
            assertNull(lot("cycle_id"), yaml);
        }
    }
}
