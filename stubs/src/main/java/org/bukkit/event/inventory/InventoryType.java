// Stand-in for Paper's org.bukkit.event.inventory.InventoryType: the inventory kinds the stand-in server has.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), HOPPER(5), ANVIL(3), PLAYER(36), CRAFTING(5);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
