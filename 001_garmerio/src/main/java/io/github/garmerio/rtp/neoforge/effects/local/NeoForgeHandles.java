/*
 * Adapts the platform-neutral effects API to a NeoForge server: it wraps raw players and positions
 * in handle records, and each effect call on a handle passes to a per-effect helper class or to
 * the shared helpers here. The bound server lives in one static field; resolving levels,
 * scheduling work on the server thread and dispatching commands all read it, so every path has a
 * fallback for when it is unset. Player actions mostly go through a wrapper that runs them on the
 * server thread and logs failures. Location actions resolve a level from the stored world name
 * first. Failures are reported as unsupported primitives or logged, never rethrown to the caller.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.HandleProvider;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.rtp.neoforge.tools.NeoForgeResourceIds;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link HandleProvider} for the NeoForge platform.
 *
 * <p>The {@link PlayerWrapper} / {@link LocationWrapper} carriers bridge each
 * effect call to the per-effect helper classes, so an effect never reaches into
 * a raw platform type directly. Player actions are scheduled onto the server
 * thread; failures are reported as unsupported primitives or logged rather than
 * thrown.
 *
 * <p>Registered into {@link ServerAccessors} via {@link #register()}.
 */
public final class NeoForgeHandles implements HandleProvider {
    /**
     * The single provider instance; register() hands this exact object to ServerAccessors, so
     * there is only ever one NeoForge provider.
     */
    private static final NeoForgeHandles INSTANCE = new NeoForgeHandles();
    /**
     * The bound server, set through {@link #setServer}; used to schedule tasks on
     * the server thread and to resolve levels by name.
     */
    private static volatile MinecraftServer cachedServer;

    /**
     * Private so the only instance is INSTANCE.
     */
    private NeoForgeHandles() {
    }

    public static void register() {
        // Installs this provider as the effect accessor; until this runs, the common API cannot
        // wrap NeoForge players or locations.
        ServerAccessors.setEffectAccessor(INSTANCE);
    }

    @Override
    public @Nullable PlayerHandle wrapPlayer(@NotNull Object player) {
        // Only a ServerPlayer is wrappable; any other object yields null so the caller can skip
        // the effect.
        if (player instanceof ServerPlayer sp) return new PlayerWrapper(sp);
        return null;
    }

    /** Wraps a {@link Vec3} (or a {@link ServerPlayer}) into a {@link LocationHandle}. */
    @Override
    public @Nullable LocationHandle wrapLocation(@NotNull Object location) {
        if (location instanceof Vec3 v) return new LocationWrapper(v, v.x, v.y, v.z, "unknown");
        // The static type here is ServerPlayer, so this calls the more specific static
        // wrapLocation(ServerPlayer) overload, not this method again; the handle gets the player's
        // position and dimension name.
        if (location instanceof ServerPlayer sp) return wrapLocation(sp);
        return null;
    }

    /**
     * Sets the active {@link MinecraftServer}, or clears it with {@code null}.
     */
    public static void setServer(@Nullable MinecraftServer server) {
        // Should be set once the server exists and cleared with null when it stops; until then
        // execute() drops tasks and resolveLevel() returns null.
        cachedServer = server;
    }

    /**
     * Fallback sink used by logInternal only while no ServerAccessor is bound.
     */
    private static final Logger LOGGER = Logger.getLogger(NeoForgeHandles.class.getName());

    /**
     * Native-log sink: routes to {@link ServerAccessor#log} when an accessor is
     * bound, else to this class's JUL logger.
     */
    private static void logInternal(Level level, String msg, @Nullable Throwable t) {
        // Re-read on every call, so log output follows whichever accessor is currently bound.
        ServerAccessor acc = ServerAccessors.get();
        if (acc != null) {
            if (t != null) acc.log(level, msg, t);
            else acc.log(level, msg);
        } else if (t != null) {
            LOGGER.log(level, msg, t);
        } else {
            LOGGER.log(level, msg);
        }
    }

    /**
     * Runs {@code task} through {@link MinecraftServer#execute}. With no server
     * bound the task is dropped with a FINER log note.
     */
    public static void execute(@NotNull Runnable task) {
        // Copy the volatile field once, so the null check and the execute call see the same server
        // even if setServer runs concurrently.
        MinecraftServer server = cachedServer;
        if (server == null) {
            // Logged at FINER only, so a dropped task is normally invisible; callers get no signal
            // that the task did not run.
            logInternal(Level.FINER, "[RTP][NeoForge] effect scheduled with no bound server; task dropped.", null);
            return;
        }
        server.execute(task);
    }

    @Override
    public void dispatchConsoleCommand(@NotNull String command) {
        // With no bound server the command is ignored without any log entry, unlike execute().
        final MinecraftServer server = cachedServer;
        if (server != null) {
            // Queued on the server thread and run under the server's own command source, so it has
            // console permissions and not a player's.
            server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
        }
    }

    @Override
    public void dispatchPlayerCommand(@NotNull PlayerHandle player, @NotNull String command) {
        // The PlayerWrapper performs the command under the player's source on the
        // server thread.
        player.performCommand(command);
    }

    /** Wraps a {@link ServerPlayer} as the common {@link PlayerHandle}. */
    public static PlayerHandle wrap(@NotNull ServerPlayer player) {
        return new PlayerWrapper(player);
    }

    /** Wraps a {@link Vec3} + world name into a {@link LocationHandle}. */
    public static LocationHandle wrap(@NotNull Vec3 location, @NotNull String worldName) {
        // The world name is stored as given; it must be the full resource-location form for
        // resolveLevel to match it later, otherwise location effects fall back to the overworld.
        return new LocationWrapper(location, location.x, location.y, location.z, worldName);
    }

    /**
     * Location handle with no backing {@link Vec3}, for position-only targets.
     * {@link LocationHandle#platformLocation()} then falls back to a
     * {@code world:x,y,z} string.
     */
    static LocationHandle wrapCoordinates(double x, double y, double z, @NotNull String worldName) {
        return new LocationWrapper(null, x, y, z, worldName);
    }

    /** Wraps a player's current position as a {@link LocationHandle}. */
    public static LocationHandle wrapLocation(@NotNull ServerPlayer player) {
        // Coordinates are read twice, once for the raw Vec3 and once for the doubles; both come
        // from the same player at the same moment, so they agree.
        final Vec3 loc = new Vec3(player.getX(), player.getY(), player.getZ());
        return new LocationWrapper(loc, player.getX(), player.getY(), player.getZ(), worldNameOf(player));
    }

    /**
     * Pulls the raw {@link ServerPlayer} out of an opaque effect target: a
     * {@link ServerPlayer}, a {@link PlayerWrapper}, or an
     * {@link io.github.garmerio.effectsapi.common.spi.EffectTarget} wrapping
     * one. {@code null} when it is none of those.
     */
    public static @Nullable ServerPlayer unwrapPlayer(@Nullable Object target) {
        if (target instanceof ServerPlayer sp) return sp;
        if (target instanceof PlayerWrapper pw) return pw.player();
        // An EffectTarget is unwrapped recursively through its player(), so nested wrappers are
        // peeled until a ServerPlayer or a non-player is reached.
        if (target instanceof EffectTarget et) return unwrapPlayer(et.player());
        return null;
    }

    // ── world/location plumbing shared by the effects ───────────────────────

    /** 
     * Resolves a world NAME to a live {@link ServerLevel}; the overworld when the
     * name is blank, {@code "unknown"}, or unmatched, {@code null} with no bound
     * server. The matched form is the full resource-location string
     * ({@code "minecraft:the_nether"}).
     */
    static @Nullable ServerLevel resolveLevel(@Nullable String worldName) {
        // Same single volatile read as execute(); with no server there are no levels to search.
        final MinecraftServer server = cachedServer;
        if (server == null) return null;
        // Blank and "unknown" skip the search; "unknown" is what worldNameOf yields when a
        // player's dimension cannot be named.
        if (worldName != null && !worldName.isEmpty() && !"unknown".equals(worldName)) {
            for (ServerLevel sl : server.getAllLevels()) {
                if (worldName.equals(NeoForgeResourceIds.locationString(sl.dimension()))) {
                    return sl;
                }
            }
        }
        // Fallback for skipped or unmatched names: a name that is not exactly a level's
        // locationString value, such as a bare path without namespace, lands here rather than
        // failing.
        return server.overworld();
    }

    /**
     * NOTE instrument name → {@link net.minecraft.sounds.SoundEvent} resource id
     * (instrument names, vanilla {@code note_block.*} ids, and their short forms).
     * A full {@code ns:path} passes straight through; a {@code null} instrument
     * yields the harp sound, and any other name is mapped under
     * {@code minecraft:block.note_block.}.
     */
    static @NotNull String noteSoundId(@Nullable Object instrument) {
        if (instrument == null) return "minecraft:block.note_block.harp";
        // Normalised first, so " Piano " and "PIANO" both match the "piano" case and map to the
        // harp sound.
        String raw = instrument.toString().trim().toLowerCase(Locale.ROOT);
        return switch (raw) {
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
            case "zombie" -> "minecraft:block.note_block.imitate.zombie";
            case "skeleton" -> "minecraft:block.note_block.imitate.skeleton";
            case "creeper" -> "minecraft:block.note_block.imitate.creeper";
            case "dragon", "ender_dragon" -> "minecraft:block.note_block.imitate.ender_dragon";
            case "wither_skeleton" -> "minecraft:block.note_block.imitate.wither_skeleton";
            case "piglin" -> "minecraft:block.note_block.imitate.piglin";
            // Three fallbacks in order: "mymod:custom" passes through unchanged,
            // "block.note_block.flute" gets "minecraft:" prepended, and a bare "foo" becomes
            // "minecraft:block.note_block.foo"; whether that id exists is only checked later by
            // the registry lookup.
            default -> raw.indexOf(':') >= 0 ? raw
                    : raw.startsWith("block.note_block.") ? "minecraft:" + raw
                    : "minecraft:block.note_block." + raw;
        };
    }

    /**
     * Note tone 0-24 → the note-block pitch ratio: tone 12 is pitch {@code 1.0},
     * +12 tones doubles it ({@code 2^((tone-12)/12)}).
     */
    static float notePitch(int tone) {
        // Out-of-range tones are clamped rather than rejected: 30 plays as 24 and -5 plays as 0.
        int clamped = Math.max(0, Math.min(24, tone));
        // Worked values: tone 0 gives 2^-1 = 0.5, tone 18 gives 2^0.5 ≈ 1.414, tone 24 gives 2.0.
        return (float) Math.pow(2.0, (clamped - 12) / 12.0);
    }

    /**
     * The instrument itself if it already IS a {@link net.minecraft.sounds.SoundEvent},
     * else the note sound looked up in the sound-event registry by
     * {@link #noteSoundId}; {@code null} when the lookup fails.
     */
    static @Nullable SoundEvent resolveNoteSound(@Nullable Object instrument) {
        // A ready SoundEvent skips both the name mapping and the registry lookup.
        if (instrument instanceof SoundEvent se) return se;
        try {
            return NeoForgeRegistryResolver.resolve(BuiltInRegistries.SOUND_EVENT, noteSoundId(instrument));
        } catch (Throwable ignored) {
            // Any lookup failure, including an unknown id, becomes null; both playNote variants
            // turn that null into a NOTE unsupported report.
            return null;
        }
    }

    /**
     * Folds a FIREWORK data {@code COLOR}/{@code FADE} value to a {@code 0xRRGGBB}
     * int. Accepts a {@link Number}, a colour NAME string, or a
     * {@code #RRGGBB}/{@code RRGGBB} hex string; anything unrecognized folds to
     * white ({@code 0xFFFFFF}).
     */
    static int parseColorRgb(@Nullable Object raw) {
        // Numbers keep only their low 24 bits: -1 becomes 0xFFFFFF and 0x1FF0000 becomes 0xFF0000.
        if (raw instanceof Number n) return n.intValue() & 0xFFFFFF;
        if (raw == null) return 0xFFFFFF;
        // Upper-cased before matching, so "red" and "Red" hit the RED case and hex digits reach
        // parseInt in upper case, which it accepts.
        String s = raw.toString().trim().toUpperCase(Locale.ROOT);
        return switch (s) {
            case "WHITE" -> 0xFFFFFF;
            case "SILVER" -> 0xC0C0C0;
            case "GRAY" -> 0x808080;
            case "BLACK" -> 0x000000;
            case "RED" -> 0xFF0000;
            case "MAROON" -> 0x800000;
            case "YELLOW" -> 0xFFFF00;
            case "OLIVE" -> 0x808000;
            case "LIME" -> 0x00FF00;
            case "GREEN" -> 0x008000;
            case "AQUA" -> 0x00FFFF;
            case "TEAL" -> 0x008080;
            case "BLUE" -> 0x0000FF;
            case "NAVY" -> 0x000080;
            case "FUCHSIA" -> 0xFF00FF;
            case "PURPLE" -> 0x800080;
            case "ORANGE" -> 0xFFA500;
            default -> {
                // Only one leading '#' is removed; "#FF8800" and "FF8800" both parse to 0xFF8800.
                String hex = s.startsWith("#") ? s.substring(1) : s;
                // Any other length, such as the short form "#FFF", skips parsing and falls to
                // white.
                if (hex.length() == 6) {
                    try { yield Integer.parseInt(hex, 16); } catch (NumberFormatException ignored) { yield 0xFFFFFF; }
                }
                yield 0xFFFFFF;
            }
        };
    }

    /** FIREWORK data {@code TYPE} → the {@code FireworkExplosion.Shape} enum NAME (any case). */
    static @NotNull String parseFireworkShapeName(@Nullable Object raw) {
        // A missing TYPE gives the same shape as an unrecognised one.
        if (raw == null) return "SMALL_BALL";
        String s = raw.toString().trim().toUpperCase(Locale.ROOT);
        return switch (s) {
            case "BALL_LARGE", "LARGE_BALL" -> "LARGE_BALL";
            case "STAR" -> "STAR";
            case "CREEPER" -> "CREEPER";
            case "BURST" -> "BURST";
            default -> "SMALL_BALL"; // SMALL_BALL and any unknown folds here
        };
    }

    /**
     * Spawns fireworks at {@code (x, y + 1, z)} from the effect data:
     * {@code NUMBER} int 1-8 (copies), {@code POWER} int 0-3 (flight),
     * {@code DX}/{@code DY}/{@code DZ} numeric (initial motion; defaults 0,1,0),
     * {@code COLOR}/{@code FADE} colours, {@code TYPE} shape name,
     * {@code FLICKER}/{@code TRAIL} booleans.
     *
     * <p>The rocket stack gets a {@code Fireworks} component with the flight power
     * and one {@code FireworkExplosion}, built reflectively. Rockets with
     * {@code POWER} 0 are exploded immediately and discarded.
     *
     * <p>Returns {@code true} iff at least one rocket was added to the world. A
     * null level or a reflection failure emits the {@code FIREWORK} unsupported
     * report.
     */
    static boolean spawnFireworkAt(@Nullable ServerLevel level, double x, double y, double z,
                                   @Nullable Map<String, Object> data) {
        // Checked before any reflection, so a null level reports FIREWORK and returns without
        // building anything.
        if (level == null) {
            EffectFactory.reportUnsupportedPrimitive("NeoForge", "FIREWORK",
                    "no ServerLevel available for firework spawn");
            return false;
        }
        // Defaults used when data is null or a key is absent: one rocket with POWER 0 (an
        // immediate burst), no extra motion, white colour and fade, no flicker or trail.
        int numFireworks = 1;
        int power = 0;
        double dx = 0, dy = 1, dz = 0;
        int colorRgb = 0xFFFFFF;
        int fadeRgb = 0xFFFFFF;
        boolean flicker = false;
        boolean trail = false;
        String shapeName = "SMALL_BALL";
        if (data != null) {
            Object o = data.get("NUMBER");
            // Clamped to 1-8: NUMBER 20 spawns 8 rockets and NUMBER 0 or a negative spawns 1; a
            // non-Number value keeps the default of 1.
            if (o instanceof Number count) numFireworks = Math.max(1, Math.min(8, count.intValue()));
            o = data.get("POWER");
            // Clamped to 0-3: POWER 5 becomes 3 and -1 becomes 0, which triggers the
            // immediate-explosion path below.
            if (o instanceof Number p) power = Math.max(0, Math.min(3, p.intValue()));
            o = data.get("DX");
            if (o instanceof Number n) dx = n.doubleValue();
            o = data.get("DY");
            if (o instanceof Number n) dy = n.doubleValue();
            o = data.get("DZ");
            if (o instanceof Number n) dz = n.doubleValue();
            // containsKey rather than instanceof, so a present but null or unparseable COLOR still
            // passes through parseColorRgb and comes out white.
            if (data.containsKey("COLOR")) colorRgb = parseColorRgb(data.get("COLOR"));
            if (data.containsKey("FADE")) fadeRgb = parseColorRgb(data.get("FADE"));
            o = data.get("FLICKER");
            if (o instanceof Boolean b) flicker = b;
            o = data.get("TRAIL");
            if (o instanceof Boolean b) trail = b;
            // Yields one of the enum constant names that Enum.valueOf resolves below; an unknown
            // TYPE has already been folded to SMALL_BALL.
            if (data.containsKey("TYPE")) shapeName = parseFireworkShapeName(data.get("TYPE"));
        }
        // Every type from here on is reached by name, so a runtime where a class or member is
        // missing ends in the outer catch and a FIREWORK report instead of an error escaping.
        try {
            Class<?> itemsCls = Class.forName("net.minecraft.world.item.Items");
            Object fireworkItem = itemsCls.getField("FIREWORK_ROCKET").get(null);
            Class<?> itemLikeCls = Class.forName("net.minecraft.world.level.ItemLike");
            Class<?> itemStackCls = Class.forName("net.minecraft.world.item.ItemStack");
            // The ItemStack(ItemLike) constructor makes a single firework rocket stack, which
            // later serves as the template for every rocket.
            Constructor<?> stackCtor = itemStackCls.getConstructor(itemLikeCls);
            Object stack = stackCtor.newInstance(fireworkItem);
            try {
                // Fireworks{flight, explosions}, where the explosion carries the look.
                Class<?> shapeCls = Class.forName("net.minecraft.world.item.component.FireworkExplosion$Shape");
                // Fails for a name that is not a constant; that sends control to the inner catch,
                // which keeps the plain stack.
                Object shape = Enum.valueOf(shapeCls.asSubclass(Enum.class), shapeName);
                Class<?> intListCls = Class.forName("it.unimi.dsi.fastutil.ints.IntList");
                Method intListOf = intListCls.getMethod("of", int.class);
                // Each IntList holds exactly one colour, so every explosion has a single primary
                // colour and a single fade colour.
                Object colors = intListOf.invoke(null, colorRgb);
                Object fades = intListOf.invoke(null, fadeRgb);
                Class<?> explosionCls = Class.forName("net.minecraft.world.item.component.FireworkExplosion");
                Constructor<?> expCtor = explosionCls.getConstructor(shapeCls, intListCls, intListCls, boolean.class, boolean.class);
                Object explosion = expCtor.newInstance(shape, colors, fades, trail, flicker);
                Class<?> fireworksCls = Class.forName("net.minecraft.world.item.component.Fireworks");
                Constructor<?> fwCtor = fireworksCls.getConstructor(int.class, List.class);
                // One explosion per rocket, with the clamped power as the flight duration.
                Object fireworks = fwCtor.newInstance(power, List.of(explosion));
                Class<?> dataComponentsCls = Class.forName("net.minecraft.core.component.DataComponents");
                Field fireworksField = dataComponentsCls.getField("FIREWORKS");
                Object fireworksType = fireworksField.get(null);
                // The first public two-argument method named set whose first parameter accepts the
                // component type is taken as the component setter; if none is found the stack
                // simply stays plain, with no error.
                for (Method m : itemStackCls.getMethods()) {
                    if ("set".equals(m.getName()) && m.getParameterCount() == 2
                            && m.getParameterTypes()[0].isInstance(fireworksType)) {
                        m.invoke(stack, fireworksType, fireworks);
                        break;
                    }
                }
            } catch (Throwable ignored) {
                // Without the component data the rocket is spawned with a plain stack.
            }

            // Runs whether or not the component step succeeded, so a failed component still yields
            // rockets, just without the explosion data.
            Class<?> levelCls = Class.forName("net.minecraft.world.level.Level");
            Class<?> rocketCls = Class.forName("net.minecraft.world.entity.projectile.FireworkRocketEntity");
            Constructor<?> rocketCtor = rocketCls.getConstructor(levelCls, double.class, double.class, double.class,
                    itemStackCls);
            Method copyStack = itemStackCls.getMethod("copy");
            Method setDeltaMovement = rocketCls.getMethod("setDeltaMovement", double.class, double.class, double.class);
            Class<?> entityCls = Class.forName("net.minecraft.world.entity.Entity");
            // Looked up on the level's runtime class, so the public methods are found there even
            // if they are declared on a superclass.
            Method addFreshEntity = level.getClass().getMethod("addFreshEntity", entityCls);
            Method broadcastEntityEvent = level.getClass().getMethod("broadcastEntityEvent", entityCls, byte.class);
            Method discard = rocketCls.getMethod("discard");

            boolean anyAdded = false;
            // Each pass builds, configures, adds and, for POWER 0, explodes one rocket, so a
            // failure partway through leaves the rockets already added in the world.
            for (int i = 0; i < numFireworks; i++) {
                // Each rocket gets its own copy of the template stack, so rockets never share one
                // mutable stack; spawning one block above the given y keeps the rocket clear of
                // the position itself.
                Object rocket = rocketCtor.newInstance(level, x, y + 1, z, copyStack.invoke(stack));
                // (0, 1, 0) is treated as "no override" and keeps the constructor's motion; any
                // other triple, such as DY 0.5, replaces it.
                if (dx != 0.0 || dy != 1.0 || dz != 0.0) {
                    setDeltaMovement.invoke(rocket, dx, dy, dz);
                }
                // The result only counts when it is exactly Boolean.TRUE; a null or non-boolean
                // return is treated as not added.
                if (Boolean.TRUE.equals(addFreshEntity.invoke(level, rocket))) anyAdded = true;
                if (power == 0) {
                    // POWER 0: explode immediately instead of flying.
                    broadcastEntityEvent.invoke(level, rocket, (byte) 17); // EntityEvent.FIREWORKS_EXPLODE
                    discard.invoke(rocket);
                }
            }
            // A rocket that was added and then discarded for POWER 0 still counts, so an immediate
            // burst returns true.
            return anyAdded;
        } catch (Throwable t) {
            EffectFactory.reportUnsupportedPrimitive("NeoForge", "FIREWORK",
                    t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    static @NotNull String worldNameOf(@NotNull ServerPlayer player) {
        // The cast assumes a server player's level is always a ServerLevel; the null check that
        // follows only guards a missing level.
        ServerLevel level = (ServerLevel) player.level();
        String id = level == null ? null : NeoForgeResourceIds.locationString(level.dimension());
        // "unknown" is the sentinel that resolveLevel treats as the overworld.
        return id != null ? id : "unknown";
    }

    /**
     * The server a player belongs to: the bound {@linkplain #cachedServer cached}
     * server, else the player's own level's server; null if neither resolves.
     */
    static @Nullable MinecraftServer serverOf(@NotNull ServerPlayer player) {
        // The bound server wins, so a player whose level reports a different server is still
        // handled on the bound one.
        final MinecraftServer server = cachedServer;
        if (server != null) return server;
        ServerLevel level = (ServerLevel) player.level();
        // Fallback for when setServer has not run yet; lets player effects still reach a server
        // thread.
        return level == null ? null : level.getServer();
    }

    /**
     * Kills the player. Tries {@code Entity.kill()} first; if that is missing on
     * this runtime ({@link LinkageError}), tries {@code kill(ServerLevel)}
     * reflectively, and finally a console {@code kill <uuid>} command. With no
     * server bound at that point the effect is dropped with a warning.
     */
    static void killPlayer(@NotNull ServerPlayer player, @Nullable MinecraftServer server) {
        try {
            // Direct call first; LinkageError is the only failure caught here, so a runtime
            // exception from kill() escapes to the caller's handler.
            player.kill();
            return;
        } catch (LinkageError drift) {
            logInternal(Level.FINE, "[RTP][NeoForge] Entity#kill() unavailable on this runtime: " + drift, null);
        }
        // The reflective attempt needs the player's level as its argument; with no level it is
        // skipped and the command path is tried.
        ServerLevel level = (ServerLevel) player.level();
        if (level != null) {
            try {
                // getMethod only finds public methods; a missing method surfaces as
                // NoSuchMethodException and falls through to the command.
                player.getClass().getMethod("kill", ServerLevel.class).invoke(player, level);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                logInternal(Level.FINE, "[RTP][NeoForge] reflective kill(ServerLevel) failed: " + e, null);
            }
        }
        // The command path is the last resort, so with no server nothing is left to try.
        if (server == null) {
            logInternal(Level.WARNING,
                    "[RTP][NeoForge] DEATH effect dropped for " + player.getUUID() + " (no server bound)", null);
            return;
        }
        // Kill by UUID so the command can only hit this player.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(),
                "kill " + player.getUUID());
    }

    /**
     * Resolves the target dimension for a respawn point: the loaded dimension
     * whose resource-location string matches {@code worldName}, else the player's
     * own dimension, else null.
     */
    private static @Nullable ResourceKey<net.minecraft.world.level.Level> resolveDimension(@NotNull ServerPlayer player,
                                                                 @Nullable MinecraftServer server,
                                                                 @NotNull String worldName) {
        // Same full-string match as resolveLevel, but it returns the dimension key needed by
        // setRespawnPosition.
        if (server != null) {
            for (ServerLevel sl : server.getAllLevels()) {
                if (worldName.equals(NeoForgeResourceIds.locationString(sl.dimension()))) {
                    return sl.dimension();
                }
            }
        }
        // Unlike resolveLevel, an unmatched name falls back to the player's current dimension, not
        // the overworld.
        ServerLevel own = (ServerLevel) player.level();
        return own == null ? null : own.dimension();
    }

    // ── transient dispatch carriers (not identity keys) ─────────────────────

    /**
     * A {@link PlayerHandle} wrapping the live {@link ServerPlayer}.
     *
     * <p>Most actions run on the server thread through {@link #onServer}, which
     * also catches runtime and linkage failures and logs them against the
     * effect's name, so one failing effect does not abort the others.
     */
    private record PlayerWrapper(@NotNull ServerPlayer player) implements PlayerHandle {

        @Override
        public @NotNull UUID uuid() {
            return player.getUUID();
        }

        @Override
        public @NotNull String name() {
            // The scoreboard name is the player's plain name string, which the API treats as the
            // display name.
            return player.getScoreboardName();
        }

        @Override
        public void playSound(Object type, float volume, float pitch, double dx, double dy, double dz) {
            // The helper's boolean result decides the report; an exception is instead caught and
            // logged by onServer.
            onServer("SOUND", () -> {
                if (!NeoForgeSoundEffect.playForPlayer(player, type, volume, pitch, dx, dy, dz)) {
                    EffectFactory.reportUnsupportedPrimitive("NeoForge", "SOUND",
                            "player sound playback unavailable for type=" + type);
                }
            });
        }

        @Override
        public void spawnParticle(Object type, int count, double dx, double dy, double dz, double speed) {
            onServer("PARTICLE", () -> {
                if (!NeoForgeParticleEffect.spawnForPlayer(player, type, count, dx, dy, dz, speed)) {
                    EffectFactory.reportUnsupportedPrimitive("NeoForge", "PARTICLE",
                            "player particle spawn unavailable for type=" + type);
                }
            });
        }

        @Override
        public void applyPotionEffect(Object type, int duration, int amplifier,
                                      boolean ambient, boolean particles, boolean icon) {
            onServer("POTION", () -> {
                if (!NeoForgePotionEffect.applyToPlayer(player, type, duration, amplifier, ambient, particles, icon)) {
                    EffectFactory.reportUnsupportedPrimitive("NeoForge", "POTION",
                            "player potion application unavailable for type=" + type);
                }
            });
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            // The title helper returns nothing checked here, so only exceptions, logged by
            // onServer, reveal a failure.
            onServer("TITLE", () -> NeoForgeTitleEffect.sendToPlayer(player, title, subtitle, fadeIn, stay, fadeOut));
        }

        @Override
        public void playNote(Object instrument, int tone) {
            onServer("NOTE", () -> {
                final net.minecraft.sounds.SoundEvent sound = NeoForgeHandles.resolveNoteSound(instrument);
                // Fixed volume 3.0 and zero offsets, so the note plays at the player's own
                // position; an unresolved sound and a failed playback give the same NOTE report.
                if (sound == null || !NeoForgeSoundEffect.playForPlayer(player, sound, 3.0F, notePitch(tone), 0.0, 0.0, 0.0)) {
                    EffectFactory.reportUnsupportedPrimitive("NeoForge", "NOTE",
                            "player note playback unavailable for instrument=" + instrument);
                }
            });
        }

        @Override
        public void setGliding(boolean gliding) {
            // Called directly rather than through onServer, so it runs on the calling thread and
            // exceptions are not caught here.
            if (gliding) player.startFallFlying(); else player.stopFallFlying();
        }

        @Override
        public void performCommand(@NotNull String command) {
            // A player without a resolvable server cannot run commands, so the effect is dropped
            // with a warning.
            final MinecraftServer server = NeoForgeHandles.serverOf(player);
            if (server == null) {
                NeoForgeHandles.logInternal(Level.WARNING,
                        "[RTP][NeoForge] player command effect dropped (no server): " + command, null);
                return;
            }
            // Strips one leading slash: "/spawn" becomes "spawn" and "//wand" becomes "/wand".
            final String clean = command.startsWith("/") ? command.substring(1) : command;
            // The player's own command source is used, so the command runs with that player's
            // permissions and position; it is scheduled directly, not through onServer, so its
            // failures are not logged here.
            server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), clean));
        }

        @Override
        public void spawnFirework(Map<String, Object> data) {
            onServer("FIREWORK", () -> {
                // The level and position are read inside the task, on the server thread, so the
                // rockets appear where the player is when the task runs.
                final ServerLevel level = (ServerLevel) player.level();
                NeoForgeHandles.spawnFireworkAt(level, player.getX(), player.getY(), player.getZ(), data);
            });
        }

        @Override
        public void startGlide(int relativeLift, int maxY, int landingTimeoutTicks,
                               boolean allowFireworks, boolean placeOnShutdown, String platformMaterial) {
            onServer("GLIDE", () -> {
                final ServerLevel level = (ServerLevel) player.level();
                if (level == null) {
                    NeoForgeHandles.logInternal(Level.WARNING,
                            "[RTP][NeoForge] GLIDE dropped for " + player.getUUID() + " (no level)", null);
                    return;
                }
                // Worked example: Y 70, lift 50, maxY 100 gives 100; lift 10 gives 80; a player
                // already at Y 120 gives 100, which moves the player down.
                final double toY = Math.min(player.getY() + relativeLift, maxY);
                // Lift the player, capped at maxY, then start fall-flying.
                player.teleportTo(player.getX(), toY, player.getZ());
                player.startFallFlying();
                // Hands the glider to the common keep-alive tracker together with the landing
                // timeout; the fireworks, shutdown and platform arguments are not passed on here.
                GlideKeepAlive.track(new NeoForgeGlider(player), landingTimeoutTicks);
            });
        }

        @Override
        public void dropInventory(@Nullable LocationHandle dropLocation) {
            // Drops the whole inventory at the player's position; dropLocation is not used.
            onServer("DROP_INVENTORY", () -> player.getInventory().dropAll());
        }

        @Override
        public void dropExperience(@Nullable LocationHandle dropLocation) {
            onServer("DROP_EXP", () -> {
                // points = min(level * 7, 100), dropped as orbs at dropLocation (or
                // the player's position); the player's experience is then zeroed.
                final int points = Math.min(player.experienceLevel * 7, 100);
                final ServerLevel level = (ServerLevel) player.level();
                // Level 0 or a missing level drops no orbs, but the reset below still runs.
                if (points > 0 && level != null) {
                    // Only the coordinates of dropLocation are used; its world name is ignored, so
                    // the orbs always land in the player's current level.
                    final Vec3 pos = dropLocation != null
                            ? new Vec3(dropLocation.doubleX(), dropLocation.doubleY(), dropLocation.doubleZ())
                            : new Vec3(player.getX(), player.getY(), player.getZ());
                    ExperienceOrb.award(level, pos, points);
                }
                // All three fields are zeroed so level, progress bar and total stay consistent
                // with one another.
                player.experienceLevel = 0;
                player.experienceProgress = 0.0F;
                player.totalExperience = 0;
            });
        }

        /**
         * Runs a player action on the server thread (inline when no server
         * resolves), logging any {@link RuntimeException} or {@link LinkageError}
         * against the effect instead of letting it propagate.
         */
        private void onServer(@NotNull String effect, @NotNull Runnable action) {
            // The try sits inside the task so it guards the action where it actually runs,
            // including when it is queued for later on the server thread.
            final Runnable task = () -> {
                try {
                    action.run();
                } catch (RuntimeException | LinkageError t) {
                    // Drop the failing effect, keep the rest of the frame.
                    NeoForgeHandles.logInternal(Level.WARNING,
                            "[RTP][NeoForge] " + effect + " effect failed for " + player.getUUID(), t);
                }
            };
            // Resolved on every call through serverOf, which prefers the bound server over the
            // player's level's server.
            final MinecraftServer server = NeoForgeHandles.serverOf(player);
            if (server != null) {
                server.execute(task);
            } else {
                // Inline fallback: with no server at all the action runs on the caller's thread,
                // still inside the same catch.
                task.run();
            }
        }

        @Override
        public void kill(boolean setBed, @Nullable LocationHandle respawnLocation) {
            // Read once, outside the task, so the dimension lookup and the kill fallback use the
            // same server.
            final MinecraftServer server = NeoForgeHandles.serverOf(player);
            final Runnable task = () -> {
                try {
                    // Set the respawn point first (best-effort): a failure here only
                    // drops the point, never the kill.
                    if (respawnLocation != null) {
                        try {
                            // Resolved by the location's world name; a null result skips the
                            // setter loop, so no respawn point is set.
                            final ResourceKey<net.minecraft.world.level.Level> targetDim = resolveDimension(player, server,
                                    respawnLocation.worldName());
                            // Built from the floored int coordinates, so the respawn point is the
                            // block that contains the location.
                            final BlockPos pos = new BlockPos(respawnLocation.x(), respawnLocation.y(),
                                    respawnLocation.z());
                            // setRespawnPosition(dimension, pos, angle, forced, sendMessage),
                            // matched by name and parameter count.
                            for (Method m : ServerPlayer.class.getMethods()) {
                                // The targetDim check sits inside the loop, so with no dimension
                                // the loop runs through without invoking anything.
                                if (targetDim != null && m.getName().equals("setRespawnPosition")) {
                                    Class<?>[] pt = m.getParameterTypes();
                                    if (pt.length == 5) {
                                        // Angle is 0, setBed is passed as the forced flag, and no
                                        // message is sent; the first public five-parameter
                                        // overload found is the one invoked.
                                        m.invoke(player, targetDim, pos, 0.0F, setBed, false);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            NeoForgeHandles.logInternal(Level.FINE, "[RTP][NeoForge] DEATH respawn point not set: " + t, null);
                        }
                    }
                    // Runs whether or not the respawn step succeeded, so the kill is never skipped
                    // because of it.
                    NeoForgeHandles.killPlayer(player, server);
                } catch (Throwable t) {
                    NeoForgeHandles.logInternal(Level.WARNING,
                            "[RTP][NeoForge] DEATH effect failed for " + player.getUUID(), t);
                }
            };
            // Same threading rule as onServer: queued on the server thread when one resolves,
            // otherwise run inline.
            if (server != null) {
                server.execute(task);
            } else {
                task.run();
            }
        }

        @Override
        public void kill() {
            // The no-argument form passes no respawn location, so setBed has no effect and only
            // the kill runs.
            kill(true, null);
        }

        @Override
        public String toString() {
            return "NeoForgePlayerHandle{name=" + name() + ", uuid=" + uuid() + "}";
        }
    }

    /**
     * A {@link LocationHandle} for a position. {@link #x()}/{@link #y()}/{@link #z()}
     * are floored block ints, the double variants raw coordinates, and
     * {@link #platformLocation()} returns the wrapped raw location, or a
     * {@code world:x,y,z} string when there is none.
     */
    private record LocationWrapper(@Nullable Object rawLocation, double lx, double ly, double lz,
                                   @NotNull String worldName) implements LocationHandle {

        @Override
        public int x() {
            // Math.floor rather than a cast, so negative coordinates round toward the lower block:
            // -0.5 gives -1, where a cast would give 0.
            return (int) Math.floor(lx);
        }

        @Override
        public int y() {
            return (int) Math.floor(ly);
        }

        @Override
        public int z() {
            return (int) Math.floor(lz);
        }

        @Override
        public double doubleX() {
            return lx;
        }

        @Override
        public double doubleY() {
            return ly;
        }

        @Override
        public double doubleZ() {
            return lz;
        }

        @Override
        public @NotNull String worldName() {
            return worldName;
        }

        @Override
        public @NotNull Object platformLocation() {
            // Doubles print with a decimal point, so (1.5, 64, -3.2) in "minecraft:overworld"
            // becomes "minecraft:overworld:1.5,64.0,-3.2".
            return rawLocation != null ? rawLocation : worldName + ":" + lx + "," + ly + "," + lz;
        }

        @Override
        public void playSound(Object type, float volume, float pitch) {
            // The level is resolved on every call from the stored name; an unmatched name plays in
            // the overworld, and only a missing server leaves the level null.
            final ServerLevel level = NeoForgeHandles.resolveLevel(worldName);
            if (!NeoForgeSoundEffect.playAtLevel(level, lx, ly, lz, type, volume, pitch)) {
                EffectFactory.reportUnsupportedPrimitive("NeoForge", "SOUND",
                        "location sound playback unavailable for world=" + worldName);
            }
        }

        @Override
        public void spawnParticle(Object type, int count, double dx, double dy, double dz, double speed) {
            final ServerLevel level = NeoForgeHandles.resolveLevel(worldName);
            if (!NeoForgeParticleEffect.spawnAtLevel(level, lx, ly, lz, type, count, dx, dy, dz, speed)) {
                EffectFactory.reportUnsupportedPrimitive("NeoForge", "PARTICLE",
                        "location particle spawn unavailable for world=" + worldName);
            }
        }

        @Override
        public void spawnFirework(Map<String, Object> data) {
            final ServerLevel level = NeoForgeHandles.resolveLevel(worldName);
            // spawnFireworkAt reports unsupported ("FIREWORK") on a null level.
            NeoForgeHandles.spawnFireworkAt(level, lx, ly, lz, data);
        }

        @Override
        public void playNote(Object instrument, int tone) {
            final ServerLevel level = NeoForgeHandles.resolveLevel(worldName);
            // Checked before the sound lookup, so a missing server is reported by world name
            // rather than by instrument.
            if (level == null) {
                EffectFactory.reportUnsupportedPrimitive("NeoForge", "NOTE",
                        "location note playback unavailable for world=" + worldName);
                return;
            }
            final net.minecraft.sounds.SoundEvent sound = NeoForgeHandles.resolveNoteSound(instrument);
            // Same fixed 3.0 volume and tone-to-pitch mapping as the player variant, played at the
            // handle's exact double coordinates.
            if (sound == null || !NeoForgeSoundEffect.playAtLevel(level, lx, ly, lz, sound, 3.0F, notePitch(tone))) {
                EffectFactory.reportUnsupportedPrimitive("NeoForge", "NOTE",
                        "location note playback unavailable for instrument=" + instrument);
            }
        }

        @Override
        public String toString() {
            return "NeoForgeLocationHandle{world=" + worldName
                    + ", x=" + x() + ", y=" + y() + ", z=" + z() + "}";
        }
    }
}
