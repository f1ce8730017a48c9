// Stand-in for Paper's org.bukkit.World and its blocks: block types at whole-number positions, dropped stacks, ray traces.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/**
 * Keeps block types in a map keyed by whole-number position, where air means no entry. Each
 * position gets a chest inventory on its first getState and loses it when the block stops being a
 * chest.
 */
public class StandInWorld implements World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, Inventory> chests = new HashMap<>();
    private final List<ItemStack> drops = new ArrayList<>();

    public StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(new Pos(x, y, z)); }
    @Override public void dropItem(Location location, ItemStack item) { drops.add(item.clone()); }
    /**
     * Does nothing here; Paper plays the sound to nearby players.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /** Every stack dropped so far (live list). */
    public List<ItemStack> getDrops() { return drops; }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        if (type.isAir()) blocks.remove(p); else blocks.put(p, type);
        if (type != Material.CHEST) chests.remove(p);
    }

    /** Walks from the eye along yaw/pitch (yaw 0 = +Z, 90 = -X; pitch 90 = down) to the first non-air block. */
    public RayTraceResult rayTrace(double x, double y, double z, float yaw, float pitch, double maxDistance) {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad), dy = -Math.sin(pitchRad), dz = Math.cos(yawRad) * Math.cos(pitchRad);
        int px = (int) Math.floor(x), py = (int) Math.floor(y), pz = (int) Math.floor(z);
        for (double t = 0; t <= maxDistance; t += 0.01) {
            int bx = (int) Math.floor(x + dx * t), by = (int) Math.floor(y + dy * t), bz = (int) Math.floor(z + dz * t);
            if (bx == px && by == py && bz == pz) continue;
            if (!getType(bx, by, bz).isAir()) {
                BlockFace face = by != py ? (by < py ? BlockFace.UP : BlockFace.DOWN)
                    : bx != px ? (bx < px ? BlockFace.EAST : BlockFace.WEST)
                    : bz < pz ? BlockFace.SOUTH : BlockFace.NORTH;
                return new RayTraceResult(getBlockAt(bx, by, bz), face);
            }
            px = bx; py = by; pz = bz;
        }
        return null;
    }

    private final class StandInBlock implements Block {
        private final Pos pos;

        StandInBlock(Pos pos) { this.pos = pos; }

        @Override public World getWorld() { return StandInWorld.this; }
        @Override public Location getLocation() { return new Location(StandInWorld.this, pos.x, pos.y, pos.z); }
        @Override public Material getType() { return type(); }
        private Material type() { return blocks.getOrDefault(pos, Material.AIR); }
        @Override public void setType(Material type) { StandInWorld.this.setType(pos.x, pos.y, pos.z, type); }
        @Override public Block getRelative(int dx, int dy, int dz) { return getBlockAt(pos.x + dx, pos.y + dy, pos.z + dz); }
        @Override public boolean breakNaturally() { return breakNaturally(null); }

        /** Turns the block to air and drops one of it (nothing for unbreakable blocks). */
        @Override
        public boolean breakNaturally(ItemStack tool) {
            Material m = type();
            if (m.isAir()) return false;
            setType(Material.AIR);
            // Always drops one item of the block's own type and ignores the tool, while Paper
            // drops what the block gives for that tool; stone, for one, breaks into cobblestone.
            if (m.getHardness() >= 0) drops.add(new ItemStack(m));
            return true;
        }

        @Override
        public BlockState getState() {
            Material m = type();
            if (m != Material.CHEST) return new State(m);
            Inventory inv = chests.computeIfAbsent(pos, p -> new StandInInventory(InventoryType.CHEST, 27, null, "Chest"));
            return new ContainerState(m, inv);
        }

        @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.getWorld() == getWorld() && b.pos.equals(pos); }
        @Override public int hashCode() { return Objects.hash(name, pos); }
        @Override public String toString() { return "Block{" + name + " " + pos.x + "," + pos.y + "," + pos.z + " " + type() + "}"; }
    }

    private record State(Material getType) implements BlockState {}

    private record ContainerState(Material getType, Inventory getInventory) implements Container {}
}
