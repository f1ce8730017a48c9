/*
 * Checks whether items would fit into a player's storage slots by adding them to a throwaway
 * inventory that holds a copy of those contents, so the player's inventory is left as it was.
 */
package com.bribetro.market.util;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class InventoryFit {

    private InventoryFit() {
    }

    public static boolean canFit(PlayerInventory inventory, ItemStack item) {
        ItemStack[] contents = inventory.getStorageContents();
        Inventory scratch = Bukkit.createInventory(null, contents.length);
        scratch.setContents(contents.clone());
        // addItem returns the parts it could not place, so an empty result means the whole stack
        // fit.
        return scratch.addItem(item.clone()).isEmpty();
    }

    /**
     * Items go into the same scratch inventory one after another, so earlier items take space from
     * later ones; an empty list yields true.
     */
    public static boolean canFitAll(PlayerInventory inventory, List<ItemStack> items) {
        ItemStack[] contents = inventory.getStorageContents();
        Inventory scratch = Bukkit.createInventory(null, contents.length);
        scratch.setContents(contents.clone());
        for (ItemStack item : items) {
            if (!scratch.addItem(item.clone()).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
