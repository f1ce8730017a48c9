// Stand-in for Paper's org.bukkit.ChatColor: the legacy codes the plug-in uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), YELLOW('e'), WHITE('f'), BOLD('l');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
