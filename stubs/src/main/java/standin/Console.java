// The stand-in server's console: reads verbs from standard input and acts as players (not part of Paper's API).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public final class Console {
    private Console() {}

    public static void main(String[] argv) throws IOException {
        Path folder = Path.of("run");
        boolean vault = true, papi = true;
        for (String a : argv) {
            switch (a) {
                case "--no-vault" -> vault = false;
                case "--no-placeholderapi" -> papi = false;
                default -> folder = Path.of(a);
            }
        }
        StandInServer server = StandInServer.start(folder, vault, papi, line -> print(line));
        server.runUntilIdle();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("stop")) break;
            try {
                run(server, line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            server.runUntilIdle();
        }
        server.stop();
    }

    private static void print(String line) { System.out.println(line.replaceAll("\u00a7.", "")); }

    private static void run(StandInServer server, String line) {
        String[] w = line.split(" +");
        String rest1 = line.substring(w[0].length()).strip();
        switch (w[0]) {
            case "join" -> { if (w.length > 2) server.join(w[1], w[2]); else server.join(w[1]); }
            case "quit" -> server.quit(w[1]);
            case "op" -> server.setOp(server.getOfflinePlayer(w[1]).getUniqueId(), true);
            case "setblock" -> server.world().setType(i(w[1]), i(w[2]), i(w[3]), material(w[4]));
            case "fill" -> {
                for (int x = Math.min(i(w[1]), i(w[4])); x <= Math.max(i(w[1]), i(w[4])); x++)
                    for (int y = Math.min(i(w[2]), i(w[5])); y <= Math.max(i(w[2]), i(w[5])); y++)
                        for (int z = Math.min(i(w[3]), i(w[6])); z <= Math.max(i(w[3]), i(w[6])); z++)
                            server.world().setType(x, y, z, material(w[7]));
            }
            case "block" -> System.out.println(server.world().getType(i(w[1]), i(w[2]), i(w[3])));
            case "drops" -> {
                List<ItemStack> drops = server.world().getDrops();
                if (drops.isEmpty()) System.out.println("(no drops)");
                for (ItemStack s : drops) System.out.println(describe(s));
            }
            case "tick" -> server.tick(i(w[1]));
            case "papi" -> print(server.placeholders(server.getOfflinePlayer(w[1]), rest1.substring(w[1].length()).strip()));
            default -> {
                if (w[0].startsWith("/")) { server.dispatch(server.console(), line); return; }
                StandInPlayer p = server.player(w[0]);
                if (p == null) throw new IllegalArgumentException("Unknown verb or player not online: " + w[0]);
                if (w.length < 2) throw new IllegalArgumentException("What should " + w[0] + " do?");
                player(server, p, w, rest1.substring(w[1].length()).strip());
            }
        }
    }

    private static void player(StandInServer server, StandInPlayer p, String[] w, String rest) {
        if (w[1].startsWith("/")) { server.dispatch(p, w[1] + (rest.isEmpty() ? "" : " " + rest)); return; }
        switch (w[1]) {
            case "click" -> p.click(i(w[2]), w.length < 4 ? ClickType.LEFT : w[3].equals("shift") ? ClickType.SHIFT_LEFT
                : w[3].equals("right") ? ClickType.RIGHT : ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)));
            case "drag" -> p.drag(Arrays.stream(w, 2, w.length).mapToInt(Console::i).toArray());
            case "close" -> p.closeInventory();
            case "chat" -> p.chat(rest);
            case "rename" -> p.rename(rest);
            case "give" -> p.give(material(w[2]), w.length > 3 ? i(w[3]) : 1);
            case "hold" -> p.getInventory().setHeldItemSlot(i(w[2]));
            case "tp" -> p.teleport(d(w[2]), d(w[3]), d(w[4]), w.length > 6 ? (float) d(w[5]) : 0, w.length > 6 ? (float) d(w[6]) : 0);
            case "break" -> p.breakBlock(i(w[2]), i(w[3]), i(w[4]));
            case "meta" -> p.setMetadata(w[2], Long.parseLong(w[3]));
            case "view" -> {
                InventoryView v = p.getOpenInventory();
                if (v.getTopInventory().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) { System.out.println("(no inventory open)"); return; }
                print("\"" + v.getTitle() + "\" (" + v.getType() + ", " + v.getTopInventory().getSize() + " slots)");
                slots(v.getTopInventory());
            }
            case "inv" -> {
                System.out.println("held slot: " + p.getInventory().getHeldItemSlot()
                    + (p.getItemOnCursor().getType().isAir() ? "" : ", cursor: " + describe(p.getItemOnCursor())));
                slots(p.getInventory());
            }
            case "board" -> {
                Objective o = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
                if (o == null) { System.out.println("(no sidebar)"); return; }
                print(o.getDisplayName());
                List<Map.Entry<String, Integer>> lines = new ArrayList<>(o.scores().entrySet());
                lines.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
                for (Map.Entry<String, Integer> e : lines) print("  " + e.getKey() + (o.numberFormat() == null ? " " + e.getValue() : ""));
            }
            default -> throw new IllegalArgumentException("Unknown player verb: " + w[1]);
        }
    }

    private static void slots(Inventory inv) {
        for (int s = 0; s < inv.getSize(); s++) if (inv.getItem(s) != null) print("slot " + s + ": " + describe(inv.getItem(s)));
    }

    /** MATERIAL xAMOUNT "name" [lore | lore] */
    private static String describe(ItemStack s) {
        StringBuilder b = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta m = s.getItemMeta();
        if (m == null) return b.toString();
        if (m.hasDisplayName()) b.append(" \"").append(m.getDisplayName()).append('"');
        if (m.hasLore()) b.append(" [").append(String.join(" | ", m.getLore())).append(']');
        if (m.hasDamage()) b.append(" damage ").append(m.getDamage());
        return b.toString();
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }
    private static Material material(String s) { return Material.valueOf(s.toUpperCase(Locale.ROOT)); }
}
