package net.beltaza.clearlag.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A YAML file in the plugin's data folder, with the copy bundled in the jar as its default. */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    private YamlConfiguration yaml;

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Reads the file, first writing the bundled default when it is missing; throws on bad YAML. */
    public ConfigFile load(boolean saveDefault) {
        File file = new File(plugin.getDataFolder(), name);
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (saveDefault && !file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = plugin.getResource(name)) {
                    Files.copy(in, file.toPath());
                }
            }
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("Cannot load " + file + ": " + e.getMessage(), e);
        }
        this.yaml = loaded;
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }
}
