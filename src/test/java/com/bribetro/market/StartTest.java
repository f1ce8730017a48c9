/*
 * Drives the plug-in supplied by PluginTestBase and checks its start-up and shut-down from the
 * outside. The first test runs each command through the console and checks that the Vault Economy
 * service is QuietEconomyProvider. It then reads the table names over the plug-in's own database
 * connection, disables the plug-in, and expects the service gone and a shutdown line in the log.
 * The second test restarts through start(false, true) and expects a disabled plug-in with its
 * Vault message.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void enablesWithCommandsEconomyAndTablesThenDisablesCleanly() throws Exception {
        assertTrue(plugin.isEnabled());
        for (String command : List.of("q", "shop", "sell", "bal", "pay", "addmoney", "removemoney")) {
            String reply = console(command);
            // A command passes only if its reply is non-empty and lacks the unknown-command text,
            // and a failure message names the command and its reply.
            assertFalse(reply.isEmpty() || reply.contains("Unknown command"), command + ": " + reply);
        }
        assertTrue(server.getServicesManager().getRegistration(Economy.class).getProvider()
                instanceof com.bribetro.market.economy.QuietEconomyProvider);

        Set<String> tables = new HashSet<>();
        try (Connection conn = plugin.getDatabase().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        // containsAll tolerates extra tables, and the full set is printed on failure.
        assertTrue(tables.containsAll(List.of("listings", "pending_pickups", "sale_notifications", "balances",
                "market_prices", "market_activity", "daily_auction_state", "daily_auction_bids")), tables.toString());

        // The three checks below hold only after this call, so they must stay after it.
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        assertNull(server.getServicesManager().getRegistration(Economy.class));
        assertTrue(server.log().stream().anyMatch(line -> line.contains("QuietMarket disabled.")));
    }

    @Test
    void withoutVaultDisablesItselfWithItsOwnMessage() {
        // The server from the shared setup is stopped before start(false, true) is called again.
        server.stop();
        start(false, true);
        assertFalse(plugin.isEnabled());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("Vault not found. Disabling QuietMarket.")));
        assertNull(server.getServicesManager().getRegistration(Economy.class));
    }
}
