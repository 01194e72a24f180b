// Stand-in for Bukkit's API.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {

    World getWorld();

    int getX();

    int getZ();

    Entity[] getEntities();
}
