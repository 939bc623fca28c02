/* Stand-in for Bukkit's org.bukkit.entity.Player (host API for building and running the plug-in without a server):
 * a connected (or remembered) player with a location, permissions, inventory, sleep and statistics. What the
 * player is sent is printed by the stand-in server as "[to Name] ..." lines (titles, action bars, books and
 * teleports likewise). */
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

import stubs.bukkit.Chat;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PermissibleBase perm = new PermissibleBase(this);
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private final Spigot spigot = new Spigot();
    private final long firstPlayed = System.currentTimeMillis();
    private volatile long lastPlayed = firstPlayed;
    private volatile boolean online, dead, sleeping, sleepingIgnored;
    private volatile int sleepTicks, joins;
    private volatile double health = 20;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Location bedSpawn;
    private volatile int viewDistance = 10, sendViewDistance = 10;
    private volatile String displayName;
    private final Map<org.bukkit.potion.PotionEffectType, org.bukkit.potion.PotionEffect> potions = new java.util.concurrent.ConcurrentHashMap<>();
    /** Ticks each effect has left; -1 for an infinite one. */
    private final Map<org.bukkit.potion.PotionEffectType, Integer> potionTicksLeft = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean gliding;
    private volatile BookMeta lastBook;
    private volatile int level, totalExperience;
    private volatile float exp;

    /** Offline-mode identity: the UUID is derived from the name, as an offline-mode server does. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    private static void out(String line) { Bukkit.getServer().print(line); }

    // ---- identity and state

    @Override public String getName() { return name; }
    public String getDisplayName() { return displayName != null ? displayName : name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    /** False during the first join. */
    @Override public boolean hasPlayedBefore() { return joins > 1; }
    @Override public boolean isDead() { return dead; }
    public double getHealth() { return health; }
    /**
     * Fixed at 20 in this stub; Bukkit reads the player's max-health attribute.
     */
    public double getMaxHealth() { return 20; }
    public GameMode getGameMode() { return gameMode; }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * The eye height is fixed at 1.62 here; in Bukkit it follows the pose and is lower when
     * sneaking, swimming or gliding.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public Spigot spigot() { return spigot; }

    /** Stand-in: sets online state (the server's join and quit). */
    public void setOnline(boolean online) {
        if (online && !this.online) joins++;
        this.online = online;
        lastPlayed = System.currentTimeMillis();
        removed = !online;
    }

    /** Stand-in: dead state (the server's death and respawn). */
    public void setDead(boolean dead) {
        this.dead = dead;
        if (!dead) health = 20;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        this.health = health;
        if (health == 0 && !dead) Bukkit.getServer().killPlayer(this, null);
    }

    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) gameMode = mode;
    }

    // ---- permissions

    @Override public boolean isOp() { return perm.isOp(); }
    @Override public void setOp(boolean value) { perm.setOp(value); }
    @Override public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }
    @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm.addAttachment(plugin); }
    @Override public boolean removeAttachment(PermissionAttachment a) { return perm.removeAttachment(a); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perm.getEffectivePermissions(); }

    // ---- what the player is sent

    @Override public void sendMessage(String message) {
        if (!online || message == null) return;
        for (String line : message.split("\n", -1)) out("[to " + name + "] " + Chat.plain(line));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) out("[title " + name + "] " + Chat.plain(title) + (subtitle != null && !subtitle.isEmpty() ? " | " + Chat.plain(subtitle) : ""));
    }

    public void openBook(ItemStack book) {
        if (!online || book == null || !(book.getItemMeta() instanceof BookMeta meta)) return;
        lastBook = meta;
        out("[book " + name + "] " + Chat.plain(meta.getTitle()) + " by " + Chat.plain(meta.getAuthor()));
        int n = 0;
        for (BaseComponent[] page : meta.spigot().getPages()) {
            n++;
            for (String line : Chat.render(page).split("\n")) out("[book " + name + " p" + n + "] " + line);
        }
    }

    /** Stand-in: the book this player opened last (what a click in it acts on), or null. */
    public BookMeta getLastBook() { return lastBook; }

    public void sendBlockChange(Location loc, BlockData block) {
        if (online) out("[client-block " + name + "] " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ() + " " + block.getAsString());
    }

    public void sendBlockChanges(Collection<BlockState> blocks) {
        for (BlockState s : blocks) sendBlockChange(s.getLocation(), s.getBlockData());
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send a message through unregistered channel '" + channel + "'.");
        }
        if (online) out("[channel " + name + "] " + channel + " (" + message.length + " bytes)");
    }

    public void playSound(Location l, org.bukkit.Sound sound, float volume, float pitch) {
        playSound(l, sound.getKey().toString(), volume, pitch);
    }

    public void playSound(Location l, String sound, float volume, float pitch) {
        if (online) out(String.format(java.util.Locale.ROOT, "[sound %s] %s %.1f %.1f", name, sound, volume, pitch));
    }

    public void spawnParticle(org.bukkit.Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {
        if (online) out(String.format(java.util.Locale.ROOT, "[particle %s] %s x%d at %.1f %.1f %.1f", name,
                particle.getKey().getKey(), count, l.getX(), l.getY(), l.getZ()));
    }

    public void playNote(Location l, org.bukkit.Instrument instrument, org.bukkit.Note note) {
        if (online) out("[note " + name + "] " + instrument + " " + note.getId());
    }

    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    public void kickPlayer(String message) {
        if (online) Bukkit.getServer().quit(this, message);
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.SYSTEM, components); }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (!online) return;
            String kind = position == ChatMessageType.ACTION_BAR ? "actionbar " : "to ";
            for (String line : Chat.render(components).split("\n", -1)) out("[" + kind + name + "] " + line);
        }
    }

    // ---- moving

    @Override protected boolean moveTo(Location to, TeleportCause cause) {
        Location from = getLocation();
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, from, to, cause);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        Location dest = e.getTo().clone();
        super.moveTo(dest, cause);
        setFallDistance(0);
        Block below = dest.getWorld().getBlockAt(dest.getBlockX(), dest.getBlockY() - 1, dest.getBlockZ());
        out(String.format(java.util.Locale.ROOT, "[teleport %s] %s %.1f %.1f %.1f (on %s, in %s)", name,
                dest.getWorld().getName(), dest.getX(), dest.getY(), dest.getZ(), below.getType().getKey().getKey(),
                dest.getBlock().getType().getKey().getKey()));
        if (from.getWorld() != dest.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    /** Stand-in: sets the location without events (the server's join, respawn and move). */
    public void setLocation(Location location) {
        this.location = location.clone();
        location.getWorld().getChunkAt(location);
    }

    /** The first solid block along the line of sight, at most maxDistance blocks from the eyes. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        World w = eye.getWorld();
        // Samples the line of sight every 0.05 blocks and stops at the first solid material;
        // Bukkit casts an exact ray against block shapes.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = w.getBlockAt((int) Math.floor(eye.getX() + dir.getX() * d), (int) Math.floor(eye.getY() + dir.getY() * d),
                    (int) Math.floor(eye.getZ() + dir.getZ() * d));
            Material m = b.getType();
            if (m.isSolid()) return b;
        }
        return null;
    }

    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int d) { viewDistance = Math.max(2, Math.min(32, d)); }
    public int getSendViewDistance() { return sendViewDistance; }
    public void setSendViewDistance(int d) { sendViewDistance = Math.max(2, Math.min(32, d)); }

    // ---- effects, gliding, experience

    public boolean addPotionEffect(org.bukkit.potion.PotionEffect effect) {
        // Always replaces any effect of the same type and returns true; Bukkit applies the game's
        // rules, which keep a stronger existing effect, and fires an event that can refuse the
        // change.
        potions.put(effect.getType(), effect);
        potionTicksLeft.put(effect.getType(), effect.getDuration() < 0 ? -1 : effect.getDuration());
        out("[potion " + name + "] + " + effect.getType() + " " + effect.getDuration() + " x" + effect.getAmplifier());
        return true;
    }

    public boolean isGliding() { return gliding; }

    public void setGliding(boolean gliding) {
        if (this.gliding != gliding) out("[glide " + name + "] " + gliding);
        this.gliding = gliding;
    }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public void setExp(float exp) { this.exp = exp; }
    public void setTotalExperience(int exp) { totalExperience = Math.max(0, exp); }

    // ---- respawn, sleep, statistics

    @Override public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }
    /**
     * The force flag is ignored in this stub; in Bukkit it decides whether the spawn still holds
     * when no bed is there.
     */
    public void setBedSpawnLocation(Location location, boolean force) { bedSpawn = location == null ? null : location.clone(); }

    public boolean isSleeping() { return sleeping; }
    public int getSleepTicks() { return sleeping ? sleepTicks : 0; }
    public boolean isSleepingIgnored() { return sleepingIgnored; }

    /** Stand-in: puts the player in or out of bed (the server's bed events). */
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
        sleepTicks = 0;
        if (sleeping) setStatistic(Statistic.TIME_SINCE_REST, 0);
    }

    public void wakeup(boolean setSpawnLocation) {
        if (!sleeping) throw new IllegalStateException("Cannot wakeup if not sleeping");
        if (setSpawnLocation) bedSpawn = getLocation();
        setSleeping(false);
    }

    public synchronized int getStatistic(Statistic statistic) { return stats.getOrDefault(statistic, 0); }

    public synchronized void setStatistic(Statistic statistic, int value) {
        if (value < 0) throw new IllegalArgumentException("Value must be greater than or equal to 0");
        stats.put(statistic, value);
    }

    public synchronized void incrementStatistic(Statistic statistic) { stats.merge(statistic, 1, Integer::sum); }

    /** Stand-in: one server tick of the player's counters. */
    public synchronized void tick() {
        incrementStatistic(Statistic.PLAY_ONE_MINUTE);
        if (!dead) incrementStatistic(Statistic.TIME_SINCE_DEATH);
        if (sleeping) sleepTicks++;
        else incrementStatistic(Statistic.TIME_SINCE_REST);
        for (var e : potionTicksLeft.entrySet()) {
            if (e.getValue() >= 0 && e.setValue(e.getValue() - 1) <= 1) {
                potionTicksLeft.remove(e.getKey());
                if (potions.remove(e.getKey()) != null) out("[potion " + name + "] - " + e.getKey() + " (expired)");
            }
        }
    }

    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
