/*
 * Adapts server-side player and position objects to the effect SPI handles, then turns each effect
 * request into a server call or a packet for that player. register() installs the single instance
 * as the effect accessor, and wrapPlayer and wrapLocation build PlayerWrapper and LocationWrapper
 * records around a ServerPlayer, or around a Vec3 plus a dimension id string. Location effects and
 * console commands need a MinecraftServer, which server() finds by preferring the runtime's live
 * server and falling back to the one given to setServer. Player actions that change world state
 * are queued with server.execute when the player's level has a server, and run inline otherwise.
 * Inputs that can't be resolved either return quietly or are passed to
 * EffectFactory.reportUnsupportedPrimitive.
 */
package io.github.garmerio.effectsapi.fabric_unobf;

import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;
import io.github.garmerio.effectsapi.common.spi.HandleProvider;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link HandleProvider} for the Fabric 26.x unobfuscated tree. Wraps {@link ServerPlayer} as a
 * {@link PlayerHandle} and {@link Vec3}/{@link ServerPlayer} positions as a {@link LocationHandle},
 * and forwards effects to the server.
 */
public final class FabricHandlesUnobf implements HandleProvider {
    /**
     * The one provider instance; the constructor is private, so register() always installs this
     * same object.
     */
    private static final FabricHandlesUnobf INSTANCE = new FabricHandlesUnobf();
    /**
     * Fallback server set by setServer; volatile so a value written on one thread is seen by
     * server() when it is called from another.
     */
    private static volatile MinecraftServer cachedServer;

    private FabricHandlesUnobf() {}

    /** Registers this provider as the server effect accessor. */
    public static void register() {
        ServerAccessors.setEffectAccessor(INSTANCE);
    }

    @Override
    public @Nullable PlayerHandle wrapPlayer(@NotNull Object player) {
        // Any object other than a ServerPlayer yields null, so callers must check the result.
        if (player instanceof ServerPlayer sp) return new PlayerWrapper(sp);
        return null;
    }

    @Override
    public @Nullable LocationHandle wrapLocation(@NotNull Object location) {
        // A bare Vec3 carries no dimension, so it gets the world name "unknown", which
        // resolveLevel maps to the overworld.
        if (location instanceof Vec3 vec) return new LocationWrapper(vec, "unknown");
        // sp is typed ServerPlayer here, so this binds to the static wrapLocation(ServerPlayer)
        // overload, which records the player's position and dimension id; it does not recurse into
        // this method.
        if (location instanceof ServerPlayer sp) return wrapLocation(sp);
        return null;
    }

    public static void setServer(MinecraftServer server) {
        cachedServer = server;
    }

    /**
     * Returns the live server from FabricEffectRuntimeUnobf when there is one, else the cached
     * value; it is null when neither is set.
     */
    static @Nullable MinecraftServer server() {
        final MinecraftServer current = FabricEffectRuntimeUnobf.server();
        return current != null ? current : cachedServer;
    }

    @Override
    public void dispatchConsoleCommand(@NotNull String command) {
        final MinecraftServer server = server();
        // Without a server the command is dropped with no report.
        if (server == null) return;
        // Queued onto the server thread rather than run on the caller's thread, and run with the
        // server's own command source stack.
        server.execute(() -> server
                .getCommands()
                .performPrefixedCommand(server.createCommandSourceStack(), command));
    }

    @Override
    public void dispatchPlayerCommand(@NotNull PlayerHandle player, @NotNull String command) {
        // Delegates to the handle; for PlayerWrapper this queues the command on the server thread
        // under the player's own source stack.
        player.performCommand(command);
    }

    /** Public accessor for callers that need to wrap a known Mojmap {@link ServerPlayer}. */
    public static PlayerHandle wrap(@NotNull ServerPlayer player) {
        // Builds a new record on each call; records compare by the wrapped player, so two wraps of
        // one player are equal.
        return new PlayerWrapper(player);
    }

    public static LocationHandle wrap(@NotNull net.minecraft.world.phys.Vec3 location, @NotNull String worldName) {
        return new LocationWrapper(location, worldName);
    }

    public static LocationHandle wrapLocation(@NotNull ServerPlayer player) {
        // The dimension id string, such as "minecraft:overworld", becomes the world name that
        // resolveLevel and kill later match against.
        return new LocationWrapper(player.position(), player.level().dimension().identifier().toString());
    }

    /** Public accessor for callers that need to extract an unwrapped {@link Vec3}. */
    public static @Nullable net.minecraft.world.phys.Vec3 unwrapLocation(@Nullable Object target) {
        // Checks run in this order: any LocationHandle through its platformLocation, then a player
        // wrapper, a raw ServerPlayer and a raw Vec3; anything else, including null, gives null.
        if (target instanceof LocationHandle lw) {
            return (net.minecraft.world.phys.Vec3) lw.platformLocation();
        }
        if (target instanceof PlayerWrapper pw) {
            return pw.player().position();
        }
        if (target instanceof ServerPlayer sp) {
            return sp.position();
        }
        if (target instanceof Vec3 v) return v;
        return null;
    }

    /**
     * PlayerHandle over one ServerPlayer; every effect targets that player, and the actions that
     * change the world are handed to its server's thread.
     */
    private record PlayerWrapper(@NotNull ServerPlayer player) implements PlayerHandle {
        @Override
        public @NotNull UUID uuid() {
            return player.getUUID();
        }

        @Override
        public @NotNull String name() {
            try {
                // Prefers the profile name; any error, including a linkage error from a missing
                // accessor, falls through to the display name below.
                return player.getGameProfile().name();
            } catch (NoSuchMethodError | NoSuchFieldError ignored) {
                // fall back to the display name
            } catch (Throwable ignored) {
                // also fall back
            }
            return player.getName().getString();
        }

        @Override
        public void playSound(Object sound, float volume, float pitch, double dx, double dy, double dz) {
            SoundEvent event = null;
            if (sound instanceof SoundEvent se) {
                event = se;
            } else if (sound != null) {
                try {
                    // Input that is not a SoundEvent is parsed from its toString with
                    // TypeKey.SOUND; a RuntimeException, or a result of another type, leaves event
                    // null, and the call then returns with no sound and no report.
                    Object parsed = new FabricValueCoercer().parse(TypeKey.SOUND, sound.toString());
                    if (parsed instanceof SoundEvent pased) event = pased;
                } catch (RuntimeException ignored) {}
            }
            if (event == null) return;
            // The packet goes only to this player's connection. It is placed at the player's
            // position plus the offset, with a seed drawn from the player's random source.
            player.connection.send(new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(event),
                    SoundSource.PLAYERS,
                    player.getX() + dx,
                    player.getY() + dy,
                    player.getZ() + dz,
                    volume,
                    pitch,
                    player.getRandom().nextLong()));
        }

        @Override
        public void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed) {
            ParticleOptions resolved = null;
            if (particle instanceof ParticleOptions po) {
                resolved = po;
            } else if (particle != null) {
                try {
                    // Parsed with TypeKey.PARTICLE the same way as sounds; a failure returns
                    // silently.
                    Object parsed = new FabricValueCoercer().parse(TypeKey.PARTICLE, particle.toString());
                    if (parsed instanceof ParticleOptions pased) resolved = pased;
                } catch (RuntimeException ignored) {}
            }
            if (resolved == null) return;
            // The offsets shift the spawn point and the spread passed is zero, so all particles
            // share one point; count is passed as given, unlike the clamped location version.
            player.level()
                    .sendParticles(
                            player,
                            resolved,
                            false,
                            false,
                            player.getX() + dx,
                            player.getY() + dy,
                            player.getZ() + dz,
                            count,
                            0.0,
                            0.0,
                            0.0,
                            speed);
        }

        @Override
        public void applyPotionEffect(
                Object mobEffect, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
            MobEffect effect = null;
            if (mobEffect instanceof MobEffect me) {
                effect = me;
            } else if (mobEffect != null) {
                try {
                    // Names or ids are parsed with TypeKey.POTION_EFFECT; if parsing fails, the
                    // method returns with no effect and no report.
                    Object parsed =
                            new FabricValueCoercer().parse(TypeKey.POTION_EFFECT, mobEffect.toString());
                    if (parsed instanceof MobEffect pased) effect = pased;
                } catch (RuntimeException ignored) {}
            }
            if (effect == null) return;
            player.addEffect(new MobEffectInstance(
                    BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), duration, amplifier, ambient, particles, icon));
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            // The timing packet goes first so the texts that follow use it; each text is sent only
            // when it is non-null and non-empty.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            if (title != null && !title.isEmpty()) {
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
            }
            if (subtitle != null && !subtitle.isEmpty()) {
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)));
            }
        }

        @Override
        public void playNote(Object instrument, int noteId) {
            // A null instrument resolves to the harp sound; an unknown one is reported and no
            // sound plays.
            final SoundEvent noteSound = resolveNoteSound(instrument);
            if (noteSound == null) {
                io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                        "Fabric-26.x", "NOTE", "unknown note instrument: " + instrument);
                return;
            }
            // Out-of-range ids are clamped first, so 30 plays as 24 and -3 plays as 0.
            final int clamped = Math.clamp(noteId, 0, 24);
            // Maps notes to a pitch of 2^((n-12)/12): n=0 gives 0.5, n=12 gives 1.0, n=18 about
            // 1.414 and n=24 gives 2.0.
            final float pitch = (float) Math.pow(2.0, (clamped - 12) / 12.0);
            // Volume 3.0 at zero offset, routed through playSound above, so only this player hears
            // it.
            playSound(noteSound, 3.0f, pitch, 0.0, 0.0, 0.0);
        }

        @Override
        public void setGliding(boolean on) {
            if (on) {
                player.startFallFlying();
            } else {
                player.stopFallFlying();
            }
        }

        @Override
        public void dropInventory(@Nullable LocationHandle location) {
            // When the player's level has a server, the drop is queued onto its thread; otherwise
            // it runs on the calling thread. Any throwable is swallowed.
            final MinecraftServer server = player.level().getServer();
            Runnable task = () -> {
                try {
                    player.getInventory().dropAll();
                } catch (Throwable ignored) {
                    // fail soft
                }
            };
            if (server != null) {
                server.execute(task);
            } else {
                task.run();
            }
        }

        @Override
        public void dropExperience(@Nullable LocationHandle location) {
            final MinecraftServer server = player.level().getServer();
            Runnable task = () -> {
                try {
                    // Seven points per level, capped at 100: level 10 drops 70, level 20 would
                    // give 140 and drops 100, and level 0 drops no orb.
                    final int pointsToDrop = Math.min(player.experienceLevel * 7, 100);
                    if (pointsToDrop > 0) {
                        net.minecraft.world.phys.Vec3 pos = player.position();
                        // A given location overrides the player's position and uses its unfloored
                        // double coordinates.
                        if (location != null) {
                            pos = new net.minecraft.world.phys.Vec3(location.doubleX(), location.doubleY(), location.doubleZ());
                        }
                        ExperienceOrb.award(player.level(), pos, pointsToDrop);
                    }
                    // Experience is reset even when no orb was dropped, so a player with progress
                    // but no full level still loses it.
                    player.experienceLevel = 0;
                    player.experienceProgress = 0.0f;
                    player.totalExperience = 0;
                } catch (Throwable ignored) {
                    // fail soft
                }
            };
            if (server != null) {
                server.execute(task);
            } else {
                task.run();
            }
        }

        @Override
        public void kill(boolean setBed, @Nullable LocationHandle respawnLocation) {
            final MinecraftServer server = player.level().getServer();
            Runnable task = () -> {
                try {
                    if (respawnLocation != null) {
                        // Try to set respawn location on ServerPlayer if it supports it
                        try {
                            // Resolve the dimension ResourceKey for the world name
                            ServerLevel targetLevel = player.level();
                            // Defaults to the player's current dimension; it changes only when a
                            // loaded level's id string exactly equals the respawn location's world
                            // name.
                            ResourceKey<Level> targetDim = targetLevel.dimension();
                            if (server != null) {
                                for (ServerLevel level : server.getAllLevels()) {
                                    if (level.dimension().identifier().toString().equals(respawnLocation.worldName())) {
                                        targetDim = level.dimension();
                                        break;
                                    }
                                }
                            }
                            // The BlockPos is built from the handle's floored int coordinates.
                            BlockPos pos = new BlockPos(
                                    respawnLocation.x(),
                                    respawnLocation.y(),
                                    respawnLocation.z()
                            );
                            // Look up setRespawnPosition reflectively by name and parameter count
                            for (java.lang.reflect.Method m : ServerPlayer.class.getMethods()) {
                                // Takes the first public method with this name and five
                                // parameters, passing dimension, position, angle 0.0f, setBed and
                                // false. If none matches, no respawn point is set, and any failure
                                // is swallowed by the inner catch so the kill below still runs.
                                if (m.getName().equals("setRespawnPosition")) {
                                    Class<?>[] params = m.getParameterTypes();
                                    if (params.length == 5) {
                                        m.invoke(player, targetDim, pos, 0.0f, setBed, false);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    // The kill runs whether or not a respawn point was set, on the server thread
                    // when one exists.
                    player.kill(player.level());
                } catch (Throwable ignored) {
                    // fail soft
                }
            };
            if (server != null) {
                server.execute(task);
            } else {
                task.run();
            }
        }

        @Override
        public void kill() {
            // With no respawn location the respawn step is skipped entirely, so setBed = true has
            // no effect here.
            kill(true, null);
        }

        @Override
        public void performCommand(@NotNull String command) {
            final MinecraftServer server = player.level().getServer();
            // Without a server the command is dropped; otherwise it runs on the server thread with
            // the player's own command source.
            if (server != null) {
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
            }
        }

        @Override
        public void spawnFirework(Map<String, Object> params) {
            try {
                final ServerLevel level = player.level();
                // Uses the player's position, and spawnFireworkAt adds one block of height; both a
                // false result and a thrown error are reported.
                final boolean spawned = spawnFireworkAt(level, player.getX(), player.getY(), player.getZ(), params);
                if (!spawned) {
                    io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                            "Fabric-26.x", "FIREWORK", "firework spawn unavailable on active Fabric 26.x runtime");
                }
            } catch (Throwable thrown) {
                io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                        "Fabric-26.x", "FIREWORK", thrown.getClass().getSimpleName() + ": " + thrown.getMessage());
            }
        }

        @Override
        public void startGlide(int relativeLift, int maxY, int landingTimeoutTicks, boolean allowFireworks,
                               boolean placeOnShutdown, String platformMaterial) {
            final ServerLevel level = player.level();
            // The target height is the lift above the current Y, capped at maxY: Y 64 with lift 30
            // and maxY 80 goes to 80, and with maxY 200 it goes to 94.
            final double toY = Math.min(player.getY() + relativeLift, maxY);
            try {
                boolean teleported = false;
                try {
                    // Looks up teleportTo(ServerLevel, x, y, z, yaw, pitch) by reflection and
                    // keeps the current yaw and pitch; only a missing method moves on to the
                    // connection teleport, while other errors reach the outer catch.
                    final java.lang.reflect.Method teleportTo = ServerPlayer.class.getMethod(
                            "teleportTo", net.minecraft.server.level.ServerLevel.class,
                            double.class, double.class, double.class,
                            float.class, float.class);
                    teleportTo.invoke(player, level, player.getX(), toY, player.getZ(),
                            player.getYRot(), player.getXRot());
                    teleported = true;
                } catch (NoSuchMethodException ignored) {
                    // fallback below
                }
                if (!teleported && player.level() == level) {
                    player.connection.teleport(player.getX(), toY, player.getZ(),
                            player.getYRot(), player.getXRot());
                }
                // Gliding starts only after the lift, and hurtMarked is then set on the player.
                player.startFallFlying();
                player.hurtMarked = true;
            } catch (Throwable thrown) {
                // Any failure in the lift or the glide start logs a warning and returns before
                // tracking, so GlideKeepAlive only sees players whose lift succeeded.
                java.util.logging.Logger.getLogger(FabricHandlesUnobf.class.getName()).log(java.util.logging.Level.WARNING, thrown, () -> "GLIDE lift failed for " + player.getUUID());
                return;
            }
            // Hands a FabricGliderUnobf for this player to GlideKeepAlive, together with the
            // landing timeout in ticks.
            GlideKeepAlive.track(new FabricGliderUnobf(player), landingTimeoutTicks);
        }

        @Override
        public String toString() {
            // name() may fall back to the display name, so the string shows whichever source
            // worked.
            return "FabricPlayerHandle{name=" + name() + ", uuid=" + uuid() + "}";
        }
    }

    /**
     * LocationHandle over a fixed Vec3 and a dimension id string; each effect looks its level up
     * again by that string on every call.
     */
    private record LocationWrapper(
            @NotNull net.minecraft.world.phys.Vec3 location, @NotNull String worldName)
            implements LocationHandle {
        @Override
        public int x() {
            // Floors rather than truncates, so -0.5 gives block -1, where a plain cast would give
            // 0.
            return (int) Math.floor(location.x);
        }

        @Override
        public int y() {
            return (int) Math.floor(location.y);
        }

        @Override
        public int z() {
            return (int) Math.floor(location.z);
        }

        @Override
        public double doubleX() {
            return location.x;
        }

        @Override
        public double doubleY() {
            return location.y;
        }

        @Override
        public double doubleZ() {
            return location.z;
        }

        @Override
        public @NotNull String worldName() {
            return worldName;
        }

        @Override
        public @NotNull Object platformLocation() {
            return location;
        }

        @Override
        public void playSound(Object sound, float volume, float pitch) {
            ServerLevel level = FabricHandlesUnobf.resolveLevel(worldName);
            // Only a SoundEvent instance is played here; strings are not parsed, unlike the player
            // version, and fall through to the report below. The null player argument leaves no
            // listener out of the broadcast.
            if (level != null && sound instanceof SoundEvent event) {
                level.playSound(null, location.x, location.y, location.z, event, SoundSource.PLAYERS, volume, pitch);
                return;
            }
            io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                    "Fabric-26.x", "SOUND", "location sound playback unavailable for world=" + worldName);
        }

        @Override
        public void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed) {
            ServerLevel level = FabricHandlesUnobf.resolveLevel(worldName);
            if (level != null && particle instanceof ParticleOptions opts) {
                // The count is held to 1 to 256, so 0 becomes 1 and 1000 becomes 256; dx, dy and
                // dz are passed as the spread, not as a position offset.
                final int clampedCount = Math.clamp(count, 1, 256);
                level.sendParticles(opts, location.x, location.y, location.z, clampedCount, dx, dy, dz, speed);
                return;
            }
            io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                    "Fabric-26.x", "PARTICLE", "location particle spawn unavailable for world=" + worldName);
        }

        @Override
        public void spawnFirework(Map<String, Object> params) {
            ServerLevel level = FabricHandlesUnobf.resolveLevel(worldName);
            // A null level, meaning no server is known, makes spawnFireworkAt return false, and
            // that result is reported.
            final boolean spawned = FabricHandlesUnobf.spawnFireworkAt(level, location.x, location.y, location.z, params);
            if (!spawned) {
                io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                        "Fabric-26.x", "FIREWORK", "location firework spawn unavailable for world=" + worldName);
            }
        }

        @Override
        public void playNote(Object instrument, int noteId) {
            // Uses the same note-to-pitch mapping as the player version, but everyone near the
            // location hears it.
            final SoundEvent noteSound = resolveNoteSound(instrument);
            if (noteSound == null) {
                io.github.garmerio.effectsapi.common.EffectFactory.reportUnsupportedPrimitive(
                        "Fabric-26.x", "NOTE", "unknown note instrument: " + instrument);
                return;
            }
            final int clamped = Math.clamp(noteId, 0, 24);
            final float pitch = (float) Math.pow(2.0, (clamped - 12) / 12.0);
            playSound(noteSound, 3.0f, pitch);
        }

        @Override
        public String toString() {
            return "FabricLocationHandle{world=" + worldName + ", x=" + x() + ", y=" + y() + ", z=" + z() + "}";
        }
    }

    /**
     * Null, empty or "unknown" selects the overworld. Otherwise it returns the first level whose
     * dimension id equals the selector, such as "minecraft:the_nether", and no match also falls
     * back to the overworld. It returns null only when no server is known.
     */
    private static @Nullable ServerLevel resolveLevel(@Nullable String selector) {
        final MinecraftServer server = server();
        if (server == null) {
            return null;
        }
        if (selector == null || selector.isEmpty() || "unknown".equals(selector)) {
            return server.overworld();
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (selector.equals(level.dimension().identifier().toString())) {
                return level;
            }
        }
        return server.overworld();
    }

    private static @Nullable SoundEvent resolveNoteSound(@Nullable Object instrument) {
        if (instrument instanceof SoundEvent se) return se;
        // Null means harp; strings are trimmed and lower-cased, so " Piano " maps the same as
        // "piano".
        final String raw = instrument == null ? "harp" : instrument.toString().trim().toLowerCase(Locale.ROOT);
        final String id = switch (raw) {
            case "piano", "harp" -> "minecraft:block.note_block.harp";
            case "bass_drum", "basedrum" -> "minecraft:block.note_block.basedrum";
            case "snare_drum", "snare" -> "minecraft:block.note_block.snare";
            case "sticks", "hat" -> "minecraft:block.note_block.hat";
            case "bass_guitar", "bass" -> "minecraft:block.note_block.bass";
            case "flute" -> "minecraft:block.note_block.flute";
            case "bell" -> "minecraft:block.note_block.bell";
            case "guitar" -> "minecraft:block.note_block.guitar";
            case "chime" -> "minecraft:block.note_block.chime";
            case "xylophone" -> "minecraft:block.note_block.xylophone";
            case "iron_xylophone" -> "minecraft:block.note_block.iron_xylophone";
            case "cow_bell" -> "minecraft:block.note_block.cow_bell";
            case "didgeridoo" -> "minecraft:block.note_block.didgeridoo";
            case "bit" -> "minecraft:block.note_block.bit";
            case "banjo" -> "minecraft:block.note_block.banjo";
            case "pling" -> "minecraft:block.note_block.pling";
            // Unlisted names get the note-block prefix, so "foo" becomes
            // "minecraft:block.note_block.foo"; a name that contains a colon is used as a full id.
            default -> raw.indexOf(':') >= 0 ? raw : "minecraft:block.note_block." + raw;
        };
        // Any error in parsing or lookup yields null, which callers report as an unknown
        // instrument.
        try {
            return FabricRegistryCompat.resolve(BuiltInRegistries.SOUND_EVENT, Identifier.tryParse(id));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean spawnFireworkAt(
            @Nullable ServerLevel level, double x, double y, double z, @Nullable Map<String, Object> params) {
        // Without a level nothing spawns, and callers report the failure.
        if (level == null) return false;
        // The defaults are one rocket, flight 0 and a velocity of (0, 1, 0).
        int count = 1;
        int flight = 0;
        double dx = 0;
        double dy = 1;
        double dz = 0;
        if (params != null) {
            // Keys are matched exactly in upper case and only Number values count. NUMBER 20
            // becomes 8 rockets and POWER -1 becomes 0, while DX, DY and DZ are taken unclamped.
            Object v = params.get("NUMBER");
            if (v instanceof Number n) count = Math.clamp(n.intValue(), 1, 8);
            v = params.get("POWER");
            if (v instanceof Number n) flight = Math.clamp(n.intValue(), 0, 3);
            v = params.get("DX");
            if (v instanceof Number n) dx = n.doubleValue();
            v = params.get("DY");
            if (v instanceof Number n) dy = n.doubleValue();
            v = params.get("DZ");
            if (v instanceof Number n) dz = n.doubleValue();
        }
        try {
            final net.minecraft.world.item.ItemStack firework = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FIREWORK_ROCKET);
            firework.set(net.minecraft.core.component.DataComponents.FIREWORKS,
                    new net.minecraft.world.item.component.Fireworks(flight, java.util.List.of()));
            boolean anyAdded = false;
            for (int i = 0; i < count; i++) {
                final net.minecraft.world.entity.projectile.FireworkRocketEntity rocket =
                        new net.minecraft.world.entity.projectile.FireworkRocketEntity(level, x, y + 1.0, z, firework.copy());
                // The velocity is set only when it differs from the default (0, 1, 0).
                if (dx != 0 || dy != 1 || dz != 0) {
                    rocket.setDeltaMovement(dx, dy, dz);
                }
                // The result is true if the level accepted any rocket, even when others were
                // refused.
                if (level.addFreshEntity(rocket)) anyAdded = true;
                // Power 0: explode immediately and remove the rocket
                if (flight == 0) {
                    // Any value from 1 to 3 leaves the rocket in the world with that flight
                    // duration.
                    level.broadcastEntityEvent(rocket, (byte) 17);
                    rocket.discard();
                }
            }
            return anyAdded;
        } catch (Throwable ignored) {
            // Any throwable returns false, even when earlier rockets were already added.
            return false;
        }
    }
}
