package com.bribetro.market.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the static market item catalog and the config-driven pricing tunables from
 * config.yml (config file: {@code market>items}, {@code market>pricing}).
 *
 * An empty or malformed items list is not treated as an error: the "Sunucuya Sat"
 * menu simply shows no items.
 */
public class MarketConfig {

    /**
     * A single market item's definition. basePrice is stored as a double; category is optional.
     */
    public record MarketItem(Material material, double basePrice, int tier, String category) {
    }

    /**
     * Config-driven pricing tunables. The per-tier arrays are indexed by tier (1-5).
     */
    public record PricingTunables(
            double floorRatio,
            double[] bonusPercentPerValue,
            double maxActivityContributionPerSale,
            double[] tierDropPercentPerUnit,
            double[] tierBonusCap,
            double depletionCooldownDays) {
    }

    private final JavaPlugin plugin;
    /**
     * load() replaces these fields wholesale and never edits them in place.
     */
    private List<MarketItem> items = new ArrayList<>();
    private Map<String, List<MarketItem>> itemsByCategory = new HashMap<>();
    private PricingTunables pricing = defaultPricing();

    public MarketConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        // Without a market section, every field goes back to its default so nothing from an
        // earlier load remains.
        ConfigurationSection marketSection = plugin.getConfig().getConfigurationSection("market");
        if (marketSection == null) {
            items = new ArrayList<>();
            itemsByCategory = new HashMap<>();
            pricing = defaultPricing();
            plugin.getLogger().log(Level.WARNING,
                    "Market catalog is empty (no 'market:' section in config.yml) - the 'Sunucuya Sat' menu will show no items. "
                    + "Add a 'market:' section with an 'items:' list to enable it.");
            return;
        }

        // Pricing loads independently of items, so an empty or invalid items list still keeps the
        // configured pricing.
        pricing = loadPricing(marketSection.getConfigurationSection("pricing"));
        items = loadItems(marketSection.getList("items"));
        // Built once at load, not rebuilt per sale: categories only change when load() runs again.
        itemsByCategory = items.stream()
                .filter(i -> i.category() != null)
                .collect(Collectors.groupingBy(MarketItem::category));

        if (items.isEmpty()) {
            plugin.getLogger().log(Level.WARNING,
                    "Market catalog is empty - the 'Sunucuya Sat' menu will show no items. "
                    + "Check that config.yml has a 'market:' section with an 'items:' list.");
        }
    }

    /**
     * Indexed by tier like the loaded arrays. Index 0 is unused and indices 1-5 hold each tier's
     * default.
     */
    private static final double[] DEFAULT_TIER_DROP = {0, 0.002, 0.004, 0.01, 0.02, 0.05};
    private static final double[] DEFAULT_TIER_CAP = {0, 1.2, 1.3, 1.5, 1.8, 2.5};
    private static final double[] DEFAULT_TIER_BONUS = {0, 0.0001, 0.00005, 0.00002, 0.000005, 0.000004};

    private PricingTunables loadPricing(ConfigurationSection section) {
        if (section == null) {
            return defaultPricing();
        }

        // Each key falls back on its own default, so a partial pricing section keeps the defaults
        // for whatever it leaves out.
        double floorRatio = section.getDouble("floorRatio", 0.10);
        double depletionCooldownDays = section.getDouble("depletionCooldownDays", 1.0);
        double maxActivityContributionPerSale = section.getDouble("maxActivityContributionPerSale", 50);

        // Index 0 is an unused placeholder (tiers are 1-5) - kept so array indices match
        // MarketItem.tier() values directly.
        double[] drop = new double[6];
        double[] cap = new double[6];
        double[] bonus = new double[6];
        ConfigurationSection dropSection = section.getConfigurationSection("tierDropPercentPerUnit");
        ConfigurationSection capSection = section.getConfigurationSection("tierBonusCap");
        ConfigurationSection bonusSection = section.getConfigurationSection("bonusPercentPerValue");

        for (int tier = 1; tier <= 5; tier++) {
            // Tier keys are the strings "1" to "5". A missing tier, or a missing subsection, uses
            // that tier's default.
            drop[tier] = dropSection != null ? dropSection.getDouble(String.valueOf(tier), DEFAULT_TIER_DROP[tier]) : DEFAULT_TIER_DROP[tier];
            cap[tier] = capSection != null ? capSection.getDouble(String.valueOf(tier), DEFAULT_TIER_CAP[tier]) : DEFAULT_TIER_CAP[tier];
            bonus[tier] = bonusSection != null ? bonusSection.getDouble(String.valueOf(tier), DEFAULT_TIER_BONUS[tier]) : DEFAULT_TIER_BONUS[tier];
        }

        // Argument order follows the record, not the local declarations: bonus comes before drop
        // and cap.
        return new PricingTunables(floorRatio, bonus, maxActivityContributionPerSale, drop, cap, depletionCooldownDays);
    }

    /**
     * Cloned because the record holds the arrays directly. Writing into one instance's array would
     * otherwise change the defaults for every later load.
     */
    private static PricingTunables defaultPricing() {
        return new PricingTunables(
                0.10,
                DEFAULT_TIER_BONUS.clone(),
                50,
                DEFAULT_TIER_DROP.clone(),
                DEFAULT_TIER_CAP.clone(),
                1.0);
    }

    /**
     * Unlike the daily-auction pool, a bad entry is skipped on its own and the rest still load.
     * Duplicate materials are not merged; each valid entry is added.
     */
    private List<MarketItem> loadItems(List<?> rawList) {
        List<MarketItem> loaded = new ArrayList<>();
        if (rawList == null) {
            return loaded;
        }

        for (Object raw : rawList) {
            // List entries may be ConfigurationSections or plain Maps - accept both.
            Map<?, ?> map;
            if (raw instanceof ConfigurationSection) {
                map = ((ConfigurationSection) raw).getValues(false);
            } else if (raw instanceof Map<?, ?>) {
                map = (Map<?, ?>) raw;
            } else {
                // Entries that are neither a section nor a map are dropped without a log line.
                continue;
            }

            try {
                // This catalog uses the key "item". A missing key becomes the string "null" and is
                // caught below.
                Material material = Material.valueOf(String.valueOf(map.get("item")));
                double basePrice = Double.parseDouble(String.valueOf(map.get("basePrice")));
                // parseInt rejects decimal text, so a tier written as 2.0 lands in the catch.
                int tier = Integer.parseInt(String.valueOf(map.get("tier")));
                // Optional - entries are not rejected for lacking a category;
                // only basePrice/tier/item are required.
                Object categoryRaw = map.get("category");
                // String.valueOf turns a numeric category such as 3 into "3", so it groups with a
                // quoted "3".
                String category = categoryRaw != null ? String.valueOf(categoryRaw) : null;

                if (!material.isItem()) {
                    plugin.getLogger().log(Level.WARNING, "Skipping invalid market entry (material cannot become an item): " + map);
                    continue;
                }
                if (basePrice <= 0) {
                    plugin.getLogger().log(Level.WARNING, "Skipping invalid market entry (basePrice must be > 0): " + map);
                    continue;
                }
                if (tier < 1 || tier > 5) {
                    plugin.getLogger().log(Level.WARNING, "Skipping invalid market entry (tier must be 1-5): " + map);
                    continue;
                }

                loaded.add(new MarketItem(material, basePrice, tier, category));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid market entry: " + map, e);
            }
        }

        return loaded;
    }

    public List<MarketItem> getItems() {
        return items;
    }

    /**
     * Items sharing {@code item}'s category. Just {@code item} itself when it has
     * no category configured, or when its category is not in the loaded catalog.
     */
    public List<MarketItem> categoryMates(MarketItem item) {
        if (item.category() == null) {
            return List.of(item);
        }
        // The fallback covers an item whose category is absent from the current map, such as one
        // held from before a reload.
        return itemsByCategory.getOrDefault(item.category(), List.of(item));
    }

    public PricingTunables getPricing() {
        return pricing;
    }
}
