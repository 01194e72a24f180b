// Stand-in for PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return ((StandInServer) Bukkit.getServer()).register(this);
    }
}
