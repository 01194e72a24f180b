// Stand-in for Bukkit's API.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /**
     * This and the next come from Paper's Server, not Bukkit's.
     */
    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();
}
