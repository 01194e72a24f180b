// Stand-in for Bukkit's API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {

    private Object root = Map.of();

    public void load(File file) throws IOException, InvalidConfigurationException {
        try {
            root = new Yaml().load(Files.readString(file.toPath()));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    public List<Integer> getIntegerList(String path) {
        // Numeric strings are dropped, unlike Bukkit, which parses them into integers.
        return getList(path).stream().filter(Number.class::isInstance).map(n -> ((Number) n).intValue()).toList();
    }

    public List<String> getStringList(String path) {
        // Every element, maps and nulls included, becomes a string; Bukkit keeps only strings and
        // primitive wrappers.
        return getList(path).stream().map(String::valueOf).toList();
    }
}
