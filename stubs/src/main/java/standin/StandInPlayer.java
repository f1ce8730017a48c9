// Stand-in for Paper's org.bukkit.entity.Player: a player the tests and the console act as.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final String locale;
    private final boolean playedBefore;
    boolean online = true;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, Long> metadata = new HashMap<>();
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final InventoryView ownView = new InventoryView(new StandInInventory(InventoryType.CRAFTING, 5, this, "Crafting"), inventory, this, "Crafting");
    private InventoryView view; // null: only the player's own inventory
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double x = 0.5, y = 64, z = 0.5;
    private float pitch, yaw;
    private Scoreboard scoreboard;

    StandInPlayer(StandInServer server, String name, UUID uuid, String locale, boolean playedBefore) {
        this.server = server; this.name = name; this.uuid = uuid; this.locale = locale; this.playedBefore = playedBefore;
    }

    /** Every message this player got (live list; clear it freely). */
    public List<String> messages() { return messages; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo("[" + name + "] " + message);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public String getLocale() { return locale; }
    @Override public Server getServer() { return server; }
    public boolean isOp() { return server.isOp(uuid); }
    public void setOp(boolean op) { server.setOp(uuid, op); }

    /** A per-player override on top of op and the plugin.yml defaults. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, isOp());
    }

    public void setMetadata(String key, long value) { metadata.put(key, value); }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        Long v = metadata.get(key);
        return v == null ? List.of() : List.of(() -> v);
    }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public Scoreboard getScoreboard() { return scoreboard == null ? server.getScoreboardManager().getMainScoreboard() : scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public World getWorld() { return server.world(); }
    @Override public Location getLocation() { return new Location(server.world(), x, y, z, yaw, pitch); }
    /**
     * Does nothing here; Paper sends the sound to the player's client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    public void teleport(double x, double y, double z, float pitch, float yaw) {
        // No PlayerTeleportEvent is fired; Paper's teleport takes a Location and calls that event
        // first.
        this.x = x; this.y = y; this.z = z; this.pitch = pitch; this.yaw = yaw;
    }

    /**
     * Eye height is fixed at the standing 1.62; Paper takes it from the player's pose, so it is
     * lower when sneaking.
     */
    @Override public RayTraceResult rayTraceBlocks(double maxDistance) { return server.world().rayTrace(x, y + 1.62, z, yaw, pitch, maxDistance); }

    /** Adds plain damage to the held tool; at its durability the tool is gone. */
    @Override
    public void damageItemStack(EquipmentSlot slot, int amount) {
        // Ignores the slot, always damaging the main-hand item, and fires no item damage or break
        // event, unlike Paper.
        ItemStack held = inventory.getItemInMainHand();
        int max = held.getType().getMaxDurability();
        if (max <= 0) return;
        ItemMeta meta = held.getItemMeta();
        meta.setDamage(meta.getDamage() + amount);
        held.setItemMeta(meta);
        inventory.setItemInMainHand(meta.getDamage() >= max ? null : held);
    }

    // Inventories

    @Override public StandInInventory.OfPlayer getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view == null ? ownView : view; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    public void give(Material material, int amount) { inventory.addItem(new ItemStack(material, amount)); }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, unlike Paper.
        closeView(InventoryCloseEvent.Reason.OPEN_NEW);
        view = new InventoryView(inventory, this.inventory, this, inventory instanceof StandInInventory s ? s.getTitle() : "");
        return view;
    }

    /**
     * Location and force are ignored, so an anvil always opens; Paper with force false opens
     * nothing where no anvil block stands.
     */
    @Override public InventoryView openAnvil(Location location, boolean force) { return openInventory(new StandInInventory.Anvil()); }
    @Override public void closeInventory() { closeView(InventoryCloseEvent.Reason.PLAYER); }

    void closeView(InventoryCloseEvent.Reason reason) {
        if (view == null) return;
        InventoryView closing = view;
        view = null;
        server.callEvent(new InventoryCloseEvent(closing, reason));
        if (cursor != null) {
            for (ItemStack over : inventory.addItem(cursor).values()) server.world().dropItem(getLocation(), over);
            cursor = null;
        }
    }

    /** Fires InventoryClickEvent and, unless cancelled, does the plain vanilla move. */
    public void click(int rawSlot, ClickType type) {
        InventoryView v = getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(v, rawSlot, type);
        server.callEvent(event);
        Inventory inv = v.getInventory(rawSlot);
        if (event.isCancelled() || inv == null) return;
        int slot = v.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        if (type.isShiftClick()) {
            if (current == null) return;
            Inventory other = inv == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
            inv.setItem(slot, null);
            inv.setItem(slot, other.addItem(current).get(0));
        } else if (type == ClickType.RIGHT && cursor == null && current != null) {
            cursor = current.clone();
            cursor.setAmount((current.getAmount() + 1) / 2);
            current.setAmount(current.getAmount() - cursor.getAmount());
            inv.setItem(slot, current);
        } else if (type == ClickType.RIGHT && cursor != null && (current == null || current.isSimilar(cursor) && current.getAmount() < current.getMaxStackSize())) {
            ItemStack placed = cursor.clone();
            placed.setAmount(current == null ? 1 : current.getAmount() + 1);
            inv.setItem(slot, placed);
            takeFromCursor(1);
        } else if (cursor != null && current != null && cursor.isSimilar(current)) {
            int move = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + move);
            takeFromCursor(move);
        } else {
            inv.setItem(slot, cursor);
            cursor = current;
        }
    }

    private void takeFromCursor(int amount) {
        cursor.setAmount(cursor.getAmount() - amount);
        if (cursor.getAmount() <= 0) cursor = null;
    }

    /** Fires InventoryDragEvent and, unless cancelled, spreads the cursor evenly over the slots. */
    public void drag(int... rawSlots) {
        if (cursor == null || rawSlots.length == 0) return;
        InventoryView v = getOpenInventory();
        Set<Integer> slots = new LinkedHashSet<>();
        for (int s : rawSlots) slots.add(s);
        InventoryDragEvent event = new InventoryDragEvent(v, cursor, slots);
        server.callEvent(event);
        if (event.isCancelled()) return;
        int each = Math.max(1, cursor.getAmount() / slots.size());
        for (int raw : slots) {
            Inventory inv = v.getInventory(raw);
            if (cursor == null || inv == null) continue;
            ItemStack current = inv.getItem(v.convertSlot(raw));
            if (current != null && !current.isSimilar(cursor)) continue;
            int have = current == null ? 0 : current.getAmount();
            int put = Math.min(Math.min(each, cursor.getAmount()), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + put);
            inv.setItem(v.convertSlot(raw), placed);
            takeFromCursor(put);
        }
    }

    /** Types the rename text into the open anvil: PrepareAnvilEvent, then its result in slot 2. */
    public void rename(String text) {
        if (!(getOpenInventory().getTopInventory() instanceof StandInInventory.Anvil anvil)) throw new IllegalStateException(name + " has no anvil open");
        anvil.setRenameText(text);
        // The event starts with a null result because no vanilla anvil output is computed here, so
        // slot 2 holds only what a listener sets.
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, null);
        server.callEvent(event);
        anvil.setItem(2, event.getResult());
    }

    /** AsyncChatEvent; unless cancelled, every online player gets "<NAME> text". */
    public void chat(String text) {
        AsyncChatEvent event = new AsyncChatEvent(this, Component.text(text));
        // The event runs synchronously on the caller's thread, while Paper fires it off the main
        // thread; the line below ignores the event's renderer and viewers.
        server.callEvent(event);
        if (event.isCancelled()) return;
        String line = "<" + name + "> " + PlainTextComponentSerializer.plainText().serialize(event.message());
        for (StandInPlayer p : server.getOnlinePlayers()) p.sendMessage(line);
    }

    /** Fires BlockBreakEvent and, unless cancelled, breaks the block with a drop (unbreakable ones only in creative). */
    public void breakBlock(int x, int y, int z) {
        Block block = server.world().getBlockAt(x, y, z);
        if (block.getType().isAir() || block.getType().getHardness() < 0 && gameMode != GameMode.CREATIVE) return;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.callEvent(event);
        // Drops come from breakNaturally even in creative mode and regardless of the event's
        // drop-items flag, and the held tool takes no wear, unlike Paper.
        if (!event.isCancelled()) block.breakNaturally(inventory.getItemInMainHand());
    }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
