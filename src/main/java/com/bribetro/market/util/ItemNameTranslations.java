/*
 * Loads item display names per language from JSON files in the plugin's item-names folder and
 * answers whether a material's name in any loaded language contains a search term. init must run
 * first: it stores the plugin used for resources and logging, copies each bundled default file
 * only if no file of that name exists, then reloads every .json file in the folder. Each language
 * maps upper-cased keys to names and is keyed by its lowercased file name without the extension.
 */
package com.bribetro.market.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public final class ItemNameTranslations {

    private static final List<String> DEFAULT_LANGS = List.of("tr_tr");

    /**
     * Language code to (upper-cased material key to display name); filled by loadAll.
     */
    private static final Map<String, Map<String, String>> NAMES = new HashMap<>();
    private static Plugin plugin;

    private ItemNameTranslations() {
    }

    /**
     * A failure to create the folder, copy a default or list the folder is logged and leaves
     * whatever names were already loaded.
     */
    public static void init(Plugin owner) {
        plugin = owner;
        Path dir = owner.getDataFolder().toPath().resolve("item-names");
        try {
            Files.createDirectories(dir);
            copyDefaults(dir);
            loadAll(dir);
        } catch (IOException e) {
            owner.getLogger().warning("Failed to load item-names: " + e.getMessage());
        }
    }

    /**
     * Built from the enum constant only, e.g. DIAMOND_SWORD becomes "diamond sword".
     */
    public static String englishName(Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Only the name is lowercased here, so lowerTerm must already be lowercase for the contains
     * check to match.
     */
    public static boolean matchesAnyLanguage(Material material, String lowerTerm) {
        for (Map<String, String> names : NAMES.values()) {
            String name = names.get(material.name());
            if (name != null && name.toLowerCase(Locale.ROOT).contains(lowerTerm)) {
                return true;
            }
        }
        return false;
    }

    private static void copyDefaults(Path dir) throws IOException {
        for (String lang : DEFAULT_LANGS) {
            Path target = dir.resolve(lang + ".json");
            if (Files.exists(target)) {
                continue;
            }
            String resource = "assets/quietmarket/item-names/" + lang + ".json";
            // A default with no bundled resource is skipped without error.
            try (InputStream in = plugin.getResource(resource)) {
                if (in != null) {
                    Files.copy(in, target);
                }
            }
        }
    }

    private static void loadAll(Path dir) throws IOException {
        // Clearing first means a repeat init drops languages whose files were removed.
        NAMES.clear();
        try (Stream<Path> paths = Files.list(dir)) {
            paths.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .forEach(ItemNameTranslations::load);
        }
    }

    private static void load(Path path) {
        String fname = path.getFileName().toString();
        // "TR_TR.json" and "tr_tr.json" both load as language "tr_tr", and the later one replaces
        // the earlier.
        String lang = fname.substring(0, fname.length() - ".json".length()).toLowerCase(Locale.ROOT);
        try (InputStream in = Files.newInputStream(path)) {
            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> names = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    names.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().getAsString());
                }
            }
            NAMES.put(lang, names);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            plugin.getLogger().warning("Failed to load item-names override " + path + ": " + e.getMessage());
        }
    }
}
