// Stand-in for Paper's org.bukkit.World API: only the members the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    void dropItem(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
