package net.beltaza.clearlag.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** Base of the plugin modules: a {@link JavaPlugin} that can turn itself off. */
public abstract class SKModule extends JavaPlugin {

    /** Has the server's plugin manager disable this plugin. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
