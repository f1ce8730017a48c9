package com.bribetro.market.command;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.economy.EconomyService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Shows balances.
 *
 * <ul>
 *   <li>Without arguments — shows the executing player's own balance.</li>
 *   <li>With a player name — shows that player's balance, or reports an
 *       unknown player if the name has never been online.</li>
 * </ul>
 */
public class BalanceCommand implements CommandExecutor {

    private final QuietMarket plugin;

    public BalanceCommand(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender,
                             Command command,
                             String label,
                             String[] args) {

        // Only players may use this command; other senders get the
        // no-permission message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.no_permission", QuietMarketMessages.no()));
            return true;
        }

        // With no arguments nothing has to be looked up, so the caller's own balance is read and
        // shown immediately on the main thread.
        if (args.length == 0) {
            EconomyService econ = plugin.getEconomyService();
            double balance = econ.getBalance(player);
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.balance.self",
                    QuietMarketMessages.of("amount", econ.format(balance))));
            return true;
        }

        String targetName = args[0];
        // getOfflinePlayer may block, so resolve and check identity off the
        // main thread before re-entering Bukkit to read and reply.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            // getOfflinePlayer(String) returns an object even for a name that never joined. Only
            // an online player or one who has played before counts as known.
            boolean known = target.isOnline() || target.hasPlayedBefore();
            // The economy read and the reply run back on the main thread. Only the resolved player
            // and the known flag cross over from the async task.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!known) {
                    player.sendMessage(QuietMarketMessages.text(player,
                            "quietmarket.error.unknown_player", QuietMarketMessages.no()));
                    return;
                }
                EconomyService econ = plugin.getEconomyService();
                double balance = econ.getBalance(target);
                player.sendMessage(QuietMarketMessages.text(player, "quietmarket.balance.other",
                        QuietMarketMessages.of("player", target.getName(), "amount", econ.format(balance))));
            });
        });
        return true;
    }
}
