// Stand-in for Bukkit's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Declares no default onCommand or onTabComplete, which Bukkit's JavaPlugin provides as false and
 * null.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called by the host, as Bukkit's plug-in class loader does. */
    public void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        // Each command starts with no executor, unlike Bukkit, whose PluginCommand runs the owning
        // plugin until setExecutor is called.
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }
}
