// Stand-in for Paper's org.bukkit.configuration.MemorySection: a section over nested maps, with defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;
    protected MemorySection defaults;

    public MemorySection() { this(new LinkedHashMap<>(), null); }

    protected MemorySection(Map<String, Object> map, MemorySection defaults) { this.map = map; this.defaults = defaults; }

    @SuppressWarnings("unchecked")
    private Object own(String path) {
        Object cur = map;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(part);
        }
        return cur;
    }

    /**
     * The deep flag is ignored, so only this section's own top-level keys come back, while Bukkit
     * with true also lists the nested paths.
     */
    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : map.keySet()) out.put(key, get(key) instanceof Map ? getConfigurationSection(key) : map.get(key));
        return out;
    }

    @Override public boolean isSet(String path) { return own(path) != null; }

    @Override
    public Object get(String path) {
        Object v = own(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) cur.put(parts[i], next = new LinkedHashMap<String, Object>());
            cur = (Map<String, Object>) next;
        }
        if (value instanceof MemorySection s) value = s.map;
        if (value == null) cur.remove(parts[parts.length - 1]); else cur.put(parts[parts.length - 1], value);
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemorySection();
        defaults.set(path, value);
    }

    /** Stand-in only: fills in every key that the defaults have and this section lacks. */
    protected void copyDefaultsIn() { if (defaults != null) copyMissing(map, defaults.map); }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            if (!(value instanceof Map)) { into.putIfAbsent(key, value); return; }
            if (into.get(key) == null) into.put(key, new LinkedHashMap<String, Object>());
            if (into.get(key) instanceof Map) copyMissing((Map<String, Object>) into.get(key), (Map<String, Object>) value);
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        MemorySection d = defaults == null ? null : (MemorySection) defaults.getConfigurationSection(path);
        // As Bukkit's createSection: a section only the defaults have comes back new and empty.
        if (v == null && d != null) set(path, v = new LinkedHashMap<String, Object>());
        if (v instanceof Map) return new MemorySection((Map<String, Object>) v, d);
        return null;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof Map ? null : v.toString();
    }

    // As Bukkit: a default given in the call wins over the defaults section.
    @Override public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }
    @Override public double getDouble(String path, double def) { return own(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
}
