/*
 * Carries one time-skip event to listeners: the world, a reason string, the ticks skipped and the
 * resulting time, all fixed at construction. It also holds a cancellation flag that listeners can
 * set. The flag only goes from false to true, since nothing in the type resets it. Whether setting
 * it has any effect depends on the code that fired the event.
 */
package io.github.garmerio.server.api;

import java.util.Objects;

/**
 * Context fired when a world's time is skipped.
 *
 * <p>Platform integrations that support cooperative cancellation should respect {@link #isCancelled()}.
 * In environments where cancellation is not available, plugins should avoid implementing logic that
 * depends on cancelling the event and treat it as an observer-only signal.</p>
 */
public final class WorldTimeSkipContext {
    private final String worldName;
    private final String skipReason;
    private final long skipAmountTicks;
    private final long targetTimeTicks;
    /**
     * A plain mutable field with no synchronisation; it starts false and only cancel() changes it.
     */
    private boolean cancelled;

    /**
     * @param worldName name of the world being skipped; must not be {@code null}
     * @param skipReason the reason for the skip; blank or {@code null} defaults to {@code "NIGHT_SKIP"}
     * @param skipAmountTicks number of ticks skipped
     * @param targetTimeTicks target world time in ticks after the skip
     */
    public WorldTimeSkipContext(String worldName, String skipReason, long skipAmountTicks, long targetTimeTicks) {
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        // Null or whitespace-only reasons become NIGHT_SKIP, so skipReason() never returns null;
        // any other text is kept exactly as given.
        this.skipReason = skipReason == null || skipReason.isBlank() ? "NIGHT_SKIP" : skipReason;
        // Tick counts are stored as given, with no range check, so negative values are accepted.
        this.skipAmountTicks = skipAmountTicks;
        this.targetTimeTicks = targetTimeTicks;
    }

    /**
     * Constructor defaulting reason to {@code "NIGHT_SKIP"}.
     */
    public WorldTimeSkipContext(String worldName, long skipAmountTicks, long targetTimeTicks) {
        this(worldName, "NIGHT_SKIP", skipAmountTicks, targetTimeTicks);
    }

    public String worldName() { return worldName; }
    public String skipReason() { return skipReason; }
    public long skipAmountTicks() { return skipAmountTicks; }
    public long targetTimeTicks() { return targetTimeTicks; }

    /**
     * Returns {@code true} when the skip is reported as a night/sleep skip.
     */
    public boolean isNightSkip() {
        // The comparison ignores case, so a reason of "night_skip" also counts as a night skip.
        return "NIGHT_SKIP".equalsIgnoreCase(skipReason);
    }

    /**
     * Mark this event as cancelled. Non-cancellable platforms will ignore this call.
     */
    public void cancel() { this.cancelled = true; }

    /**
     * @return {@code true} when the event has been cancelled by a listener.
     */
    public boolean isCancelled() { return cancelled; }
}
