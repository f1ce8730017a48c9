// Stand-in for Paper's inventories (org.bukkit.inventory.Inventory and its player and anvil kinds): slots of item stacks.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;

    public StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.slots = new ItemStack[size]; this.type = type; this.holder = holder; this.title = title;
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return slots.length; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    /** The live stack, or null. */
    @Override public ItemStack getItem(int index) { return slots[index]; }

    /** Stores a copy; air or an empty stack clears the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < items.length; k++) {
            ItemStack item = items[k];
            // Null items are skipped here; Paper's addItem rejects a null argument with
            // IllegalArgumentException.
            if (item == null || item.getType().isAir()) continue;
            int rest = item.getAmount(), max = item.getMaxStackSize();
            for (int i = 0; i < slots.length && rest > 0; i++) {
                ItemStack s = slots[i];
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int move = Math.min(rest, max - s.getAmount());
                s.setAmount(s.getAmount() + move);
                rest -= move;
            }
            for (int i = 0; i < slots.length && rest > 0; i++) {
                if (slots[i] != null) continue;
                slots[i] = item.clone();
                slots[i].setAmount(Math.min(rest, max));
                rest -= slots[i].getAmount();
            }
            if (rest > 0) {
                ItemStack l = item.clone();
                l.setAmount(rest);
                left.put(k, l);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }
    @Override public ItemStack[] getStorageContents() { return getContents(); }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items: " + items.length + " > " + slots.length);
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public void clear(int index) { slots[index] = null; }

    /** A player's 36 storage slots; the held slot is one of the first nine. */
    public static final class OfPlayer extends StandInInventory implements PlayerInventory {
        private int held;

        /**
         * Only the 36 storage slots exist here; Paper's player inventory also holds armour and
         * off-hand slots, so its getSize is 41 and getContents is longer than getStorageContents.
         */
        public OfPlayer(HumanEntity owner) { super(InventoryType.PLAYER, 36, owner, "Inventory"); }

        @Override public ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(Material.AIR) : slots[held]; }
        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }

        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }

    /** Input, second input and result slots, with the text typed to rename. */
    public static final class Anvil extends StandInInventory implements AnvilInventory {
        private String renameText;
        private int repairCost;

        /**
         * The result slot is never computed here from the two inputs, unlike an anvil in the game.
         */
        public Anvil() { super(InventoryType.ANVIL, 3, null, "Repair & Name"); }

        @Override public String getRenameText() { return renameText; }
        public void setRenameText(String text) { renameText = text; }
        @Override public int getRepairCost() { return repairCost; }
        @Override public void setRepairCost(int levels) { repairCost = levels; }
    }
}
