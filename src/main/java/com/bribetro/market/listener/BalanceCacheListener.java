package com.bribetro.market.listener;

import com.bribetro.market.scoreboard.ScoreboardManager;
import com.bribetro.market.storage.BalanceRepository;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * KO: 플레이어 입장 시 잔고를 메모리 캐시에 로드 및 퇴장 시 제거 리스너
 * EN: Listener that loads player balance into memory cache on join and removes on quit
 *
 * KO: 입장 시점의 버전을 기록해 두고, 로드 결과와 함께 저장소에 넘긴다.
 * EN: A version is captured at join and handed to the repository together with the loaded balance.
 */
public class BalanceCacheListener implements Listener {

    private final JavaPlugin plugin;
    private final BalanceRepository balances;
    private final ScoreboardManager scoreboardManager;

    public BalanceCacheListener(JavaPlugin plugin, BalanceRepository balances,
                                ScoreboardManager scoreboardManager) {
        this.plugin = plugin;
        this.balances = balances;
        this.scoreboardManager = scoreboardManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        warmCache(event.getPlayer());
    }

    /**
     * KO: 비동기로 잔고를 로드한 뒤 메인 스레드에서 캐시에 반영한다.
     * EN: Loads the balance asynchronously, then applies it to the cache on the main thread.
     */
    public void warmCache(Player player) {
        // KO: 로드 시작 전에 버전을 기록한다. EN: Snapshot the version BEFORE loading.
        long startVersion = balances.beginJoinVersion();
        // The database load runs off the main thread. Cache and scoreboard changes run back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double loaded;
            try {
                loaded = balances.loadBalanceFromDb(player.getUniqueId());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load balance for "
                        + player.getUniqueId(), e);
                // A failed load caches nothing, so balance reads go on to the database.
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // If the player quit before the load finished, nothing is written, so the removal
                // done in onQuit stays in effect.
                if (!player.isOnline()) {
                    return;
                }
                balances.completeJoin(player.getUniqueId(), loaded, startVersion);
                scoreboardManager.update(player);
            });
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A load still running for this player will find them offline and skip the cache write.
        balances.onQuit(event.getPlayer().getUniqueId());
        scoreboardManager.forget(event.getPlayer());
    }
}
