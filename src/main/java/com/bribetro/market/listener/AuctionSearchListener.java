package com.bribetro.market.listener;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * KO: 경매 GUI 검색 시 모루 입력 유도 리스너
 * EN: Anvil-based search-trigger listener for auction GUI
 */
public class AuctionSearchListener implements Listener {

    private static final int ANVIL_INPUT_SLOT = 0;
    private static final int ANVIL_RESULT_SLOT = 2;

    private final QuietMarket plugin;
    /**
     * A session entry marks the player as searching in the anvil, and every handler returns early
     * without one. The entry is removed by a result-slot click or by closing the anvil.
     */
    private final Map<UUID, SearchSession> sessions = new ConcurrentHashMap<>();

    private record SearchSession(int page, boolean mineOnly) {}

    public AuctionSearchListener(QuietMarket plugin) {
        this.plugin = plugin;
    }

    /**
     * KO: 모루를 열어 검색어 입력을 유도한다.
     * EN: Opens anvil to prompt for search term input.
     */
    public void openFor(Player player, int page, boolean mineOnly, String currentTerm) {
        // No view means no anvil was opened, so no session is recorded.
        InventoryView view = player.openAnvil(null, true);
        if (view == null) {
            return;
        }

        // KO: 현재 검색어가 있으면 그것을, 없으면 안내 문구를 입력 아이템 이름으로 쓴다.
        // EN: Use the current search term if present, otherwise a prompt text, as the input item's name.
        String placeholder = (currentTerm != null && !currentTerm.isBlank())
                ? currentTerm
                : QuietMarketMessages.text(player, "quietmarket.auction.search_prompt", QuietMarketMessages.no());
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(placeholder);
        item.setItemMeta(meta);
        view.getTopInventory().setItem(ANVIL_INPUT_SLOT, item);

        // The session is registered only after the anvil is open and the input paper is placed.
        sessions.put(player.getUniqueId(), new SearchSession(page, mineOnly));
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        HumanEntity viewer = event.getView().getPlayer();
        if (!sessions.containsKey(viewer.getUniqueId())) {
            return;
        }

        // A zero repair cost lets the result be taken without spending experience levels.
        event.getInventory().setRepairCost(0);

        ItemStack original = event.getInventory().getItem(ANVIL_INPUT_SLOT);
        String renameText = event.getInventory().getRenameText();

        ItemStack result = new ItemStack(Material.PAPER);
        ItemMeta meta = result.getItemMeta();
        // An empty rename text falls back to the input paper's name, which is the current term or
        // the prompt text.
        meta.setDisplayName((renameText != null && !renameText.isEmpty()) ? renameText
                : (original != null && original.getItemMeta() != null ? original.getItemMeta().getDisplayName() : ""));
        result.setItemMeta(meta);
        event.setResult(result);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        HumanEntity viewer = event.getWhoClicked();
        if (!sessions.containsKey(viewer.getUniqueId())) {
            return;
        }

        // KO: 어떤 슬롯이든, 어떤 액션(Shift/Hotbar/Drag/Number 등)이든 기본적으로 전부 잠근다.
        // EN: Lock every slot and every action by default.
        event.setCancelled(true);

        if (event.getRawSlot() != ANVIL_RESULT_SLOT) {
            return;
        }

        // KO: 결과 슬롯 클릭만 통과시켜 검색을 1회 트리거한다.
        // EN: Only the result-slot click is allowed through to trigger a single search.
        SearchSession session = sessions.remove(viewer.getUniqueId());
        AnvilInventory anvilInv = (AnvilInventory) event.getInventory();
        String searchTerm = anvilInv.getRenameText();

        // Clearing the anvil first keeps the placeholder paper from being returned to the player
        // on close.
        event.getInventory().clear();
        viewer.closeInventory();

        // The GUI reopens on the next tick, not inside the click handler. A blank term is passed
        // as null.
        Bukkit.getScheduler().runTask(plugin, () ->
                plugin.getAuctionGui().open((Player) viewer, session.page(), session.mineOnly(),
                        (searchTerm != null && !searchTerm.isBlank()) ? searchTerm : null)
        );
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // KO: 검색 세션 중에는 모든 드래그를 차단(입력 슬롯 분배 금지)
        // EN: Block all drags during search session (no input-slot distribution allowed)
        if (sessions.containsKey(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (sessions.remove(event.getPlayer().getUniqueId()) == null) {
            return;
        }
        // Slots 0, 1 and 2 are cleared so none of the session's paper is handed back to the
        // player.
        event.getInventory().clear(ANVIL_INPUT_SLOT);
        event.getInventory().clear(1);
        event.getInventory().clear(ANVIL_RESULT_SLOT);
    }
}
