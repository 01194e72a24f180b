package net.beltaza.clearlag;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI hook - optional at runtime: SKClearLag runs without
 * PlaceholderAPI, the expansion is simply not registered then.
 *
 * Placeholders (all without arguments):
 *  {@code %skclearlag_next_seconds%}  seconds until the next sweep
 *  {@code %skclearlag_next_minutes%}  same, rounded up to full minutes
 *  {@code %skclearlag_next%}          formatted from the config, default "%m%m %s%s"
 *  {@code %skclearlag_interval%}      the configured interval
 *  {@code %skclearlag_last_removed%}  what the last sweep removed
 *  {@code %skclearlag_worlds%}        how many worlds get cleared
 */
final class ClearLagPlaceholders extends PlaceholderExpansion {

    private final ClearLagPlugin plugin;

    private ClearLagPlaceholders(ClearLagPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion. Returns true on success. */
    static boolean register(ClearLagPlugin plugin) {
        // The constructor is private, so this is the only way to create the expansion. The result
        // is PlaceholderAPI's own registration outcome.
        return new ClearLagPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skclearlag";
    }

    @Override
    public String getAuthor() {
        return "SK Studios";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // stays registered across /papi reload
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        long seconds = plugin.secondsToNextSweep();
        // Lowercased with the root locale, so %skclearlag_NEXT% matches as well.
        switch (params.toLowerCase(Locale.ROOT)) {
            case "next_seconds" -> {
                return String.valueOf(seconds);
            }
            case "next_minutes" -> {
                // Rounds up to whole minutes: 61 s gives 2, 60 s gives 1, and 0 gives 0.
                return String.valueOf((seconds + 59) / 60);
            }
            case "next" -> {
                return formatTime(seconds);
            }
            case "interval" -> {
                return String.valueOf(plugin.intervalSeconds());
            }
            case "last_removed" -> {
                return String.valueOf(plugin.lastRemoved());
            }
            case "worlds" -> {
                return String.valueOf(plugin.worldCount());
            }
            default -> {
                return null; // unknown placeholder stays as-is
            }
        }
    }

    // formatted from the config; %total% is raw seconds, %m%/%s% a two-unit split
    private String formatTime(long seconds) {
        String template = plugin.config().yaml().getString("placeholders.time-format", "%m%m %s%s");
        if (template == null) {
            return "";
        }
        // Example for 125 s with the default template: %m% becomes 2 and %s% becomes 05, giving
        // "2m 05s".
        return template
                .replace("%total%", String.valueOf(seconds))
                .replace("%m%", String.valueOf(seconds / 60))
                .replace("%s%", String.format("%02d", seconds % 60));
    }
}
