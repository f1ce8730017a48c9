/*
 * Starts and stops the plugin. onEnable builds the storage, economy, market, auction, shop and
 * scoreboard objects in dependency order and wires them into event listeners, commands and
 * scheduled tasks. onDisable cancels those tasks and closes any open market inventories. One
 * Database instance feeds every repository, and the pending-pickup and sale-notification
 * repositories are shared by several listeners and the daily auction service. A failure before the
 * economy is resolved disables the plugin and returns early, which leaves the later fields unset;
 * other classes reach the shared instances through the getters at the end.
 */
package com.bribetro.market;

import com.bribetro.market.command.BalanceCommand;
import com.bribetro.market.command.MoneyCommand;
import com.bribetro.market.command.PayCommand;
import com.bribetro.market.command.QCommand;
import com.bribetro.market.config.DailyAuctionConfig;
import com.bribetro.market.config.MarketConfig;
import com.bribetro.market.config.ShopConfig;
import com.bribetro.market.economy.DailyAuctionService;
import com.bribetro.market.economy.EconomyService;
import com.bribetro.market.economy.MarketPricingService;
import com.bribetro.market.economy.QuietEconomyProvider;
import com.bribetro.market.gui.AuctionGui;
import com.bribetro.market.gui.DailyAuctionGui;
import com.bribetro.market.gui.MarketBulkSellGui;
import com.bribetro.market.gui.MarketGui;
import com.bribetro.market.gui.ShopGui;
import com.bribetro.market.integration.QuietMarketExpansion;
import com.bribetro.market.item.DrillService;
import com.bribetro.market.item.SawService;
import com.bribetro.market.listener.AuctionGuiListener;
import com.bribetro.market.listener.AuctionSearchListener;
import com.bribetro.market.listener.BalanceCacheListener;
import com.bribetro.market.listener.DailyAuctionGuiListener;
import com.bribetro.market.listener.DrillListener;
import com.bribetro.market.listener.MarketGuiListener;
import com.bribetro.market.listener.PendingPickupListener;
import com.bribetro.market.listener.SawListener;
import com.bribetro.market.listener.ShopGuiListener;
import com.bribetro.market.scoreboard.ScoreboardManager;
import com.bribetro.market.storage.BalanceRepository;
import com.bribetro.market.storage.DailyAuctionRepository;
import com.bribetro.market.storage.Database;
import com.bribetro.market.storage.ListingRepository;
import com.bribetro.market.storage.MarketPriceRepository;
import com.bribetro.market.storage.PendingPickupRepository;
import com.bribetro.market.storage.SaleNotificationRepository;
import com.bribetro.market.util.ItemNameTranslations;

import java.sql.SQLException;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class QuietMarket extends JavaPlugin {
    /**
     * Every field is assigned in onEnable. Fields that come after an early return there stay null,
     * so onDisable null-checks the economy provider and each task.
     */
    private Database database;
    private EconomyService economyService;
    private BalanceRepository balanceRepository;
    private QuietEconomyProvider economyProvider;
    private ListingRepository listingRepository;
    private PendingPickupRepository pendingPickupRepository;
    private SaleNotificationRepository saleNotificationRepository;
    private AuctionGui auctionGui;
    private AuctionSearchListener auctionSearch;
    private MarketConfig marketConfig;
    private MarketPriceRepository marketPriceRepository;
    private MarketPricingService marketPricingService;
    private MarketGui marketGui;
    private MarketBulkSellGui marketBulkSellGui;
    private ShopConfig shopConfig;
    private DrillService drillService;
    private SawService sawService;
    private ShopGui shopGui;
    private BukkitTask drillSweepTask;
    private BukkitTask sawSweepTask;
    private BukkitTask depletionSweepTask;
    private ScoreboardManager scoreboardManager;
    private DailyAuctionConfig dailyAuctionConfig;
    private DailyAuctionRepository dailyAuctionRepository;
    private DailyAuctionService dailyAuctionService;
    private DailyAuctionGui dailyAuctionGui;
    private BukkitTask dailyAuctionSweepTask;

    @Override
    public void onEnable() {
        // Message and item-name lookups are set up before any listener or command that formats
        // text is registered.
        QuietMarketMessages.init(this);
        ItemNameTranslations.init(this);

        database = new Database(this);
        try {
            database.init();
        } catch (SQLException e) {
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            // A database failure stops enabling completely, because every repository created below
            // is built on this instance.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().severe("Vault not found. Disabling QuietMarket.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        balanceRepository = new BalanceRepository(database);
        economyProvider = new QuietEconomyProvider(balanceRepository, getLogger());
        // Registers the repository-backed provider as Vault's Economy service at Highest priority.
        // This happens before EconomyService.setup runs, and a null result from setup disables the
        // plugin.
        getServer().getServicesManager().register(Economy.class, economyProvider, this, ServicePriority.Highest);

        economyService = EconomyService.setup(this);
        if (economyService == null) {
            getLogger().severe("No Vault economy provider found. Disabling QuietMarket.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Using Vault economy provider: " + economyService.getProviderName());

        // The pending-pickup and sale-notification repositories created here are reused later by
        // the market listener, the daily auction service and the pickup listener, so they have to
        // exist before those are built.
        listingRepository = new ListingRepository(database);
        pendingPickupRepository = new PendingPickupRepository(database);
        saleNotificationRepository = new SaleNotificationRepository(database);
        auctionGui = new AuctionGui(this, listingRepository);
        getServer().getPluginManager().registerEvents(
            new AuctionGuiListener(this, listingRepository, pendingPickupRepository, saleNotificationRepository), this
        );

        auctionSearch = new AuctionSearchListener(this);
        getServer().getPluginManager().registerEvents(auctionSearch, this);

        // load() is called before the pricing service and GUIs are built from this config. The
        // depletion sweep below also reads its pricing settings and item list on every run.
        marketConfig = new MarketConfig(this);
        marketConfig.load();
        marketPriceRepository = new MarketPriceRepository(database);
        marketPricingService = new MarketPricingService(marketConfig, marketPriceRepository, getLogger());
        marketGui = new MarketGui(this, marketConfig, marketPricingService);
        marketBulkSellGui = new MarketBulkSellGui(marketPricingService);
        getServer().getPluginManager().registerEvents(
            new MarketGuiListener(this, marketPricingService, pendingPickupRepository), this
        );

        // Runs asynchronously every 5 minutes (20 ticks × 60 × 5 = 6000 ticks), with the first run
        // one interval after enabling. It asks the repository for depleted materials older than
        // the cutoff and resets each one to its configured base price.
        depletionSweepTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Converts days to milliseconds. For example, 1.5 days × 86,400,000 gives 129,600,000
            // ms, and the cast drops any fraction of a millisecond.
            long cooldownMillis = (long) (marketConfig.getPricing().depletionCooldownDays() * 86_400_000D);
            long cutoff = System.currentTimeMillis() - cooldownMillis;
            try {
                // A material with no matching entry in the configured item list is left untouched.
                // A failed reset is logged without stopping the loop for the remaining materials.
                for (String material : marketPriceRepository.findElapsedDepleted(cutoff)) {
                    marketConfig.getItems().stream()
                        .filter(item -> item.material().name().equals(material))
                        .findFirst()
                        .ifPresent(item -> {
                            try {
                                marketPriceRepository.resetDepleted(material, item.basePrice(), cutoff);
                            } catch (SQLException e) {
                                getLogger().warning("Failed to reset depleted market row for " + material + ": " + e.getMessage());
                            }
                        });
                }
            } catch (SQLException e) {
                // When the query itself fails, nothing is reset in this run, and the timer tries
                // again on the next one.
                getLogger().warning("Market depletion sweep query failed: " + e.getMessage());
            }
        }, 20L * 60 * 5, 20L * 60 * 5);

        // The daily auction objects are built whether or not the feature is enabled. The config is
        // loaded here because the shop GUI also receives it.
        dailyAuctionConfig = new DailyAuctionConfig(this);
        dailyAuctionConfig.load();
        dailyAuctionRepository = new DailyAuctionRepository(database);
        dailyAuctionService = new DailyAuctionService(
            this, dailyAuctionRepository, dailyAuctionConfig, economyService, saleNotificationRepository, pendingPickupRepository);
        dailyAuctionGui = new DailyAuctionGui(this, dailyAuctionRepository);

        shopConfig = new ShopConfig(this);
        shopConfig.load();
        drillService = new DrillService(this, shopConfig);
        sawService = new SawService(this, shopConfig);
        shopGui = new ShopGui(shopConfig, drillService, sawService, dailyAuctionConfig);
        getServer().getPluginManager().registerEvents(new ShopGuiListener(this), this);
        getServer().getPluginManager().registerEvents(new DrillListener(drillService), this);
        getServer().getPluginManager().registerEvents(new SawListener(this, sawService), this);

        // The drill and saw sweeps run on the main thread every 20 ticks, starting after 20 ticks,
        // unlike the asynchronous database sweeps.
        drillSweepTask = getServer().getScheduler().runTaskTimer(this, () -> drillService.sweepAll(), 20L, 20L);
        sawSweepTask = getServer().getScheduler().runTaskTimer(this, () -> sawService.sweepAll(), 20L, 20L);

        // When the daily auction is disabled, neither its GUI listener nor its sweep is
        // registered, although the service and GUI above still exist.
        if (dailyAuctionConfig.isEnabled()) {
            getServer().getPluginManager().registerEvents(new DailyAuctionGuiListener(this), this);
            try {
                // With no stored state, a new cycle starts synchronously here. If the stored
                // cycle's end time has already passed, settlement runs once on an async task
                // instead of waiting a minute for the first sweep. An unexpired cycle is left for
                // the sweep.
                var existing = dailyAuctionRepository.getState();
                if (existing.isEmpty()) {
                    dailyAuctionService.startNewCycle();
                } else if (existing.get().endsAt() <= System.currentTimeMillis()) {
                    getServer().getScheduler().runTaskAsynchronously(this, dailyAuctionService::settle);
                }
            } catch (SQLException e) {
                // A failed bootstrap is only logged, and the sweep below is still scheduled.
                getLogger().severe("Failed to bootstrap daily auction state: " + e.getMessage());
            }

            // Every 60 s (1200 ticks) on an async thread, this settles the cycle once its end time
            // has passed. It does nothing while no state exists.
            dailyAuctionSweepTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                try {
                    var state = dailyAuctionRepository.getState();
                    if (state.isPresent() && state.get().endsAt() <= System.currentTimeMillis()) {
                        dailyAuctionService.settle();
                    }
                } catch (SQLException e) {
                    getLogger().warning("Daily auction sweep check failed: " + e.getMessage());
                }
            }, 20L * 60, 20L * 60);
        }

        getServer().getPluginManager().registerEvents(
            new PendingPickupListener(this, pendingPickupRepository, saleNotificationRepository), this
        );

        // One MoneyCommand class serves both /addmoney and /removemoney, selected by its boolean
        // argument.
        getCommand("q").setExecutor(new QCommand(this));
        getCommand("addmoney").setExecutor(new MoneyCommand(this, true));
        getCommand("removemoney").setExecutor(new MoneyCommand(this, false));
        getCommand("pay").setExecutor(new PayCommand(this));
        getCommand("bal").setExecutor(new BalanceCommand(this));
        // /shop and /sell both need quietmarket.use and send the players-only message to
        // non-players. They always return true, so Bukkit never prints the usage text; /sell opens
        // the market GUI at page 0.
        getCommand("shop").setExecutor((sender, cmd, label, args) -> {
            if (sender instanceof Player p) {
                if (!p.hasPermission("quietmarket.use")) { p.sendMessage(QuietMarketMessages.text(p, "quietmarket.error.no_permission", QuietMarketMessages.no())); return true; }
                shopGui.open(p);
                return true;
            }
            sender.sendMessage(QuietMarketMessages.text(sender, "quietmarket.error.players_only", QuietMarketMessages.no()));
            return true;
        });
        getCommand("sell").setExecutor((sender, cmd, label, args) -> {
            if (sender instanceof Player p) {
                if (!p.hasPermission("quietmarket.use")) { p.sendMessage(QuietMarketMessages.text(p, "quietmarket.error.no_permission", QuietMarketMessages.no())); return true; }
                marketGui.open(p, 0);
                return true;
            }
            sender.sendMessage(QuietMarketMessages.text(sender, "quietmarket.error.players_only", QuietMarketMessages.no()));
            return true;
        });
        scoreboardManager = new ScoreboardManager(this, economyService);
        // The cache listener is registered first and then warmed for players who are already
        // online, for example after a reload when no join events fire. This happens before the
        // scoreboard starts.
        var cacheListener = new BalanceCacheListener(this, balanceRepository, scoreboardManager);
        getServer().getPluginManager().registerEvents(cacheListener, this);
        for (Player online : getServer().getOnlinePlayers()) cacheListener.warmCache(online);
        scoreboardManager.start();

        // The placeholder expansion is registered only when PlaceholderAPI is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new QuietMarketExpansion(this).register();
        }

        // Starts bStats metrics reporting for this plugin.
        new Metrics(this, 33417);

        getLogger().info("QuietMarket enabled.");
    }

    @Override
    public void onDisable() {
        // This is null when onEnable stopped before the provider was registered.
        if (economyProvider != null) {
            getServer().getServicesManager().unregister(Economy.class, economyProvider);
        }
        // Each task is cancelled and cleared. A task is null when its scheduling was never
        // reached, such as the daily auction sweep while that feature is disabled.
        if (drillSweepTask != null) { drillSweepTask.cancel(); drillSweepTask = null; }
        if (sawSweepTask != null) { sawSweepTask.cancel(); sawSweepTask = null; }
        if (depletionSweepTask != null) { depletionSweepTask.cancel(); depletionSweepTask = null; }
        if (dailyAuctionSweepTask != null) { dailyAuctionSweepTask.cancel(); dailyAuctionSweepTask = null; }
        // Closes the inventory of each player viewing a market or bulk-sell inventory. Inventories
        // with any other holder stay open.
        for (Player online : getServer().getOnlinePlayers()) {
            Object holder = online.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof MarketGui.MarketHolder
                || holder instanceof MarketBulkSellGui.MarketBulkSellHolder) {
                online.closeInventory();
            }
        }
        getLogger().info("QuietMarket disabled.");
    }

    /**
     * These getters expose the shared instances, and each returns null if onEnable returned before
     * assigning it.
     */
    public Database getDatabase() {
        return database;
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public AuctionGui getAuctionGui() {
        return auctionGui;
    }

    public AuctionSearchListener getAuctionSearch() {
        return auctionSearch;
    }

    public ShopGui getShopGui() { return shopGui; }

    public ShopConfig getShopConfig() { return shopConfig; }

    public DrillService getDrillService() { return drillService; }

    public SawService getSawService() { return sawService; }

    public MarketGui getMarketGui() { return marketGui; }

    public MarketBulkSellGui getMarketBulkSellGui() { return marketBulkSellGui; }

    public DailyAuctionConfig getDailyAuctionConfig() { return dailyAuctionConfig; }

    public DailyAuctionService getDailyAuctionService() { return dailyAuctionService; }

    public DailyAuctionGui getDailyAuctionGui() { return dailyAuctionGui; }

    public ListingRepository getListingRepository() { return listingRepository; }

    public MarketConfig getMarketConfig() { return marketConfig; }

    public MarketPricingService getMarketPricingService() { return marketPricingService; }

    public DailyAuctionRepository getDailyAuctionRepository() { return dailyAuctionRepository; }
}
