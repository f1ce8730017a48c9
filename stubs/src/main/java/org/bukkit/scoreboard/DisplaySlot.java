// Stand-in for Paper's org.bukkit.scoreboard.DisplaySlot: where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
