/*
 * Routes inventory events for two plugin GUIs, told apart by the inventory holder: a paged market
 * grid and a bulk-sell screen for one item type. In the grid every click is cancelled, and a left
 * click on an item looks up its price off the main thread, then either reports a cooldown or opens
 * the bulk-sell screen. In the bulk-sell screen players drop stacks of that one material into
 * deposit slots, while clicks and drags on other slots or with other materials are blocked.
 * Confirming pulls the matching stacks, sells them asynchronously through the pricing service and
 * pays out on the main thread. Any failure returns the items, and closing the screen hands back
 * what is still deposited. Database work runs in async tasks, and player and inventory changes are
 * scheduled back onto the main thread.
 */
package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.economy.MarketPricingService;
import com.bribetro.market.gui.MarketBulkSellGui;
import com.bribetro.market.gui.MarketGui;
import com.bribetro.market.storage.PendingPickupRepository;
import com.bribetro.market.util.DurationFormatter;
import com.bribetro.market.util.InventoryFit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MarketGuiListener implements Listener {
    /**
     * Raw top-inventory slots of the bulk-sell GUI where clicks are cancelled and any drag
     * touching them is rejected; built once when the class loads.
     */
    private static final Set<Integer> BULK_NON_DEPOSIT_SLOTS = bulkNonDepositSlots();

    private final QuietMarket plugin;
    private final MarketPricingService pricingService;
    private final PendingPickupRepository pendingPickupRepository;

    // Third row of the bulk-sell GUI (slots 18-26) never accepts deposits.
    private static Set<Integer> bulkNonDepositSlots() {
        Set<Integer> slots = new HashSet<>();
        slots.add(MarketBulkSellGui.CANCEL_SLOT);
        slots.add(MarketBulkSellGui.CONFIRM_SLOT);
        // Adds 19 up to CONFIRM_SLOT - 1; the two button slots are added separately above.
        for (int i = 19; i < MarketBulkSellGui.CONFIRM_SLOT; i++) {
            slots.add(i);
        }
        return slots;
    }

    public MarketGuiListener(QuietMarket plugin, MarketPricingService pricingService, PendingPickupRepository pendingPickupRepository) {
        this.plugin = plugin;
        this.pricingService = pricingService;
        this.pendingPickupRepository = pendingPickupRepository;
    }

    /**
     * Only the two plugin holders are handled; events in any other inventory pass through
     * untouched.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Object holder = event.getInventory().getHolder();
        if (holder instanceof MarketGui.MarketHolder marketHolder) {
            onMarketGuiClick(event, marketHolder);
        } else if (holder instanceof MarketBulkSellGui.MarketBulkSellHolder bulkHolder) {
            onBulkGuiClick(event, bulkHolder);
        }
    }

    private void onMarketGuiClick(InventoryClickEvent event, MarketGui.MarketHolder holder) {
        // Cancelled before any branch, so no click of any kind can move items in the grid.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        // Previous page
        if (slot == MarketGui.PREV_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            // Math.max keeps page 0 when already on the first page; the next-page branch passes
            // page + 1 without an upper check.
            plugin.getMarketGui().open(player, Math.max(0, holder.getPage() - 1));
            return;
        }
        // Next page
        if (slot == MarketGui.NEXT_SLOT) {
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
            plugin.getMarketGui().open(player, holder.getPage() + 1);
            return;
        }

        // Slots with no mapped item, such as empty or decorative ones, do nothing.
        MarketConfig.MarketItem item = holder.getSlotToItem().get(slot);
        if (item == null) return;

        // Only a plain left click acts; every other click type is already cancelled and ignored.
        if (event.getClick() == ClickType.LEFT) {
            // The price lookup can hit the database (it throws SQLException), so it runs async;
            // the result is handed back with runTask because messages and opening inventories
            // happen on the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                MarketPricingService.PriceInfo priceInfo;
                try {
                    priceInfo = pricingService.computeDisplayPrice(item);
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to load market sell price for " + item.material() + ": " + e.getMessage());
                    // On a lookup failure the base price is used with no cooldown, so the sell
                    // screen still opens rather than blocking the player.
                    priceInfo = new MarketPricingService.PriceInfo(item.basePrice(), null, false);
                }
                MarketPricingService.PriceInfo finalPriceInfo = priceInfo;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A non-null cooldown means selling is blocked; selfDepleted picks between the
                    // item-depleted and category-locked messages.
                    if (finalPriceInfo.cooldownRemainingMillis() != null) {
                        String formatted = DurationFormatter.format(finalPriceInfo.cooldownRemainingMillis(), player);
                        player.sendMessage(finalPriceInfo.selfDepleted()
                                ? QuietMarketMessages.text(player, "quietmarket.market.item_depleted", QuietMarketMessages.of("time", formatted))
                                : QuietMarketMessages.text(player, "quietmarket.market.category_locked", QuietMarketMessages.of("time", formatted)));
                        return;
                    }
                    // The grid page is passed along so the cancel button can reopen it, together
                    // with the looked-up price.
                    plugin.getMarketBulkSellGui().open(player, item, holder.getPage(), finalPriceInfo.price());
                });
            });
        }
    }

    /**
     * Unlike the grid, clicks here are not cancelled by default; only the cases below are, so
     * normal placing and taking in the deposit slots still works.
     */
    private void onBulkGuiClick(InventoryClickEvent event, MarketBulkSellGui.MarketBulkSellHolder holder) {
        Player player = (Player) event.getWhoClicked();
        Material expected = holder.getItem().material();

        // Checked before any slot test: a shift click in the player's inventory moves the stack
        // into the top, so a wrong material is stopped here.
        if (isWrongMaterialShiftClickFromBottom(event, expected)) {
            event.setCancelled(true);
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots below topSize belong to the GUI; the rest are the player's own inventory.
        int topSize = event.getView().getTopInventory().getSize();

        // Raw slots in the player's inventory (>= top size), or negative ones, are left to vanilla
        // handling. A shift click there goes on, uncancelled, to the lore refresh at the end. A
        // double click there is cancelled, since it would collect from the top's controls too.
        if (slot >= topSize && event.getClick() == ClickType.DOUBLE_CLICK) event.setCancelled(true);
        if (slot < 0 || (slot >= topSize && !event.isShiftClick())) {
            return;
        }

        // Confirm button
        if (slot == MarketBulkSellGui.CONFIRM_SLOT) {
            // Cancelled so the confirm button item itself cannot be picked up.
            event.setCancelled(true);
            confirmBulkSell(player, holder);
            return;
        }

        // Every other fixed slot is cancelled; among them only the cancel button has an action.
        if (BULK_NON_DEPOSIT_SLOTS.contains(slot)) {
            event.setCancelled(true);
            // Back to the market page the player came from
            if (slot == MarketBulkSellGui.CANCEL_SLOT) {
                plugin.getMarketGui().open(player, holder.getOriginPage());
            }
            return;
        }

        // Placing from the cursor is checked only for GUI slots. Example: expected material is oak
        // log and the cursor holds stone, so the click is cancelled; an empty cursor (taking a
        // stack out) is allowed.
        if (slot < topSize && wouldDepositWrongMaterial(event, expected)) {
            event.setCancelled(true);
            return;
        }

        // Delayed by one tick because the click's inventory change is applied after the handlers
        // run; refreshing now would count the old contents.
        Bukkit.getScheduler().runTask(plugin, () ->
                plugin.getMarketBulkSellGui().refreshConfirmLore(
                        holder.getInventory(), holder.getItem(), holder.getUnitPrice()));
    }

    /**
     * True only for a shift click inside the clicker's own inventory on a non-air item of another
     * material; a plain click or an empty slot gives false.
     */
    private boolean isWrongMaterialShiftClickFromBottom(InventoryClickEvent event, Material expected) {
        if (!event.isShiftClick() || event.getClickedInventory() != event.getWhoClicked().getInventory()) {
            return false;
        }
        ItemStack clicked = event.getCurrentItem();
        return clicked != null && !clicked.getType().isAir() && clicked.getType() != expected;
    }

    /**
     * A null or air cursor gives false, so picking items up from a deposit slot is never blocked.
     */
    private boolean wouldDepositWrongMaterial(InventoryClickEvent event, Material expected) {
        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType().isAir()) {
            return false;
        }
        return cursor.getType() != expected;
    }

    /**
     * Drags are checked slot by slot, since one drag can spread a stack over several slots in both
     * inventories.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Object holder = event.getInventory().getHolder();
        if (holder instanceof MarketBulkSellGui.MarketBulkSellHolder bulkHolder) {
            Material expected = bulkHolder.getItem().material();
            int topSize = event.getView().getTopInventory().getSize();
            boolean touchesTop = false;
            // A single forbidden slot cancels the whole drag.
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot >= topSize) continue;
                touchesTop = true;
                if (BULK_NON_DEPOSIT_SLOTS.contains(rawSlot)) {
                    event.setCancelled(true);
                    return;
                }
            }
            // getOldCursor is the stack being dragged. A drag that stays in the player's inventory
            // skips this check and triggers no refresh.
            if (touchesTop && event.getOldCursor().getType() != expected) {
                event.setCancelled(true);
                return;
            }
            if (touchesTop) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        plugin.getMarketBulkSellGui().refreshConfirmLore(
                                bulkHolder.getInventory(), bulkHolder.getItem(), bulkHolder.getUnitPrice()));
            }
        }
    }

    /**
     * Stacks still in the deposit slots when the bulk-sell screen closes are given back.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Object holder = event.getInventory().getHolder();
        if (holder instanceof MarketBulkSellGui.MarketBulkSellHolder) {
            List<ItemStack> depositedSlots = new ArrayList<>();
            // Reads DEPOSIT_START to DEPOSIT_END inclusive. After a confirm the sold slots are
            // already null, so only non-matching or unsold stacks come back.
            for (int i = MarketBulkSellGui.DEPOSIT_START; i <= MarketBulkSellGui.DEPOSIT_END; i++) {
                depositedSlots.add(event.getInventory().getItem(i));
            }
            handleClose(event, (Player) event.getPlayer(), depositedSlots);
        }
    }

    private void handleClose(InventoryCloseEvent event, Player player, List<ItemStack> depositedSlots) {
        // On a disconnect the stacks go to the pending-pickup store under a reason string rather
        // than into the inventory; they are delivered on the next join.
        boolean quit = event.getReason() == InventoryCloseEvent.Reason.DISCONNECT;
        for (ItemStack stack : depositedSlots) {
            if (stack == null || stack.getType().isAir()) continue;
            if (quit) {
                insertPendingPickupSync(player.getUniqueId(), stack.serializeAsBytes(), "market-iptal");
                continue;
            }
            // addItem returns what did not fit, and each such stack is dropped at the player's
            // feet.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            for (ItemStack over : leftover.values()) {
                player.getWorld().dropItem(player.getLocation(), over);
            }
        }
    }

    /**
     * Removes only stacks of the expected material, and before the async sale starts, so they
     * cannot be taken back or sold twice while it runs. Other stacks stay and are returned on
     * close.
     */
    private void confirmBulkSell(Player player, MarketBulkSellGui.MarketBulkSellHolder holder) {
        Inventory inv = holder.getInventory();
        Material expected = holder.getItem().material();
        List<ItemStack> deposited = new ArrayList<>();
        for (int i = MarketBulkSellGui.DEPOSIT_START; i <= MarketBulkSellGui.DEPOSIT_END; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() != expected) continue;
            deposited.add(stack);
            inv.setItem(i, null);
        }
        // With nothing matching, no sale runs and the screen stays open.
        if (deposited.isEmpty()) return;

        // Closes only if the player is online and still viewing this same holder; that close fires
        // onClose, which returns any stacks left behind.
        runSell(player, holder.getItem(), deposited, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == holder) {
                player.closeInventory();
            }
        });
    }

    private void runSell(Player player, MarketConfig.MarketItem item, List<ItemStack> deposited, Runnable onSuccess) {
        // Summed on the main thread before going async. Example: stacks of 64, 64 and 10 give a
        // quantity of 138.
        int quantity = deposited.stream().mapToInt(ItemStack::getAmount).sum();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Every outcome, success or either exception, ends in a main-thread task.
                MarketPricingService.SellResult result = pricingService.sell(item, quantity);
                Bukkit.getScheduler().runTask(plugin, () -> finishSell(player, item, deposited, result, onSuccess));
            } catch (MarketPricingService.MarketDepletedException e) {
                String formatted = DurationFormatter.format(e.getRemainingMillis(), player);
                String message = e.isSelfDepleted()
                        ? QuietMarketMessages.text(player, "quietmarket.market.item_depleted", QuietMarketMessages.of("time", formatted))
                        : QuietMarketMessages.text(player, "quietmarket.market.category_locked", QuietMarketMessages.of("time", formatted));
                Bukkit.getScheduler().runTask(plugin, () -> returnItems(player, deposited, message));
            } catch (SQLException e) {
                plugin.getLogger().severe("Market sell transaction failed for player=" + player.getUniqueId()
                        + " item=" + item.material() + " quantity=" + quantity + ": " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                        returnItems(player, deposited, QuietMarketMessages.text(player, "quietmarket.market.sell_failed", QuietMarketMessages.no())));
            }
        });
    }

    private void finishSell(Player player, MarketConfig.MarketItem item, List<ItemStack> deposited,
            MarketPricingService.SellResult result, Runnable onSuccess) {
        // The payout is paid on the main thread. If the deposit fails, the sale is rolled back
        // async and the items are returned, so the player keeps them.
        boolean depositOk = plugin.getEconomyService().deposit(player, result.payout());
        if (!depositOk) {
            plugin.getLogger().severe("Market sell deposit failed for player=" + player.getUniqueId()
                    + " item=" + item.material() + " payout=" + result.payout());
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    pricingService.rollbackAfterDepositFailure(item, result));
            returnItems(player, deposited, QuietMarketMessages.text(player, "quietmarket.market.deposit_failed", QuietMarketMessages.no()));
            return;
        }

        player.sendMessage(QuietMarketMessages.text(player, "quietmarket.market.sell_success",
                QuietMarketMessages.of("amount", plugin.getEconomyService().format(result.payout()))));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
        // Runs only after a successful payout.
        onSuccess.run();
    }

    /**
     * Messages are sent only to online players; an offline player's items all go to the
     * pending-pickup store.
     */
    private void returnItems(Player player, List<ItemStack> stacks, String failureMessage) {
        boolean offline = !player.isOnline();
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType().isAir()) continue;
            returnItemStack(player, stack, offline);
        }
        if (!offline) {
            player.sendMessage(failureMessage);
        }
    }

    private void returnItemStack(Player player, ItemStack stack, boolean offline) {
        // canFit is checked only for online players, before addItem, so a stack that does not fit
        // whole is stored intact instead of being split.
        boolean full = !offline && !InventoryFit.canFit(player.getInventory(), stack);
        if (offline || full) {
            insertPendingPickupSync(player.getUniqueId(), stack.serializeAsBytes(), "market-sell-fail");
            return;
        }
        // Any part addItem still could not place is stored as well.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        for (ItemStack over : leftover.values()) {
            insertPendingPickupSync(player.getUniqueId(), over.serializeAsBytes(), "market-sell-fail");
        }
    }

    /**
     * A blocking database insert called from main-thread paths; if it fails, only the log line
     * records the item.
     */
    private void insertPendingPickupSync(UUID playerUuid, byte[] itemBytes, String reason) {
        try {
            pendingPickupRepository.insert(playerUuid, itemBytes, reason);
        } catch (SQLException e) {
            plugin.getLogger().severe("CRITICAL: market pending pickup insert failed - item LOST. player=" + playerUuid
                    + " reason=" + reason + ": " + e.getMessage());
        }
    }
}
