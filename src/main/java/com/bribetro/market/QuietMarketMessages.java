/*
 * Turns message keys into player-facing text from JSON language tables and fills in {name}
 * placeholders. init copies a default lang-config.json and the bundled language files into the
 * data folder when they are absent. It then loads the bundled resources as defaults and every
 * .json file in lang/ as per-language overrides. A lookup tries the player's or the server's
 * language, then the configured fallback, checking overrides before defaults, and returns the key
 * itself with a one-time warning when nothing matches. All state is static and filled by init.
 */
package com.bribetro.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class QuietMarketMessages {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * These are the languages shipped as resources. They are copied to lang/ when missing and
     * loaded as default tables when the resource exists.
     */
    private static final List<String> DEFAULT_LANGS = List.of("en_us", "tr_tr");

    /**
     * Both maps are keyed by lowercase language code and then message key. OVERRIDES come from
     * files on disk and win over DEFAULT, which holds the bundled resources.
     */
    private static final Map<String, Map<String, String>> DEFAULT = new HashMap<>();
    private static final Map<String, Map<String, String>> OVERRIDES = new HashMap<>();
    /**
     * Holds the lang:key pairs already reported, so each missing translation is logged only once.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private static Plugin plugin;
    private static Path configDir;
    /**
     * Starts as the built-in defaults and is replaced only by a non-null parse of
     * lang-config.json.
     */
    private static Config config = new Config();

    private QuietMarketMessages() {}

    /**
     * Any IOException skips the remaining steps and logs a warning. An early failure can therefore
     * leave the tables empty, so lookups return their keys.
     */
    public static void init(Plugin owner) {
        plugin = owner;
        configDir = owner.getDataFolder().toPath();
        try {
            Files.createDirectories(configDir.resolve("lang"));
            copyDefaultConfig();
            copyDefaultLanguages();
            loadConfig();
            loadLanguages();
        } catch (IOException e) {
            owner.getLogger().warning("Failed to load messages: " + e.getMessage());
        }
    }

    public static String text(Player player, String key, Map<String, String> ph) {
        return resolve(player, key, ph);
    }

    public static String text(CommandSender sender, String key, Map<String, String> ph) {
        // Non-player senders such as the console pass a null player and so get the server
        // language.
        return resolve(sender instanceof Player p ? p : null, key, ph);
    }

    public static void broadcast(String key, Map<String, String> ph) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(text(p, key, ph));
        }
    }

    /**
     * Values go through String.valueOf, so a null becomes "null". In the two-pair form, Map.of
     * rejects two equal keys.
     */
    public static Map<String, String> of(String k, Object v) {
        return Map.of(k, String.valueOf(v));
    }

    public static Map<String, String> of(String k1, Object v1, String k2, Object v2) {
        return Map.of(k1, String.valueOf(v1), k2, String.valueOf(v2));
    }

    public static Map<String, String> no() {
        return Map.of();
    }

    /**
     * For example, a player whose locale is de_de, with no de_de table, gets the fallback text
     * (en_us by default). Each {amount}-style token is then replaced everywhere it occurs with the
     * matching value.
     */
    private static String resolve(Player player, String key, Map<String, String> ph) {
        String lang = languageFor(player);
        String msg = lookup(lang, key);
        if (msg == null) msg = lookup(config.fallbackLanguage, key);
        if (msg == null) { warnMissing(key, lang); return key; }
        for (var e : ph.entrySet()) {
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }
        return msg;
    }

    private static String languageFor(Player player) {
        // Mode "server", in any case, forces the server language for everyone; otherwise the
        // client locale is used, lowercased.
        if ("server".equalsIgnoreCase(config.languageMode) || player == null) {
            return normalizeLanguage(config.serverLanguage);
        }
        return normalizeLanguage(player.getLocale());
    }

    private static String lookup(String lang, String key) {
        lang = normalizeLanguage(lang);
        Map<String, String> ov = OVERRIDES.get(lang);
        // Because containsKey is used, an override that maps a key to an empty string still wins.
        if (ov != null && ov.containsKey(key)) return ov.get(key);
        Map<String, String> def = DEFAULT.get(lang);
        if (def != null && def.containsKey(key)) return def.get(key);
        return null;
    }

    private static String normalizeLanguage(String lang) {
        if (lang == null || lang.isBlank()) return "en_us";
        return lang.toLowerCase(Locale.ROOT);
    }

    private static void copyDefaultConfig() throws IOException {
        Path p = configDir.resolve("lang-config.json");
        // An existing file is never overwritten, so admin edits survive restarts.
        if (Files.exists(p)) return;
        try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
            GSON.toJson(new Config(), w);
        }
    }

    private static void copyDefaultLanguages() throws IOException {
        for (String lang : DEFAULT_LANGS) {
            Path target = configDir.resolve("lang").resolve(lang + ".json");
            if (Files.exists(target)) continue;
            String resource = "assets/quietmarket/lang/" + lang + ".json";
            try (InputStream in = plugin.getResource(resource)) {
                // A resource missing from the jar is skipped without any message.
                if (in != null) Files.copy(in, target);
            }
        }
    }

    private static void loadConfig() throws IOException {
        Path p = configDir.resolve("lang-config.json");
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // An empty file parses to null and keeps the current config. Gson builds Config
            // through its no-argument constructor, so keys absent from the file keep their field
            // defaults.
            Config loaded = GSON.fromJson(r, Config.class);
            if (loaded != null) config = loaded;
        }
    }

    private static void loadLanguages() throws IOException {
        // Clearing first makes repeated loads replace the tables rather than merge them. The
        // copied default files also sit in lang/ and load as overrides, so edits there win per
        // key, while keys removed from them still resolve from the bundled copy.
        DEFAULT.clear();
        OVERRIDES.clear();
        for (String lang : DEFAULT_LANGS) {
            String resource = "assets/quietmarket/lang/" + lang + ".json";
            try (InputStream in = plugin.getResource(resource)) {
                if (in != null) DEFAULT.put(lang, parseJson(in));
            }
        }
        Path langDir = configDir.resolve("lang");
        try (Stream<Path> paths = Files.list(langDir)) {
            paths.filter(p -> p.getFileName().toString().endsWith(".json"))
                 .forEach(QuietMarketMessages::loadOverride);
        }
    }

    private static void loadOverride(Path path) {
        String fname = path.getFileName().toString();
        // The file name without ".json" becomes the language code, e.g. "EN_US.json" → "en_us". An
        // unreadable or malformed file is logged and skipped.
        String lang = normalizeLanguage(fname.substring(0, fname.length() - ".json".length()));
        try (InputStream in = Files.newInputStream(path)) {
            // getAsJsonObject throws IllegalStateException when the file's top level is not an
            // object, which is why that exception is caught here.
            OVERRIDES.put(lang, parseJson(in));
        } catch (IOException | JsonParseException | IllegalStateException e) {
            plugin.getLogger().warning("Failed to load lang override " + path + ": " + e.getMessage());
        }
    }

    private static Map<String, String> parseJson(InputStream in) throws IOException {
        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> map = new HashMap<>();
        for (var e : obj.entrySet()) {
            // Only primitive values are kept, as strings, with numbers and booleans included.
            // Nested objects, arrays and JSON null are dropped.
            if (e.getValue().isJsonPrimitive()) {
                map.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return map;
    }

    private static void warnMissing(String key, String lang) {
        if (WARNED.add(lang + ":" + key)) {
            plugin.getLogger().warning("Missing translation '" + key + "' for lang '" + lang + "'");
        }
    }

    /**
     * The field names are the JSON keys used in lang-config.json.
     */
    private static final class Config {
        String languageMode = "player";
        String serverLanguage = "en_us";
        String fallbackLanguage = "en_us";
    }
}
