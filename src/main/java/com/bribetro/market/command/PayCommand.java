/*
 * Player-to-player money transfer. onCommand does the checks that need no lookup: the sender must
 * be a player, there must be exactly two arguments, the amount must parse and be finite and
 * positive, and the target must not be the sender. It then resolves the target off the main thread
 * and passes the result to completePay on the main thread. completePay moves the money and tells
 * both sides, refunding the sender if the deposit fails.
 */
package com.bribetro.market.command;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.economy.EconomyService;
import com.bribetro.market.util.PriceFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PayCommand implements CommandExecutor {

    private final QuietMarket plugin;

    public PayCommand(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender,
                             Command command,
                             String label,
                             String[] args) {

        // Console and command-block senders are turned away because the money is withdrawn from
        // the sender's own balance.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.no_permission", QuietMarketMessages.no()));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.pay.usage",
                    QuietMarketMessages.no()));
            return true;
        }

        double amount;

        try {

            // The amount goes through PriceFormatter.parseAmount, and only a NumberFormatException
            // from it becomes the invalid-price message.
            amount = PriceFormatter.parseAmount(args[1]);

        } catch (NumberFormatException exception) {

            player.sendMessage(QuietMarketMessages.text(
                    player,
                    "quietmarket.error.invalid_price",
                    QuietMarketMessages.no()
            ));

            return true;
        }

        // Checked after parsing so that NaN, infinities, zero and negative amounts never reach the
        // transfer.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0.0) {
            player.sendMessage(QuietMarketMessages.text(
                    player, "quietmarket.error.invalid_price", QuietMarketMessages.no()));
            return true;
        }

        String targetName = args[0];

        // Names are compared ignoring case, so "Steve" paying "steve" stops here before any lookup
        // or balance change.
        if (targetName.equalsIgnoreCase(player.getName())) {
            player.sendMessage(QuietMarketMessages.text(
                    player, "quietmarket.pay.cannot_pay_self", QuietMarketMessages.no()));
            return true;
        }

        // getOfflinePlayer(String) can block, so resolve and identity-check the
        // target off the main thread, and only then re-enter Bukkit for the
        // balance check, the transfer, and the reply below.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            // Whether the target name is known to the server.
            boolean known = target.isOnline() || target.hasPlayedBefore();
            // known is computed in the async task and captured, so the main-thread half does not
            // query the player data again.
            Bukkit.getScheduler().runTask(plugin, () -> completePay(player, target, known, amount));
        });

        return true;
    }

    /**
     * Main-thread half of a player-to-player payment. Checks the sender's
     * balance right before committing, then moves the money and refunds the
     * sender if the deposit to the target fails.
     */
    private void completePay(Player sender, OfflinePlayer target, boolean known, double amount) {
        if (!known) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.unknown_player", QuietMarketMessages.no()));
            return;
        }

        EconomyService economy = plugin.getEconomyService();

        // The balance is checked first so a shortfall gets not_enough_money without touching the
        // account; the result of withdraw is still checked and sends the same message if it
        // refuses.
        if (economy.getBalance(sender) < amount) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }

        if (!economy.withdraw(sender, amount)) {
            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.error.not_enough_money", QuietMarketMessages.no()));
            return;
        }

        // The sender's money has already been withdrawn at this point, so a failed deposit is
        // undone by depositing the same amount back before pay.failed is reported.
        if (!economy.deposit(target, amount)) {

            economy.deposit(sender, amount);

            sender.sendMessage(QuietMarketMessages.text(
                    sender, "quietmarket.pay.failed", QuietMarketMessages.no()));

            return;
        }

        // Formatted once and reused in both the sender's and the receiver's message so they show
        // the same text.
        String formattedAmount = economy.format(amount);

        sender.sendMessage(QuietMarketMessages.text(
                sender,
                "quietmarket.pay.sent",
                QuietMarketMessages.of(
                        "player",
                        target.getName(),
                        "amount",
                        formattedAmount
                )
        ));

        // Only an online target gets a message and a sound; an offline target's balance changes
        // without notice.
        if (target.isOnline()) {

            Player onlineTarget = Bukkit.getPlayer(target.getUniqueId());

            onlineTarget.sendMessage(QuietMarketMessages.text(
                    onlineTarget,
                    "quietmarket.pay.received",
                    QuietMarketMessages.of(
                            "player",
                            sender.getName(),
                            "amount",
                            formattedAmount
                    )
            ));

            // Plays the pickup sound at the target's own location at volume 1.0 and normal pitch
            // 1.0.
            onlineTarget.playSound(
                    onlineTarget.getLocation(),
                    Sound.ENTITY_EXPERIENCE_ORB_PICKUP,
                    1.0f,
                    1.0f
            );
        }
    }
}
