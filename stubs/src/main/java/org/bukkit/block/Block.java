// Stand-in for Paper's org.bukkit.block.Block API: only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public interface Block {
    World getWorld();
    Location getLocation();
    Material getType();
    void setType(Material type);
    Block getRelative(int dx, int dy, int dz);
    BlockState getState();
    boolean breakNaturally();
    boolean breakNaturally(ItemStack tool);
}
