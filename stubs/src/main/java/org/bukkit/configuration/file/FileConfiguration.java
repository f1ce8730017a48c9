// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a root section loaded from and saved to YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** Replaces the contents with the YAML read; keys of nested maps become strings. */
    public void load(Reader reader) {
        Object data = new Yaml().load(reader);
        map.clear();
        // A top level that is not a map leaves the section empty here, while Bukkit throws
        // InvalidConfigurationException; bad YAML escapes here as SnakeYAML's own unchecked
        // exception.
        if (data instanceof Map<?, ?> m) map.putAll(stringKeys(m));
    }

    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? stringKeys(sub) : v));
        return out;
    }

    public String saveToString() {
        if (options.copyDefaults()) copyDefaultsIn();
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        return out.append(map.isEmpty() ? "" : new Yaml(o).dump(map)).toString();
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
