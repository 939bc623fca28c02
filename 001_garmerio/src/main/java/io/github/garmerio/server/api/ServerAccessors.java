/*
 * Holds the process-wide ServerAccessor together with optional overrides for the scheduler, log
 * output and effect delegate. All are static volatile fields, so any thread sees the latest
 * registration. Shared code calls these static methods instead of the accessor directly. Each
 * method reads a field once into a local, tries the override first or second depending on the
 * operation, and falls back to a neutral result or the JDK logger when nothing is registered.
 * Registration can happen in any order; set(null) resets the scheduler override and the log sink
 * but leaves the effect override.
 */
package io.github.garmerio.server.api;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared server API accessor.
 *
 * <p>This class is initialised on every supported minecraft platform
 * and therefore must not reference platform-specific types. It
 * exists purely to provide an access point for the current
 * {@link ServerAccessor} implementation.</p>
 */
public final class ServerAccessors {
    /**
     * Receives log calls made before any accessor or sink is registered.
     */
    private static final Logger LOGGER = Logger.getLogger("Server");
    /**
     * Null until set is called; every static method copes with that.
     */
    private static volatile ServerAccessor accessor;
    private static volatile TaskScheduler schedulerOverride;
    private static volatile LogSink logSink;
    /**
     * Independent of accessor: set(null) does not clear it, so effectAccessor and
     * hasEffectAccessor can stay non-null after the accessor is removed.
     */
    private static volatile ServerAccessor effectAccessorOverride;

    private ServerAccessors() {
    }

    /**
     * @return the current accessor, or {@code null} when none is registered
     */
    public static ServerAccessor get() {
        return accessor;
    }

    /**
     * sets server accessor; clearing it also clears the scheduler override and log sink
     *
     * @param serverAccessor chosen accessor
     */
    public static void set(ServerAccessor serverAccessor) {
        accessor = serverAccessor;
        if (serverAccessor == null) {
            schedulerOverride = null;
            logSink = null;
        }
    }

    /**
     * Platform bridges use this to redirect shared log calls without overriding the full accessor.
     */
    public static void setLogSink(LogSink sink) {
        logSink = sink;
    }

    /**
     * Allows platform implementations to override scheduler used by shared runtime logic.
     */
    public static void setScheduler(TaskScheduler scheduler) {
        schedulerOverride = scheduler;
    }

    /**
     * @return the scheduler to use for the current runtime.
     */
    public static Optional<TaskScheduler> scheduler() {
        // Each volatile field is copied to a local once, so the null check and the use see the
        // same value even if another thread changes it in between.
        TaskScheduler override = schedulerOverride;
        if (override != null) return Optional.of(override);
        ServerAccessor serverAccessor = accessor;
        // The accessor's own scheduler() result is passed through unchanged, including when it is
        // empty.
        return serverAccessor == null
            ? Optional.empty()
            : serverAccessor.scheduler();
    }

    /**
     * @return world event hook or no-op fallback.
     */
    public static WorldEventHook worldEventHook() {
        ServerAccessor serverAccessor = accessor;
        if (serverAccessor == null) {
            return NoopWorldEventHook.INSTANCE;
        }
        WorldEventHook hook = serverAccessor.getWorldEventHook();
        // Guards against an accessor that overrides getWorldEventHook to return null, so callers
        // always get a non-null hook.
        return hook == null ? NoopWorldEventHook.INSTANCE : hook;
    }

    /**
     * Override the {@link EffectHandleBridge} delegate without replacing the full accessor.
     */
    public static void setEffectAccessor(ServerAccessor effectAccessor) {
        effectAccessorOverride = effectAccessor;
    }

    /**
     * Returns the active {@link EffectHandleBridge} delegate, preferring any override
     * set via {@link #setEffectAccessor}, then falling back to the registered
     * {@link ServerAccessor}. May return {@code null}.
     */
    public static ServerAccessor effectAccessor() {
        ServerAccessor override = effectAccessorOverride;
        // The override wins here, whereas the wrapEffect and resolveEffectPlayerAt helpers below
        // try the registered accessor first.
        return override != null ? override : accessor;
    }

    /**
     * @return {@code true} when an effect-capable accessor is currently registered.
     */
    public static boolean hasEffectAccessor() {
        return effectAccessorOverride != null || accessor != null;
    }

    /** Wrap a platform {@code Player} as an effect player handle. */
    public static Object wrapEffectPlayer(Object player) {
        if (player == null) return null;
        ServerAccessor s = accessor;
        // The registered accessor is asked first, and the override only when that gives null. A
        // null from both, or no delegates at all, returns null.
        Object h = s != null ? s.wrapEffectPlayer(player) : null;
        if (h != null) return h;
        ServerAccessor e = effectAccessorOverride;
        return e != null ? e.wrapEffectPlayer(player) : null;
    }

    /** Wrap a platform {@code Location} as an effect location handle. */
    public static Object wrapEffectLocation(Object location) {
        if (location == null) return null;
        ServerAccessor s = accessor;
        // Uses the same accessor-then-override fallback as wrapEffectPlayer.
        Object h = s != null ? s.wrapEffectLocation(location) : null;
        if (h != null) return h;
        ServerAccessor e = effectAccessorOverride;
        return e != null ? e.wrapEffectLocation(location) : null;
    }

    /** Resolve the player at {@code location} as an effect player handle. */
    public static Object resolveEffectPlayerAt(Object location) {
        if (location == null) return null;
        ServerAccessor s = accessor;
        Object h = s != null ? s.resolveEffectPlayerAt(location) : null;
        if (h != null) return h;
        ServerAccessor e = effectAccessorOverride;
        return e != null ? e.resolveEffectPlayerAt(location) : null;
    }

    /**
     * Dispatch a console command through the active accessor.
     *
     * <p>Prefers the {@link #setEffectAccessor} override over the registered accessor.
     * No-op when neither is registered.</p>
     */
    public static void dispatchConsoleCommand(String command) {
        // Null or empty commands are dropped before any delegate is called. Unlike the wrap
        // helpers, only one delegate is tried, with no fallback when it does nothing.
        if (command == null || command.isEmpty()) return;
        ServerAccessor e = effectAccessorOverride;
        if (e != null) {
            e.dispatchConsoleCommand(command);
            return;
        }
        ServerAccessor s = accessor;
        if (s != null) s.dispatchConsoleCommand(command);
    }

    /**
     * Centralized logger for all shared runtime classes.
     */
    public static void log(Level level, String message) {
        LogSink sink = logSink;
        if (sink != null) {
            // A registered sink takes every message and bypasses both the accessor and the JDK
            // logger; this two-argument form passes a null throwable.
            sink.log(level, message, null);
            return;
        }

        ServerAccessor serverAccessor = accessor;
        if (serverAccessor == null) {
            LOGGER.log(level, message);
        } else {
            serverAccessor.log(level, message);
        }
    }

    /**
     * Centralized logger for all shared runtime classes.
     */
    public static void log(Level level, String message, Throwable throwable) {
        LogSink sink = logSink;
        if (sink != null) {
            sink.log(level, message, throwable);
            return;
        }

        ServerAccessor serverAccessor = accessor;
        if (serverAccessor == null) {
            // A null throwable is routed to the two-argument log, so in this branch and the one
            // below the three-argument form is only called with a real throwable.
            if (throwable == null) {
                LOGGER.log(level, message);
            } else {
                LOGGER.log(level, message, throwable);
            }
        } else {
            if (throwable == null) {
                serverAccessor.log(level, message);
            } else {
                serverAccessor.log(level, message, throwable);
            }
        }
    }

    /**
     * A single-method interface, so platform bridges can register a lambda; the throwable it
     * receives may be null.
     */
    @FunctionalInterface
    public interface LogSink {
        void log(Level level, String message, Throwable throwable);
    }
}
