package com.bribetro.market.config;

import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the shop slots' config (config file: {@code drill}, {@code saw}): each slot's
 * price and its expiry duration in days. A missing or invalid section disables
 * that slot rather than failing plugin load.
 */
public class ShopConfig {

    /**
     * Non-null only with price > 0 and expiryDays >= 1. SawConfig below follows the same rules.
     */
    public record DrillConfig(double price, int expiryDays) {
    }

    public record SawConfig(double price, int expiryDays) {
    }

    private final JavaPlugin plugin;

    /** Null until load() successfully parses a valid drill section - the slot stays disabled otherwise. */
    private DrillConfig drill;
    /** Null until load() successfully parses a valid saw section - the slot stays disabled otherwise. */
    private SawConfig saw;

    public ShopConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // Fills in missing keys from the bundled defaults without overwriting existing values.
        plugin.getConfig().options().copyDefaults(true);
        // Writes the merged defaults back to config.yml so the file lists every key.
        plugin.saveConfig();

        loadDrill();
        loadSaw();
    }

    private void loadDrill() {
        // Reset first so that a reload with a broken section disables a slot that was valid
        // before.
        drill = null;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("drill");
        if (section == null) {
            plugin.getLogger().log(Level.WARNING, "Missing 'drill' config section - the shop's drill slot will be disabled.");
            return;
        }

        double price = section.getDouble("price", -1);
        // The -1 defaults make a missing key fail the checks below. Only the first failing check
        // is logged.
        int expiryDays = section.getInt("expiryDays", -1);
        if (price <= 0) {
            plugin.getLogger().log(Level.WARNING, "Invalid drill price (must be > 0): " + price + " - drill slot disabled.");
            return;
        }
        if (expiryDays <= 0) {
            plugin.getLogger().log(Level.WARNING, "Invalid drill expiryDays (must be > 0): " + expiryDays + " - drill slot disabled.");
            return;
        }

        drill = new DrillConfig(price, expiryDays);
    }

    private void loadSaw() {
        // Same reset-before-parse as the drill slot.
        saw = null;
        ConfigurationSection sawSection = plugin.getConfig().getConfigurationSection("saw");
        if (sawSection == null) {
            plugin.getLogger().log(Level.WARNING, "Missing 'saw' config section - the shop's saw slot will be disabled.");
            return;
        }

        double sawPrice = sawSection.getDouble("price", -1);
        int sawExpiryDays = sawSection.getInt("expiryDays", -1);
        if (sawPrice <= 0) {
            plugin.getLogger().log(Level.WARNING, "Invalid saw price (must be > 0): " + sawPrice + " - saw slot disabled.");
            return;
        }
        if (sawExpiryDays <= 0) {
            plugin.getLogger().log(Level.WARNING, "Invalid saw expiryDays (must be > 0): " + sawExpiryDays + " - saw slot disabled.");
            return;
        }

        saw = new SawConfig(sawPrice, sawExpiryDays);
    }

    /**
     * Null means the slot is disabled, so callers must check before use.
     */
    public DrillConfig getDrill() {
        return drill;
    }

    public SawConfig getSaw() {
        return saw;
    }
}
