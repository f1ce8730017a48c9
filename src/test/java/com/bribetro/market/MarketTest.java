/*
 * Tests the sell-to-server market through its inventory screens and the price state stored in
 * market_prices. The screens are a paged catalogue of configured items and, for each item, a
 * bulk-sell chest that gathers matching stacks and pays on confirm. Each unit sold lowers the
 * item's price by $0.01, down to a $0.5 floor. Reaching the floor locks the item and its category
 * for a day. After that the catalogue shows the base price again, and the sweep run every 6000
 * ticks writes it back. The slot helper renders a top-inventory slot as type, name and lore, so
 * one string comparison checks how a button looks.
 */
package com.bribetro.market;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MarketTest extends PluginTestBase {

    @Test
    void sellAndTheShopsEmeraldOpenTheCatalogueWithPriceAndTier() {
        StandInPlayer alice = join("alice");
        run(alice, "/sell");
        assertEquals("Sell to Server - Page 1", openTitle(alice));
        // Prices and tiers come from the default config. Slot 6 is the last entry, so slot 7 and
        // both arrow slots are empty.
        assertEquals("WHEAT $5 Tier: 1", slot(alice, 0));
        assertEquals("DIAMOND $500 Tier: 5", slot(alice, 6));
        assertEquals("---", slot(alice, 7) + slot(alice, 45) + slot(alice, 53));
        run(alice, "/shop");
        // Slot 26 of the shop holds the emerald that leads to the same catalogue.
        click(alice, 26);
        assertEquals("Sell to Server - Page 1", openTitle(alice));
    }

    @Test
    void catalogueIsRefusedToConsoleAndUnpermittedSkipsBadEntriesAndPagesBy45() throws Exception {
        assertEquals("Only players can do that.", console("sell"));
        StandInPlayer bob = join("bob");
        bob.setPermission("quietmarket.use", false);
        assertEquals("You don't have permission.", run(bob, "/sell"));

        // The 89 wheat rows are valid. The unknown material, the zero price and the tier of 6 are
        // skipped. Diamond is the 90th valid entry, so at 45 a page it fills the last slot, 44, of
        // page 2.
        restartWithConfig("market:\n  items:\n" + "  - {item: WHEAT, basePrice: 5, tier: 1}\n".repeat(89)
                + "  - {item: NOPE, basePrice: 1, tier: 1}\n  - {item: DIRT, basePrice: 0, tier: 1}\n"
                + "  - {item: STONE, basePrice: 1, tier: 6}\n  - {item: DIAMOND, basePrice: 500, tier: 5}\n");
        StandInPlayer alice = join("alice");
        run(alice, "/sell");
        assertEquals("WHEAT $5 Tier: 1", slot(alice, 44));
        // Page 1 has no previous arrow in slot 45, only the next arrow in slot 53.
        assertEquals("-ARROW Next page", slot(alice, 45) + slot(alice, 53));
        click(alice, 53);
        assertEquals("Sell to Server - Page 2", openTitle(alice));
        assertEquals("DIAMOND $500 Tier: 5ARROW Previous page-", slot(alice, 44) + slot(alice, 45) + slot(alice, 53));
        click(alice, 45);
        assertEquals("Sell to Server - Page 1", openTitle(alice));
    }

    @Test
    void leftClickOpensBulkSellWithMatchingStacksAndConfirmPaysStepwiseAndLowersPrice() {
        StandInPlayer alice = join("alice");
        alice.give(WHEAT, 74);
        alice.give(CARROT, 3);
        run(alice, "/sell");
        // Clicking an entry opens its bulk chest and moves every matching stack in, here all 74
        // wheat, leaving the carrots behind.
        click(alice, 0);
        assertEquals("Sell WHEAT", openTitle(alice));
        assertEquals("74 0 3", count(top(alice), WHEAT) + " " + count(alice.getInventory(), WHEAT) + " "
                + count(alice.getInventory(), CARROT));
        // 74 units from $5, falling $0.01 each: 370 − 0.01 × (0 + … + 73) = 370 − 27.01 = $342.99.
        assertEquals("GREEN_STAINED_GLASS_PANE Confirm sale $342.99", slot(alice, 26));
        click(alice, 26);
        assertEquals("Sold for $342.99.", said(alice));
        assertEquals(342.99, balance(alice), 1e-9);
        // After a sale the chest closes, and the player's own crafting view counts as open again.
        assertEquals("Crafting", openTitle(alice));
        assertEquals(0, count(alice.getInventory(), WHEAT));
        run(alice, "/sell");
        // The price dropped by 74 cents: 5 − 0.74 = $4.26.
        assertEquals("WHEAT $4.26 Tier: 1", slot(alice, 0));
    }

    @Test
    void bulkChestTakesMoreOfItsItemByClickShiftClickAndDragButNoOtherItemNorControlSlot() {
        StandInPlayer alice = join("alice");
        alice.give(WHEAT, 10);
        run(alice, "/sell");
        click(alice, 3);
        // Confirming an empty cobblestone chest neither closes it nor sends a message.
        click(alice, 26);
        assertEquals("Sell COBBLESTONE", openTitle(alice)); // nothing to sell: stays, says nothing
        assertEquals("", said(alice));
        // Slot 18 returns to the catalogue, and slot 0 reopens the wheat chest with the 10 wheat
        // moved in.
        click(alice, 18);
        click(alice, 0);
        for (int i = 0; i < 3; i++) alice.give(WHEAT, 64);
        alice.give(DIRT, 5);
        // Raw slots from 27 up are the player's inventory below the 27-slot chest. This
        // shift-click brings a stack of 64 in, which gives the 74 priced at $342.99.
        alice.click(27, ClickType.SHIFT_LEFT);
        server.runUntilIdle();
        assertEquals("GREEN_STAINED_GLASS_PANE Confirm sale $342.99", slot(alice, 26));
        // Placing a picked-up stack in slot 5 adds 64, and dragging the next 64 over slots 7 and 8
        // adds the third stack, for 202.
        click(alice, 28);
        click(alice, 5);
        click(alice, 29);
        alice.drag(7, 8);
        // The dirt is refused by shift-click, by a click into slot 9 and by a drag, and is then
        // put back.
        alice.click(30, ClickType.SHIFT_LEFT);
        click(alice, 30);
        click(alice, 9);
        alice.drag(10, 11);
        click(alice, 30);
        click(alice, 0);
        // A drag that touches slot 20, a control slot, is refused whole, so slot 12 stays empty.
        alice.drag(12, 20);
        click(alice, 20);
        assertEquals("-", slot(alice, 12));
        click(alice, 0);
        server.runUntilIdle();
        assertEquals("202 0 5", count(top(alice), WHEAT) + " " + count(top(alice), DIRT) + " " + count(alice.getInventory(), DIRT));
        // 202 units: 1010 − 0.01 × (201 × 202 / 2) = 1010 − 203.01 = $806.99.
        assertEquals("GREEN_STAINED_GLASS_PANE Confirm sale $806.99", slot(alice, 26));
        click(alice, 26);
        assertEquals("Sold for $806.99.", said(alice));
    }

    @Test
    void cancelCloseAndDisconnectGiveBackWhatWasNotSold() throws Exception {
        StandInPlayer alice = join("alice");
        alice.give(WHEAT, 10);
        run(alice, "/sell");
        click(alice, 0);
        // Cancel in slot 18 returns the 10 wheat and goes back to page 1.
        click(alice, 18);
        assertEquals("Sell to Server - Page 1", openTitle(alice));
        assertEquals(10, count(alice.getInventory(), WHEAT));
        click(alice, 0);
        // The inventory is filled with dirt, so on close the wheat cannot go back and drops into
        // the world instead.
        alice.give(DIRT, 64 * 36);
        alice.closeInventory();
        assertEquals(10, count(server.world().getDrops().toArray(new ItemStack[0]), WHEAT));
        alice.getInventory().clear();
        alice.give(WHEAT, 70);
        run(alice, "/sell");
        click(alice, 0);
        // Quitting with the chest open stores the unsold wheat in pending_pickups under the given
        // reason, and the 70 wheat make two rows.
        server.quit("alice");
        try (Connection c = plugin.getDatabase().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM pending_pickups WHERE reason = ?")) {
            ps.setString(1, "market-iptal");
            assertEquals(2, ps.executeQuery().getInt(1));
        }
        alice = join("alice");
        // The stored rows are handed back on the next join.
        assertEquals(70, count(alice.getInventory(), WHEAT));
    }

    @Test
    void sellingToTheFloorLocksItemAndCategoryUntilCooldownAndSweepRestoresBasePrice() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        bob.give(CARROT, 5);
        run(bob, "/sell");
        // The carrots wait in the second player's open chest while the wheat sale runs.
        click(bob, 1);
        alice.give(WHEAT, 512);
        run(alice, "/sell");
        click(alice, 0);
        click(alice, 26);
        assertEquals(1270.75, balance(alice), 1e-9); // 450 units from $5 down by $0.01, 62 at the $0.5 floor
        run(alice, "/sell");
        // Both the item and another item of its category show the full cooldown, less the moment
        // that has passed.
        assertEquals("BARRIER WHEAT Sold out Back in: 23h 59m", slot(alice, 0));
        assertEquals("BARRIER POTATO Category locked Unlocks in: 23h 59m", slot(alice, 2));
        assertEquals("COBBLESTONE $1 Tier: 1", slot(alice, 3));
        click(alice, 0);
        assertEquals("This item is sold out for 23h 59m.", said(alice));
        // The carrot sale is refused at confirm because its category locked after the chest
        // opened, so the carrots go back and nothing is paid.
        click(bob, 26);
        assertEquals("This category is locked for 23h 59m.", said(bob));
        assertEquals(5, count(bob.getInventory(), CARROT));
        assertEquals(0, balance(bob));

        // 6000 ticks run the sweep, but the cooldown is not over yet, so wheat stays at the floor
        // with depleted_at set.
        server.tick(6000);
        assertEquals("0.5 true", priceRow("WHEAT"));
        try (Connection c = plugin.getDatabase().getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE market_prices SET depleted_at = ? WHERE material = ?")) {
            // One millisecond over a day ago, so the cooldown has ended.
            ps.setLong(1, System.currentTimeMillis() - 86_400_001L);
            ps.setString(2, "WHEAT");
            ps.executeUpdate();
        }
        run(alice, "/sell");
        // The catalogue shows base prices again as soon as the cooldown ends, before the sweep has
        // written the row.
        assertEquals("WHEAT $5 Tier: 1CARROT $4 Tier: 1", slot(alice, 0) + slot(alice, 1));
        server.tick(6000);
        // The next sweep writes the base price back and clears depleted_at.
        assertEquals("5.0 false", priceRow("WHEAT"));
    }

    @Test
    void salesAcrossTheMarketLiftAnItemsPriceUpToItsTierCap() throws Exception {
        // Only wheat and diamond are listed, and the pricing block sets
        // maxActivityContributionPerSale and bonusPercentPerValue for this test.
        restartWithConfig("market:\n  items:\n  - {item: WHEAT, basePrice: 5, tier: 1}\n  - {item: DIAMOND, basePrice: 500, tier: 5}\n"
                + "  pricing:\n    maxActivityContributionPerSale: 300\n    bonusPercentPerValue: {1: 0.001}\n");
        StandInPlayer alice = join("alice");
        alice.give(WHEAT, 74);
        run(alice, "/sell");
        click(alice, 0);
        click(alice, 26);
        // Each diamond sale lowers diamond by $25. The first lifts wheat from the $4.26 left by
        // its own sale to $5.76, and the second only to $6.
        for (String expected : new String[] {"WHEAT $5.76 Tier: 1DIAMOND $475 Tier: 5", "WHEAT $6 Tier: 1DIAMOND $450 Tier: 5"}) {
            alice.give(DIAMOND, 1);
            run(alice, "/sell");
            click(alice, 1);
            click(alice, 26);
            run(alice, "/sell");
            assertEquals(expected, slot(alice, 0) + slot(alice, 1));
        }
        alice.give(WHEAT, 1);
        click(alice, 0);
        // One more wheat is priced at $6 in the bulk chest as well.
        assertEquals("GREEN_STAINED_GLASS_PANE Confirm sale $6", slot(alice, 26));
    }

    @Test
    void aFailedDepositUndoesThePriceDropAndGivesTheItemsBack() throws Exception {
        StandInPlayer alice = join("alice");
        alice.give(WHEAT, 74);
        run(alice, "/sell");
        click(alice, 0);
        // The confirm click is sent without running queued tasks, so the table can be renamed
        // before the deposit runs.
        alice.click(26, ClickType.LEFT);
        try (Connection c = plugin.getDatabase().getConnection()) {
            c.createStatement().execute("ALTER TABLE balances RENAME TO gone");
        }
        server.runUntilIdle();
        // The failed deposit reverses the whole sale: the message is sent, all 74 wheat come back
        // and the price returns to $5.
        assertEquals("The payment failed; your items were returned.", said(alice));
        assertEquals(74, count(alice.getInventory(), WHEAT));
        run(alice, "/sell");
        assertEquals("WHEAT $5 Tier: 1", slot(alice, 0));
    }

    private Inventory top(StandInPlayer p) {
        return p.getOpenInventory().getTopInventory();
    }

    /** Type, display name and lore of a top slot, colour-stripped; "-" when empty. */
    private String slot(StandInPlayer p, int i) {
        ItemStack item = top(p).getItem(i);
        // An empty slot reads "-", which lets a check like "---" cover several slots in one
        // comparison.
        if (item == null) return "-";
        var meta = item.getItemMeta();
        String text = item.getType() + (meta.hasDisplayName() ? " " + meta.getDisplayName() : "")
                + (meta.hasLore() ? " " + String.join(" ", meta.getLore()) : "");
        // § followed by one character is a colour or format code, and removing them leaves the
        // visible text.
        return text.replaceAll("§.", "");
    }

    private static int count(Inventory inv, Material type) {
        return count(inv.getContents(), type);
    }

    private static int count(ItemStack[] items, Material type) {
        // Null slots are skipped, and amounts are summed over every stack of the type.
        return Arrays.stream(items).filter(s -> s != null && s.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    private String priceRow(String material) throws Exception {
        try (Connection c = plugin.getDatabase().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT current_price, depleted_at IS NOT NULL FROM market_prices WHERE material = ?")) {
            ps.setString(1, material);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // Renders the row as price and flag, such as "0.5 true" for wheat at the floor
                // with depleted_at set.
                return rs.getDouble(1) + " " + rs.getBoolean(2);
            }
        }
    }
}
