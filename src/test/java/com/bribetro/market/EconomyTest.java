/*
 * Tests the plug-in's money commands (/bal, /pay, /addmoney and /removemoney), the Vault Economy
 * provider it registers, and the money sidebar. All of these share one balance store, which
 * getEconomyService reaches. Each test joins players, drives commands or Vault calls, and compares
 * the colour-stripped reply with the stored balance. Amounts are shortened with K and M and cut to
 * one decimal, not rounded: 1750 shows as $1.7K and 1,999,999 as $1.9M. Two tests change the
 * database during a join to check that a late or failed balance load does not overwrite what is
 * stored.
 */
package com.bribetro.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class EconomyTest extends PluginTestBase {

    /** Joins and quits, so the server knows the name while the player is offline. */
    private OfflinePlayer offline(String name) {
        // Quitting after the join leaves the name known to the server, so getOfflinePlayer(name)
        // resolves it later. runUntilIdle lets the quit's queued work finish first.
        join(name);
        server.quit(name);
        server.runUntilIdle();
        return server.getOfflinePlayer(name);
    }

    private double money(OfflinePlayer player) {
        // Reads straight from the economy service, so it works for an OfflinePlayer, where the
        // base class balance helper needs a Player.
        return plugin.getEconomyService().getBalance(player);
    }

    private List<String> sidebar(StandInPlayer player) {
        // Two ticks give the sidebar time to redraw after a balance change, and the assertions
        // below depend on that delay.
        server.tick(2);
        Objective objective = player.getScoreboard().getObjective("quietmarket_money");
        assertEquals(DisplaySlot.SIDEBAR, objective.getDisplaySlot());
        // Entries are compared with their colour codes stripped, which leaves only the visible
        // text such as "$: 1.5K".
        return player.getScoreboard().getEntries().stream().map(e -> e.replaceAll("§.", "")).toList();
    }

    @Test
    void balShowsOwnAnotherAndRefusesAnUnseenName() {
        // The receiver is seen once and then goes offline before any money is added.
        offline("bob");
        StandInPlayer alice = join("alice");
        setBalance(alice, 1500);
        console("addmoney bob 250");
        // 1500 is shown as $1.5K, while 250 keeps no suffix.
        assertEquals("Your balance: $1.5K", run(alice, "/bal"));
        assertEquals("bob's balance: $250", run(alice, "/bal bob"));
        // A name the server has never seen is refused rather than shown with a zero balance.
        assertEquals("Unknown player.", run(alice, "/bal nobody"));
    }

    @Test
    void payTakesSuffixedAmountsTellsAnOnlineReceiverAndReachesAnOfflineOne() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        setBalance(alice, 100_000);
        // "2.5k" parses as 2500, and 100,000 minus 2500 leaves the 97,500 checked below.
        assertEquals("You sent $2.5K to bob.", run(alice, "/pay bob 2.5k"));
        assertEquals("You received $2.5K from alice.", said(bob));
        assertEquals(97_500, balance(alice));
        assertEquals(2_500, money(bob));

        server.quit("bob");
        // The receiver is now offline and the name is typed in capitals. "0.001m" is 1000, so the
        // sender goes from 97,500 to 96,500 and the offline balance grows from 2500 to 3500.
        assertEquals("You sent $1K to bob.", run(alice, "/pay BOB 0.001m"));
        assertEquals(96_500, balance(alice));
        assertEquals(3_500, money(server.getOfflinePlayer("bob")));
        // Paying an offline player must not log an exception, and the whole log is the failure
        // message if it does.
        assertFalse(server.log().toString().contains("exception"), server.log().toString());
    }

    @Test
    void payRefusesSelfBadAmountsShortFundsUnknownPlayersAndWrongUsage() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        setBalance(alice, 1_000);
        assertEquals("You can't pay yourself.", run(alice, "/pay ALICE 10"));
        // Letters, a bare suffix, zero, negatives and NaN each get the same refusal.
        for (String amount : List.of("abc", "k", "0", "-5", "NaN"))
            assertEquals("Invalid amount.", run(alice, "/pay bob " + amount), amount);
        // One cent over the 1000 held is refused, while paying exactly 1000 at the end succeeds
        // and leaves zero.
        assertEquals("You don't have enough money.", run(alice, "/pay bob 1000.01"));
        assertEquals("Unknown player.", run(alice, "/pay nobody 5"));
        assertEquals("Usage: /pay <player> <amount>", run(alice, "/pay bob"));
        // None of the refused payments may send the receiver a message.
        assertEquals("", said(bob));
        assertEquals(1_000, balance(alice));
        assertEquals(0, money(bob));

        assertEquals("You sent $1K to bob.", run(alice, "/pay bob 1000"));
        assertEquals(0, balance(alice));
    }

    @Test
    void addAndRemoveMoneyAreForAdminsAndRemovalStopsAtZero() {
        StandInPlayer alice = join("alice");
        OfflinePlayer bob = offline("bob");
        assertEquals("You don't have permission.", run(alice, "/addmoney alice 100"));
        assertEquals("You don't have permission.", run(alice, "/removemoney bob 100"));
        assertEquals(0, balance(alice));

        // Operator status grants the admin commands here.
        alice.setOp(true);
        assertEquals("Usage: /addmoney <player> <amount>", run(alice, "/addmoney bob"));
        assertEquals("Usage: /removemoney <player> <amount>", run(alice, "/removemoney bob 1 2"));
        assertEquals("Invalid amount.", run(alice, "/addmoney bob -5"));
        assertEquals("Added $300 to bob.", run(alice, "/addmoney bob 300"));
        assertEquals("Removed $100 from bob.", run(alice, "/removemoney bob 100"));
        assertEquals(200, money(bob));
        // Removal is clamped at zero: asking for 1000 from a balance of 200 removes and reports
        // only $200.
        assertEquals("Removed $200 from bob.", console("removemoney bob 1000"));
        assertEquals(0, money(bob));
        // With nothing left, the command still succeeds and reports $0.
        assertEquals("Removed $0 from bob.", console("removemoney bob 10"));
        assertEquals(0, money(bob));
    }

    @Test
    void vaultProviderSharesBalancesWithOnlineAndOfflinePlayers() {
        // The provider is fetched from Bukkit's services manager, the same way another plug-in
        // would reach it.
        Economy vault = server.getServicesManager().getRegistration(Economy.class).getProvider();
        OfflinePlayer bob = offline("bob");
        StandInPlayer alice = join("alice");

        assertTrue(vault.depositPlayer(bob, 500).transactionSuccess());
        // An overdrawing withdrawal fails and reports the unchanged 500 as the balance.
        EconomyResponse refused = vault.withdrawPlayer(bob, 800);
        assertFalse(refused.transactionSuccess());
        assertEquals(500, refused.balance);
        // has is inclusive: exactly 500 passes and 500.01 fails.
        assertTrue(vault.has(bob, 500));
        assertFalse(vault.has(bob, 500.01));

        assertEquals(300, vault.withdrawPlayer(bob, 200).balance);
        assertEquals("bob's balance: $300", run(alice, "/bal bob"));
        // The balance changed through Vault while the player was offline is what the player sees
        // after joining.
        assertEquals("Your balance: $300", run(join("bob"), "/bal"));

        vault.depositPlayer(alice, 1_500);
        assertEquals("Your balance: $1.5K", run(alice, "/bal"));
        run(alice, "/pay bob 500");
        // A /pay is seen by Vault at once: 1500 minus 500 leaves 1000, and 300 plus 500 gives 800.
        assertEquals(1_000, vault.getBalance(alice));
        assertEquals(800, vault.getBalance(server.getOfflinePlayer("bob")));
        // 1,999,999 gives $1.9M, so the formatter truncates to one decimal instead of rounding up
        // to $2M.
        assertEquals("$1.9M", vault.format(1_999_999));
    }

    @Test
    void aChangeWhileTheJoinLoadsTheBalanceOutlivesTheLoad() throws Exception {
        StandInPlayer alice = server.join("alice", "en_us");
        server.tick(1); // the join reads the balance off the main thread
        // The deposit lands between the join's read and its store, and the assertion checks that
        // the store does not put back the stale zero.
        server.getServicesManager().getRegistration(Economy.class).getProvider().depositPlayer(alice, 700);
        server.runUntilIdle(); // then stores what it read
        assertEquals("Your balance: $700", run(alice, "/bal"));

        // A read that fails at join caches nothing, so the stored balance still shows.
        server.quit("alice");
        alice = server.join("alice", "en_us");
        // Renaming the table makes the join's read fail, and it is renamed back before the
        // remaining tasks run.
        sql("ALTER TABLE balances RENAME TO gone");
        server.tick(1);
        sql("ALTER TABLE gone RENAME TO balances");
        server.runUntilIdle();
        assertEquals("Your balance: $700", run(alice, "/bal"));
    }

    private void sql(String statement) throws Exception {
        // Uses a connection from the plug-in's own database, so the statement acts on the tables
        // the plug-in reads.
        try (Connection c = plugin.getDatabase().getConnection(); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    @Test
    void sidebarShowsTheBalanceAfterJoinAndFollowsChanges() {
        // The money is added while the player is offline, so the sidebar must show what the join
        // loaded.
        console("addmoney " + offline("alice").getName() + " 1500");
        StandInPlayer alice = join("alice");
        assertEquals(List.of("$: 1.5K"), sidebar(alice));
        console("addmoney alice 250");
        // 1500 plus 250 is 1750, which shows as 1.7K after truncation.
        assertEquals(List.of("$: 1.7K"), sidebar(alice));
        console("removemoney alice 1750");
        // A zero balance shows as a bare 0.
        assertEquals(List.of("$: 0"), sidebar(alice));
    }
}
