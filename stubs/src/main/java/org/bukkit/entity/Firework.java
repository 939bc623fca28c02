/* Stand-in for Bukkit's org.bukkit.entity.Firework (host API for building and running the plug-in without a server). */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket; the stand-in server prints its launch settings and its detonation. */
public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) { super(UUID.randomUUID(), location); }

    public FireworkMeta getFireworkMeta() { return meta.clone(); }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta.clone();
        Location l = getLocation();
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[firework %s] %.1f %.1f %.1f power %d %s",
                l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), meta.getPower(), meta.getEffects()));
    }

    @Override public String getName() { return "Firework"; }
}
