// Stand-in for Bukkit's API.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
}
