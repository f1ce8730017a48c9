// Stand-in for Paper's org.bukkit.inventory.AnvilInventory API: rename text and repair cost.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();
    int getRepairCost();
    void setRepairCost(int levels);
}
