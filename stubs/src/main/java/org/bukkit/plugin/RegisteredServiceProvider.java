// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider: one registered service provider.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, ServicePriority getPriority, Plugin getPlugin) {}
