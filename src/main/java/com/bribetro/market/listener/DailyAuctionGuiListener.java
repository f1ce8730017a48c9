package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.gui.DailyAuctionGui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * KO: 일일 경매 GUI 클릭 및 채팅 입력 처리
 * EN: Handles daily auction GUI clicks and chat input for custom bid amount
 *
 * KO: [슬롯 3] 최소 증가 빠른 입찰 / [슬롯 4] 커스텀 금액 입력 (채팅 한 줄)
 * EN: [slot 3] minimum-increase quick bid / [slot 4] custom amount entry (one-line chat)
 */
public class DailyAuctionGuiListener implements Listener {

    private final QuietMarket plugin;

    /** KO: 커스텀 금액 입력 대기 중인 플레이어 / EN: Players awaiting custom bid chat input */
    private final Set<UUID> awaitingChatBid = ConcurrentHashMap.newKeySet();

    public DailyAuctionGuiListener(QuietMarket plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories held by DailyAuctionHolder are handled. Every click in them is
        // cancelled, including clicks in the player's own inventory slots.
        if (!(event.getInventory().getHolder() instanceof DailyAuctionGui.DailyAuctionHolder holder)) return;
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        if (slot == DailyAuctionGui.QUICK_BID_SLOT) {
            // KO: 입찰은 비동기로 처리하고, 끝나면 메인 스레드에서 GUI를 다시 연다.
            // EN: Place the bid asynchronously, then reopen the GUI on the main thread.
            double base = holder.getCurrentHighestAmount() != null
                    ? holder.getCurrentHighestAmount()
                    : holder.getStartPrice();
            // Example: a highest bid of 1000 with a 5% minimum increase gives a quick bid of 1000
            // * 1.05 = 1050.
            double minBid = base * (1.0 + plugin.getDailyAuctionConfig().getMinIncreasePercent() / 100.0);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // A failed bid is only logged. The GUI is reopened either way.
                    plugin.getDailyAuctionService().placeBid(player, minBid);
                } catch (SQLException e) {
                    plugin.getLogger().severe("Daily auction quick-bid failed for player="
                            + player.getUniqueId() + ": " + e.getMessage());
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) plugin.getDailyAuctionGui().open(player);
                });
            });
        } else if (slot == DailyAuctionGui.CHAT_BID_SLOT) {
            // KO: 채팅 입력 대기 등록
            awaitingChatBid.add(player.getUniqueId());
            player.closeInventory();
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.daily_auction.enter_bid_prompt", QuietMarketMessages.no()));
        }
        // KO: 그 외 슬롯은 전부 취소된 상태로 무시 / EN: All other slots are ignored (already cancelled)
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A wait left open at quit would take a chat line after the next join as a bid.
        awaitingChatBid.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // The remove both checks and ends the wait, so exactly one chat line is consumed, even an
        // invalid one.
        if (!awaitingChatBid.remove(player.getUniqueId())) return;

        // Cancelling keeps the typed amount out of public chat.
        event.setCancelled(true);
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        // KO: 금액 파싱 / EN: Parse amount
        double amount;
        try {
            amount = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            // The reply is scheduled onto the main thread because this handler runs
            // asynchronously.
            Bukkit.getScheduler().runTask(plugin, () ->
                    player.sendMessage(QuietMarketMessages.text(player, "quietmarket.daily_auction.invalid_bid_input", QuietMarketMessages.no())));
            return;
        }
        // parseDouble accepts "NaN" and "Infinity", so non-finite values are rejected here along
        // with zero and negatives.
        if (!Double.isFinite(amount) || amount <= 0) {
            Bukkit.getScheduler().runTask(plugin, () ->
                    player.sendMessage(QuietMarketMessages.text(player, "quietmarket.daily_auction.invalid_bid_input", QuietMarketMessages.no())));
            return;
        }

        // KO: async 채팅 스레드에서 서비스 호출 / EN: Call service on the async chat thread
        try {
            // No GUI is reopened after a chat bid.
            plugin.getDailyAuctionService().placeBid(player, amount);
        } catch (SQLException e) {
            plugin.getLogger().severe("Daily auction chat-bid failed for player="
                    + player.getUniqueId() + ": " + e.getMessage());
        }
    }
}
