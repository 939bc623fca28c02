/* Stand-in for Bukkit's org.bukkit.entity.ExperienceOrb (host API for building and running the plug-in without a server). */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Location location) { super(UUID.randomUUID(), location); }

    public void setExperience(int value) {
        Location l = getLocation();
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[exp %s] %d at %.1f %.1f %.1f", l.getWorld().getName(),
                value, l.getX(), l.getY(), l.getZ()));
    }

    @Override public String getName() { return "Experience Orb"; }
}
