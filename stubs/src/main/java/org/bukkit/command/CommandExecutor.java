// Stand-in for Paper's org.bukkit.command.CommandExecutor: the command callback the plug-in implements.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
