// Stand-in for Paper's org.bukkit.entity.Player API: only the members the plug-in calls.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

/**
 * Unlike Bukkit's, it does not extend Conversable or PluginMessageRecipient.
 */
public interface Player extends OfflinePlayer, CommandSender, HumanEntity {
    String getLocale();
    Location getLocation();
    World getWorld();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void damageItemStack(EquipmentSlot slot, int amount);
    RayTraceResult rayTraceBlocks(double maxDistance);
    List<MetadataValue> getMetadata(String key);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
}
