// Stand-in for Paper's org.bukkit.inventory.ItemStack: type, amount and meta, with byte (de)serialization.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta; // null while empty

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy; null only for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    public boolean hasItemMeta() { return meta != null; }

    public boolean setItemMeta(ItemMeta m) {
        if (type.isAir()) return false;
        meta = m == null || m.isEmpty() ? null : m.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment e, int level) {
        ItemMeta m = getItemMeta();
        m.addEnchant(e, level, true);
        setItemMeta(m);
    }

    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }

    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(o.meta, meta); }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.meta = meta == null ? null : meta.clone();
        return s;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", meta") + "}"; }

    /**
     * Writes a layout of its own, with each field in a fixed order that deserializeBytes reads
     * back, not Paper's versioned NBT, so these bytes round-trip only through this stub.
     */
    public byte[] serializeAsBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            ItemMeta m = meta == null ? new ItemMeta() : meta;
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(m.hasDisplayName());
            if (m.hasDisplayName()) out.writeUTF(m.getDisplayName());
            List<String> lore = m.hasLore() ? m.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
            out.writeInt(m.getEnchants().size());
            for (Map.Entry<Enchantment, Integer> e : m.getEnchants().entrySet()) { out.writeUTF(e.getKey().name()); out.writeInt(e.getValue()); }
            out.writeInt(m.getDamage());
            Map<NamespacedKey, Object> pdc = m.getPersistentDataContainer().values();
            out.writeInt(pdc.size());
            for (Map.Entry<NamespacedKey, Object> e : pdc.entrySet()) {
                out.writeUTF(e.getKey().toString());
                if (e.getValue() instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
                else if (e.getValue() instanceof Long l) { out.writeByte('L'); out.writeLong(l); }
                else { out.writeByte('S'); out.writeUTF(String.valueOf(e.getValue())); }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack s = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = new ItemMeta();
            if (in.readBoolean()) m.setDisplayName(in.readUTF());
            List<String> lore = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) lore.add(in.readUTF());
            m.setLore(lore);
            for (int n = in.readInt(); n > 0; n--) m.addEnchant(Enchantment.valueOf(in.readUTF()), in.readInt(), true);
            m.setDamage(in.readInt());
            for (int n = in.readInt(); n > 0; n--) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                byte t = in.readByte();
                m.getPersistentDataContainer().values().put(key, t == 'B' ? (Object) in.readByte() : t == 'L' ? (Object) in.readLong() : in.readUTF());
            }
            s.setItemMeta(m);
            return s;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }
}
