// Stand-in for Paper's org.bukkit.plugin.ServicePriority: the order service providers are picked in.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
