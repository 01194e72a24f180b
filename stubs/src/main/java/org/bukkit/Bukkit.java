// Stand-in for Bukkit's API.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any earlier server, unlike Bukkit, which throws once one is set; each new
     * StandInServer takes over here.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }
}
