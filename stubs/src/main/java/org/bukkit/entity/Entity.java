// Stand-in for Bukkit's API.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    EntityType getType();

    World getWorld();

    Location getLocation();

    void remove();

    int getTicksLived();

    String getCustomName();

    boolean isInsideVehicle();

    List<Entity> getPassengers();

    boolean hasMetadata(String metadataKey);
}
