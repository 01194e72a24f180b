// Stand-in for Bukkit's API.
package org.bukkit.entity;

public interface Mob extends Entity {

    boolean isLeashed();
}
