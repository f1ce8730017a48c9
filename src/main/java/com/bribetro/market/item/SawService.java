/*
 * Sells and enforces a time-limited axe, following the same steps as the pickaxe service but with
 * its own keys, config and messages. The shop icon carries the price and the full duration. The
 * item that is handed out instead carries a marker byte and the creation time in its persistent
 * data. isSaw requires both a netherite axe and that marker. isExpired compares the stored time
 * with the expiry read from ShopConfig on each call. sweep and sweepAll remove expired saws and
 * refresh the countdown lore on the rest.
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

public class SawService {

    private final JavaPlugin plugin;
    private final ShopConfig shopConfig;
    /**
     * The key names "saw" and "saw_acquired_at" are what isSaw and isExpired look for; stacks
     * stamped under other names are not treated as saws.
     */
    private final NamespacedKey markerKey;
    private final NamespacedKey acquiredAtKey;

    public SawService(JavaPlugin plugin, ShopConfig shopConfig) {
        this.plugin = plugin;
        this.shopConfig = shopConfig;
        this.markerKey = new NamespacedKey(plugin, "saw");
        this.acquiredAtKey = new NamespacedKey(plugin, "saw_acquired_at");
    }

    public ItemStack createDisplayItem(ShopConfig.SawConfig config, Player player) {
        ItemStack item = baseItem();
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.saw.name", QuietMarketMessages.no()));
        // expiryDays is widened to long before multiplying. For example, 25 days gives 2,160,000,000
        // ms, which would overflow an int.
        meta.setLore(List.of(
                "§a$" + PriceFormatter.abbreviate(config.price()),
                QuietMarketMessages.text(player, "quietmarket.saw.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(
                                config.expiryDays() * 86_400_000L, player)))
        ));
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createSaw(ShopConfig.SawConfig config, Player player) {
        // Reusing the display item keeps the name, material and enchantment consistent; only the
        // lore is rebuilt, and the price line is dropped.
        ItemStack item = createDisplayItem(config, player);
        ItemMeta meta = item.getItemMeta();
        meta.setLore(List.of(
                QuietMarketMessages.text(player, "quietmarket.saw.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(
                                config.expiryDays() * 86_400_000L, player)))
        ));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        // The creation time anchors the countdown; the code in this class never rewrites it after
        // this point.
        pdc.set(acquiredAtKey, PersistentDataType.LONG, System.currentTimeMillis());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack baseItem() {
        ItemStack item = new ItemStack(Material.NETHERITE_AXE);
        // Unbreaking 3 is applied through addUnsafeEnchantment, which skips Bukkit's applicability
        // check.
        item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        return item;
    }

    public boolean isSaw(ItemStack stack) {
        // The cheap checks come first, so the persistent data is only read from a netherite axe
        // that has meta.
        if (stack == null || stack.getType() != Material.NETHERITE_AXE || !stack.hasItemMeta()) return false;
        return stack.getItemMeta().getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    public boolean isExpired(ItemStack stack, long now) {
        if (!isSaw(stack)) return false;
        ShopConfig.SawConfig config = shopConfig.getSaw();
        // A missing saw config makes every saw count as unexpired, so sweep only refreshes lore
        // and removes nothing.
        if (config == null) return false;
        Long acquiredAt = stack.getItemMeta().getPersistentDataContainer()
                .get(acquiredAtKey, PersistentDataType.LONG);
        // A marked saw with no stored time counts as expired and is removed by the next sweep.
        if (acquiredAt == null) return true;
        // Expiry is reached exactly at the limit. With expiryDays 1, a saw stamped at t expires
        // when now equals t + 86,400,000.
        return now - acquiredAt >= config.expiryDays() * 86_400_000L;
    }

    public void sweep(Player player) {
        // A single clock reading is shared by every slot in this pass.
        long now = System.currentTimeMillis();
        ItemStack[] contents = player.getInventory().getContents();
        boolean removed = false;
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            // Empty slots and other items fall through both branches, because isExpired and isSaw
            // are false for them.
            if (isExpired(stack, now)) {
                player.getInventory().setItem(i, null);
                removed = true;
            } else if (isSaw(stack)) {
                refreshRemainingLore(stack, now, player);
                // The refreshed stack is put back into slot i so that the inventory shows the new
                // lore.
                player.getInventory().setItem(i, stack);
            }
        }
        // The expiry message is sent at most once per sweep.
        if (removed) {
            player.sendMessage(QuietMarketMessages.text(player, "quietmarket.saw.expired", QuietMarketMessages.no()));
        }
    }

    public void sweepAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            sweep(player);
        }
    }

    private void refreshRemainingLore(ItemStack stack, long now, Player player) {
        ShopConfig.SawConfig config = shopConfig.getSaw();
        ItemMeta meta = stack.getItemMeta();
        Long acquiredAt = meta.getPersistentDataContainer().get(acquiredAtKey, PersistentDataType.LONG);
        if (config == null || acquiredAt == null) return;
        // Negative values clamp to 0. With acquiredAt 500, a one-day expiry and now 86,401,000:
        // 500 + 86,400,000 - 86,401,000 = -500, so 0 is shown.
        long remaining = Math.max(0, acquiredAt + config.expiryDays() * 86_400_000L - now);
        meta.setDisplayName(QuietMarketMessages.text(player, "quietmarket.saw.name", QuietMarketMessages.no()));
        meta.setLore(List.of(
                QuietMarketMessages.text(player, "quietmarket.saw.lore_effect", QuietMarketMessages.no()),
                QuietMarketMessages.text(player, "quietmarket.item.expires_in",
                        QuietMarketMessages.of("time", DurationFormatter.format(remaining, player)))
        ));
        stack.setItemMeta(meta);
    }
}
