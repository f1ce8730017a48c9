package com.bribetro.market.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the daily-auction tunables from config.yml (config file: {@code dailyAuction}):
 * a per-rarity price-start range shared by every item of that rarity, the
 * minimum-increase percentage, and the pool of auctionable materials with their
 * quantity and rarity.
 *
 * A missing, incomplete, or invalid dailyAuction section is not an error: it simply
 * disables the daily-auction feature, and the plugin still enables normally.
 *
 * This class only parses config.
 */
public class DailyAuctionConfig {

    /**
     * load() needs a valid range for every constant here, so adding a rarity without a matching
     * rarityRanges entry turns the whole feature off.
     */
    public enum Rarity { COMMON, RARE, EPIC, LEGENDARY }

    /** Price-start range shared by every item of a given rarity. */
    public record RarityRange(double min, double max) {
    }

    /**
     * Built only by loadPool. The material can become an item, the amount is 1-64, and the rarity
     * has a configured range.
     */
    public record PoolEntry(Material material, int amount, Rarity rarity) {
    }

    private final JavaPlugin plugin;

    /** minIncreasePercent <= 0 until load() validates it. */
    private double minIncreasePercent = -1;
    /** Only populated when load() fully validated the rarityRanges section. */
    private Map<Rarity, RarityRange> rarityRanges = new EnumMap<>(Rarity.class);
    /** Only populated when load() fully validated the section (pool + rarityRanges + increase all valid). */
    private List<PoolEntry> pool = new ArrayList<>();
    /** False until load() runs and validates everything; the whole feature is disabled when this is false. */
    private boolean enabled = false;

    public DailyAuctionConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Writes the bundled config.yml only when none exists, then rereads the file so edits made
        // since the last load take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        // Reset all state before reparsing so a failed load leaves the feature disabled.
        minIncreasePercent = -1;
        rarityRanges = new EnumMap<>(Rarity.class);
        pool = new ArrayList<>();
        enabled = false;

        ConfigurationSection section = plugin.getConfig().getConfigurationSection("dailyAuction");
        if (section == null) {
            plugin.getLogger().log(Level.WARNING, "Missing 'dailyAuction' config section - the daily auction feature will be disabled.");
            return;
        }

        // The -1 default makes a missing or non-numeric value fail the > 0 check below.
        double parsedIncrease = section.getDouble("minIncreasePercent", -1);
        if (parsedIncrease <= 0) {
            plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction minIncreasePercent (must be > 0): " + parsedIncrease + " - daily auction feature disabled.");
            return;
        }

        Map<Rarity, RarityRange> loadedRanges = loadRarityRanges(section.getConfigurationSection("rarityRanges"));
        // loadRarityRanges returns an empty map on any bad entry, so the size matches the rarity
        // count only when every rarity has a valid range. Keys that differ only in case map to one
        // rarity, and the later one overwrites the earlier.
        if (loadedRanges.size() != Rarity.values().length) {
            // A missing, incomplete, or invalid rarityRanges section disables
            // the daily-auction feature entirely rather than falling back to some default range.
            plugin.getLogger().log(Level.WARNING, "dailyAuction rarityRanges is missing, incomplete, or contains an invalid entry - daily auction feature disabled.");
            return;
        }

        List<PoolEntry> loaded = loadPool(section.getList("pool"), loadedRanges);
        if (loaded.isEmpty()) {
            // A missing, empty, or invalid pool disables the daily-auction feature entirely.
            plugin.getLogger().log(Level.WARNING, "dailyAuction pool is missing, empty, or contains an invalid entry - daily auction feature disabled.");
            return;
        }

        // Fields are committed only here, after every check has passed. Any earlier return leaves
        // the reset values, so the feature stays off.
        minIncreasePercent = parsedIncrease;
        rarityRanges = loadedRanges;
        pool = loaded;
        enabled = true;
    }

    private Map<Rarity, RarityRange> loadRarityRanges(ConfigurationSection section) {
        Map<Rarity, RarityRange> loaded = new EnumMap<>(Rarity.class);
        if (section == null) {
            return loaded;
        }

        for (String key : section.getKeys(false)) {
            Rarity rarity;
            try {
                // Keys are matched case-insensitively. Locale.ROOT keeps the uppercasing fixed;
                // under a Turkish default locale, "epic" would uppercase to a string no constant
                // matches.
                rarity = Rarity.valueOf(key.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().log(Level.WARNING, "Unknown dailyAuction rarity key: " + key);
                return new EnumMap<>(Rarity.class);
            }

            ConfigurationSection rangeSection = section.getConfigurationSection(key);
            if (rangeSection == null) {
                plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction rarityRanges entry (not a map): " + key);
                return new EnumMap<>(Rarity.class);
            }

            double min = rangeSection.getDouble("min", -1);
            double max = rangeSection.getDouble("max", -1);
            // min equal to max is accepted and gives a single-value range, e.g. min=100, max=100.
            if (min <= 0 || max <= 0 || max < min) {
                plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction rarityRanges entry for " + key + ": min=" + min + " max=" + max);
                return new EnumMap<>(Rarity.class);
            }

            loaded.put(rarity, new RarityRange(min, max));
        }

        return loaded;
    }

    /**
     * All or nothing: the first invalid entry returns an empty list, which load() treats as a
     * disabled feature. Entries may arrive as ConfigurationSections or as plain Maps, so both are
     * read.
     */
    private List<PoolEntry> loadPool(List<?> rawList, Map<Rarity, RarityRange> rarityRanges) {
        List<PoolEntry> loaded = new ArrayList<>();
        if (rawList == null) {
            return loaded;
        }

        for (Object raw : rawList) {
            Map<?, ?> map;
            if (raw instanceof ConfigurationSection) {
                map = ((ConfigurationSection) raw).getValues(false);
            } else if (raw instanceof Map<?, ?>) {
                map = (Map<?, ?>) raw;
            } else {
                plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction pool entry (not a map): " + raw);
                return new ArrayList<>();
            }

            try {
                // Material names must match the constant exactly, with no case folding. A missing
                // key reads as the string "null" and fails here. A decimal amount such as 5.0 also
                // fails, because parseInt rejects it.
                Material material = Material.valueOf(String.valueOf(map.get("material")));
                int amount = Integer.parseInt(String.valueOf(map.get("amount")));
                Rarity rarity = Rarity.valueOf(String.valueOf(map.get("rarity")).toUpperCase(Locale.ROOT));

                if (!material.isItem()) {
                    plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction pool entry (material cannot become an item): " + map);
                    return new ArrayList<>();
                }
                if (amount <= 0 || amount > 64) {
                    plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction pool entry (amount must be 1-64): " + map);
                    return new ArrayList<>();
                }
                if (!rarityRanges.containsKey(rarity)) {
                    plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction pool entry (rarity has no configured range): " + map);
                    return new ArrayList<>();
                }

                loaded.add(new PoolEntry(material, amount, rarity));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Invalid dailyAuction pool entry: " + map, e);
                return new ArrayList<>();
            }
        }

        return loaded;
    }

    /**
     * Returns the held list itself. It is empty while the feature is disabled.
     */
    public List<PoolEntry> getPool() {
        return pool;
    }

    public RarityRange getRarityRange(Rarity rarity) {
        return rarityRanges.get(rarity);
    }

    public double getMinIncreasePercent() {
        return minIncreasePercent;
    }

    /** False if the dailyAuction section was missing or invalid at load time - the daily-auction feature is entirely off. */
    public boolean isEnabled() {
        return enabled;
    }
}
