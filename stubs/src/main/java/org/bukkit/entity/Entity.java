/* Stand-in for Bukkit's org.bukkit.entity.Entity (host API for building and running the plug-in without a server):
 * a thing with a location in a stand-in world, metadata, and Paper's entity scheduler. */
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;

public class Entity implements Metadatable {
    protected final UUID uuid;
    protected volatile Location location;
    protected volatile boolean removed;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private volatile float fallDistance;
    private EntityScheduler scheduler;

    protected Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return getClass().getSimpleName(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return false; }
    public boolean isValid() { return !removed && !isDead(); }
    public void remove() { removed = true; }
    public void setFallDistance(float d) { fallDistance = d; }
    /** On ground when the block just below the feet is not passable. */
    public boolean isOnGround() {
        Location l = getLocation();
        return !l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).isPassable();
    }

    /** Stand-in: removed from the world for good (a player who quit); its scheduled tasks retire. */
    public boolean isRetired() { return removed; }

    /** Paper: tasks that follow this entity. */
    public synchronized EntityScheduler getScheduler() {
        if (scheduler == null) scheduler = new EntityScheduler(Bukkit.getServer().getTaskEngine(), this);
        return scheduler;
    }

    public boolean teleport(Location location) { return teleport(location, TeleportCause.PLUGIN); }

    /** Moves the entity; a Folia server refuses (teleportAsync only), and it must run on the main thread. */
    public boolean teleport(Location location, TeleportCause cause) {
        if (Bukkit.getServer().isFolia()) throw new UnsupportedOperationException("Must use teleportAsync while in region threading");
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Asynchronous entity teleport!");
        if (removed || location == null || location.getWorld() == null) return false;
        return moveTo(location.clone(), cause);
    }

    /** Stand-in: the move itself, once allowed. */
    protected boolean moveTo(Location to, TeleportCause cause) {
        to.getWorld().getChunkAt(to);
        this.location = to;
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location location) { return teleportAsync(location, TeleportCause.PLUGIN); }

    /** Paper: loads the target chunk, then teleports on the main thread (at once when already there). */
    public CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        Runnable go = () -> {
            try {
                if (removed || location == null || location.getWorld() == null) {
                    f.complete(false);
                    return;
                }
                Location to = location.clone();
                to.getWorld().getChunkAt(to);
                f.complete(moveTo(to, cause));
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        };
        if (Bukkit.isPrimaryThread()) go.run();
        else Bukkit.getServer().runOnMainThread(go);
        return f;
    }

    @Override public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + "}"; }
}
