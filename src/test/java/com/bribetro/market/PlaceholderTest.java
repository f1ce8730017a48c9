/*
 * Checks the quietmarket_ placeholders for balance, listing count, catalogue prices and the daily
 * auction against the economy, the catalogue and the daily_auction_state row. A second test starts
 * without PlaceholderAPI and checks that the plug-in still runs.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlaceholderTest extends PluginTestBase {

    private String papi(StandInPlayer player, String params) {
        return server.placeholders(player, "%quietmarket_" + params + "%");
    }

    @Test
    void resolvesBalanceListingsPricesAndTheDailyAuction() throws Exception {
        StandInPlayer alice = join("alice");
        setBalance(alice, 123_456);
        // The raw balance comes back as Java's double text, and the formatted one truncates
        // 123,456 to $123.4K.
        assertEquals("123456.0", papi(alice, "balance"));
        assertEquals("$123.4K", papi(alice, "balance_formatted"));

        assertEquals("0", papi(alice, "listings"));
        alice.give(Material.DIAMOND, 1);
        run(alice, "/q sell 1000");
        assertEquals("1", papi(alice, "listings"));

        // The material name is matched in either case.
        assertEquals("500.0", papi(alice, "price_diamond"));
        assertEquals("500.0", papi(alice, "price_DIAMOND"));
        // A material outside the catalogue gives an empty string, and so does a name that is no
        // material.
        assertEquals("", papi(alice, "price_stone"));
        assertEquals("", papi(alice, "price_nothing"));
        // An unknown parameter is not resolved, so the placeholder text stays as written.
        assertEquals("%quietmarket_unknown%", papi(alice, "unknown"));

        String material;
        int amount;
        double start;
        // The expected auction values are read from the stored state, because the plug-in picks
        // the item and start price itself.
        try (Connection conn = plugin.getDatabase().getConnection();
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT material, amount, start_price FROM daily_auction_state")) {
            assertTrue(rs.next());
            material = rs.getString(1);
            amount = rs.getInt(2);
            start = rs.getDouble(3);
        }
        assertEquals(material, papi(alice, "dailyauction_item"));
        assertEquals(String.valueOf(amount), papi(alice, "dailyauction_amount"));
        assertEquals(String.valueOf(start), papi(alice, "dailyauction_price"));
        assertEquals("23s 59d", papi(alice, "dailyauction_timeleft"));

        // Two quick bids through the shop's daily auction window: the second one is the highest.
        setBalance(alice, 1_000_000);
        run(alice, "/shop");
        // Slot 0 of the shop opens the daily auction, and slot 3 there places a bid.
        click(alice, 0);
        server.runUntilIdle();
        click(alice, 3);
        click(alice, 3);
        // Each bid raises the price by 5 percent of the last one, so two bids give start × 1.05 ×
        // 1.05.
        assertEquals(String.valueOf(start * 1.05 * 1.05), papi(alice, "dailyauction_price"));
    }

    @Test
    void withoutPlaceholderApiRegistersNothingAndRunsOn() {
        server.stop();
        // Vault stays on and PlaceholderAPI is off.
        start(true, false);
        assertTrue(plugin.isEnabled());
        // No expansion registration is logged, and commands still work.
        assertFalse(server.log().stream().anyMatch(line -> line.contains("registered expansion")));
        StandInPlayer alice = join("alice");
        assertEquals("Your balance: $0", run(alice, "/bal"));
    }
}
