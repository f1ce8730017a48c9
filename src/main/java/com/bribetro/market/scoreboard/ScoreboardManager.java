/*
 * Shows each online player's balance on a private sidebar and animates its title. start() draws
 * once, then one timer redraws every player each tick and another swaps the title colours.
 * update() gives a player their own scoreboard if they are on the main one and creates the
 * objective. It redraws only when the balance differs from the last value kept in lastBalances.
 */
package com.bribetro.market.scoreboard;

import com.bribetro.market.economy.EconomyService;
import com.bribetro.market.util.PriceFormatter;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {
    private static final String OBJECTIVE_NAME = "quietmarket_money";
    private static final long UPDATE_INTERVAL_TICKS = 1L;
    /**
     * 100 ticks is five seconds at the normal 20 ticks per second.
     */
    private static final long TITLE_FLIP_INTERVAL_TICKS = 100L;

    private final JavaPlugin plugin;
    private final EconomyService economyService;
    private final Map<UUID, Double> lastBalances = new HashMap<>();
    /**
     * Shared by the title timer and update(), so an objective created between flips starts with
     * the current colours.
     */
    private boolean titleFlipped = false;

    public ScoreboardManager(JavaPlugin plugin, EconomyService economyService) {
        this.plugin = plugin;
        this.economyService = economyService;
    }

    public void start() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            update(player);
        }
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                update(player);
            }
        }, UPDATE_INTERVAL_TICKS, UPDATE_INTERVAL_TICKS);
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            titleFlipped = !titleFlipped;
            String title = title(titleFlipped);
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                Objective objective = player.getScoreboard().getObjective(OBJECTIVE_NAME);
                if (objective != null) {
                    objective.setDisplayName(title);
                }
            }
        }, TITLE_FLIP_INTERVAL_TICKS, TITLE_FLIP_INTERVAL_TICKS);
    }

    private String title(boolean flipped) {
        ChatColor letterColor = flipped ? ChatColor.WHITE : ChatColor.YELLOW;
        ChatColor restColor = flipped ? ChatColor.YELLOW : ChatColor.WHITE;
        // With flipped false, Q and M are yellow and the rest white; true swaps the two colours.
        return letterColor + "" + ChatColor.BOLD + "Q" + restColor + "" + ChatColor.BOLD + "uiet"
                + letterColor + "" + ChatColor.BOLD + "M" + restColor + "" + ChatColor.BOLD + "arket";
    }

    public void update(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        // The main scoreboard is shared by every player, so a personal board replaces it before
        // the sidebar is added.
        if (scoreboard == null || scoreboard == plugin.getServer().getScoreboardManager().getMainScoreboard()) {
            scoreboard = plugin.getServer().getScoreboardManager().getNewScoreboard();
            player.setScoreboard(scoreboard);
        }
        Objective objective = scoreboard.getObjective(OBJECTIVE_NAME);
        if (objective == null) {
            objective = scoreboard.registerNewObjective(OBJECTIVE_NAME, "dummy", title(titleFlipped));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // A blank number format hides the score number, leaving only the balance text.
            objective.numberFormat(NumberFormat.blank());
        }
        double balance = economyService.getBalance(player);
        Double previous = lastBalances.get(player.getUniqueId());
        // Checked after the objective exists, so a new board still gets its objective even when no
        // redraw follows.
        if (previous != null && previous == balance) {
            return;
        }
        lastBalances.put(player.getUniqueId(), balance);

        // The balance text is part of the entry name, so a changed balance adds a new entry rather
        // than changing the old one; clearing every entry first leaves exactly one line.
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }
        String balanceLine = "" + ChatColor.YELLOW + "$: "
                + ChatColor.GREEN + PriceFormatter.abbreviate(balance);
        Score score = objective.getScore(balanceLine);
        score.setScore(1);
    }

    /**
     * Dropping the stored balance makes the next update() draw the line even if the balance is
     * unchanged, for example on a freshly created board.
     */
    public void forget(Player player) {
        lastBalances.remove(player.getUniqueId());
    }
}
