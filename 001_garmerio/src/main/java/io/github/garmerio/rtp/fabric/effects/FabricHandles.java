/*
 * Adapts Minecraft server players and vector positions to the effects API's PlayerHandle and
 * LocationHandle, so effects built elsewhere can play sounds, particles, notes, titles, fireworks,
 * potion effects, kills, inventory drops and glides on Fabric. Player actions act on the wrapped
 * class_3222 directly, while location actions first look up a class_3218 by world name through the
 * bound server. Every path that needs the server calls server(), which prefers FabricEffectRuntime
 * and falls back to the value stored by setServer. Work that changes game state is queued with
 * server.execute when a server is bound, and a registered FabricVersionAdapter gets the first try
 * before the generic path. Where the runtime may lack a member, reflection lookups or LinkageError
 * catches pick another route instead of failing.
 */
package io.github.garmerio.rtp.fabric.effects;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;
import io.github.garmerio.effectsapi.common.spi.HandleProvider;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.fabric.version.FabricVersionAdapter;
import io.github.garmerio.rtp.fabric.version.FabricVersionAdapterRegistry;
import io.github.garmerio.server.api.ServerAccessors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1303;
import net.minecraft.class_1671;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link HandleProvider} for the Fabric runtime.
 * <p>
 * Wraps Minecraft entities and positions in the public-API {@link PlayerHandle} /
 * {@link LocationHandle} and dispatches console commands through the bound
 * {@link MinecraftServer}. Reflection is used only where member shapes differ
 * between runtimes (notably the 6-arg MobEffectInstance constructor).
 * <p>
 * <b>Server discovery</b>: the server is taken from {@link FabricEffectRuntime}
 * and falls back to the one given to {@link #setServer(MinecraftServer)}.
 */
public final class FabricHandles implements HandleProvider {
    /**
     * The single provider instance that register() installs, so every caller of ServerAccessors
     * shares one object; the wrappers themselves are made fresh on every call.
     */
    private static final FabricHandles INSTANCE = new FabricHandles();

    /**
     * Fallback server written by setServer and read by server(); volatile so a value set on one
     * thread is seen by effect calls on another.
     */
    private static volatile MinecraftServer cachedServer;
    /**
     * Constructor found by the first newMobEffectInstance call and reused afterwards; concurrent
     * first calls may each scan, but each stores a constructor chosen by the same parameter test.
     */
    private static volatile Constructor<?> mobEffectInstanceCtor;

    private FabricHandles() {
    }

    /**
     * Install the singleton as the effect accessor for the Fabric runtime.
     */
    public static void register() {
        ServerAccessors.setEffectAccessor(INSTANCE);
    }

    // -----------------------------------------------------------------------
    // HandleProvider
    // -----------------------------------------------------------------------

    @Override
    public @Nullable PlayerHandle wrapPlayer(@NotNull Object player) {
        // Only class_3222 instances are wrapped; any other object gives null rather than an
        // exception.
        if (player instanceof class_3222 sp) return new PlayerWrapper(sp);
        return null;
    }

    @Override
    public @Nullable LocationHandle wrapLocation(@NotNull Object location) {
        // A bare class_243 carries no world, so the name "unknown" is stored, which resolveLevel
        // treats like an empty name and answers with the server's method_30002 level.
        if (location instanceof class_243 v) return new LocationWrapper(v, "unknown");
        // Delegates to the static overload, which also records the identifier of the player's
        // current level as the world name.
        if (location instanceof class_3222 sp) return wrapLocation(sp);
        return null;
    }

    @Override
    public void dispatchConsoleCommand(@NotNull String command) {
        // Checked before scheduling, so with no server the command is logged and dropped rather
        // than run on the calling thread.
        MinecraftServer server = server();
        if (server == null) {
            RTP.log(Level.WARNING, "[RTP][Fabric] console command effect dropped (no server bound): " + command);
            return;
        }
        // The adapter lookup and the dispatch both happen inside the queued task, so they run on
        // the server's executor and see the adapter registered at that moment.
        server.execute(() -> {
            FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
            if (adapter != null) {
                try {
                    // A true result means the adapter handled the command; false or any throwable
                    // falls through to the generic dispatch below.
                    if (adapter.dispatchConsoleCommand(server, command)) return;
                } catch (Throwable ignored) {}
            }
            // Generic path: the command manager from method_3734 runs the command with the
            // server's own command source from method_3739.
            server.method_3734().method_44252(server.method_3739(), command);
        });
    }

    @Override
    public void dispatchPlayerCommand(@NotNull PlayerHandle player, @NotNull String command) {
        // For handles made by this provider this is PlayerWrapper.performCommand, with its
        // adapter, reflection and fallback chain.
        player.performCommand(command);
    }

    // -----------------------------------------------------------------------
    // Server binding
    // -----------------------------------------------------------------------

    /**
     * Capture the running {@link MinecraftServer} so handle commands can
     * execute when {@link FabricEffectRuntime} has none.
     */
    public static void setServer(MinecraftServer server) {
        // Passing null clears the fallback, after which server() depends on FabricEffectRuntime
        // alone.
        cachedServer = server;
    }

    static @Nullable MinecraftServer server() {
        // The runtime's server wins whenever it is non-null; the cached one is only consulted when
        // the runtime has none.
        MinecraftServer s = FabricEffectRuntime.server();
        return s != null ? s : cachedServer;
    }

    // -----------------------------------------------------------------------
    // Public adapters
    // -----------------------------------------------------------------------

    public static PlayerHandle wrap(@NotNull class_3222 player) {
        return new PlayerWrapper(player);
    }

    public static LocationHandle wrap(@NotNull class_243 location, @NotNull String worldName) {
        return new LocationWrapper(location, worldName);
    }

    public static LocationHandle wrapLocation(@NotNull class_3222 player) {
        // The world name is the string form of the level key's identifier, the same form
        // resolveLevel and kill compare world names against.
        return new LocationWrapper(positionOf(player),
            player.method_51469().method_27983().method_29177().toString());
    }

    public static class_243 positionOf(@NotNull class_3222 player) {
        // A new class_243 is built from the three coordinate doubles on each call, so the result
        // is a snapshot that does not follow later movement.
        return new class_243(player.method_23317(), player.method_23318(), player.method_23321());
    }

    public static @Nullable class_243 unwrapLocation(@Nullable Object target) {
        // A LocationHandle is expected to hold a class_243 as its platformLocation; one holding
        // any other type makes this cast throw ClassCastException.
        if (target instanceof LocationHandle lh) return (class_243) lh.platformLocation();
        // PlayerWrapper is not a LocationHandle, so it needs its own check; it yields the player's
        // position at the time of the call.
        if (target instanceof PlayerWrapper pw) return positionOf(pw.player());
        if (target instanceof class_3222 sp) return positionOf(sp);
        if (target instanceof class_243 v) return v;
        return null;
    }

    // -----------------------------------------------------------------------
    // MobEffectInstance factory
    // -----------------------------------------------------------------------

    /**
     * Build a fresh MobEffectInstance. Uses reflection because the first
     * constructor parameter is either the effect itself or a registry holder
     * of it; the constructor is matched by parameter count and types.
     */
    static class_1293 newMobEffectInstance(class_1291 effect, int duration, int amplifier,
                                           boolean ambient, boolean particles, boolean icon) {
        try {
            Constructor<?> ctor = mobEffectInstanceCtor;
            if (ctor == null) {
                // Only public constructors are scanned, and the first one whose last five
                // parameters match is taken.
                for (Constructor<?> c : class_1293.class.getConstructors()) {
                    Class<?>[] p = c.getParameterTypes();
                    // The first parameter type is left unchecked because it may be either the
                    // effect itself or a holder for it.
                    if (p.length == 6
                        && p[1] == int.class && p[2] == int.class
                        && p[3] == boolean.class && p[4] == boolean.class && p[5] == boolean.class) {
                        ctor = c;
                        break;
                    }
                }
                // Thrown as a ReflectiveOperationException so the catch below reports it; the
                // cache stays empty, so the next call scans again.
                if (ctor == null) throw new NoSuchMethodException("MobEffectInstance(effect, int, int, boolean, boolean, boolean)");
                mobEffectInstanceCtor = ctor;
            }
            // When the constructor accepts the effect directly it is passed as is; otherwise it is
            // wrapped with field_41174.method_47983, which the javadoc describes as a registry
            // holder.
            Object first = ctor.getParameterTypes()[0].isInstance(effect) ? effect
                : class_7923.field_41174.method_47983(effect);
            return (class_1293) ctor.newInstance(first, duration, amplifier, ambient, particles, icon);
        } catch (ReflectiveOperationException e) {
            // Also covers an exception thrown inside the constructor, which newInstance reports as
            // InvocationTargetException.
            throw new IllegalStateException("[RTP][Fabric] no usable MobEffectInstance constructor", e);
        }
    }

    // -----------------------------------------------------------------------
    // DEATH helper
    // -----------------------------------------------------------------------

    /**
     * Kill {@code player}. If {@code Entity#kill()} does not link on this
     * runtime, a console {@code /kill} is dispatched instead, and if that does
     * not link either, the version adapter is asked to run it.
     */
    static void killPlayer(@NotNull class_3222 player, @Nullable MinecraftServer srv) {
        try {
            // Only LinkageError is caught, which includes NoSuchMethodError; ordinary runtime
            // exceptions from the kill go on to the caller, where the kill task logs them.
            player.method_5768();
            return;
        } catch (LinkageError drift) {
            RTP.log(Level.FINE, "[RTP][Fabric] Entity#kill() unavailable on this runtime; using /kill: " + drift);
        }
        if (srv == null) {
            RTP.log(Level.WARNING, "[RTP][Fabric] DEATH effect dropped for " + player.method_5667() + " (no server bound)");
            return;
        }
        // The command names the player by the UUID string from method_5667, not by name.
        String command = "kill " + player.method_5667();
        try {
            // Uses method_9217 of the server source, unlike dispatchConsoleCommand, which passes
            // method_3739 as it is.
            srv.method_3734().method_44252(srv.method_3739().method_9217(), command);
        } catch (LinkageError drift) {
            RTP.log(Level.FINE, "[RTP][Fabric] common /kill dispatch did not link; using adapter: " + drift);
            // Reached only when the dispatch above fails to link; ordinary exceptions from the
            // command manager propagate instead.
            FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
            // A missing adapter or a false result only logs a warning, while an exception from the
            // adapter propagates to the caller.
            if (adapter == null || !adapter.dispatchConsoleCommand(srv, command)) {
                RTP.log(Level.WARNING, "[RTP][Fabric] DEATH effect could not kill " + player.method_5667());
            }
        }
    }

    // -----------------------------------------------------------------------
    // Player wrapper
    // -----------------------------------------------------------------------

    private record PlayerWrapper(@NotNull class_3222 player) implements PlayerHandle {
        @Override
        public @NotNull UUID uuid() {
            return player.method_5667();
        }

        @Override
        public @NotNull String name() {
            // The game profile exposes its name either as a record accessor name() or as getName(),
            // depending on the runtime. Try the accessor reflectively, then the getter, then the
            // display name, and finally fall back to the UUID.
            try {
                if (player.method_7334() != null) {
                    Method m = ((Object) player.method_7334()).getClass().getMethod("name");
                    Object val = m.invoke(player.method_7334());
                    // A non-String result, such as null, falls through to the getName attempt.
                    if (val instanceof String s) return s;
                }
            } catch (Throwable ignored) {}
            try {
                if (player.method_7334() != null) {
                    // Only LinkageError is swallowed here; another exception from getName leaves
                    // name() without trying the display name.
                    return player.method_7334().getName();
                }
            } catch (LinkageError ignored) {}
            try {
                // If even the display name fails, the UUID string is the final answer, so name()
                // returns a value whenever uuid() does.
                return player.method_5477().getString();
            } catch (Throwable ignored) {
                return player.method_5667().toString();
            }
        }

        @Override
        public void playSound(Object type, float volume, float pitch, double dx, double dy, double dz) {
            // The packet goes straight to this player's connection, so only this player hears it;
            // type must be a class_3414, since it is cast and then wrapped as a registry holder,
            // and each call gets a fresh random seed.
            player.field_13987.method_14364(new class_2767(
                class_7923.field_41172.method_47983((class_3414) type),
                class_3419.field_15248,
                player.method_23317() + dx, player.method_23318() + dy, player.method_23321() + dz,
                volume, pitch, ThreadLocalRandom.current().nextLong()));
        }

        @Override
        public void spawnParticle(Object type, int count, double dx, double dy, double dz, double speed) {
            // The burst is centred at the player's position shifted by dx/dy/dz, with zero spread
            // and the given speed, and is sent only to this player.
            class_3218 level = player.method_51469();
            // Passed unchanged to both the direct call and the reflective fallback.
            boolean longDistance = true;
            double px = player.method_23317() + dx;
            double py = player.method_23318() + dy;
            double pz = player.method_23321() + dz;
            try {
                // Only NoSuchMethodError triggers the fallback; other errors from this call
                // propagate unchanged.
                level.method_14166(
                    player,
                    (class_2394) type,
                    longDistance,
                    px, py, pz,
                    count,
                    0.0, 0.0, 0.0,
                    speed);
                return;
            } catch (NoSuchMethodError drift) {
                // The single-player overload may not exist on this runtime. Fall back to a
                // reflective call on a 12-parameter overload, matched by arity and parameter
                // types.
                Method target = null;
                // p[1] is tested with isAssignableFrom in reverse, so a parameter declared as
                // class_2394 or any supertype of it matches.
                for (Method m : class_3218.class.getMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 12
                            && class_3222.class.isAssignableFrom(p[0])
                            && p[1].isAssignableFrom(class_2394.class)
                            && p[2] == boolean.class && p[3] == boolean.class
                            && p[4] == double.class && p[5] == double.class && p[6] == double.class
                            && p[7] == int.class
                            && p[8] == double.class && p[9] == double.class && p[10] == double.class
                            && p[11] == double.class) {
                        target = m;
                        break;
                    }
                }
                // Rethrowing the original error makes a failed fallback look to the caller exactly
                // like the missing overload.
                if (target == null) throw drift;
                try {
                    // Same arguments as the direct call, plus an extra false in the fourth slot
                    // that the 12-parameter shape requires.
                    target.invoke(level, player, type,
                        longDistance,
                        false,
                        px, py, pz,
                        count,
                        0.0, 0.0, 0.0,
                        speed);
                } catch (ReflectiveOperationException reflective) {
                    // Any reflective failure, including an exception thrown inside the target
                    // method, surfaces as the original drift error.
                    throw drift;
                }
            }
        }

        @Override
        public void applyPotionEffect(Object type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
            // type must be a class_1291; the constructor choice and any holder wrapping happen in
            // newMobEffectInstance.
            player.method_6092(FabricHandles.newMobEffectInstance((class_1291) type, duration, amplifier, ambient, particles, icon));
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            // Timing first, then the title and subtitle texts when present.
            player.field_13987.method_14364(new class_5905(fadeIn, stay, fadeOut));
            // A null or empty title sends no title packet, and the same holds for the subtitle
            // below; the timing packet is always sent.
            if (title != null && !title.isEmpty()) {
                player.field_13987.method_14364(new class_5904(class_2561.method_43470(title)));
            }
            if (subtitle != null && !subtitle.isEmpty()) {
                player.field_13987.method_14364(new class_5903(class_2561.method_43470(subtitle)));
            }
        }

        @Override
        public void playNote(Object instrument, int tone) {
            class_3414 sound = FabricHandles.resolveNoteSound(instrument);
            if (sound == null) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "NOTE",
                    "unknown note instrument: " + instrument);
                return;
            }
            // Tones are kept in 0..24, so -3 becomes 0 and 30 becomes 24.
            int clamped = Math.max(0, Math.min(24, tone));
            // Twelve tones per octave centred on 12: tone 0 gives 0.5, tone 12 gives 1.0, tone 18
            // gives about 1.414 and tone 24 gives 2.0.
            float pitch = (float) Math.pow(2.0, (clamped - 12) / 12.0);
            // Zero offsets put the note at the player, heard only by this player through
            // playSound's packet path.
            playSound(sound, 3.0F, pitch, 0.0, 0.0, 0.0);
        }

        @Override
        public void setGliding(boolean gliding) {
            // Start or stop the elytra gliding state.
            if (gliding) player.method_23669();
            else player.method_23670();
        }

        @Override
        public void dropInventory(@Nullable LocationHandle dropLocation) {
            // Drop every stack of the player's inventory at the player, on the server thread
            // when a server is bound.
            MinecraftServer server = FabricHandles.server();
            // Any throwable from the drop is swallowed, so a failure leaves no trace in the log.
            Runnable task = () -> {
                try {
                    player.method_31548().method_7388();
                } catch (Throwable ignored) {}
            };
            // With a bound server the drop is queued on its executor; without one it runs at once
            // on the calling thread.
            if (server != null) server.execute(task);
            else task.run();
        }

        @Override
        public void dropExperience(@Nullable LocationHandle dropLocation) {
            // Drop experience orbs worth up to 100 points (7 per level), then zero the
            // experience bar unconditionally. The orbs are computed from the level before it
            // is cleared.
            MinecraftServer server = FabricHandles.server();
            Runnable task = () -> {
                try {
                    // Example: level 10 gives 70 points, while level 15 gives 105, which is capped
                    // to 100; level 0 gives 0, so no orbs are spawned.
                    int pointsToDrop = Math.min(player.field_7520 * 7, 100);
                    if (pointsToDrop > 0) {
                        // Only the coordinates of dropLocation are read; without one the orbs
                        // appear at the player's current position.
                        class_243 pos = dropLocation != null
                            ? new class_243(dropLocation.doubleX(),
                                dropLocation.doubleY(), dropLocation.doubleZ())
                            : FabricHandles.positionOf(player);
                        class_1303.method_31493(player.method_51469(), pos, pointsToDrop);
                    }
                    // These resets sit in the same try as the orb spawn, so an exception while
                    // spawning skips them.
                    player.field_7520 = 0;
                    player.field_7510 = 0F;
                    player.field_7495 = 0;
                } catch (Throwable ignored) {}
            };
            if (server != null) server.execute(task);
            else task.run();
        }

        @Override
        public void kill(boolean setBed, @Nullable LocationHandle respawnLocation) {
            // The server is read once, before queuing, and the same value is used to schedule the
            // task, to match world names and to run killPlayer.
            MinecraftServer srv = FabricHandles.server();
            Runnable task = () -> {
                try {
                    if (respawnLocation != null) {
                        try {
                            // Starts from the player's current dimension, which stays in use when
                            // there is no server or no level matches the world name.
                            class_3218 targetLevel = player.method_51469();
                            class_5321<class_1937> targetDim = targetLevel.method_27983();
                            if (srv != null) {
                                for (class_3218 sl : srv.method_3738()) {
                                    // Levels are matched on the string form of their key
                                    // identifier, the same form wrapLocation stores.
                                    if (sl.method_27983().method_29177().toString().equals(respawnLocation.worldName())) {
                                        targetDim = sl.method_27983();
                                        break;
                                    }
                                }
                            }
                            // Built from the integer coordinates of the handle, which
                            // LocationWrapper gets by flooring the stored doubles.
                            class_2338 pos = new class_2338(
                                respawnLocation.x(), respawnLocation.y(), respawnLocation.z());
                            // The first public method taking (dimension key, block pos, float,
                            // boolean, boolean) is called with targetDim, pos, 0f, setBed and
                            // false; it is matched by parameter types so the runtime's method
                            // names do not matter. When no such method exists, nothing is set and
                            // the kill still goes ahead, because the inner catch swallows every
                            // failure.
                            for (Method m : class_3222.class.getMethods()) {
                                Class<?>[] pt = m.getParameterTypes();
                                if (pt.length == 5
                                        && pt[0] == class_5321.class && pt[1] == class_2338.class
                                        && pt[2] == float.class && pt[3] == boolean.class
                                        && pt[4] == boolean.class) {
                                    m.invoke(player, targetDim, pos, 0f, setBed, false);
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Go through killPlayer's fallbacks so a missing Entity#kill() cannot
                    // crash the server thread.
                    FabricHandles.killPlayer(player, srv);
                } catch (Throwable t) {
                    // Catches what killPlayer lets through, such as a runtime exception from the
                    // kill or from the adapter.
                    RTP.log(Level.WARNING, "[RTP][Fabric] DEATH effect failed for " + player.method_5667(), t);
                }
            };
            // As with the drops, the task is queued on the server when bound and otherwise runs at
            // once on the caller's thread.
            if (srv != null) srv.execute(task);
            else task.run();
        }

        @Override
        public void kill() {
            // With a null respawn location the respawn step is skipped, so the true flag has no
            // effect on this path.
            kill(true, null);
        }

        @Override
        public void performCommand(@NotNull String command) {
            MinecraftServer server = FabricHandles.server();
            // Unlike the drop and kill methods, there is no direct-run fallback: without a server
            // the command is logged and dropped.
            if (server == null) {
                RTP.log(Level.WARNING, "[RTP][Fabric] player command effect dropped (no server): " + command);
                return;
            }
            server.execute(() -> {
                // Primary path: the version adapter.
                FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
                if (adapter != null) {
                    try {
                        // Only a true result ends dispatch; false or a throwable, which is logged
                        // at FINE, moves on to the reflective search.
                        if (adapter.dispatchPlayerCommand(player, command)) return;
                    } catch (Throwable t) {
                        RTP.log(Level.FINE, "[RTP][Fabric] adapter dispatchPlayerCommand failed: " + t);
                    }
                }
                // Fallback: find any no-arg command source getter the player carries,
                // then dispatch through the server's command manager.
                for (Method m : ((Object) player).getClass().getMethods()) {
                    // Any public no-argument method whose return type is class_2168 or a subtype
                    // qualifies; getMethods order is unspecified, so the first getter that returns
                    // a usable source wins.
                    if (m.getParameterCount() == 0
                        && class_2168.class.isAssignableFrom(m.getReturnType())) {
                        try {
                            Object src = m.invoke(player);
                            if (src instanceof class_2168 css) {
                                // The command runs once through the first source found, and
                                // control returns so the later fallbacks are not attempted.
                                server.method_3734().method_44252(css, command);
                                return;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // Last resort: the player's own command source, else the server source bound
                // to the player.
                try {
                    // Reached when the adapter declined and no getter produced a source, or every
                    // attempt to use one threw.
                    server.method_3734().method_44252(player.method_5671(), command);
                } catch (Throwable ignored) {
                    try {
                        // The server's source is adjusted for this player with method_9232; only a
                        // failure here is logged.
                        server.method_3734().method_44252(server.method_3739().method_9232(player), command);
                    } catch (Throwable inner) {
                        RTP.log(Level.WARNING, "[RTP][Fabric] player command effect failed: '" + command + "': " + inner);
                    }
                }
            });
        }

        @Override
        public void spawnFirework(Map<String, Object> data) {
            try {
                class_3218 level = player.method_51469();
                // The rockets start at the player's position; a false return and any thrown
                // exception are both reported as unsupported rather than propagated.
                if (!FabricHandles.spawnFireworkAt(level, player.method_23317(), player.method_23318(),
                        player.method_23321(), data)) {
                    EffectFactory.reportUnsupportedPrimitive("Fabric", "FIREWORK",
                        "firework spawn unavailable on active Fabric runtime");
                }
            } catch (Throwable t) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "FIREWORK",
                    t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }

        @Override
        public void startGlide(int relativeLift, int maxY, int landingTimeoutTicks, boolean allowFireworks, boolean placeOnShutdown, String platformMaterial) {
            class_3218 level = player.method_51469();
            // The target is the current height plus the lift, capped at maxY: at y 64 with a lift
            // of 50 and maxY 100 the target is 100, and with a lift of 20 it is 84.
            double toY = Math.min(player.method_23318() + relativeLift, maxY);
            try {
                if (!FabricHandles.PlayerWrapper.teleportGlide(player, level, player.method_23317(), toY, player.method_23321(),
                        player.method_36454(), player.method_36455())) {
                    return; // lift could not be performed
                }
                // Gliding is started only after a successful lift; a failed teleport returns
                // without changing the player's state.
                player.method_23669();
                player.field_6037 = true;
            } catch (Throwable t) {
                RTP.log(Level.WARNING, "[RTP][Fabric] GLIDE lift failed for " + player.method_5667(), t);
                return;
            }
            // Reached only after a successful lift and gliding start, so keep-alive tracking never
            // begins for a player who was not moved.
            GlideKeepAlive.track(new FabricGlider(player),
                landingTimeoutTicks);
        }

        /**
         * Teleport for the GLIDE lift: the version adapter first, then a reflective
         * {@code teleportTo}, then the connection teleport (same level only), then a plain
         * position set.
         */
        private static boolean teleportGlide(class_3222 player, class_3218 level, double x, double y, double z,
                                             float yaw, float pitch) {
            FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
            if (adapter != null) {
                try {
                    // Only a true result ends the chain; false or a throwable moves on to the
                    // reflective call.
                    if (adapter.teleport(player, level, x, y, z, yaw, pitch)) return true;
                } catch (Throwable ignored) {}
            }
            try {
                // Looked up by exact name and parameter types; a missing method and a failed
                // invocation alike fall through to the next path.
                Method m = class_3222.class.getMethod(
                    "teleportTo", class_3218.class, double.class, double.class, double.class, float.class, float.class);
                m.invoke(player, level, x, y, z, yaw, pitch);
                return true;
            } catch (Throwable ignored) {}
            try {
                // Used only when the target level is the player's current level; otherwise the
                // chain goes straight to the plain position set.
                if (player.method_51469() == level) {
                    player.field_13987.method_14363(x, y, z, yaw, pitch);
                    player.method_36456(yaw);
                    player.method_36457(pitch);
                    return true;
                }
            } catch (Throwable ignored) {}
            try {
                // Last resort: it sets the position and rotation without the connection teleport
                // used above.
                player.method_5814(x, y, z);
                player.method_36456(yaw);
                player.method_36457(pitch);
                return true;
            } catch (Throwable ignored) {}
            // False means every attempted path threw, and startGlide then skips gliding and
            // tracking.
            return false;
        }

        @Override
        public String toString() {
            // Goes through name(), so printing a handle may run the reflective profile lookup.
            return "FabricPlayerHandle{name=" + name() + ", uuid=" + uuid() + "}";
        }
    }

    // -----------------------------------------------------------------------
    // Location wrapper
    // -----------------------------------------------------------------------

    private record LocationWrapper(@NotNull class_243 location, @NotNull String worldName) implements LocationHandle {
        /**
         * Math.floor before the cast sends negative values down: x -0.5 gives -1, where a plain
         * int cast would give 0.
         */
        @Override public int x() { return (int) Math.floor(location.field_1352); }
        @Override public int y() { return (int) Math.floor(location.field_1351); }
        @Override public int z() { return (int) Math.floor(location.field_1350); }
        @Override public double doubleX() { return location.field_1352; }
        @Override public double doubleY() { return location.field_1351; }
        @Override public double doubleZ() { return location.field_1350; }
        @Override public @NotNull String worldName() { return worldName; }
        /**
         * The stored class_243 is returned as is, which is what unwrapLocation expects when it
         * casts it back.
         */
        @Override public @NotNull Object platformLocation() { return location; }

        @Override
        public void playSound(Object type, float volume, float pitch) {
            // resolveLevel returns null only when no server is bound; an unmatched world name
            // still yields the method_30002 level.
            class_3218 level = FabricHandles.resolveLevel(worldName);
            // A wrong sound type is reported as unsupported here, whereas PlayerWrapper.playSound
            // casts and throws.
            if (level == null || !(type instanceof class_3414 sound)) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "SOUND",
                    "location sound playback unavailable for world=" + worldName);
                return;
            }
            // The sound plays at the exact double coordinates in the resolved level, not just for
            // one player.
            level.method_43128(null, location.field_1352, location.field_1351, location.field_1350,
                sound, class_3419.field_15248, volume, pitch);
        }

        @Override
        public void spawnParticle(Object type, int count, double dx, double dy, double dz, double speed) {
            class_3218 level = FabricHandles.resolveLevel(worldName);
            if (level == null || !(type instanceof class_2394 opts)) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "PARTICLE",
                    "location particle spawn unavailable for world=" + worldName);
                return;
            }
            // Count is kept in 1..256, so 0 becomes 1 and 1000 becomes 256; dx, dy and dz are
            // passed in the slots that PlayerWrapper fills with zero spread, not added to the
            // position.
            int clampedCount = Math.max(1, Math.min(256, count));
            level.method_14199(opts, location.field_1352, location.field_1351, location.field_1350,
                clampedCount, dx, dy, dz, speed);
        }

        @Override
        public void spawnFirework(Map<String, Object> data) {
            class_3218 level = FabricHandles.resolveLevel(worldName);
            // A null level from resolveLevel makes spawnFireworkAt return false, which is reported
            // as unsupported.
            if (!FabricHandles.spawnFireworkAt(level, location.field_1352, location.field_1351, location.field_1350, data)) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "FIREWORK",
                    "location firework spawn unavailable for world=" + worldName);
            }
        }

        @Override
        public void playNote(Object instrument, int tone) {
            class_3414 sound = FabricHandles.resolveNoteSound(instrument);
            if (sound == null) {
                EffectFactory.reportUnsupportedPrimitive("Fabric", "NOTE",
                    "unknown note instrument: " + instrument);
                return;
            }
            // Same 0..24 clamp as PlayerWrapper.playNote, so the two handle types give the same
            // pitch for the same tone.
            int clamped = Math.max(0, Math.min(24, tone));
            float pitch = (float) Math.pow(2.0, (clamped - 12) / 12.0);
            // Played through this location's playSound, so everyone near the point hears it,
            // unlike the player version.
            playSound(sound, 3.0F, pitch);
        }

        @Override
        public String toString() {
            return "FabricLocationHandle{world=" + worldName + ", x=" + x() + ", y=" + y() + ", z=" + z() + "}";
        }
    }

    private static @Nullable class_3218 resolveLevel(@Nullable String worldName) {
        MinecraftServer s = server();
        if (s == null) return null;
        // A null, empty or "unknown" name skips the scan and goes straight to the fallback level.
        if (worldName != null && !worldName.isEmpty() && !"unknown".equals(worldName)) {
            for (class_3218 sl : s.method_3738()) {
                if (worldName.equals(sl.method_27983().method_29177().toString())) return sl;
            }
        }
        // Any name that matches no level also lands here, so the effect plays in the method_30002
        // level instead of failing.
        return s.method_30002();
    }

    private static @Nullable class_3414 resolveNoteSound(@Nullable Object instrument) {
        // A sound object is used directly, skipping the name mapping and the registry lookup.
        if (instrument instanceof class_3414 se) return se;
        // Null means harp; other values are trimmed and lower-cased with the ROOT locale, so "
        // Piano " becomes "piano" and maps to harp.
        String raw = instrument == null ? "harp" : instrument.toString().trim().toLowerCase(Locale.ROOT);
        // Vanilla note-block sound ids, with aliases. Unknown instruments are taken as a full id
        // when they contain a namespace, else as "minecraft:block.note_block.<name>".
        String id = switch (raw) {
            case "harp", "piano" -> "minecraft:block.note_block.harp";
            case "bass", "bass_guitar" -> "minecraft:block.note_block.bass";
            case "flute" -> "minecraft:block.note_block.flute";
            case "bell" -> "minecraft:block.note_block.bell";
            case "guitar" -> "minecraft:block.note_block.guitar";
            case "snare", "snare_drum" -> "minecraft:block.note_block.snare";
            case "hat", "sticks" -> "minecraft:block.note_block.hat";
            case "basedrum", "bass_drum" -> "minecraft:block.note_block.basedrum";
            case "chime" -> "minecraft:block.note_block.chime";
            case "xylophone" -> "minecraft:block.note_block.xylophone";
            case "iron_xylophone" -> "minecraft:block.note_block.iron_xylophone";
            case "cow_bell" -> "minecraft:block.note_block.cow_bell";
            case "didgeridoo" -> "minecraft:block.note_block.didgeridoo";
            case "bit" -> "minecraft:block.note_block.bit";
            case "banjo" -> "minecraft:block.note_block.banjo";
            case "pling" -> "minecraft:block.note_block.pling";
            // Example: "custom:ding" is used as is, while "ding" becomes
            // "minecraft:block.note_block.ding"; an id missing from the registry ends up null
            // below.
            default -> raw.indexOf(':') >= 0 ? raw : "minecraft:block.note_block." + raw;
        };
        try {
            // Registry lookup goes through FabricRegistryCompat to tolerate lookup API differences.
            return FabricRegistryCompat.resolve(
                class_7923.field_41172,
                class_2960.method_12829(id));
        } catch (Throwable ignored) {
            // Any failure while building the identifier or looking it up gives null, which the
            // callers report as an unknown instrument.
            return null;
        }
    }

    /**
     * Spawn plain firework rockets one block above the given position.
     * {@code NUMBER} (1..8) sets the rocket count, {@code DX}/{@code DY}/{@code DZ}
     * override the default upward velocity, and {@code POWER} 0 detonates each
     * rocket immediately.
     */
    private static boolean spawnFireworkAt(@Nullable class_3218 level, double x, double y, double z,
                                           @Nullable Map<String, Object> data) {
        // No level means nothing can spawn; the false result lets callers report the effect as
        // unsupported.
        if (level == null) return false;
        int numFireworks = 1;
        int power = 0;
        double dx = 0.0D;
        double dy = 1.0D;
        double dz = 0.0D;
        if (data != null) {
            Object o;
            o = data.get("NUMBER");
            // NUMBER is clamped, so 0 gives 1 rocket and 12 gives 8; values that are not Numbers
            // leave the default of 1.
            if (o instanceof Number n) numFireworks = Math.max(1, Math.min(8, n.intValue()));
            o = data.get("POWER");
            // POWER is clamped to 0..3 and is the rockets' flight duration; the default is
            // already 0, so rockets detonate at once unless a POWER above 0 is given.
            if (o instanceof Number n) power = Math.max(0, Math.min(3, n.intValue()));
            o = data.get("DX");
            if (o instanceof Number n) dx = n.doubleValue();
            o = data.get("DY");
            if (o instanceof Number n) dy = n.doubleValue();
            o = data.get("DZ");
            if (o instanceof Number n) dz = n.doubleValue();
        }
        try {
            // A single stack is built once, and each rocket receives method_7972 of it rather than
            // the stack itself.
            class_1799 stack = new class_1799(class_1802.field_8639);
            stack.method_57379(net.minecraft.class_9334.field_49616, new net.minecraft.class_9284(power, java.util.List.of()));
            boolean anyAdded = false;
            for (int i = 0; i < numFireworks; i++) {
                class_1671 rocket = new class_1671(level, x, y + 1.0D, z, stack.method_7972());
                // Only override the velocity when DX/DY/DZ differ from the default upward throw.
                if (dx != 0.0D || dy != 1.0D || dz != 0.0D) {
                    rocket.method_18800(dx, dy, dz);
                }
                // anyAdded becomes true when at least one rocket was accepted by the level; with
                // POWER 0 the rocket is added before the event and removal below.
                if (level.method_8649(rocket)) anyAdded = true;
                // POWER 0 means detonate now: broadcast the explosion event and remove the rocket.
                if (power == 0) {
                    level.method_8421(rocket, (byte) 17);
                    rocket.method_31472();
                }
            }
            // False here means the level accepted none of the rockets.
            return anyAdded;
        } catch (Throwable t) {
            // Any throwable while building or spawning gives false, so the caller reports the
            // effect as unsupported instead of failing.
            return false;
        }
    }
}
