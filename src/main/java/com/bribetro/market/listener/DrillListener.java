package com.bribetro.market.listener;

import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.item.DrillService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/**
 * KO: 드릴 채굴 연쇄 리스너
 * EN: Listener for drill block-breaking chain mechanic
 */
public class DrillListener implements Listener {

    /** KO: 정면 판정 최대 거리 / EN: Targeting ray max distance */
    private static final double REACH = 6.0D;
    /** KO: 상/하단으로 판정할 pitch 임계값 / EN: Pitch threshold to treat target as vertical */
    private static final float VERTICAL_PITCH_THRESHOLD = 60.0F;

    private final DrillService drillService;
    /**
     * KO: 연쇄 파괴로 발생한 블록 이벤트가 재진입하지 않도록 막는 플래그
     * EN: Re-entry guard so chain-broken blocks do not re-trigger expansion
     */
    private final Set<UUID> expanding = new HashSet<>();

    public DrillListener(DrillService drillService) {
        this.drillService = drillService;
    }

    /**
     * HIGHEST with ignoreCancelled means the chain only runs if no earlier handler cancelled the
     * origin break.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // breakNeighbor fires synthetic BlockBreakEvents that come back into this handler. This
        // guard stops them from expanding again.
        if (expanding.contains(player.getUniqueId())) {
            return;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!drillService.isDrill(tool)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The origin block still breaks. Only the chain is skipped, and the drill is removed.
        if (drillService.isExpired(tool, now)) {
            // KO: 만료 시 파괴되고 안내 / EN: Break the expired drill and notify the player
            player.getInventory().setItemInMainHand(null);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0F, 1.0F);
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.drill.expired", QuietMarketMessages.no()));
            return;
        }

        // In creative mode the origin breaks but no chain runs.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Block origin = event.getBlock();
        boolean vertical = isVerticalFace(player, origin);
        boolean alongX = isFacingXAxis(player);

        // The finally block clears the guard even if a neighbor break throws. Otherwise the player
        // would never chain again.
        expanding.add(player.getUniqueId());
        try {
            outer:
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        // KO: 정면이 상/하면 바라보는 축에 따라 dz==0 또는 dx==0 평면만, 그 외에는 3x3x3 전체를 채굴
                        // EN: Vertical face -> only the dz==0 or dx==0 plane depending on facing axis; otherwise the full 3x3x3
                        boolean insidePlane = !vertical || (alongX ? dz == 0 : dx == 0);
                        if (!insidePlane) continue;

                        Block neighbor = origin.getRelative(dx, dy, dz);
                        if (breakNeighbor(player, neighbor)) {
                            // KO: 드릴 내구도 1 소모 / EN: Consume one unit of drill durability per chain block
                            player.damageItemStack(EquipmentSlot.HAND, 1);
                            // Damage can break or replace the held item. The chain stops as soon
                            // as the main hand no longer holds a drill.
                            if (!drillService.isDrill(player.getInventory().getItemInMainHand())) {
                                break outer;
                            }
                        }
                    }
                }
            }
        } finally {
            expanding.remove(player.getUniqueId());
        }

        // The sound plays even if no neighbor was broken.
        origin.getWorld().playSound(origin.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_BREAK, 1.0F, 1.0F);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        drillService.sweep(event.getPlayer());
    }

    /**
     * KO: 플레이어 정면이 상/하 면인지 판정한다.
     * EN: Determines whether the player is facing the top or bottom face of a block.
     */
    private boolean isVerticalFace(Player player, Block origin) {
        RayTraceResult hit = player.rayTraceBlocks(REACH);
        // The face is trusted only when the ray hits the origin block itself. Otherwise the pitch
        // check decides.
        BlockFace face = (hit != null && origin.equals(hit.getHitBlock()))
                ? hit.getHitBlockFace() : null;
        if (face != null) {
            return face == BlockFace.UP || face == BlockFace.DOWN;
        }
        // KO: fallback — pitch 절댓값이 임계 초과면 수직 정면으로 간주
        return Math.abs(player.getLocation().getPitch()) > VERTICAL_PITCH_THRESHOLD;
    }

    /**
     * KO: 플레이어의 yaw로부터 더 가까운 정수 축(X/Z)을 판정한다.
     *     Minecraft yaw: 0=South(+Z), 90=West(-X), 180=North(-Z), 270=East(+X)
     * EN: Picks the dominant horizontal cardinal axis from the player's yaw.
     *     Minecraft yaw: 0=South(+Z), 90=West(-X), 180=North(-Z), 270=East(+X)
     */
    private boolean isFacingXAxis(Player player) {
        float yaw = player.getLocation().getYaw();
        double rad = Math.toRadians(yaw);
        // KO: forward 단위 벡터 — Minecraft yaw 좌표계 / EN: Unit forward vector using Minecraft yaw convention
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        // Example: a yaw of 90 gives fx=-1 and fz≈0, so the X axis. At a yaw of 45 both are equal
        // and >= picks X.
        return Math.abs(fx) >= Math.abs(fz);
    }

    /**
     * KO: 이웃 블록 하나를 파괴한다. 블록이 파괴 가능해야 하며(비공기/비파괴불가),
     *     컨테이너 계열·스포너는 연쇄 대상에서 제외한다.
     * EN: Breaks a single neighbor if breakable; skips containers and spawners.
     *     Fires a {@link BlockBreakEvent} first and skips the block if it is cancelled.
     */
    private boolean breakNeighbor(Player player, Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        float hardness = type.getHardness();
        // Negative hardness marks unbreakable blocks such as bedrock.
        if (hardness < 0.0F) return false;

        if (type == Material.SPAWNER) return false;
        BlockState state = block.getState();
        if (state instanceof Container) return false;

        // The synthetic event lets other listeners, such as protection checks, veto each neighbor
        // on its own.
        BlockBreakEvent breakEvent = new BlockBreakEvent(block, player);
        player.getServer().getPluginManager().callEvent(breakEvent);
        if (breakEvent.isCancelled()) {
            return false;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        // Breaking with the held tool makes the drops follow that tool.
        block.breakNaturally(tool);
        return true;
    }
}
