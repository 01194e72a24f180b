// Stand-in for Bukkit's API.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    List<Entity> getEntities();

    List<Player> getPlayers();

    Chunk[] getLoadedChunks();
}
