/*
 * Adapts a Bukkit Player on Folia to the RTPPlayer API. It keys on the UUID and name captured at
 * construction and holds the live Player only weakly, looking it up again by UUID once the
 * reference is cleared. Reads of live state refresh cached copies of cooldown, delay and
 * permissions, so the same instance can still answer after the player goes offline. Teleporting
 * runs in stages: an async teleport, then platform building scheduled on the destination chunk's
 * region, then a second teleport on the player's entity scheduler. The returned future completes
 * false on any failure, and the failure paths close the location's reservation. View-distance
 * calls go through methods looked up once by reflection and become no-ops or return -1 where those
 * methods are missing.
 */
package io.github.garmerio.rtp.folia.entity;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.bukkitplatform.tools.BukkitServers;
import io.github.garmerio.rtp.bukkitplatform.tools.SendMessage;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.PlatformHookBitComponent;
import io.github.garmerio.rtp.folia.thread.RegionThread;
import io.github.garmerio.rtp.folia.world.FoliaRTPWorld;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Folia {@link RTPPlayer} adapter. All Bukkit entity access is region-thread bound;
 * the caller is expected to already be running on the entity's region thread (the
 * standard pattern for {@code @EventHandler} and {@code player.getScheduler().run(...)}
 * callbacks). This class does not hop threads for reads — it trusts the caller.
 */
public final class FoliaRTPPlayer implements RTPPlayer {
    /**
     * A weak reference keeps a stored wrapper from holding a departed player in memory. It is
     * volatile because player() replaces it after a fresh lookup.
     */
    private volatile WeakReference<Player> playerRef;
    private final UUID uuid;
    private final String name;
    /**
     * Holds the last values read while online and is returned unchanged when offline; stays 0 if
     * the player was never seen online.
     */
    private final AtomicLong lastCooldown = new AtomicLong();
    private final AtomicLong lastDelay = new AtomicLong();
    /**
     * A lower-cased snapshot of granted permissions. It starts empty, so offline checks before any
     * refresh deny everything.
     */
    private volatile java.util.Set<String> lastPermissions = Collections.emptySet();
    /** Reflected {@code Player#getViewDistance} / {@code #setViewDistance}; null where the API lacks them. */
    private static final java.lang.reflect.Method GET_VIEW_DISTANCE;
    private static final java.lang.reflect.Method SET_VIEW_DISTANCE;
    static {
        // A failed lookup is recorded and leaves the handle null, so the class still loads where
        // the API lacks these methods.
        java.lang.reflect.Method get = null, set = null;
        try { get = Player.class.getMethod("getViewDistance"); }
        catch (NoSuchMethodException | SecurityException | LinkageError e) {
            PlatformHookBitComponent.recordPlayerHookDegraded(
                    "Player#getViewDistance", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        try { set = Player.class.getMethod("setViewDistance", int.class); }
        catch (NoSuchMethodException | SecurityException | LinkageError e) {
            PlatformHookBitComponent.recordPlayerHookDegraded(
                    "Player#setViewDistance", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Assigned once after both attempts, because a static final must be definitely assigned
        // exactly once.
        GET_VIEW_DISTANCE = get;
        SET_VIEW_DISTANCE = set;
    }

    @RegionThread
    public FoliaRTPPlayer(Player player) {
        this.playerRef = new WeakReference<>(player);
        this.uuid = player.getUniqueId();
        this.name = player.getName();
    }

    /**
     * Copy constructor used by clone. It shares the weak reference and the immutable permission
     * snapshot, and copies the counter values into fresh AtomicLongs.
     */
    private FoliaRTPPlayer(FoliaRTPPlayer other) {
        this.playerRef = other.playerRef;
        this.uuid = other.uuid;
        this.name = other.name;
        this.lastCooldown.set(other.lastCooldown.get());
        this.lastDelay.set(other.lastDelay.get());
        this.lastPermissions = other.lastPermissions;
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public boolean isSelfContained() {
        return true;
    }

    @Override
    public RTPPlayer toPureData() {
        return this;
    }

    @Override
    public Object getLiveSender() {
        return player();
    }

    @Override
    @RegionThread
    public boolean hasPermission(String permission) {
        Player p = player();
        if (p != null) return p.hasPermission(permission);
        // Offline: fall back to the last cached permission set.
        java.util.Set<String> perms = lastPermissions;
        // A cached rtp.* or * grants any permission. Otherwise the match is exact against the
        // lower-cased cache, and a null permission is denied.
        if (perms.contains("rtp.*") || perms.contains("*")) return true;
        return permission != null && perms.contains(permission.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    @RegionThread
    public void sendMessage(String message) {
        Player p = player();
        if (p != null) SendMessage.sendMessage(p, message);
    }

    @Override
    @RegionThread
    public long cooldown() {
        Player p = player();
        if (p != null) {
            // Each call computes the value through a new FoliaRTPCommandSender and caches it for
            // later offline reads.
            lastCooldown.set(new FoliaRTPCommandSender(p).cooldown());
        }
        return lastCooldown.get();
    }

    @Override
    @RegionThread
    public long delay() {
        Player p = player();
        if (p != null) {
            lastDelay.set(new FoliaRTPCommandSender(p).delay());
        }
        return lastDelay.get();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    @RegionThread
    public java.util.Set<String> getEffectivePermissions() {
        Player player = player();
        // Offline callers get the last snapshot. Online, only permissions whose value is true are
        // kept.
        if (player == null) return lastPermissions;
        java.util.Set<String> perms = player.getEffectivePermissions().stream()
                .map(pai -> {
                    if (pai.getValue()) {
                        return pai.getPermission().toLowerCase();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The cache stores an immutable copy while the caller receives the mutable set, so changes
        // the caller makes never reach the cache.
        lastPermissions = java.util.Set.copyOf(perms);
        return perms;
    }

    @Override
    @RegionThread
    public void performCommand(RTPPlayer rtpPlayer, String command) {
        Player self = player();
        if (self == null) return;
        // The placeholder subject defaults to self. It becomes another FoliaRTPPlayer's live
        // player when that player is online, or any other non-null player looked up by UUID as an
        // OfflinePlayer.
        OfflinePlayer p = self;
        if (rtpPlayer instanceof FoliaRTPPlayer fp) {
            Player online = fp.player();
            if (online != null) p = online;
        } else if (rtpPlayer != null) {
            p = Bukkit.getOfflinePlayer(rtpPlayer.uuid());
        }
        String finalCommand = SendMessage.formatNoColor(p, command);
        // The command is formatted now but runs later on self's entity scheduler under the plugin
        // named RTP, with no retired callback supplied.
        self.getScheduler().run(Bukkit.getPluginManager().getPlugin("RTP"),
                st -> self.performCommand(finalCommand), null);
    }

    @Override
    public RTPCommandSender clone() {
        return new FoliaRTPPlayer(this);
    }

    @Override
    @RegionThread
    public CompletableFuture<Boolean> setLocation(RTPLocation to) {
        Player player = player();
        if (player == null) {
            RTP.log(Level.WARNING, "[RTP] teleport target " + name + " (" + uuid + ") is offline");
            // Every failure path in this method closes the reservation when one exists.
            if (to.getReservation() != null) to.getReservation().close();
            return CompletableFuture.completedFuture(false);
        }

        World world = ((FoliaRTPWorld) to.world()).world();
        // Destination loc passed to Folia's teleportAsync, keeping the player's facing.
        Location destinationLocation = new Location(world, to.x() + .5, to.y(), to.z() + .5, player.getLocation().getYaw(), player.getLocation().getPitch());

        // This first teleport moves the player. A second teleport to the same location follows
        // inside the platform task, after the platform has been built.
        return player.teleportAsync(destinationLocation).thenCompose(success -> {
            if (success && player.isOnline()) {
                // Run the platform / safety work on the destination's owning region
                // via the scheduler's runTask(world, cx, cz, ...).
                int chunkX = to.getBlockX() >> 4;
                int chunkZ = to.getBlockZ() >> 4;

                CompletableFuture<Boolean> completionFuture = new CompletableFuture<>();

                Runnable buildPlatformTask = () -> {
                    try {
                        to.world().platform(to);
                        // A null handle means the entity scheduler refused the task;
                        // complete false so completionFuture is never stranded.
                        Object rs = player.getScheduler().run((Plugin) RTP.getInstance().getPlugin(), t -> {
                            // Fall distance is reset before the second teleport. The future then
                            // completes true only when that teleport finishes without error and
                            // reports TRUE; a retired player completes it false.
                            try {
                                player.setFallDistance(0);
                                player.teleportAsync(destinationLocation).whenComplete((r, e) -> {
                                    boolean ok = e == null && Boolean.TRUE.equals(r);
                                    if (completionFuture.complete(ok) && !ok && to.getReservation() != null) to.getReservation().close();
                                });
                            } catch (RuntimeException e) {
                                if (completionFuture.complete(false) && to.getReservation() != null) to.getReservation().close();
                            }
                        }, () -> {
                            if (completionFuture.complete(false) && to.getReservation() != null) to.getReservation().close();
                        });
                        if (rs == null && completionFuture.complete(false) && to.getReservation() != null) to.getReservation().close();
                    } catch (RuntimeException | LinkageError e) {
                        // A failure in platform building or scheduling is recorded as a degraded
                        // hook, completes the future false and closes the reservation.
                        PlatformHookBitComponent.recordPlayerHookDegraded("FoliaRTPPlayer#buildPlatformTask", e);
                        completionFuture.complete(false);
                        if (to.getReservation() != null) to.getReservation().close();
                    }
                };

                // Defer to the destination's owning region rather than running
                // platform-prep on the teleport completion callback's thread.
                io.github.garmerio.rtp.common.runtime.RTPRuntime.serverAccessor()
                        .getScheduler().runTask(to.world(), chunkX, chunkZ, buildPlatformTask);

                // Callers wait on this future, so they see the result of the second teleport, not
                // the first.
                return completionFuture;
            } else {
                // Reached when the first teleport failed or the player left during it.
                if (to.getReservation() != null) to.getReservation().close();
                return CompletableFuture.completedFuture(false);
            }
        });
    }

    @Override
    @RegionThread
    public RTPLocation getLocation() {
        Player p = player();
        if (p == null) return null;
        Location location = p.getLocation();
        return new RTPLocation(io.github.garmerio.rtp.common.runtime.RTPRuntime.serverAccessor().getRTPWorld(p.getWorld().getUID()),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    @RegionThread
    public boolean isOnline() {
        Player p = player();
        return p != null && p.isOnline();
    }

    @Override
    public void setRespawnLocation(RTPLocation to) {
        // The cast requires the location's world to be a FoliaRTPWorld, and the point is centred
        // the same way as in setLocation.
        World world = ((FoliaRTPWorld) to.world()).world();
        Location location = new Location(world, to.x() + .5, to.y(), to.z() + .5);

        Plugin plugin = (Plugin) RTP.getInstance().getPlugin();
        // Schedulers require a live plugin handle.
        if (plugin == null || !plugin.isEnabled()) return;

        Player p = player();
        if (p == null) return;

        // The true flag forces the spawn point even without a bed. The update runs later on the
        // player's entity scheduler.
        p.getScheduler().run(plugin, st -> p.setBedSpawnLocation(location, true), null);
    }

    @Override
    @RegionThread
    public String getClientBlock(RTPLocation location) {
        if (location == null) return null;
        World world = ((FoliaRTPWorld) location.world()).world();
        // An unloaded chunk yields null instead of being loaded by the block read.
        if (!world.isChunkLoaded(location.x() >> 4, location.z() >> 4)) return null;
        return world.getBlockAt(location.x(), location.y(), location.z())
                .getBlockData()
                .getAsString();
    }

    @Override
    @RegionThread
    public void sendClientBlockChange(RTPLocation location, String blockData) {
        if (location == null || blockData == null) return;
        Player player = player();
        if (player == null) return;

        World world = ((FoliaRTPWorld) location.world()).world();
        if (!world.isChunkLoaded(location.x() >> 4, location.z() >> 4)) return;

        // A malformed string is logged inside parseBlockData and the change is dropped.
        org.bukkit.block.data.BlockData parsed = parseBlockData(blockData);
        if (parsed == null) return;

        player.sendBlockChange(new Location(world, location.x(), location.y(), location.z()), parsed);
    }

    @Override
    @RegionThread
    public void sendClientBlockChanges(java.util.Map<RTPLocation, String> changes) {
        if (changes == null || changes.isEmpty()) return;
        Player player = player();
        if (player == null) return;

        // Each entry is checked on its own: nulls, unloaded chunks and bad data are skipped
        // without aborting the batch.
        java.util.List<org.bukkit.block.BlockState> states = new java.util.ArrayList<>(changes.size());
        for (java.util.Map.Entry<RTPLocation, String> entry : changes.entrySet()) {
            RTPLocation location = entry.getKey();
            String blockData = entry.getValue();
            if (location == null || blockData == null) continue;

            World world = ((FoliaRTPWorld) location.world()).world();
            if (!world.isChunkLoaded(location.x() >> 4, location.z() >> 4)) continue;

            org.bukkit.block.data.BlockData parsed = parseBlockData(blockData);
            if (parsed == null) continue;

            org.bukkit.block.Block block = world.getBlockAt(location.x(), location.y(), location.z());
            // The snapshot of the current block gets the new data but is never applied with
            // update(), so it only describes what the client is shown.
            org.bukkit.block.BlockState state = block.getState();
            state.setBlockData(parsed);
            states.add(state);
        }

        // Everything is sent in one call, and nothing is sent when every entry was skipped.
        if (!states.isEmpty()) player.sendBlockChanges(states);
    }

    private static org.bukkit.block.data.BlockData parseBlockData(String blockData) {
        try {
            // createBlockData rejects unparseable strings with IllegalArgumentException, which is
            // turned into null.
            return org.bukkit.Bukkit.createBlockData(blockData);
        } catch (IllegalArgumentException e) {
            RTP.log(Level.WARNING, "[RTP] ignoring malformed client block-data string: " + blockData, e);
            return null;
        }
    }

    @Override
    public void showProgressBar(String id, String title, double progress) {
        if (id == null) return;
        // Progress is clamped to 0–1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
        double clamped = Math.max(0, Math.min(1, progress));
        io.github.garmerio.rtp.bukkitplatform.entity.PersonalBossBars.show(
                player(), id, sanitizeBarTitle(title), barColorFromTemplate(title), clamped);
    }

    @Override
    public void clearProgressBar(String id) {
        // Clearing goes by UUID, so it needs no live player.
        io.github.garmerio.rtp.bukkitplatform.entity.PersonalBossBars.clear(uuid, id);
    }

    private static String sanitizeBarTitle(String title) {
        if (title == null) return "";
        // Legacy colour codes are stripped first, then the text is cut to 64 characters.
        String out = io.github.garmerio.rtp.common.text.LegacyColorStrip.strip(title);
        return out.length() > 64 ? out.substring(0, 64) : out;
    }

    private static org.bukkit.boss.BarColor barColorFromTemplate(String template) {
        if (template == null) return org.bukkit.boss.BarColor.GREEN;
        // The i + 1 bound keeps a trailing & from reading past the end. Unrecognised codes are
        // skipped, so in &7&cWarning the &7 is passed over and &c gives RED. With no match the
        // colour is GREEN.
        for (int i = 0; i + 1 < template.length(); i++) {
            if (template.charAt(i) == '&') {
                char c = Character.toLowerCase(template.charAt(i + 1));
                switch (c) {
                    case 'a', '2' -> { return org.bukkit.boss.BarColor.GREEN; }
                    case 'c', '4' -> { return org.bukkit.boss.BarColor.RED; }
                    case 'b', '1', '3', '9' -> { return org.bukkit.boss.BarColor.BLUE; }
                    case 'd', '5' -> { return org.bukkit.boss.BarColor.PURPLE; }
                    case 'e', '6' -> { return org.bukkit.boss.BarColor.YELLOW; }
                    case 'f' -> { return org.bukkit.boss.BarColor.WHITE; }
                }
            }
        }
        return org.bukkit.boss.BarColor.GREEN;
    }

    /** Live view distance via reflection ({@code getViewDistance}); {@code -1} if unavailable/offline. */
    @Override
    @RegionThread
    public int getViewDistance() {
        Player p = player();
        if (p == null || GET_VIEW_DISTANCE == null) return -1;
        try {
            Object v = GET_VIEW_DISTANCE.invoke(p);
            // Any result that is not an Integer is reported as -1.
            return v instanceof Integer i ? i : -1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            // A failure during the call is recorded the same way as a missing method.
            PlatformHookBitComponent.recordPlayerHookDegraded(
                    "Player#getViewDistance", t.getClass().getSimpleName() + ": " + t.getMessage());
            RTP.log(Level.FINE, "[RTP] getViewDistance unavailable for " + uuid(), t);
            return -1;
        }
    }

    /** Best-effort per-player view distance via reflection; failure is a no-op. */
    @Override
    @RegionThread
    public void setViewDistance(int viewDistance) {
        Player p = player();
        if (p == null || SET_VIEW_DISTANCE == null) return;
        try {
            SET_VIEW_DISTANCE.invoke(p, viewDistance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordPlayerHookDegraded(
                    "Player#setViewDistance", t.getClass().getSimpleName() + ": " + t.getMessage());
            RTP.log(Level.FINE, "[RTP] setViewDistance(" + viewDistance + ") failed for " + uuid(), t);
        }
    }

    /** Live server-side send view distance; {@code -1} if offline. */
    @Override
    @RegionThread
    public int getSendViewDistance() {
        Player p = player();
        return p != null ? p.getSendViewDistance() : -1;
    }

    /** Sets the server-side send view distance. */
    @Override
    @RegionThread
    public void setSendViewDistance(int viewDistance) {
        Player p = player();
        if (p != null) p.setSendViewDistance(viewDistance);
    }

    Player player() {
        Player p = playerRef.get();
        // Fast path: the weakly held player is still reachable.
        if (p != null) return p;
        // Without a running Bukkit server there is no live player to look up.
        if (BukkitServers.absent()) return null;
        // Lookup by UUID. A found player is cached again, so a null result means the player is not
        // online.
        p = Bukkit.getPlayer(uuid);
        if (p != null) playerRef = new WeakReference<>(p);
        return p;
    }

    /**
     * Schedule a task on this player's entity scheduler; the task only runs while the
     * player is still valid and alive. {@code retired} is handed to the scheduler as
     * the callback for a retired entity.
     *
     * @return whether the scheduler accepted the task — distinct from whether {@code task}
     *         ultimately runs
     */
    public boolean scheduleOnSelf(Runnable task, Runnable retired, long delayTicks) {
        Player p = player();
        if (p == null) return false; // offline already
        Plugin plugin = (Plugin) RTP.getInstance().getPlugin();
        if (plugin == null || !plugin.isEnabled()) return false; // schedulers need a live plugin
        // Validity and death are checked when the task runs, not when it is scheduled. The delay
        // is raised to at least one tick, e.g. 0 becomes 1.
        Object rs = p.getScheduler().runDelayed(plugin, st -> {
            if (p.isValid() && !p.isDead()) {
                task.run();
            }
        }, retired, Math.max(1, delayTicks));
        return rs != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // An exact class check and a UUID-only comparison make clones equal to their original and
        // consistent with hashCode.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        FoliaRTPPlayer that = (FoliaRTPPlayer) obj;
        return Objects.equals(this.uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "FoliaRTPPlayer[" +
                "uuid=" + uuid + ", " +
                "name=" + name + ']';
    }

}
