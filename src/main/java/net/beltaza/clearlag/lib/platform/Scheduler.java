/*
 * Sends repeating, delayed and location-bound tasks to Folia's global or region schedulers when
 * Folia's RegionizedServer class can be loaded, and to the Bukkit scheduler otherwise. Each method
 * wraps the platform's handle in Task, so callers cancel the same way on both.
 */
package net.beltaza.clearlag.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** The Bukkit scheduler, or Folia's schedulers on Folia. Delays are in ticks. */
public final class Scheduler {

    /**
     * Checked once when the class loads, and the answer holds for the whole run.
     */
    private static final boolean FOLIA = detectFolia();

    public interface Task {
        void cancel();
    }

    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Folia passes its own handle to the consumer, which the adapter ignores; ::cancel
            // binds the returned handle and drops the cancel state that Folia returns.
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            // Folia refuses delays under one tick.
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(),
                    Math.max(1, delayTicks))::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    public static Task atLocation(Plugin plugin, Location location, Runnable task) {
        if (FOLIA) {
            return Bukkit.getRegionScheduler().run(plugin, location, t -> task.run())::cancel;
        }
        // Without Folia the location is unused, and the task runs on the next server tick.
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }
}
