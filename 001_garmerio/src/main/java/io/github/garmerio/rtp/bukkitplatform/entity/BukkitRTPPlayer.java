/*
 * A Bukkit or Paper player for the core, looked up by its id on every use, so the object may
 * outlive a reconnect. setLocation teleports with Paper's teleportAsync to the centre of the
 * landing block (keeping the facing), then prepares the landing (RTPWorld.platform) and clears the
 * fall distance; it completes false when the player is offline or the teleport fails, giving the
 * landing's reservation back. Client block views go through sendBlockChange(s); progress bars are
 * personal boss bars coloured by the first colour code of their title.
 */
package io.github.garmerio.rtp.bukkitplatform.entity;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.bukkitplatform.world.BukkitRTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.text.LegacyColorStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;

/** {@link RTPPlayer} over a Bukkit player. */
public class BukkitRTPPlayer extends BukkitRTPCommandSender implements RTPPlayer {
    public BukkitRTPPlayer(Player player) {
        super(player);
    }

    /** The online player, or null. */
    public Player player() {
        // Looks the player up by id on each call; null while the player is offline.
        return Bukkit.getPlayer(uuid);
    }

    @Override
    public Object getLiveSender() {
        // The superclass routes permissions, messages and performCommand through this, so they act
        // on the current Player object. While the player is offline it returns null, and those
        // calls do nothing or answer false.
        return player();
    }

    @Override
    public RTPCommandSender clone() {
        // An offline player cannot be wrapped again, so the same object is returned.
        Player p = player();
        return p == null ? this : new BukkitRTPPlayer(p);
    }

    private static void release(RTPLocation to) {
        // Called on each failing path of setLocation, so the landing's reservation is given back
        // and not held.
        if (to != null && to.getReservation() != null) to.getReservation().close();
    }

    private static World world(RTPLocation at) {
        // A BukkitRTPWorld wrapper gives its world directly; any other world is looked up by its
        // id.
        return at.world() instanceof BukkitRTPWorld w ? w.world() : Bukkit.getWorld(at.world().id());
    }

    @Override
    public CompletableFuture<Boolean> setLocation(RTPLocation to) {
        Player p = player();
        if (p == null || to == null || to.world() == null) {
            release(to);
            return CompletableFuture.completedFuture(false);
        }
        Location facing = p.getLocation();
        // Block coordinates are moved to the block centre, e.g. x 10 and z -4 become 10.5 and
        // -3.5. Yaw and pitch are taken from where the player stands now.
        Location destination = new Location(world(to), to.x() + .5, to.y(), to.z() + .5, facing.getYaw(), facing.getPitch());
        // handle runs whether the teleport finished or threw, so an error never escapes and the
        // future completes false.
        return p.teleportAsync(destination).handle((moved, error) -> {
            if (error == null && Boolean.TRUE.equals(moved)) {
                to.world().platform(to);
                // Clearing the fall distance after landing keeps the height fallen before the
                // teleport from hurting on arrival.
                p.setFallDistance(0);
                return true;
            }
            release(to);
            return false;
        });
    }

    @Override
    public RTPLocation getLocation() {
        Player p = player();
        if (p == null) return null;
        Location l = p.getLocation();
        // getBlockX floors, so x -0.3 becomes block -1.
        return new RTPLocation(RTPRuntime.serverAccessor().getRTPWorld(l.getWorld().getUID()), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    @Override
    public boolean isOnline() {
        Player p = player();
        return p != null && p.isOnline();
    }

    @Override
    public void setRespawnLocation(RTPLocation to) {
        Player p = player();
        if (p == null || to == null) return;
        // The true flag makes the spawn point apply even without a bed there.
        p.setBedSpawnLocation(new Location(world(to), to.x() + .5, to.y(), to.z() + .5), true);
    }

    @Override
    public String getClientBlock(RTPLocation location) {
        if (location == null) return null;
        World w = world(location);
        // The chunk is found by a shift right by 4, e.g. x 31 gives chunk 1 and x -1 gives chunk
        // -1. An unloaded chunk gives null instead of loading it.
        if (!w.isChunkLoaded(location.x() >> 4, location.z() >> 4)) return null;
        return w.getBlockAt(location.x(), location.y(), location.z()).getBlockData().getAsString();
    }

    /**
     * Block data that cannot be parsed gives null, which the callers treat as nothing to send.
     */
    private static BlockData parse(String blockData) {
        try {
            return Bukkit.createBlockData(blockData);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void sendClientBlockChange(RTPLocation location, String blockData) {
        Player p = player();
        BlockData data = blockData == null ? null : parse(blockData);
        if (p == null || location == null || data == null) return;
        p.sendBlockChange(new Location(world(location), location.x(), location.y(), location.z()), data);
    }

    @Override
    public void sendClientBlockChanges(Map<RTPLocation, String> changes) {
        Player p = player();
        if (p == null || changes == null) return;
        List<BlockState> states = new ArrayList<>();
        changes.forEach((location, blockData) -> {
            // An entry is skipped when its location or data is null, its data does not parse, or
            // its chunk is unloaded.
            BlockData data = location == null || blockData == null ? null : parse(blockData);
            if (data == null) return;
            World w = world(location);
            if (!w.isChunkLoaded(location.x() >> 4, location.z() >> 4)) return;
            // The state is a snapshot; setBlockData changes only the copy sent to the client, not
            // the world.
            BlockState state = w.getBlockAt(location.x(), location.y(), location.z()).getState();
            state.setBlockData(data);
            states.add(state);
        });
        if (!states.isEmpty()) p.sendBlockChanges(states);
    }

    @Override
    public void showProgressBar(String id, String title, double progress) {
        // The title is shown without colour codes and cut to 64 characters, but its colour is
        // still read from the raw title.
        String text = title == null ? "" : LegacyColorStrip.strip(title);
        PersonalBossBars.show(player(), id, text.length() > 64 ? text.substring(0, 64) : text, color(title), progress);
    }

    @Override
    public void clearProgressBar(String id) {
        PersonalBossBars.clear(uuid, id);
    }

    private static BarColor color(String title) {
        if (title == null) return BarColor.GREEN;
        // Looks for the first marker whose code maps to a bar colour. A marker in the last
        // position has no code and is ignored, and unmapped codes such as &l or &7 are passed
        // over. So "&l&cGo" gives RED, and no mapped code gives GREEN.
        for (int i = 0; i + 1 < title.length(); i++) {
            if (title.charAt(i) != '&' && title.charAt(i) != '\u00a7') continue;
            switch (Character.toLowerCase(title.charAt(i + 1))) {
                case 'a', '2' -> { return BarColor.GREEN; }
                case 'c', '4' -> { return BarColor.RED; }
                case 'e', '6' -> { return BarColor.YELLOW; }
                case 'b', '3', '1', '9' -> { return BarColor.BLUE; }
                case 'd', '5' -> { return BarColor.PURPLE; }
                case 'f' -> { return BarColor.WHITE; }
                default -> { }
            }
        }
        return BarColor.GREEN;
    }

    @Override
    public int getViewDistance() {
        Player p = player();
        // -1 means the player is offline.
        return p == null ? -1 : p.getViewDistance();
    }

    @Override
    public void setViewDistance(int viewDistance) {
        Player p = player();
        if (p != null) p.setViewDistance(viewDistance);
    }

    @Override
    public int getSendViewDistance() {
        Player p = player();
        return p == null ? -1 : p.getSendViewDistance();
    }

    @Override
    public void setSendViewDistance(int viewDistance) {
        Player p = player();
        if (p != null) p.setSendViewDistance(viewDistance);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class and id, so a subclass wrapper with the same id is not
        // equal. hashCode uses the id alone, which stays consistent with this.
        return o instanceof BukkitRTPPlayer other && other.getClass() == getClass() && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
