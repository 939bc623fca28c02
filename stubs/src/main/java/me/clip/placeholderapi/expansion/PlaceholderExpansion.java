/* Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (another server plug-in's API,
 * for building and running the plug-in without it): an expansion answers %identifier_params% placeholders once
 * registered with PlaceholderAPI. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player != null ? player.getPlayer() : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** False when PlaceholderAPI is not enabled, canRegister says no, or the identifier is taken. */
    public boolean register() { return canRegister() && PlaceholderAPI.register(this); }
}
