/*
 * Wraps one Vault Economy found through the server's services manager and forwards balance reads,
 * formatting, deposits, withdrawals and affordability checks to it. Each transaction response is
 * reduced to its success flag. Callers get an instance only from setup, which returns null when no
 * provider is registered, so they must check for null before any call. getHighestOnlineBalance
 * builds on the single-balance read by scanning the players online.
 */
package com.bribetro.market.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's view of whichever economy Vault serves first.
 */
public class EconomyService {

    private final Economy economy;

    private EconomyService(Economy economy) {
        this.economy = economy;
    }

    /**
     * Wraps the highest-priority Economy registration, or returns null when there is none.
     */
    public static EconomyService setup(JavaPlugin plugin) {
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            return null;
        }
        return new EconomyService(registration.getProvider());
    }

    public String getProviderName() {
        return economy.getName();
    }

    public double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    public String format(double amount) {
        return economy.format(amount);
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        // Only transactionSuccess is kept. The response's resulting balance and error message are
        // dropped, so a caller cannot tell why a change failed.
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    /**
     * The highest balance among the players online, the given player included.
     */
    public double getHighestOnlineBalance(Player player) {
        // Seeding with the given player's own balance counts them even if the online list leaves
        // them out. With no one else online the result is just their balance. For example,
        // balances of 100 and 500 give 500.
        double highest = getBalance(player);
        for (Player online : player.getServer().getOnlinePlayers()) {
            highest = Math.max(highest, getBalance(online));
        }
        return highest;
    }
}
