// Stand-in for Bukkit's API.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException();
        }
    }
}
