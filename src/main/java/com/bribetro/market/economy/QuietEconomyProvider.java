/*
 * Implements Vault's Economy over BalanceRepository, so money read or changed through Vault goes
 * to the plugin's database, keyed by player UUID. getBalance and has share one read path. Deposits
 * and withdrawals both go through adjust, which passes a signed delta to the repository and maps
 * its AdjustResult to an EconomyResponse. SQL errors do not escape these methods: a failed read
 * answers 0, and a failed change answers a FAILURE response with zero amount and balance, each
 * after a severe log line.
 */
package com.bribetro.market.economy;

import com.bribetro.market.storage.BalanceRepository;
import com.bribetro.market.util.PriceFormatter;

import java.sql.SQLException;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * The plugin's own economy, served to Vault. Balances live in BalanceRepository; a database error
 * is logged and answered as a failure.
 */
public class QuietEconomyProvider implements Economy {

    private final BalanceRepository balances;
    private final Logger logger;

    public QuietEconomyProvider(BalanceRepository balances, Logger logger) {
        this.balances = balances;
        this.logger = logger;
    }

    @Override
    public String getName() {
        return "QuietMarket";
    }

    /**
     * Money is shown the way the GUIs and the sidebar show it, e.g. 1500 gives "$1.5K".
     */
    @Override
    public String format(double amount) {
        return "$" + PriceFormatter.abbreviate(amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        try {
            return balances.getBalance(player.getUniqueId());
        } catch (SQLException e) {
            logger.severe("Failed to read balance for " + player.getUniqueId() + ": " + e.getMessage());
            // A failed read reports 0, so has() then answers false for any positive amount instead
            // of throwing.
            return 0.0;
        }
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // The comparison is inclusive, so a balance of exactly amount passes.
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // The delta is negated for a debit while the response still reports the positive amount.
        // For example, withdrawing 50 passes delta -50 and amount 50.
        return adjust(player, -amount, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return adjust(player, amount, amount);
    }

    /**
     * A refused debit answers a failure that carries the current balance.
     */
    private EconomyResponse adjust(OfflinePlayer player, double delta, double amount) {
        try {
            // The repository decides whether a debit is refused. This method only maps the success
            // flag and the balance it returns.
            BalanceRepository.AdjustResult result = balances.adjustBalance(player.getUniqueId(), delta);
            return result.success()
                    ? new EconomyResponse(amount, result.balance(), EconomyResponse.ResponseType.SUCCESS, null)
                    : new EconomyResponse(0, result.balance(), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        } catch (SQLException e) {
            logger.severe("Failed to change balance for " + player.getUniqueId() + ": " + e.getMessage());
            // The balance here is 0 because the real balance is unknown after the error, not
            // because the account is empty.
            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, e.getMessage());
        }
    }
}
