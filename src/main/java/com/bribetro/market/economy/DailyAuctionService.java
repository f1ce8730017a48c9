/*
 * Runs a single-lot daily auction. startNewCycle picks a random pool entry, rolls a rounded start
 * price and stores a new cycle that ends 24 hours later, with its bids cleared. placeBid checks a
 * bid against the stored state and the current highest bid, records it, then sends the outbid
 * notice, the confirmation and the broadcast as main-thread tasks. settle takes each bidder's best
 * bid, charges the highest bidder who can pay and clears the bids; a main-thread task then
 * delivers the lot, sends notices and starts the next cycle. Lots that cannot go straight into an
 * online winner's inventory become pending pickups, and offline players get queued notifications.
 */
package com.bribetro.market.economy;

import com.bribetro.market.QuietMarket;
import com.bribetro.market.QuietMarketMessages;
import com.bribetro.market.config.DailyAuctionConfig;
import com.bribetro.market.model.DailyAuctionBid;
import com.bribetro.market.model.DailyAuctionState;
import com.bribetro.market.storage.DailyAuctionRepository;
import com.bribetro.market.storage.PendingPickupRepository;
import com.bribetro.market.storage.SaleNotificationRepository;
import com.bribetro.market.util.InventoryFit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DailyAuctionService {
    private final QuietMarket plugin;
    private final DailyAuctionRepository repository;
    private final DailyAuctionConfig config;
    private final EconomyService economyService;
    private final SaleNotificationRepository saleNotificationRepository;
    private final PendingPickupRepository pendingPickupRepository;
    /**
     * Set by settle and cleared once the main-thread rollover task finishes, or on a failure path
     * before that task exists; while it is true, placeBid refuses bids and further settle calls
     * return at once.
     */
    private final AtomicBoolean isSettling = new AtomicBoolean(false);

    public DailyAuctionService(QuietMarket plugin, DailyAuctionRepository repository, DailyAuctionConfig config,
                               EconomyService economyService,
                               SaleNotificationRepository saleNotificationRepository,
                               PendingPickupRepository pendingPickupRepository) {
        this.plugin = plugin;
        this.repository = repository;
        this.config = config;
        this.economyService = economyService;
        this.saleNotificationRepository = saleNotificationRepository;
        this.pendingPickupRepository = pendingPickupRepository;
    }

    public void startNewCycle() throws SQLException {
        List<DailyAuctionConfig.PoolEntry> pool = config.getPool();
        // Every pool entry has an equal chance; an empty pool makes nextInt throw.
        DailyAuctionConfig.PoolEntry entry = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));

        // Stackable materials get a random amount from 1 to 64 (the 65 bound is exclusive) and
        // ignore the configured amount; only unstackable materials use entry.amount().
        int amount = entry.material().getMaxStackSize() > 1
                ? ThreadLocalRandom.current().nextInt(1, 65)
                : entry.amount();

        double startPrice = rollStartPrice(entry.rarity());
        Optional<DailyAuctionState> current = repository.getState();
        // Cycle ids rise by one from the stored state and start at 1 when no state exists yet.
        long nextCycleId = current.map(s -> s.cycleId() + 1).orElse(1L);
        long endsAt = System.currentTimeMillis() + 86_400_000L;

        repository.setState(nextCycleId, entry.material().name(), amount, startPrice, endsAt);
        // Removes any bids already stored under the new cycle id, so the new lot starts with no
        // highest bid.
        repository.clearBids(nextCycleId);
    }

    private double rollStartPrice(DailyAuctionConfig.Rarity rarity) {
        DailyAuctionConfig.RarityRange range = config.getRarityRange(rarity);
        // A uniform value in [min, max).
        double raw = range.min() + ThreadLocalRandom.current().nextDouble() * (range.max() - range.min());
        // Rounds to the nearest multiple of 50, for example 1234 / 50 = 24.68, rounded to 25,
        // gives 1250, so the result can fall slightly outside the configured range.
        return Math.round(raw / 50.0) * 50.0;
    }

    /**
     * Synchronized on the same instance lock as settleOffMain.
     */
    public synchronized void placeBid(Player player, double amount) throws SQLException {
        Optional<DailyAuctionState> stateOpt = repository.getState();
        // While a settlement runs, the ended lot takes no bids and the next one is not open yet.
        if (stateOpt.isEmpty() || isSettling.get()) {
            sendMessage(player, "quietmarket.daily_auction.no_lot", QuietMarketMessages.no());
            return;
        }

        DailyAuctionState state = stateOpt.get();
        List<DailyAuctionBid> bids = repository.findBidsForCycle(state.cycleId());
        // Treats the first returned bid as the highest, so this relies on findBidsForCycle
        // returning bids highest first.
        DailyAuctionBid highest = bids.isEmpty() ? null : bids.get(0);

        // With a highest bid of 1000 and a 5 percent minimum increase, the next bid must be at
        // least 1000 * 1.05 = 1050.
        double minRequired = highest == null
                ? state.startPrice()
                : highest.amount() * (1 + config.getMinIncreasePercent() / 100.0);

        if (amount < minRequired) {
            sendMessage(player, "quietmarket.daily_auction.bid_too_low",
                    QuietMarketMessages.of("amount", economyService.format(minRequired)));
            return;
        }

        // The balance is only checked here; money is withdrawn at settlement, so a bidder's
        // balance can change before then.
        if (economyService.getBalance(player) < amount) {
            sendMessage(player, "quietmarket.error.not_enough_money", QuietMarketMessages.no());
            return;
        }

        repository.insertBid(state.cycleId(), player.getUniqueId(), amount);

        // A player who raises their own top bid gets no outbid notice.
        if (highest != null && !highest.bidderUuid().equals(player.getUniqueId())) {
            notifyOutbid(highest.bidderUuid());
        }

        sendMessage(player, "quietmarket.daily_auction.bid_placed",
                QuietMarketMessages.of("amount", economyService.format(amount)));

        broadcastBid(player.getName(), amount);
    }

    /**
     * The isSettling guard prevents overlapping settlement runs and refuses bids until the next
     * cycle starts; placeBid and settleOffMain share a lock, so no bid lands between their reads
     * and writes.
     * Delivery, notifications and the next cycle are dispatched to the main thread.
     */
    public void settle() {
        // Only the caller that flips the flag from false to true goes on; overlapping calls return
        // without doing anything.
        if (!isSettling.compareAndSet(false, true)) {
            return;
        }
        try {
            settleOffMain();
        } catch (SQLException e) {
            plugin.getLogger().severe("Daily auction settlement failed: " + e.getMessage());
            // No rollover task was scheduled on this path, so the flag has to be cleared here or
            // bidding would stay closed.
            isSettling.set(false);
        }
    }

    private synchronized void settleOffMain() throws SQLException {
        Optional<DailyAuctionState> stateOpt = repository.getState();
        if (stateOpt.isEmpty()) {
            isSettling.set(false);
            return;
        }

        DailyAuctionState state = stateOpt.get();
        List<DailyAuctionBid> bids = repository.findBidsForCycle(state.cycleId());

        // merge keeps only each bidder's largest bid; the linked map keeps bidders in the order
        // the repository returned them.
        Map<UUID, Double> maxBidByBidder = new LinkedHashMap<>();
        for (DailyAuctionBid bid : bids) {
            maxBidByBidder.merge(bid.bidderUuid(), bid.amount(), Math::max);
        }

        List<Map.Entry<UUID, Double>> ranked = new ArrayList<>(maxBidByBidder.entrySet());
        // Sorts highest first; the sort is stable, so tied bidders keep their insertion order.
        ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        UUID winnerUuid = null;
        double winnerAmount = 0;
        List<UUID> insufficientFunds = new ArrayList<>();

        for (Map.Entry<UUID, Double> candidate : ranked) {
            OfflinePlayer offlineCandidate = Bukkit.getOfflinePlayer(candidate.getKey());
            // Candidates are tried in rank order, and a failed withdraw counts the same as a low
            // balance. The loop stops at the first successful charge, so bidders ranked below the
            // winner are never charged or notified.
            if (economyService.getBalance(offlineCandidate) >= candidate.getValue()
                    && economyService.withdraw(offlineCandidate, candidate.getValue())) {
                winnerUuid = candidate.getKey();
                winnerAmount = candidate.getValue();
                break;
            }
            insufficientFunds.add(candidate.getKey());
        }

        // Bids are cleared even when no candidate could pay, in which case the lot goes
        // undelivered.
        repository.clearBids(state.cycleId());

        final UUID finalWinnerUuid = winnerUuid;
        final double finalWinnerAmount = winnerAmount;
        final String material = state.material();
        final int amount = state.amount();

        // Delivery, notices and the rollover run on the main thread; the finally block reopens
        // bidding even if startNewCycle throws, which leaves the old state in place.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                if (finalWinnerUuid != null) {
                    deliverLot(finalWinnerUuid, material, amount);
                    notifyWinner(finalWinnerUuid, finalWinnerAmount);
                }
                for (UUID loser : insufficientFunds) {
                    notifyInsufficientFunds(loser);
                }
                startNewCycle();
            } catch (SQLException e) {
                plugin.getLogger().severe("Daily auction cycle rollover failed: " + e.getMessage());
            } finally {
                isSettling.set(false);
            }
        });
    }

    private void deliverLot(UUID winnerUuid, String materialName, int amount) {
        Material material = Material.valueOf(materialName);
        List<ItemStack> stacks = splitIntoStacks(material, amount);

        Player online = Bukkit.getPlayer(winnerUuid);
        // All or nothing: unless every stack fits, all stacks go to pending pickups, even for an
        // online winner.
        if (online != null && InventoryFit.canFitAll(online.getInventory(), stacks)) {
            for (ItemStack stack : stacks) {
                online.getInventory().addItem(stack);
            }
            return;
        }

        for (ItemStack stack : stacks) {
            insertPendingPickupSync(winnerUuid, stack.serializeAsBytes(), "gunluk-acik-arttirma");
        }
    }

    private List<ItemStack> splitIntoStacks(Material material, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        int maxStack = material.getMaxStackSize();
        int remaining = amount;
        // For 130 of a material that stacks to 64 this yields 64, 64 and 2; an amount of 0 yields
        // an empty list.
        while (remaining > 0) {
            int chunk = Math.min(maxStack, remaining);
            stacks.add(new ItemStack(material, chunk));
            remaining -= chunk;
        }
        return stacks;
    }

    private void notifyWinner(UUID winnerUuid, double amount) {
        Player online = Bukkit.getPlayer(winnerUuid);
        Map<String, String> ph = QuietMarketMessages.of("amount", economyService.format(amount));
        if (online != null) {
            online.sendMessage(QuietMarketMessages.text(online, "quietmarket.daily_auction.won", ph));
            online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        } else {
            // Offline messages are rendered without a player and stored so they can be delivered
            // later.
            queueSaleNotificationAsync(winnerUuid, QuietMarketMessages.text((Player) null,
                    "quietmarket.daily_auction.won", ph));
        }
    }

    private void notifyInsufficientFunds(UUID loserUuid) {
        Player online = Bukkit.getPlayer(loserUuid);
        if (online != null) {
            online.sendMessage(QuietMarketMessages.text(online,
                    "quietmarket.daily_auction.lost_insufficient_funds", QuietMarketMessages.no()));
        } else {
            queueSaleNotificationAsync(loserUuid, QuietMarketMessages.text((Player) null,
                    "quietmarket.daily_auction.lost_insufficient_funds", QuietMarketMessages.no()));
        }
    }
    private void notifyOutbid(UUID previousHighestUuid) {
        // The lookup and the message run inside a main-thread task.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player online = Bukkit.getPlayer(previousHighestUuid);
            if (online != null) {
                online.sendMessage(QuietMarketMessages.text(online, "quietmarket.daily_auction.outbid", QuietMarketMessages.no()));
            } else {
                queueSaleNotificationAsync(previousHighestUuid, QuietMarketMessages.text((Player) null,
                        "quietmarket.daily_auction.outbid", QuietMarketMessages.no()));
            }
        });
    }

    private void queueSaleNotificationAsync(UUID uuid, String message) {
        // The database insert runs off the main thread; a failure is only logged and the message
        // is dropped.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                saleNotificationRepository.insert(uuid, message);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to queue daily auction notification for " + uuid + ": " + e.getMessage());
            }
        });
    }

    private void sendMessage(Player player, String key, Map<String, String> ph) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Checks online status when the task runs, because the player may leave after the bid
            // was handled.
            if (player.isOnline()) {
                player.sendMessage(QuietMarketMessages.text(player, key, ph));
            }
        });
    }

    private void broadcastBid(String playerName, double amount) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            QuietMarketMessages.broadcast("quietmarket.daily_auction.bid_broadcast",
                    QuietMarketMessages.of("player", playerName,
                            "amount", economyService.format(amount)));
        });
    }

    private void insertPendingPickupSync(UUID ownerUuid, byte[] itemBytes, String reason) {
        try {
            // Runs on the calling thread; on failure the stack is only logged and is not retried
            // or returned.
            pendingPickupRepository.insert(ownerUuid, itemBytes, reason);
        } catch (SQLException e) {
            plugin.getLogger().severe("CRITICAL: daily auction pending pickup insert failed - item LOST. player="
                    + ownerUuid + " reason=" + reason + ": " + e.getMessage());
        }
    }
}
