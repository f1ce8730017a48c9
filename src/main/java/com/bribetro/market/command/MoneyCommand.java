/*
 * Admin command that adds money to or takes money from a player's balance, with the direction
 * fixed by the add flag given at construction. onCommand checks the admin permission, the argument
 * count and the amount, then looks up the target off the main thread and hands the result to
 * applyChange on the main thread. When removing, it first tries the full amount and, if that is
 * refused, takes whatever balance is left instead. The reply always reports the amount actually
 * moved, which is zero if nothing could be taken.
 */
package com.bribetro.market.command;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.economy.EconomyService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MoneyCommand implements CommandExecutor {

    private final QuietMarket plugin;
    /**
     * True makes the command deposit and false makes it withdraw, so one class can back two
     * registered commands.
     */
    private final boolean add;

    public MoneyCommand(QuietMarket plugin, boolean add) {
        this.plugin = plugin;
        this.add = add;
    }

    @Override
    public boolean onCommand(CommandSender sender,
                             Command command,
                             String label,
                             String[] args) {

        if (!sender.hasPermission("quietmarket.admin")) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.error.no_permission",
                    QuietMarketMessages.no()
            ));
            return true;
        }

        // Exactly two arguments are expected, the target name and then the amount; the typed label
        // is passed so the usage message shows the alias actually used.
        if (args.length != 2) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.money.usage",
                    QuietMarketMessages.of("label", label)
            ));
            return true;
        }

        double amount;

        try {

            // Parse up front, before the (possibly blocking) player lookup, so
            // an invalid amount fails fast without touching the player-data API.
            amount = Double.parseDouble(args[1]);

        } catch (NumberFormatException e) {

            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.error.invalid_price",
                    QuietMarketMessages.no()
            ));

            return true;

        }

        // Double.parseDouble accepts "NaN", "Infinity" and negative numbers, so those are rejected
        // here along with zero; for example "-5" parses to -5.0 and stops at this check.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0.0) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.invalid_price", QuietMarketMessages.no()));
            return true;
        }

        String targetName = args[0];
        // getOfflinePlayer(String) can block, so resolve off the main thread.
        // The balance change itself is applied back on the main thread via
        // applyChange.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The resolved OfflinePlayer is passed on without a has-played-before check; whether
            // the balance change goes through is decided by the economy service's return value.
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            Bukkit.getScheduler().runTask(plugin, () -> applyChange(sender, target, amount));
        });

        return true;
    }

    /**
     * Runs on the main thread. When add is set, only the deposit result matters; otherwise the
     * code falls through to the withdrawal path below.
     */
    private void applyChange(CommandSender sender, OfflinePlayer target, double amount) {

        EconomyService econ = plugin.getEconomyService();

        if (add) {

            if (!econ.deposit(target, amount)) {

                sender.sendMessage(QuietMarketMessages.text(
                        sender,
                        "quietmarket.money.add_failed",
                        QuietMarketMessages.of("player", target.getName())
                ));

                return;
            }

            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.money.added",
                    QuietMarketMessages.of(
                            "player",
                            target.getName(),
                            "amount",
                            econ.format(amount)
                    )
            ));

            return;
        }

        // A withdrawal that takes the full amount reports the requested amount.
        if (econ.withdraw(target, amount)) {

            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.money.removed",
                    QuietMarketMessages.of(
                            "player",
                            target.getName(),
                            "amount",
                            econ.format(amount)
                    )
            ));

            return;
        }

        // Not enough money for the full amount: take whatever is left.
        double actual = econ.getBalance(target);

        // A balance of zero or less, or a refused withdrawal of the remaining balance, is reported
        // as zero removed rather than as an error.
        if (actual <= 0.0 || !econ.withdraw(target, actual)) {

            sender.sendMessage(QuietMarketMessages.text(
                    sender,
                    "quietmarket.money.removed",
                    QuietMarketMessages.of(
                            "player",
                            target.getName(),
                            "amount",
                            econ.format(0.0)
                    )
            ));

            return;
        }

        // Partial removal, for example: balance 30 and request 50, the first withdraw fails,
        // actual is 30, withdrawing 30 succeeds, and the message reports 30.
        sender.sendMessage(QuietMarketMessages.text(
                sender,
                "quietmarket.money.removed",
                QuietMarketMessages.of(
                        "player",
                        target.getName(),
                        "amount",
                        econ.format(actual)
                )
        ));
    }
}
