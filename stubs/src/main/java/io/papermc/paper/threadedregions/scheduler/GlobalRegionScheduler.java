// Stand-in for Folia's API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Folia's version also has execute and cancelTasks.
 */
public interface GlobalRegionScheduler {

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
