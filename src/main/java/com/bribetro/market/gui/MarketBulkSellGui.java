/*
 * Opens a 27-slot sell screen for one market item. The top two rows, slots 0 to 17, are the
 * deposit area; the bottom row has cancel, gray filler and confirm. On open, stacks of the item's
 * material are moved from the player's storage into the deposit area, up to 18 stacks. The confirm
 * button's lore then shows the payout the pricing service estimates for the deposited total.
 * refreshConfirmLore can be called again to recompute that figure whenever the deposit contents
 * change.
 */
package com.bribetro.market.gui;

import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.economy.MarketPricingService;
import com.bribetro.market.util.PriceFormatter;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MarketBulkSellGui {

    /**
     * Keeps what a click on this screen needs: the item being sold, the page to return to, and the
     * unit price fixed when the screen opened.
     */
    public static class MarketBulkSellHolder implements InventoryHolder {
        private final MarketConfig.MarketItem item;
        private final int originPage;
        private final double unitPrice;
        private Inventory inventory;

        public MarketBulkSellHolder(MarketConfig.MarketItem item, int originPage, double unitPrice) {
            this.item = item;
            this.originPage = originPage;
            this.unitPrice = unitPrice;
        }

        public MarketConfig.MarketItem getItem() {
            return item;
        }

        public int getOriginPage() {
            return originPage;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public static final int DEPOSIT_START = 0;
    public static final int DEPOSIT_END = 17;
    public static final int CANCEL_SLOT = 18;
    public static final int CONFIRM_SLOT = 26;

    private final MarketPricingService pricingService;

    public MarketBulkSellGui(MarketPricingService pricingService) {
        this.pricingService = pricingService;
    }

    public void open(Player player, MarketConfig.MarketItem item, int originPage, double unitPrice) {
        MarketBulkSellHolder holder = new MarketBulkSellHolder(item, originPage, unitPrice);
        Inventory inv = Bukkit.createInventory(holder, 27,
                QuietMarketMessages.text(player, "quietmarket.market.bulk_title", QuietMarketMessages.of("item", item.material().name())));
        holder.setInventory(inv);

        inv.setItem(CANCEL_SLOT, pane(Material.RED_STAINED_GLASS_PANE,
                QuietMarketMessages.text(player, "quietmarket.market.bulk_cancel", QuietMarketMessages.no())));
        // Fills slots 19 to 25, between cancel and confirm.
        for (int slot = 19; slot < CONFIRM_SLOT; slot++) {
            inv.setItem(slot, pane(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        inv.setItem(CONFIRM_SLOT, pane(Material.GREEN_STAINED_GLASS_PANE,
                QuietMarketMessages.text(player, "quietmarket.market.bulk_confirm", QuietMarketMessages.no())));

        // Move matching stacks from the player's storage into the deposit area
        int depositSlot = DEPOSIT_START;
        // Storage contents cover the main inventory and hotbar, not armor or offhand, so only
        // those slots are scanned.
        int storageSize = player.getInventory().getStorageContents().length;
        // The scan stops once all 18 deposit slots are used; any further matching stacks stay with
        // the player. Matching is by material only, so stacks with custom names or lore are moved
        // as well.
        for (int slotIdx = 0; slotIdx < storageSize && depositSlot <= DEPOSIT_END; slotIdx++) {
            ItemStack slotStack = player.getInventory().getItem(slotIdx);
            if (slotStack != null && slotStack.getType() == item.material()) {
                // Each stack is cloned into the screen and its player slot cleared, which moves
                // the items rather than copying them.
                inv.setItem(depositSlot, slotStack.clone());
                player.getInventory().setItem(slotIdx, null);
                depositSlot++;
            }
        }

        refreshConfirmLore(inv, item, unitPrice);
        player.openInventory(inv);
    }

    /**
     * Adds up the amounts in slots 0 to 17, skipping empty and air slots; for example, stacks of
     * 64, 64 and 10 give 138, which is passed to estimatePayout. The confirm slot must already
     * hold its pane, which open places before the first call.
     */
    public void refreshConfirmLore(Inventory inv, MarketConfig.MarketItem item, double unitPrice) {
        int totalAmount = 0;
        for (int slot = DEPOSIT_START; slot <= DEPOSIT_END; slot++) {
            ItemStack stack = inv.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                totalAmount += stack.getAmount();
            }
        }
        double payout = pricingService.estimatePayout(item, unitPrice, totalAmount);
        ItemStack confirm = inv.getItem(CONFIRM_SLOT);
        ItemMeta meta = confirm.getItemMeta();
        meta.setLore(List.of("§a$" + PriceFormatter.abbreviate(payout)));
        confirm.setItemMeta(meta);
        inv.setItem(CONFIRM_SLOT, confirm);
    }

    private ItemStack pane(Material paneMaterial, String name) {
        ItemStack item = new ItemStack(paneMaterial);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}
