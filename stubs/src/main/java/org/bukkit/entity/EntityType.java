// Stand-in for Bukkit's API.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, DROPPED_ITEM, ARROW, EXPERIENCE_ORB, ARMOR_STAND, ZOMBIE, COW, WOLF, VILLAGER, WANDERING_TRADER, WITHER
}
