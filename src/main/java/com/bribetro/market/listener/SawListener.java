/*
 * A log broken with a saw item takes down the whole connected group of logs of the same type, and
 * the leaves around the logs that fell are then cleared over several ticks. The break handler
 * checks the tool, the block, expiry and game mode, then searches the connected logs breadth
 * first. It breaks each through a fired break event that other listeners can cancel, wearing the
 * saw by one point per log. The expanding set marks players whose synthetic break events are in
 * progress, so those events do not start a new chain. Leaves are gathered by a second search and
 * removed by a repeating task. On join the player's items are passed to the saw service's sweep.
 */
package com.bribetro.market.listener;

import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.item.SawService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class SawListener implements Listener {
    /**
     * Caps the visited set, origin included. MAX_LEAVES caps the leaf search and LEAVES_PER_TICK
     * sets how many leaves each task run removes.
     */
    private static final int MAX_LOGS = 256;
    private static final int MAX_LEAVES = 512;
    private static final int LEAVES_PER_TICK = 8;

    private final JavaPlugin plugin;
    private final SawService sawService;
    /**
     * Touched only from event handlers on the main thread; an entry lives only while one chain is
     * being broken.
     */
    private final Set<UUID> expanding = new HashSet<>();

    public SawListener(JavaPlugin plugin, SawService sawService) {
        this.plugin = plugin;
        this.sawService = sawService;
    }

    /**
     * HIGHEST runs after lower priorities could cancel, and ignoreCancelled skips a break that was
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Stops re-entry from the probe events that breakNeighbor fires for this same player.
        if (expanding.contains(player.getUniqueId())) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!sawService.isSaw(tool)) return;

        Block origin = event.getBlock();
        if (!Tag.LOGS.isTagged(origin.getType())) return;

        long now = System.currentTimeMillis();
        // An expired saw is removed from the hand, and the event is not cancelled, so the origin
        // still breaks as a single block.
        if (sawService.isExpired(tool, now)) {
            player.getInventory().setItemInMainHand(null);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.saw.expired", QuietMarketMessages.no()));
            return;
        }

        // The creative check comes after the expiry check, so an expired saw is still removed in
        // creative, but no chain is broken.
        if (player.getGameMode() == GameMode.CREATIVE) return;

        Material logType = origin.getType();

        expanding.add(player.getUniqueId());
        Set<Block> loggedBlocks;
        try {
            Set<Block> visited = new HashSet<>();
            visited.add(origin);
            Deque<Block> queue = new ArrayDeque<>();
            queue.add(origin);

            // Breadth-first search over all 26 neighbours, diagonals included, matching only the
            // origin's exact material, so oak never spreads into birch. It stops once MAX_LOGS
            // blocks are visited.
            while (!queue.isEmpty() && visited.size() < MAX_LOGS) {
                Block current = queue.poll();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) continue;
                            // Checked per neighbour as well, so one block's neighbours cannot push
                            // the set past MAX_LOGS.
                            if (visited.size() >= MAX_LOGS) break;
                            Block neighbor = current.getRelative(dx, dy, dz);
                            if (visited.contains(neighbor)) continue;
                            if (neighbor.getType() != logType) continue;
                            visited.add(neighbor);
                            queue.add(neighbor);
                        }
                    }
                }
            }

            // Only the origin and the logs actually broken, so leaves around a log that a veto or
            // a broken saw left standing stay.
            loggedBlocks = new HashSet<>(List.of(origin));

            // Visits blocks in HashSet order, not by distance, so if the saw runs out partway the
            // logs broken are not necessarily the nearest.
            for (Block block : visited) {
                if (block.equals(origin)) continue;
                // A cancelled probe skips only that log; the loop goes on with the rest.
                if (!breakNeighbor(player, block)) continue;
                loggedBlocks.add(block);
                // One point of wear for each extra log; the origin is not charged here.
                player.damageItemStack(EquipmentSlot.HAND, 1);
                // Stops once the item in hand is no longer a saw, for example after this damage
                // broke it.
                if (!sawService.isSaw(player.getInventory().getItemInMainHand())) {
                    break;
                }
            }
        } finally {
            // In finally so the guard is cleared even if breaking throws.
            expanding.remove(player.getUniqueId());
        }

        origin.getWorld().playSound(origin.getLocation(), Sound.BLOCK_WOOD_BREAK, 1f, 1f);

        // Runs after the guard is cleared, and includes the origin, which the event itself
        // removes.
        collapseLeaves(loggedBlocks);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        sawService.sweep(event.getPlayer());
    }

    private boolean breakNeighbor(Player player, Block block) {
        // Fired so that other listeners can cancel the break of this block; this listener sees it
        // too but returns early because of the expanding guard.
        BlockBreakEvent probe = new BlockBreakEvent(block, player);
        player.getServer().getPluginManager().callEvent(probe);
        if (probe.isCancelled()) return false;
        // Breaks with the held saw, so the drops are those for that tool.
        block.breakNaturally(player.getInventory().getItemInMainHand());
        return true;
    }

    private void collapseLeaves(Set<Block> loggedBlocks) {
        Set<Block> leaves = new HashSet<>();
        Deque<Block> queue = new ArrayDeque<>();

        // Seeds with leaves in the 3x3x3 cube around each broken log; this seeding is not capped,
        // only the expansion below.
        for (Block log : loggedBlocks) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Block neighbor = log.getRelative(dx, dy, dz);
                        if (!Tag.LEAVES.isTagged(neighbor.getType())) continue;
                        if (leaves.add(neighbor)) {
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        // Grows through touching leaves until the queue empties or MAX_LEAVES is reached.
        while (!queue.isEmpty() && leaves.size() < MAX_LEAVES) {
            Block current = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (leaves.size() >= MAX_LEAVES) break;
                        Block neighbor = current.getRelative(dx, dy, dz);
                        if (!Tag.LEAVES.isTagged(neighbor.getType())) continue;
                        if (leaves.add(neighbor)) {
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        if (leaves.isEmpty()) return;

        // A list copy the repeating task drains, always from its front.
        List<Block> ordered = new ArrayList<>(leaves);
        // Break a few leaves per tick until none are left
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            Iterator<Block> batch = ordered.iterator();
            int popped = 0;

            while (batch.hasNext() && popped < LEAVES_PER_TICK) {
                Block leaf = batch.next();
                batch.remove();

                // Checked again because the block may have changed since it was collected.
                if (Tag.LEAVES.isTagged(leaf.getType())) {
                    leaf.breakNaturally();
                }
                popped++;
            }

            if (ordered.isEmpty()) {
                task.cancel();
            }
        }, 0L, 1L);
    }
}
