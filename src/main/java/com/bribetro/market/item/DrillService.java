/*
 * Sells and enforces a time-limited pickaxe. createDisplayItem builds the shop icon with the
 * price, the effect line and the full duration. createDrill reuses that icon, drops the price line
 * and stamps two persistent-data entries: a marker byte and the creation time in epoch
 * milliseconds. isDrill recognizes a stack only by its material plus that marker, and isExpired
 * measures the stamped time against the expiry read from ShopConfig on each call. sweep, or
 * sweepAll for every online player, deletes expired drills and rewrites the remaining-time lore on
 * the others.
 */
package com.bribetro.market.item;

import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.ShopConfig;
import com.bribetro.market.util.DurationFormatter;
import com.bribetro.market.util.PriceFormatter;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class DrillService {

    private final JavaPlugin plugin;
    private final ShopConfig shopConfig;
    /**
     * Both keys are namespaced by the plugin, so a stack is only recognized and dated if it was
     * stamped with these exact key names.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey acquiredAtKey;

    public DrillService(JavaPlugin plugin, ShopConfig shopConfig) {
        this.plugin = plugin;
        this.shopConfig = shopConfig;
        this.markerKey = new NamespacedKey(plugin, "drill");
        this.acquiredAtKey = new NamespacedKey(plugin, "drill_acquired_at");
    }

    public ItemStack createDisplayItem(ShopConfig.DrillConfig config, Player player) {
        ItemStack item = baseItem();
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.drill.name", QuietMarketMessages.no()));
        // The full duration shown is expiryDays in milliseconds; for 7 days that is 7 * 86,400,000
        // = 604,800,000 ms.
        meta.setLore(List.of(
                "§a$" + PriceFormatter.abbreviate(config.price()),
                QuietMarketMessages.text(player, "quietmarket.drill.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(
                                config.expiryDays() * 86_400_000L, player)))
        ));
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createDrill(ShopConfig.DrillConfig config, Player player) {
        // Starting from the display item keeps the name, material and enchantment identical to the
        // shop icon; only the lore is replaced, and the new lore leaves out the price line.
        ItemStack item = createDisplayItem(config, player);
        ItemMeta meta = item.getItemMeta();
        meta.setLore(List.of(
                QuietMarketMessages.text(player, "quietmarket.drill.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(
                                config.expiryDays() * 86_400_000L, player)))
        ));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        // This timestamp starts the expiry clock. isExpired and refreshRemainingLore both measure
        // from it, and nothing later in this class changes it.
        pdc.set(acquiredAtKey, PersistentDataType.LONG, System.currentTimeMillis());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack baseItem() {
        ItemStack item = new ItemStack(Material.NETHERITE_PICKAXE);
        // addUnsafeEnchantment sets the level without Bukkit's usual check that the enchantment
        // fits the item.
        item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        return item;
    }

    public boolean isDrill(ItemStack stack) {
        // The null, type and meta checks run first, so getItemMeta is only read on a netherite
        // pickaxe that has meta.
        if (stack == null || stack.getType() != Material.NETHERITE_PICKAXE || !stack.hasItemMeta()) return false;
        return stack.getItemMeta().getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    public boolean isExpired(ItemStack stack, long now) {
        if (!isDrill(stack)) return false;
        ShopConfig.DrillConfig config = shopConfig.getDrill();
        // With no drill configuration, nothing counts as expired, so sweep keeps every drill.
        if (config == null) return false;
        Long acquiredAt = stack.getItemMeta().getPersistentDataContainer()
                .get(acquiredAtKey, PersistentDataType.LONG);
        // A marked drill that has no creation time is treated as expired, and the next sweep
        // removes it.
        if (acquiredAt == null) return true;
        // The limit is inclusive. With expiryDays 3 (259,200,000 ms), an item stamped at t expires
        // once now reaches t + 259,200,000.
        return now - acquiredAt >= config.expiryDays() * 86_400_000L;
    }

    public void sweep(Player player) {
        // One timestamp for the whole pass, so every slot is judged against the same instant.
        long now = System.currentTimeMillis();
        ItemStack[] contents = player.getInventory().getContents();
        boolean removed = false;
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            // isExpired already returns false for empty slots and non-drills, so the else branch
            // is what picks out live drills.
            if (isExpired(stack, now)) {
                player.getInventory().setItem(i, null);
                removed = true;
            } else if (isDrill(stack)) {
                refreshRemainingLore(stack, now, player);
                // The stack is written back into slot i so that the inventory shows the updated
                // lore.
                player.getInventory().setItem(i, stack);
            }
        }
        // Only one message is sent per sweep, however many drills were removed.
        if (removed) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.drill.expired", QuietMarketMessages.no()));
        }
    }

    public void sweepAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            sweep(player);
        }
    }

    /** Yalnızca isim ve lore'daki kalan süreyi günceller; acquiredAt key'e dokunmaz. */
    private void refreshRemainingLore(ItemStack stack, long now, Player player) {
        ShopConfig.DrillConfig config = shopConfig.getDrill();
        ItemMeta meta = stack.getItemMeta();
        Long acquiredAt = meta.getPersistentDataContainer().get(acquiredAtKey, PersistentDataType.LONG);
        if (config == null || acquiredAt == null) return;
        // The result is clamped at zero. With acquiredAt 1,000, a one-day expiry and now
        // 90,000,000: 1,000 + 86,400,000 - 90,000,000 = -3,599,000, so 0 is shown.
        long remaining = Math.max(0, acquiredAt + config.expiryDays() * 86_400_000L - now);
        meta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.drill.name", QuietMarketMessages.no()));
        meta.setLore(List.of(
                QuietMarketMessages.text(player, "quietmarket.drill.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(remaining, player)))
        ));
        stack.setItemMeta(meta);
    }
}
