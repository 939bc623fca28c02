/*
 * Adapts Bukkit players and locations to the effect SPI handles and runs each effect request on the
 * thread that owns the player or the location (EffectsAPI.runFor / runAt). Effect values arrive as
 * Bukkit objects (from the coercer) or as raw tokens; resolve turns either into the Bukkit value
 * of its kind and rejects a token that names nothing. Sounds not in the Sound list are played by
 * their key. GLIDE lifts the player by the given height (capped at maxY), starts gliding and hands
 * the player to GlideKeepAlive; its firework, shutdown and material options are not used here.
 * DROP_EXP drops min(level * 7, 100) experience points and clears the player's experience. The
 * keep-alive changes a glider on its own thread too; its reads are taken where the tick runs.
 */
package io.github.garmerio.effectsapi.bukkit;

import io.github.garmerio.effectsapi.EffectsAPI;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;
import io.github.garmerio.effectsapi.common.spi.HandleProvider;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Note;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@link HandleProvider} for Bukkit, Paper and Folia. */
public final class BukkitHandles implements HandleProvider {
    /**
     * The single provider returned by getInstance; the private constructor keeps it the only one.
     */
    private static final BukkitHandles INSTANCE = new BukkitHandles();

    private BukkitHandles() {
    }

    public static BukkitHandles getInstance() {
        return INSTANCE;
    }

    @Override
    public @Nullable PlayerHandle wrapPlayer(@NotNull Object player) {
        // Anything that is not a Bukkit Player yields null rather than an exception, so callers
        // can tell unsupported objects apart.
        return player instanceof Player p ? new PlayerWrapper(p) : null;
    }

    @Override
    public @Nullable LocationHandle wrapLocation(@NotNull Object location) {
        // A location without a world is refused, because worldName and every effect dereference
        // the world. The clone keeps later changes to the caller's Location from moving the
        // handle; a Player is wrapped at the position it has now and does not follow it
        // afterwards.
        if (location instanceof Location l && l.getWorld() != null) return new LocationWrapper(l.clone());
        if (location instanceof Player p) return new LocationWrapper(p.getLocation());
        return null;
    }

    /** The online player whose block position is the location's, if any. */
    @Override
    public @Nullable PlayerHandle playerAt(@NotNull LocationHandle location) {
        // An unknown or unloaded world name gives null.
        World world = Bukkit.getWorld(location.worldName());
        if (world == null) return null;
        for (Player p : world.getPlayers()) {
            Location l = p.getLocation();
            // Block coordinates are floored, so any player anywhere inside the block matches: a
            // player at (10.7, 64.0, -3.2) is in block (10, 64, -4). The first match in the
            // world's player list is returned.
            if (l.getBlockX() == location.x() && l.getBlockY() == location.y() && l.getBlockZ() == location.z()) {
                return new PlayerWrapper(p);
            }
        }
        return null;
    }

    @Override
    public void dispatchConsoleCommand(@NotNull String command) {
        // The console command goes through runGlobal, which runs it inline on the primary thread
        // or when no enabled plug-in is bound, and otherwise schedules it on the main thread or
        // Folia's global region.
        EffectsAPI.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    /** The Bukkit value a token (or an already resolved value) stands for. */
    public static Object resolve(TypeKey key, Object value) {
        if (value == null) throw new IllegalArgumentException("no " + key + " given");
        // Tokens are trimmed, upper-cased and have spaces turned into underscores before enum
        // lookup, so " entity player levelup " becomes ENTITY_PLAYER_LEVELUP.
        String token = value.toString().trim();
        String upper = token.toUpperCase(Locale.ROOT).replace(' ', '_');
        switch (key) {
            case SOUND -> {
                // A value that is already of the right Bukkit type passes through unchanged; the
                // other kinds below follow the same rule.
                if (value instanceof Sound) return value;
                try {
                    return Sound.valueOf(upper);
                } catch (IllegalArgumentException e) {
                    // A token that is not a Sound constant but contains '.' or ':' is kept as a
                    // lower-cased key string, which callers play through the String overload of
                    // playSound; any other unknown token is rejected.
                    if (token.contains(".") || token.contains(":")) return token.toLowerCase(Locale.ROOT);
                    throw new IllegalArgumentException("unknown sound " + token);
                }
            }
            case PARTICLE -> {
                // Enum.valueOf throws IllegalArgumentException for an unknown name, so a bad
                // particle, firework type or instrument fails the same way as the checked kinds.
                return value instanceof Particle ? value : Particle.valueOf(upper);
            }
            case POTION_EFFECT -> {
                if (value instanceof PotionEffectType) return value;
                // A token with ':' is looked up as a namespaced key, such as minecraft:speed;
                // otherwise it is looked up by name. Either lookup gives null for an unknown
                // effect, which is turned into an exception.
                PotionEffectType type = token.contains(":") ? PotionEffectType.getByKey(NamespacedKey.fromString(token.toLowerCase(Locale.ROOT)))
                        : PotionEffectType.getByName(upper);
                if (type == null) throw new IllegalArgumentException("unknown potion effect " + token);
                return type;
            }
            case MATERIAL -> {
                if (value instanceof Material) return value;
                Material m = Material.matchMaterial(token);
                if (m == null) throw new IllegalArgumentException("unknown material " + token);
                return m;
            }
            case FIREWORK_TYPE -> {
                return value instanceof FireworkEffect.Type ? value : FireworkEffect.Type.valueOf(upper);
            }
            case COLOR -> {
                if (value instanceof Color) return value;
                // Only a '#' followed by six characters is read as hex RGB: #FF8000 gives
                // 0xFF8000. Non-hex digits throw NumberFormatException, itself an
                // IllegalArgumentException. Any other token is read as a public static field of
                // Color, so WHITE gives Color.WHITE.
                if (token.startsWith("#") && token.length() == 7) return Color.fromRGB(Integer.parseInt(token.substring(1), 16));
                try {
                    return Color.class.getField(upper).get(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("unknown color " + token);
                }
            }
            case INSTRUMENT -> {
                return value instanceof Instrument ? value : Instrument.valueOf(upper);
            }
            // Kinds this switch does not handle are refused.
            default -> throw new IllegalArgumentException("unknown kind " + key);
        }
    }

    private static void playSound(Player p, Location at, Object sound, float volume, float pitch) {
        // Resolution happens here, inside the action scheduled by the caller, so an unknown sound
        // fails where the action runs, not in the code that asked for it.
        Object s = resolve(TypeKey.SOUND, sound);
        if (s instanceof Sound known) p.playSound(at, known, volume, pitch);
        else p.playSound(at, (String) s, volume, pitch);
    }

    private static Sound noteSound(Instrument instrument) {
        // Instruments without their own case, and any added later, fall back to the harp sound.
        return switch (instrument) {
            case BASS_DRUM -> Sound.BLOCK_NOTE_BLOCK_BASEDRUM;
            case SNARE_DRUM -> Sound.BLOCK_NOTE_BLOCK_SNARE;
            case STICKS -> Sound.BLOCK_NOTE_BLOCK_HAT;
            case BASS_GUITAR -> Sound.BLOCK_NOTE_BLOCK_BASS;
            case FLUTE -> Sound.BLOCK_NOTE_BLOCK_FLUTE;
            case BELL -> Sound.BLOCK_NOTE_BLOCK_BELL;
            case GUITAR -> Sound.BLOCK_NOTE_BLOCK_GUITAR;
            case CHIME -> Sound.BLOCK_NOTE_BLOCK_CHIME;
            case XYLOPHONE -> Sound.BLOCK_NOTE_BLOCK_XYLOPHONE;
            case IRON_XYLOPHONE -> Sound.BLOCK_NOTE_BLOCK_IRON_XYLOPHONE;
            case COW_BELL -> Sound.BLOCK_NOTE_BLOCK_COW_BELL;
            case DIDGERIDOO -> Sound.BLOCK_NOTE_BLOCK_DIDGERIDOO;
            case BIT -> Sound.BLOCK_NOTE_BLOCK_BIT;
            case BANJO -> Sound.BLOCK_NOTE_BLOCK_BANJO;
            case PLING -> Sound.BLOCK_NOTE_BLOCK_PLING;
            default -> Sound.BLOCK_NOTE_BLOCK_HARP;
        };
    }

    private static void launchFireworks(Location at, Map<String, Object> params) {
        // TYPE defaults to BALL and COLOR to WHITE, and FADE defaults to COLOR. FLICKER and TRAIL
        // are on only for a Boolean TRUE, so the string "true" leaves them off.
        FireworkEffect.Builder b = FireworkEffect.builder()
                .with((FireworkEffect.Type) resolve(TypeKey.FIREWORK_TYPE, params.getOrDefault("TYPE", "BALL")))
                .withColor((Color) resolve(TypeKey.COLOR, params.getOrDefault("COLOR", "WHITE")))
                .withFade((Color) resolve(TypeKey.COLOR, params.getOrDefault("FADE", params.getOrDefault("COLOR", "WHITE"))))
                .flicker(Boolean.TRUE.equals(params.get("FLICKER")))
                .trail(Boolean.TRUE.equals(params.get("TRAIL")));
        // The effect is built once and added to every firework spawned below.
        FireworkEffect effect = b.build();
        // NUMBER is at least one: a missing value or 0 gives one firework. POWER is clamped to
        // 0..127 below, so 200 becomes 127.
        int number = Math.max(1, number(params.get("NUMBER"), 1));
        int power = number(params.get("POWER"), 0);
        // Cloning first matters because Location.add changes the object it is called on; without
        // it the caller's location would move by DX, DY, DZ.
        Location spot = at.clone().add(dbl(params.get("DX")), dbl(params.get("DY")), dbl(params.get("DZ")));
        for (int i = 0; i < number; i++) {
            Firework fw = at.getWorld().spawn(spot, Firework.class);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(effect);
            meta.setPower(Math.max(0, Math.min(127, power)));
            fw.setFireworkMeta(meta);
        }
    }

    private static int number(Object o, int fallback) {
        // Strings and null are not Numbers, so they give the fallback.
        return o instanceof Number n ? n.intValue() : fallback;
    }

    private static double dbl(Object o) {
        // Missing or non-numeric offsets count as zero.
        return o instanceof Number n ? n.doubleValue() : 0.0;
    }

    private record PlayerWrapper(Player player) implements PlayerHandle {
        @Override
        public @NotNull UUID uuid() {
            return player.getUniqueId();
        }

        @Override
        public @NotNull String name() {
            return player.getName();
        }

        @Override
        public void playSound(Object sound, float volume, float pitch, double dx, double dy, double dz) {
            // The offset is added to the player's location as it stands when the action runs, not
            // when the request was made.
            EffectsAPI.runFor(player, () -> BukkitHandles.playSound(player, player.getLocation().add(dx, dy, dz), sound, volume, pitch));
        }

        @Override
        public void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed) {
            // The particle is resolved before scheduling, so an unknown token throws in the
            // caller.
            Particle p = (Particle) resolve(TypeKey.PARTICLE, particle);
            EffectsAPI.runFor(player, () -> player.spawnParticle(p, player.getLocation(), count, dx, dy, dz, speed));
        }

        @Override
        public void applyPotionEffect(Object potion, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
            PotionEffectType type = (PotionEffectType) resolve(TypeKey.POTION_EFFECT, potion);
            EffectsAPI.runFor(player, () -> player.addPotionEffect(new PotionEffect(type, duration, amplifier, ambient, particles, icon)));
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            // '&' colour codes are translated, and a null title or subtitle is shown as empty.
            String t = title == null ? "" : ChatColor.translateAlternateColorCodes('&', title);
            String s = subtitle == null ? "" : ChatColor.translateAlternateColorCodes('&', subtitle);
            EffectsAPI.runFor(player, () -> player.sendTitle(t, s, fadeIn, stay, fadeOut));
        }

        @Override
        public void playNote(Object instrument, int noteId) {
            Instrument i = (Instrument) resolve(TypeKey.INSTRUMENT, instrument);
            // Note ids are clamped to 0..24, so 30 plays 24 and -1 plays 0.
            Note note = new Note(Math.max(0, Math.min(24, noteId)));
            EffectsAPI.runFor(player, () -> player.playNote(player.getLocation(), i, note));
        }

        @Override
        public void spawnFirework(Map<String, Object> params) {
            EffectsAPI.runFor(player, () -> launchFireworks(player.getLocation(), params));
        }

        @Override
        public void setGliding(boolean gliding) {
            EffectsAPI.runFor(player, () -> player.setGliding(gliding));
        }

        @Override
        public void startGlide(int relativeLift, int maxY, int landingTimeoutTicks, boolean allowFireworks,
                               boolean placeOnShutdown, String platformMaterial) {
            EffectsAPI.runFor(player, () -> {
                Location l = player.getLocation();
                // Math.min also lowers a player already above maxY: at y 120 with maxY 100 the
                // player goes to 100. At y 70, a lift of 50 with maxY 100 also gives 100.
                l.setY(Math.min(l.getY() + relativeLift, maxY));
                // teleportAsync completes later, so gliding is switched on and tracking begins
                // only after the teleport, each routed again through runFor.
                player.teleportAsync(l).thenRun(() -> EffectsAPI.runFor(player, () -> {
                    player.setGliding(true);
                    GlideKeepAlive.track(new BukkitGlider(player), landingTimeoutTicks);
                }));
            });
        }

        @Override
        public void performCommand(@NotNull String command) {
            // The command runs as the player, with the player's own permissions.
            EffectsAPI.runFor(player, () -> player.performCommand(command));
        }

        @Override
        public void dropInventory(@Nullable LocationHandle location) {
            EffectsAPI.runFor(player, () -> {
                // The handle's platform location is used only when it is a Bukkit Location;
                // otherwise the items fall at the player's feet.
                Location at = location != null && location.platformLocation() instanceof Location l ? l : player.getLocation();
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null && item.getType() != Material.AIR) at.getWorld().dropItemNaturally(at, item);
                }
                // The inventory is cleared only after every non-empty stack has been dropped.
                player.getInventory().clear();
            });
        }

        @Override
        public void dropExperience(@Nullable LocationHandle location) {
            EffectsAPI.runFor(player, () -> {
                // Seven points per level, capped at 100: level 5 drops 35 and level 20 drops 100.
                // At level 0 no orb spawns, but the experience is still reset below.
                int points = Math.min(player.getLevel() * 7, 100);
                Location at = location != null && location.platformLocation() instanceof Location l ? l : player.getLocation();
                if (points > 0) at.getWorld().spawn(at, ExperienceOrb.class).setExperience(points);
                player.setLevel(0);
                player.setExp(0f);
                player.setTotalExperience(0);
            });
        }

        @Override
        public void kill() {
            // With no respawn location, the bed spawn is left as it is.
            kill(true, null);
        }

        @Override
        public void kill(boolean setBed, @Nullable LocationHandle respawnLocation) {
            EffectsAPI.runFor(player, () -> {
                // The spawn point is forced, and it is set before health reaches zero.
                if (setBed && respawnLocation != null && respawnLocation.platformLocation() instanceof Location l) {
                    player.setBedSpawnLocation(l, true);
                }
                player.setHealth(0);
            });
        }
    }

    private record LocationWrapper(Location location) implements LocationHandle {
        @Override
        public int x() {
            // The block getters floor, while the double getters below keep the exact position.
            return location.getBlockX();
        }

        @Override
        public int y() {
            return location.getBlockY();
        }

        @Override
        public int z() {
            return location.getBlockZ();
        }

        @Override
        public double doubleX() {
            return location.getX();
        }

        @Override
        public double doubleY() {
            return location.getY();
        }

        @Override
        public double doubleZ() {
            return location.getZ();
        }

        @Override
        public @NotNull String worldName() {
            return location.getWorld().getName();
        }

        @Override
        public @NotNull Object platformLocation() {
            // A copy is returned so callers cannot move the location this handle holds.
            return location.clone();
        }

        @Override
        public void playSound(Object sound, float volume, float pitch) {
            // Unlike the player's playSound, the token is resolved before scheduling, so an
            // unknown sound throws in the caller.
            Object s = resolve(TypeKey.SOUND, sound);
            EffectsAPI.runAt(location, () -> {
                if (s instanceof Sound known) location.getWorld().playSound(location, known, volume, pitch);
                else location.getWorld().playSound(location, (String) s, volume, pitch);
            });
        }

        @Override
        public void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed) {
            Particle p = (Particle) resolve(TypeKey.PARTICLE, particle);
            EffectsAPI.runAt(location, () -> location.getWorld().spawnParticle(p, location, count, dx, dy, dz, speed));
        }

        @Override
        public void spawnFirework(Map<String, Object> params) {
            EffectsAPI.runAt(location, () -> launchFireworks(location, params));
        }

        /** The note block sound of the instrument at the note's pitch (0..24 spans two octaves). */
        @Override
        public void playNote(Object instrument, int noteId) {
            Instrument i = (Instrument) resolve(TypeKey.INSTRUMENT, instrument);
            // The pitch is 2^((n - 12) / 12): note 0 gives 0.5, note 12 gives 1.0 and note 24
            // gives 2.0. The volume is fixed at 3.0.
            float pitch = (float) Math.pow(2.0, (Math.max(0, Math.min(24, noteId)) - 12) / 12.0);
            EffectsAPI.runAt(location, () -> location.getWorld().playSound(location, noteSound(i), 3.0f, pitch));
        }
    }

    /** GlideKeepAlive's view of a Bukkit player. */
    private record BukkitGlider(Player player) implements GlideKeepAlive.Glider {
        @Override
        public @NotNull UUID id() {
            // The player's UUID is the glider's identity.
            return player.getUniqueId();
        }

        @Override
        public boolean isGone() {
            // A player who has left or died counts as gone.
            return !player.isOnline() || player.isDead();
        }

        @Override
        public boolean isLanded() {
            // Standing on the ground or having a liquid block at the feet both count as landed.
            return player.isOnGround() || player.getLocation().getBlock().isLiquid();
        }

        @Override
        public boolean isGliding() {
            // The queries here read the player directly on the keep-alive tick's thread; only the
            // changes below are routed through runFor.
            return player.isGliding();
        }

        @Override
        public void startGliding() {
            EffectsAPI.runFor(player, () -> player.setGliding(true));
        }

        @Override
        public void stopGliding() {
            EffectsAPI.runFor(player, () -> player.setGliding(false));
        }

        @Override
        public void resetFallDistance() {
            // The fall distance is cleared on the player's own thread, like the gliding changes
            // above.
            EffectsAPI.runFor(player, () -> player.setFallDistance(0f));
        }
    }
}
