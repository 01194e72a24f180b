// Stand-in for Bukkit's API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> map;

    /**
     * Does not check name or main, unlike Bukkit, which throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        this.map = new Yaml().load(stream);
    }

    public String getName() {
        return (String) map.get("name");
    }

    public String getMain() {
        return (String) map.get("main");
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
    }
}
