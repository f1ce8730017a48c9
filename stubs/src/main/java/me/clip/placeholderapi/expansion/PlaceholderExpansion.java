// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: an expansion registered by identifier.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.BuiltInPlugins;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** Null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Hands the expansion to the PlaceholderAPI stand-in; false when it is not enabled. */
    public boolean register() {
        return Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI") instanceof BuiltInPlugins.PlaceholderApi p
            && p.isEnabled() && p.register(this);
    }
}
