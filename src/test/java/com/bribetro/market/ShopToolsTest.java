/*
 * Tests the shop screen and its two timed tools. The drill pickaxe breaks the blocks around the
 * one mined. The saw axe fells connected logs and then clears leaves over the next ticks. Each
 * tool keeps its purchase time in the item's persistent data, so age rewrites that time to make a
 * tool days old, and a sweep once a second refreshes the expiry lore and removes expired tools.
 * box fills or counts a cuboid and cube prints the 3×3×3 around a point, which lets each test
 * build terrain and check what broke.
 */
package com.bribetro.market;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ShopToolsTest extends PluginTestBase {

    @Test
    void shopOpensWithItsButtonsForPermittedPlayersOnly() {
        StandInPlayer alice = join("alice");
        // Both command forms must build the same screen.
        for (String command : List.of("/shop", "/q shop")) {
            run(alice, command);
            Inventory top = alice.getOpenInventory().getTopInventory();
            assertEquals("Shop", openTitle(alice));
            assertEquals(GOLD_BLOCK, top.getItem(0).getType());
            // Lore is price, description and expiry, and these prices are what the purchase test
            // later takes from 100,000.
            assertEquals(List.of("$50K", "Mines a 3x3 area", "Expires in: 7d"), lore(top.getItem(10)));
            assertEquals(List.of("$30K", "Fells a whole tree", "Expires in: 7d"), lore(top.getItem(11)));
            assertEquals(EMERALD, top.getItem(26).getType());
        }
        click(alice, 0);
        assertEquals("Daily Auction", openTitle(alice));
        run(alice, "/shop");
        click(alice, 26);
        assertEquals("Sell to Server - Page 1", openTitle(alice));

        assertEquals("Only players can do that.", console("shop"));
        alice.setPermission("quietmarket.use", false);
        alice.closeInventory();
        assertEquals("You don't have permission.", run(alice, "/shop"));
        assertEquals("You don't have permission.", run(alice, "/q shop"));
    }

    @Test
    void slotsOfToolsOrAuctionSwitchedOffStayEmptyAndDoNothing() throws Exception {
        // A zero minimum increase turns the auction off, a zero price turns off the drill, and
        // zero expiry days turn off the saw.
        restartWithConfig("dailyAuction:\n  minIncreasePercent: 0\ndrill:\n  price: 0\n  expiryDays: 7\n"
                + "saw:\n  price: 100\n  expiryDays: 0\n");
        StandInPlayer alice = join("alice");
        setBalance(alice, 1_000_000);
        run(alice, "/shop");
        Inventory top = alice.getOpenInventory().getTopInventory();
        // The disabled auction leaves a grey pane in slot 0, while the disabled tools leave their
        // slots empty.
        assertEquals(GRAY_STAINED_GLASS_PANE, top.getItem(0).getType());
        assertNull(top.getItem(10));
        assertNull(top.getItem(11));
        for (int slot : new int[] {0, 10, 11}) {
            click(alice, slot);
            // Clicking a disabled slot sends nothing, takes no money and gives no item.
            assertEquals("", said(alice));
        }
        assertEquals("Shop", openTitle(alice));
        assertEquals(1_000_000, balance(alice));
        assertTrue(java.util.Arrays.stream(alice.getInventory().getContents()).allMatch(s -> s == null));
    }

    @Test
    void buyingTakesThePriceAndGivesTheTimedTool() {
        StandInPlayer alice = join("alice");
        setBalance(alice, 100_000);
        run(alice, "/shop");
        click(alice, 10);
        assertEquals("Purchase complete.", said(alice));
        click(alice, 11);
        assertEquals("Purchase complete.", said(alice));
        // 100,000 − 50,000 − 30,000 = 20,000.
        assertEquals(20_000, balance(alice));
        // The drill lands in slot 0 and the saw in slot 1, the first free slots.
        ItemStack drill = alice.getInventory().getItem(0), saw = alice.getInventory().getItem(1);
        assertEquals(NETHERITE_PICKAXE, drill.getType());
        assertEquals(List.of("Mines a 3x3 area", "Expires in: 7d"), lore(drill));
        assertEquals(NETHERITE_AXE, saw.getType());
        assertEquals(List.of("Fells a whole tree", "Expires in: 7d"), lore(saw));
    }

    @Test
    void withoutTheMoneyOrWithAFullInventoryNothingIsTaken() {
        StandInPlayer alice = join("alice");
        // 29,999 is one short of the cheaper saw, so both purchases are refused.
        setBalance(alice, 29_999);
        run(alice, "/shop");
        for (int slot : new int[] {10, 11}) {
            click(alice, slot);
            assertEquals("You don't have enough money.", said(alice));
        }
        assertEquals(29_999, balance(alice));
        assertNull(alice.getInventory().getItem(0));

        // Filling all 36 slots with dirt stacks leaves no room for a tool.
        for (int i = 0; i < 36; i++) alice.getInventory().setItem(i, new ItemStack(DIRT, 64));
        setBalance(alice, 100_000);
        for (int slot : new int[] {10, 11}) {
            click(alice, slot);
            assertEquals("Your inventory is full.", said(alice));
        }
        // A full inventory is refused without taking any money.
        assertEquals(100_000, balance(alice));
    }

    @Test
    void drillMinesTheCubeButSparesBedrockContainersSpawnersAndVetoedBlocks() {
        StandInPlayer alice = buy("alice", 10);
        // The drill fires a BlockBreakEvent for each extra block, so cancelling dirt here keeps
        // that block standing.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void veto(BlockBreakEvent event) {
                if (event.getBlock().getType() == DIRT) event.setCancelled(true);
            }
        }, plugin);
        box(-1, 60, -1, 1, 62, 1, STONE, true);
        set(-1, 61, 0, AIR);
        set(1, 60, 1, BEDROCK);
        set(1, 61, 1, CHEST);
        set(1, 62, 1, SPAWNER);
        set(-1, 62, -1, DIRT);
        // The player looks level along +X, and the assertion shows that the whole cube around the
        // broken block is cleared.
        alice.teleport(-2.5, 60, 0.5, 0, 270);
        alice.breakBlock(0, 61, 0);
        // Groups are x = −1, 0 and 1. Within each group the rows are y −1 to 1, and each row runs
        // z −1 to 1. Only the vetoed dirt and the bedrock, chest and spawner at z = 1 remain.
        assertEquals("... ... D.. | ... ... ... | ..B ..C ..S", cube(0, 61, 0));
        // 27 blocks less the one air, the dirt and those three give 22 drops.
        assertEquals(22, server.world().getDrops().size());
        // Damage is 21, the 22 blocks broken less the centre.
        assertEquals(21, alice.getInventory().getItemInMainHand().getItemMeta().getDamage());
    }

    @Test
    void drillFacingUpOrDownMinesAPlaneAndExpiredCreativeOrWornDrillsDoNotChain() {
        StandInPlayer alice = buy("alice", 10);
        // Straight down, facing Z: the x == 0 plane.
        box(9, 60, -1, 11, 62, 1, STONE, true);
        set(10, 62, 0, AIR);
        // Pitch 90 looks straight down.
        alice.teleport(10.5, 63, 0.5, 90, 0);
        alice.breakBlock(10, 61, 0);
        assertEquals("SSS SSS SSS | ... ... ... | SSS SSS SSS", cube(10, 61, 0));
        // Onto the top face at pitch 50 (the face decides), facing X: the z == 0 plane.
        box(19, 60, -1, 21, 62, 1, STONE, true);
        set(20, 62, 0, AIR);
        set(21, 62, 0, AIR);
        alice.teleport(21.86, 62, 0.5, 50, 90);
        alice.breakBlock(20, 61, 0);
        assertEquals("S.S S.S S.S | S.S S.S S.S | S.S S.S S.S", cube(20, 61, 0));

        alice.teleport(0.5, 64, 0.5, 0, 0);
        alice.setGameMode(GameMode.CREATIVE);
        // In creative only the target breaks, so 27 − 1 = 26 stone are left.
        assertEquals(26, mine(alice, 50));
        alice.setGameMode(GameMode.SURVIVAL);

        ItemMeta worn = alice.getInventory().getItemInMainHand().getItemMeta();
        // A netherite pickaxe lasts 2031 uses, so at 2030 the first extra block breaks it. That
        // leaves 25 stone and an empty slot 0.
        worn.setDamage(2030);
        alice.getInventory().getItemInMainHand().setItemMeta(worn);
        assertEquals(25, mine(alice, 50));
        assertNull(alice.getInventory().getItem(0));

        // A plain pickaxe without the plug-in's data breaks only its target.
        alice.getInventory().setItemInMainHand(new ItemStack(NETHERITE_PICKAXE));
        assertEquals(26, mine(alice, 50));

        alice.getInventory().setItemInMainHand(null);
        buy(alice, 10);
        // Eight days is past the 7-day expiry.
        age(alice, 0, "drill_acquired_at", 8);
        alice.messages().clear();
        // The expired drill breaks only its target, is removed and reports its expiry.
        assertEquals(26, mine(alice, 50));
        assertNull(alice.getInventory().getItem(0));
        assertEquals("Your drill has expired.", said(alice));
    }

    @Test
    void sweepEachSecondRefreshesTimeLeftAndRemovesExpiredTools() {
        StandInPlayer alice = buy("alice", 10);
        buy(alice, 11);
        buy(alice, 10);
        buy(alice, 11);
        // 2.48 days used of 7 leaves 4.52 days, which shows as 4d 12h.
        age(alice, 0, "drill_acquired_at", 2.48);
        age(alice, 1, "saw_acquired_at", 2.48);
        age(alice, 2, "drill_acquired_at", 8);
        age(alice, 3, "saw_acquired_at", 8);
        alice.messages().clear();
        // 20 ticks is one second, the sweep's period.
        server.tick(20);
        assertEquals("Expires in: 4d 12h", lore(alice.getInventory().getItem(0)).get(1));
        assertEquals("Expires in: 4d 12h", lore(alice.getInventory().getItem(1)).get(1));
        assertNull(alice.getInventory().getItem(2));
        assertNull(alice.getInventory().getItem(3));
        // Both expiries are reported, drill first.
        assertEquals("Your drill has expired.\nYour saw has expired.", said(alice));
    }

    @Test
    void sawFellsTheConnectedLogsOfItsTypeThenTheLeavesAFewATick() {
        StandInPlayer alice = buy("alice", 11);
        // Builds a six-log oak trunk, one oak log diagonal to it and a birch log touching it.
        box(30, 60, 0, 30, 65, 0, OAK_LOG, true);
        set(31, 63, 1, OAK_LOG);
        set(29, 61, 0, BIRCH_LOG);
        // A 5×2×5 canopy of 50 leaves, one leaf touching it diagonally and one standing apart make
        // 52 in all.
        box(28, 66, -2, 32, 67, 2, OAK_LEAVES, true);
        set(33, 68, 3, OAK_LEAVES);
        set(36, 66, 0, OAK_LEAVES);
        alice.breakBlock(30, 60, 0);
        // Every oak log falls, the diagonal one included, while the birch log stays.
        assertEquals(0, box(29, 60, -1, 31, 65, 1, OAK_LOG, false));
        assertEquals(BIRCH_LOG, server.world().getType(29, 61, 0));
        // The leaves are untouched on the break tick itself.
        assertEquals(52, box(28, 66, -2, 36, 68, 3, OAK_LEAVES, false));
        server.tick(1);
        // 8 leaves go each tick, so 52 becomes 44.
        assertEquals(44, box(28, 66, -2, 36, 68, 3, OAK_LEAVES, false));
        server.tick(6);
        // After 7 ticks the 51 connected leaves are gone and only the isolated leaf remains.
        assertEquals(1, box(28, 66, -2, 36, 68, 3, OAK_LEAVES, false));
        assertEquals(OAK_LEAVES, server.world().getType(36, 66, 0));
        // Damage is 6: seven logs less the one broken by hand.
        assertEquals(6, alice.getInventory().getItemInMainHand().getItemMeta().getDamage());
    }

    @Test
    void sawStopsAt256LogsAndSkipsNonLogsCreativeAndExpiredSaws() {
        StandInPlayer alice = buy("alice", 11);
        box(0, 0, 0, 0, 299, 0, OAK_LOG, true);
        alice.breakBlock(0, 0, 0);
        // The 300-log column loses 256, leaving 44.
        assertEquals(44, box(0, 0, 0, 0, 299, 0, OAK_LOG, false));

        // The saw does nothing to stone, so only the target breaks.
        assertEquals(26, mine(alice, 50));
        box(60, 60, 0, 60, 61, 0, OAK_LOG, true);
        alice.setGameMode(GameMode.CREATIVE);
        alice.breakBlock(60, 60, 0);
        alice.setGameMode(GameMode.SURVIVAL);
        // In creative the saw fells nothing above the broken log.
        assertEquals(OAK_LOG, server.world().getType(60, 61, 0));

        age(alice, 0, "saw_acquired_at", 8);
        alice.messages().clear();
        set(60, 60, 0, OAK_LOG);
        alice.breakBlock(60, 60, 0);
        // The aged saw fells nothing, is removed and reports its expiry.
        assertEquals(OAK_LOG, server.world().getType(60, 61, 0));
        assertNull(alice.getInventory().getItem(0));
        assertEquals("Your saw has expired.", said(alice));

        // A log that another plug-in keeps stands, and so do the leaves that only it touches.
        buy(alice, 11);
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void veto(BlockBreakEvent event) {
                if (event.getBlock().equals(server.world().getBlockAt(70, 64, 0))) event.setCancelled(true);
            }
        }, plugin);
        box(70, 60, 0, 70, 64, 0, OAK_LOG, true);
        set(70, 65, 0, OAK_LEAVES);
        alice.breakBlock(70, 60, 0);
        server.tick(2);
        // Only the vetoed top log of the five stands, and the leaf above it, which touches only
        // that log, is not cleared.
        assertEquals(1, box(70, 60, 0, 70, 64, 0, OAK_LOG, false));
        assertEquals(OAK_LEAVES, server.world().getType(70, 65, 0));
    }

    private StandInPlayer buy(String name, int slot) {
        StandInPlayer player = join(name);
        buy(player, slot);
        return player;
    }

    private void buy(StandInPlayer player, int slot) {
        // Tops the balance up to 1,000,000 so every purchase succeeds, buys with one shop click
        // and then closes the screen.
        setBalance(player, 1_000_000);
        run(player, "/shop");
        click(player, slot);
        player.closeInventory();
    }

    private static List<String> lore(ItemStack item) {
        // Strips colour codes so lore compares as plain text.
        return item.getItemMeta().getLore().stream().map(line -> line.replaceAll("§.", "")).toList();
    }

    private void age(StandInPlayer player, int slot, String key, double days) {
        ItemStack item = player.getInventory().getItem(slot);
        ItemMeta meta = item.getItemMeta();
        // The plug-in's namespaced key holds the purchase time in milliseconds, so now minus the
        // given days makes the tool that many days old.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.LONG,
                System.currentTimeMillis() - (long) (days * 86_400_000L));
        item.setItemMeta(meta);
    }

    /** Breaks the centre of a stone cube at (x, 61, 0) and counts the stone left. */
    private int mine(StandInPlayer player, int x) {
        box(x - 1, 60, -1, x + 1, 62, 1, STONE, true);
        player.breakBlock(x, 61, 0);
        // A result of 26 means only the centre broke.
        return box(x - 1, 60, -1, x + 1, 62, 1, STONE, false);
    }

    /** The cube around a block by dx | dy rows of dz, air as a dot. */
    private String cube(int x, int y, int z) {
        StringBuilder s = new StringBuilder();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // Every group but the first gets a separator: " | " where a new x group starts,
                // and a space between y rows.
                if (dx > -1 || dy > -1) s.append(dy == -1 ? " | " : " ");
                for (int dz = -1; dz <= 1; dz++) {
                    Material m = server.world().getType(x + dx, y + dy, z + dz);
                    // Any block other than air prints as the first letter of its material name, so
                    // S is stone and B is bedrock.
                    s.append(m.isAir() ? '.' : m.name().charAt(0));
                }
            }
        }
        return s.toString();
    }

    private void set(int x, int y, int z, Material m) {
        server.world().setType(x, y, z, m);
    }

    /** Fills the box with m, or counts the blocks of m in it. */
    private int box(int x1, int y1, int z1, int x2, int y2, int z2, Material m, boolean fill) {
        int n = 0;
        // Both corners are inclusive, so equal x1 and x2 still cover one column.
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) {
            if (fill) set(x, y, z, m);
            else if (server.world().getType(x, y, z) == m) n++;
        }
        return n;
    }
}
