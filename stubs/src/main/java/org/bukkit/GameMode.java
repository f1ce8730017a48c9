// Stand-in for Paper's org.bukkit.GameMode: the modes the plug-in names.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
