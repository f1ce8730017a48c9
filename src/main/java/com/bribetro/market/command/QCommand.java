/*
 * Entry command for the market, for players with the quietmarket.use permission. With no arguments
 * it opens the auction GUI at page 0, "shop" opens the shop GUI, and "sell <price>" lists the item
 * in the main hand. handleSell checks, in order: the argument count, the combat tag, a non-empty
 * hand, a finite positive price, the digit limit on the price's whole part, and that the price is
 * not above the highest online balance. Only after all of these does it hand the item and price to
 * the auction GUI.
 */
package com.bribetro.market.command;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.util.PriceFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public class QCommand implements CommandExecutor {

    private final QuietMarket plugin;

    public QCommand(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(QuietMarketMessages.text(sender, "quietmarket.error.players_only", QuietMarketMessages.no()));
            return true;
        }

        if (!player.hasPermission("quietmarket.use")) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.no_permission", QuietMarketMessages.no()));
            return true;
        }

        if (args.length == 0) {
            plugin.getAuctionGui().open(player, 0);
            return true;
        }

        // Subcommands match in any case; anything unrecognised gets the usage message.
        switch (args[0].toLowerCase()) {
            // handleSell receives the full argument array, so args[1] is the price.
            case "sell" -> handleSell(player, args);
            case "shop" -> plugin.getShopGui().open(player);
            default -> player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.usage_sat", QuietMarketMessages.no()));
        }
        return true;
    }

    private void handleSell(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.usage_sat", QuietMarketMessages.no()));
            return;
        }
        // The combat tag is checked before the item and price, so a tagged player is refused
        // whatever they hold or type.
        if (isCombatTagged(player)) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.combat_tagged", QuietMarketMessages.no()));
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // An air item or a stack with amount 0 both count as an empty hand.
        if (held.getType().isAir() || held.getAmount() == 0) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.empty_hand", QuietMarketMessages.no()));
            return;
        }

        double price;
        try {
            price = PriceFormatter.parseAmount(args[1]);
        } catch (NumberFormatException exception) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.invalid_price", QuietMarketMessages.no()));
            return;
        }
        if (Double.isNaN(price) || Double.isInfinite(price) || price <= 0.0) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.error.invalid_price", QuietMarketMessages.no()));
            return;
        }
        // The cast drops the fraction, so only the integer part is counted; for example 1234.99
        // becomes "1234", which is then compared with PriceFormatter.MAX_DIGITS.
        String wholePrice = String.valueOf((long) price);
        if (PriceFormatter.integerDigitCount(wholePrice) > PriceFormatter.MAX_DIGITS) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.price_too_high", QuietMarketMessages.no()));
            return;
        }
        // A listing may not cost more than the richest online player could pay.
        double highestBalance = plugin.getEconomyService().getHighestOnlineBalance(player);
        // The cap is the value returned by getHighestOnlineBalance for this player, and the reply
        // shows that cap; for example, if the richest balance is 500, a price of 600 is refused
        // and 500 is shown.
        if (price > highestBalance) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.auction.price_exceeds_richest", QuietMarketMessages.of("price", plugin.getEconomyService().format(highestBalance))));
            return;
        }

        // After every check has passed, the validated price goes to the auction GUI, which lists
        // the held item.
        plugin.getAuctionGui().listHeldItem(player, price);
    }

    private boolean isCombatTagged(Player player) {
        // Each metadata value under this key is read as an epoch-millisecond expiry time, and any
        // value still in the future counts as tagged; no values or only expired ones return false.
        for (MetadataValue value : player.getMetadata("bribetro_combattagged_until")) {
            if (value.asLong() > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }
}
