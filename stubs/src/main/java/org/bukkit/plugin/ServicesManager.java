// Stand-in for Paper's org.bukkit.plugin.ServicesManager API: only the members the plug-in calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    /** The highest-priority provider, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
