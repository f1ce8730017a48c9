// Stand-in for Paper's org.bukkit.NamespacedKey: a "namespace:key" pair named after a plug-in.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /**
     * Bukkit reads a string without a colon as minecraft:key, but here it throws.
     */
    public static NamespacedKey fromString(String s) {
        int i = s.indexOf(':');
        return new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    @Override public String toString() { return namespace + ":" + key; }
}
