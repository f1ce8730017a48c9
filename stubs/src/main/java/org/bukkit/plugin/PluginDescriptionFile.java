// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what a plugin.yml declares.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    /** From the parsed plugin.yml. */
    public PluginDescriptionFile(Map<String, Object> yaml) { this.yaml = yaml; }

    public PluginDescriptionFile(String name, String version, String main) { this(Map.of("name", name, "version", version, "main", main)); }

    /**
     * A missing key reads as the text "null" here, while Bukkit rejects a plugin.yml without name,
     * version or main when parsing it.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> m)
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return out;
    }
}
