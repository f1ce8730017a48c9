// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions: header and copyDefaults.
package org.bukkit.configuration.file;

/**
 * Unlike Bukkit's, it extends no FileConfigurationOptions parent.
 */
public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() { return header; }
    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public boolean copyDefaults() { return copyDefaults; }
    public YamlConfigurationOptions copyDefaults(boolean copy) { this.copyDefaults = copy; return this; }
}
