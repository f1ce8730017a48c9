// Stand-in for Paper's org.bukkit.command.CommandSender API: only the members the plug-in calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    Server getServer();
}
