// Stand-in for Folia's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    /**
     * Folia's version also has delayed and repeating runs.
     */
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
