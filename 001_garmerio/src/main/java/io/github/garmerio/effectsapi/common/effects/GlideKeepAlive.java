/*
 * Keeps players gliding across ticks until they land, fail to lift off, time out or disappear.
 * track stores one entry per player id in a shared static map, and each tick calls step on every
 * entry, removing the ones it reports finished. Per-entry state is a tick counter and a flag that
 * latches once the player is seen off the ground. Platforms must call tick repeatedly from their
 * scheduler, and nothing advances without it.
 */
package io.github.garmerio.effectsapi.common.effects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Platform-agnostic keep-alive for {@code GLIDE} players.
 *
 * <p>For each tracked player, every tick it (a) calls {@link Glider#startGliding} while the
 * player is not gliding, (b) calls {@link Glider#resetFallDistance}, and (c) calls
 * {@link Glider#stopGliding} and stops tracking once the player has landed after being airborne,
 * has not left the ground within {@link #LIFT_GRACE_TICKS} ticks, or has exceeded the per-player
 * tick limit. A player that is gone is dropped without further calls.</p>
 *
 * <p>This class never references a platform type; platforms implement {@link Glider} and call
 * {@link #tick()} from their own scheduler.</p>
 */
public final class GlideKeepAlive {

    /** Upper bound (ticks) on how long a player is kept gliding. */
    public static final int MAX_TICKS = 6000;

    /**
     * Grace (ticks) for a tracked player to leave the ground; a player still grounded after this
     * is treated as a failed liftoff.
     */
    public static final int LIFT_GRACE_TICKS = 40;

    private static final Logger LOGGER =
            Logger.getLogger(GlideKeepAlive.class.getName());

    /** Platform-agnostic view of a launched player, implemented once per platform. */
    public interface Glider {
        /** Stable key for this player (their UUID). Non-null. */
        @NotNull
        UUID id();

        /** True once the player has left the world / is offline; lapses the keep-alive. */
        boolean isGone();

        /** True while the player is on the ground. */
        boolean isLanded();

        /** Is the player currently gliding? */
        boolean isGliding();

        /** Re-engage gliding while airborne. */
        void startGliding();

        /** Turn gliding off. */
        void stopGliding();

        /** Clear the player's fall distance. */
        void resetFallDistance();
    }

    /**
     * ticks counts steps since tracking began. airborne becomes true on the first step the player
     * is off the ground and is never reset, so a later grounded step counts as a landing.
     */
    private static final class Entry {
        final Glider glider;
        final int limit;
        int ticks;
        boolean airborne;
        Entry(Glider glider, int limit) {
            this.glider = glider;
            this.limit = limit;
        }
    }

    /**
     * A concurrent map lets track and isTracked run while tick iterates, and removeIf on its
     * values view removes entries without a ConcurrentModificationException.
     */
    private static final Map<UUID, Entry> ACTIVE = new ConcurrentHashMap<>();

    private GlideKeepAlive() {
    }

    /**
     * Track a launched player for the keep-alive, replacing any existing entry for the same id
     * with a fresh one.
     *
     * @param landingTimeoutTicks tick limit for this player; values outside {@code 1..MAX_TICKS-1}
     *                            use {@link #MAX_TICKS}
     */
    public static void track(@NotNull Glider glider, int landingTimeoutTicks) {
        // Examples: 100 stays 100; 0, -5 and anything from 6000 up all become 6000.
        int limit = (landingTimeoutTicks > 0 && landingTimeoutTicks < MAX_TICKS)
                ? landingTimeoutTicks : MAX_TICKS;
        // Re-tracking the same id replaces the entry, restarting its tick count and clearing its
        // airborne flag.
        ACTIVE.put(glider.id(), new Entry(glider, limit));
    }

    /** Whether a player is currently being kept aloft. */
    public static boolean isTracked(@NotNull UUID id) {
        return ACTIVE.containsKey(id);
    }

    /** Advance every tracked player one tick. */
    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        // step runs once per entry per tick, and a true result removes that entry.
        ACTIVE.values().removeIf(GlideKeepAlive::step);
    }

    /** Drop every tracked player without stopping their flight. */
    public static void clear() {
        ACTIVE.clear();
    }

    /** @return true when this player has landed (or vanished) and should be untracked. */
    private static boolean step(Entry e) {
        Glider g = e.glider;
        try {
            // The gone check comes before the counter and before any call to stopGliding, so a
            // vanished player gets no further calls.
            if (g.isGone()) return true;
            e.ticks++;

            // Grounded after having been airborne = landed: end the keep-alive.
            boolean landed = g.isLanded();
            // Marking airborne before the end test means a first step spent on the ground cannot
            // count as a landing.
            if (!landed) e.airborne = true;

            // A player that never left the surface within the grace did not lift off.
            boolean liftFailed = !e.airborne && e.ticks > LIFT_GRACE_TICKS;

            // The tests use a strict greater-than, so with a limit of 100 the stop happens on step
            // 101. Likewise a player grounded on every step fails liftoff on step 41.
            if ((e.airborne && landed) || liftFailed || e.ticks > e.limit) {
                g.stopGliding();
                return true;
            }

            // Airborne (or within grace): keep them gliding and reset the fall distance.
            g.resetFallDistance();
            if (!g.isGliding()) g.startGliding();
            return false;
        } catch (RuntimeException | LinkageError t) {
            // A failure must not escape into the caller's scheduler; drop this player instead.
            LOGGER.log(Level.WARNING, t, () -> "GLIDE keep-alive stopped for " + g.id());
            // The entry is removed without calling stopGliding, because the failing glider may not
            // respond.
            return true;
        }
    }
}
