// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection API: only the members the plug-in and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean isSet(String path);
    Object get(String path);
    void set(String path, Object value);
    void addDefault(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
}
