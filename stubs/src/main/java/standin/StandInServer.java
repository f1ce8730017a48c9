// Stand-in for the Paper server (org.bukkit.Server with its plug-in, services and player handling): small and in memory.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as the Bukkit server, plug-in manager and services manager in one in-memory object. start()
 * installs it as Bukkit's server and loads the two built-ins when asked. It then loads the
 * plug-ins named by plugin.yml files on the context class loader and enables them in that order.
 * Nothing runs by itself: events, commands, joins and scheduler ticks happen only when the caller
 * invokes them.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {}

    /** An offline player: known (has played before) if the server has seen it. */
    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId) != null; }
    }

    private final Path folder;
    private final Consumer<String> out;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final StandInWorld world = new StandInWorld("world");
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private StandInServer(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static StandInServer start(Path folder, boolean vault, boolean placeholderApi) { return start(folder, vault, placeholderApi, line -> {}); }

    /** Starts a server on a folder: sets Bukkit's server, enables the built-ins, then the plug-ins on the class path. */
    public static StandInServer start(Path folder, boolean vault, boolean placeholderApi, Consumer<String> out) {
        StandInServer server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        server.boot(vault, placeholderApi);
        return server;
    }

    private void boot(boolean vault, boolean placeholderApi) {
        try {
            Path bstats = folder.resolve("plugins/bStats/config.yml");
            Files.createDirectories(bstats.getParent());
            if (!Files.exists(bstats)) Files.writeString(bstats, "enabled: false\nserverUuid: " + UUID.randomUUID() + "\n");
            if (Files.exists(folder.resolve("usercache.txt"))) {
                for (String line : Files.readAllLines(folder.resolve("usercache.txt"))) {
                    String[] p = line.split(" ", 2);
                    if (p.length == 2) seen.put(UUID.fromString(p[0]), p[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare " + folder, e);
        }
        if (vault) load(new BuiltInPlugins.Vault(), new PluginDescriptionFile("Vault", "1.7.3-standin", BuiltInPlugins.Vault.class.getName()), null);
        if (placeholderApi) load(new BuiltInPlugins.PlaceholderApi(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6-standin", BuiltInPlugins.PlaceholderApi.class.getName()), null);
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("plugin.yml"))) {
                try (InputStream in = url.openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().<Map<String, Object>>load(in));
                    if (getPlugin(description.getName()) != null) continue;
                    Class<?> main = Class.forName(description.getMain(), true, Thread.currentThread().getContextClassLoader());
                    load((JavaPlugin) main.getDeclaredConstructor().newInstance(), description, new URL(url, "."));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    log("[SEVERE] [Server] Could not load plug-in from " + url + ": " + e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Enables in load order with no sorting by depend, softdepend or loadbefore, unlike
        // Bukkit, so a plug-in here can be enabled before one it depends on.
        for (JavaPlugin p : new ArrayList<>(plugins)) {
            p.getLogger().info("Enabling " + p.getDescription().getFullName());
            try {
                p.setEnabled(true);
            } catch (Throwable e) {
                p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), e);
                disablePlugin(p);
            }
        }
    }

    private void load(JavaPlugin plugin, PluginDescriptionFile description, URL root) {
        plugin.init(this, description, folder.resolve("plugins").resolve(description.getName()).toFile(), logger(description.getName()), root);
        plugins.add(plugin);
    }

    /** Disables the plug-ins in reverse order, then lets the players go. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        for (String name : new ArrayList<>(online.keySet())) quit(name);
        scheduler.cancelTasks(null);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // Logging and output

    private Logger logger(String name) {
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = new SimpleFormatter().formatMessage(r);
                log("[" + r.getLevel() + "] [" + name + "] " + text + (r.getThrown() == null ? "" : " | " + r.getThrown()));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private void log(String line) {
        log.add(line);
        out.accept(line);
    }

    void echo(String line) { out.accept(line); }

    /** Every log line as "[LEVEL] [Plugin] message" (live list). */
    public List<String> log() { return log; }

    // Plug-ins and events

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** Runs onDisable, then drops the plug-in's tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            p.setEnabled(false);
        } catch (Throwable e) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(p);
        handlers.removeIf(h -> h.plugin == p);
        services.removeIf(s -> s.getPlugin() == p);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, this does not refuse a plug-in that is not enabled. It also picks up
        // private handler methods of superclasses, which Bukkit would not register because it
        // looks only at the class's public methods and its own declared ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Registration(plugin, listener, m, m.getParameterTypes()[0], info));
            }
        }
    }

    /** Calls the handlers by priority; ignoreCancelled handlers are skipped once the event is cancelled. */
    @Override
    public void callEvent(Event event) {
        List<Registration> calls = new ArrayList<>(handlers);
        calls.sort(Comparator.comparing(h -> h.info.priority()));
        for (Registration h : calls) {
            // Handlers removed during this call are skipped, for example those of a plug-in
            // disabled by an earlier handler; Bukkit walks a fixed array of listeners for the call
            // and would still run them.
            if (!h.type.isInstance(event) || !handlers.contains(h)) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException i ? i.getCause() : e;
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getDescription().getFullName(), cause);
            }
        }
    }

    // Services

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, and unregister fires no ServiceUnregisterEvent,
        // unlike Bukkit's services manager.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(s -> s.getService() == service && s.getProvider() == provider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> s : services) {
            if (s.getService() == service && (best == null || s.getPriority().compareTo(best.getPriority()) > 0)) best = (RegisteredServiceProvider<T>) s;
        }
        return best;
    }

    // Commands and permissions

    /** Runs "/label args" (the slash is optional) as the sender; false for an unknown command. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        for (JavaPlugin p : plugins) {
            if (!p.isEnabled()) continue;
            for (String name : p.getDescription().getCommands().keySet()) {
                PluginCommand command = p.getCommand(name);
                // Only the command's own name matches; aliases and the plugin:command form that
                // Bukkit accepts give the unknown-command reply here.
                if (!command.getName().equalsIgnoreCase(label)) continue;
                try {
                    command.execute(sender, label, args);
                } catch (Throwable e) {
                    p.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + p.getDescription().getFullName(), e);
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    public void setOp(UUID id, boolean op) { if (op) ops.add(id); else ops.remove(id); }

    /** The plugin.yml default of a permission (true, false, op, not op); undeclared ones are for ops. */
    boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin p : plugins) {
            Map<String, Object> declared = p.getDescription().getPermissions().get(permission);
            if (declared == null) continue;
            String d = String.valueOf(declared.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
            return switch (d) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op", "notop" -> !op;
                default -> op;
            };
        }
        return op;
    }

    // Players

    public StandInPlayer join(String name) { return join(name, "en_us"); }

    /** Joins a player with the offline-mode UUID of its name and fires PlayerJoinEvent. */
    public StandInPlayer join(String name, String locale) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer p = new StandInPlayer(this, name, id, locale, seen.containsKey(id));
        seen.put(id, name);
        try {
            Files.createDirectories(folder);
            Files.write(folder.resolve("usercache.txt"), seen.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        online.put(name.toLowerCase(Locale.ROOT), p);
        // Only PlayerJoinEvent is fired; the login events Paper fires before it, such as
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent, are not.
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** Closes the open view (Reason.DISCONNECT), fires PlayerQuitEvent and takes the player off line. */
    public void quit(String name) {
        StandInPlayer p = player(name);
        if (p == null) return;
        p.closeView(InventoryCloseEvent.Reason.DISCONNECT);
        callEvent(new PlayerQuitEvent(p));
        online.remove(name.toLowerCase(Locale.ROOT));
        p.online = false;
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    @Override public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, seen.get(id), seen.containsKey(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = player(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> e : seen.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue(), true);
        return new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, false);
    }

    // The rest of the server

    public StandInConsole console() { return console; }
    public StandInWorld world() { return world; }
    public StandInScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.0-standin (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }

    public void tick(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }

    /** Runs ticks until no one-shot task waits (repeating ones don't count), at most 100000. */
    public void runUntilIdle() { for (int i = 0; i < 100_000 && scheduler.busy(); i++) scheduler.tick(); }

    /** Resolves %identifier_params% through the PlaceholderAPI stand-in, if it is enabled. */
    public String placeholders(OfflinePlayer player, String text) {
        return getPlugin("PlaceholderAPI") instanceof BuiltInPlugins.PlaceholderApi p && p.isEnabled() ? p.apply(player, text) : text;
    }

    @Override public Inventory createInventory(InventoryHolder holder, int size) { return createInventory(holder, size, "Chest"); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54: " + size);
        return new StandInInventory(InventoryType.CHEST, size, holder, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, InventoryType type, String title) {
        // For ANVIL the holder and title are ignored, whereas Bukkit passes them to the inventory
        // it creates.
        return type == InventoryType.ANVIL ? new StandInInventory.Anvil() : new StandInInventory(type, type.getDefaultSize(), holder, title);
    }
}
