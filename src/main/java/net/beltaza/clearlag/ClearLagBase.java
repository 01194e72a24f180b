package net.beltaza.clearlag;

import net.beltaza.clearlag.lib.SKModule;
import net.beltaza.clearlag.lib.config.ConfigFile;

/**
 * Shared base for the modules that use a {@code settings.yml} with a
 * {@code prefix}: loading, reloading and the chat prefix.
 */
public abstract class ClearLagBase extends SKModule {

    private ConfigFile config;
    private String prefix = "";

    /** Starts the module. Throwing here disables the plugin. */
    protected abstract void start() throws Exception;

    /** Optional cleanup when the plugin is turned off. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // The config and prefix are loaded before start(), so start() can already read both. A
        // throw from this line is not caught below.
        this.config = new ConfigFile(this, "settings.yml").load(true);
        this.prefix = config.yaml().getString("prefix", "");

        try {
            start();
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // This can run after a start() that threw partway, so stop() overrides must cope with
        // fields that were never set.
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** Re-reads the prefix after the config has been (re)loaded. */
    protected void reloadPrefix() {
        this.prefix = config.yaml().getString("prefix", "");
    }

    protected String prefix() {
        return prefix;
    }
}
