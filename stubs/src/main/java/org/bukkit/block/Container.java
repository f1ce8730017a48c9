// Stand-in for Paper's org.bukkit.block.Container: the state of a block that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {
    Inventory getInventory();
}
