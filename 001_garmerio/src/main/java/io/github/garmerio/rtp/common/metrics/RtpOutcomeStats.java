/*
 * Gives static access to one shared outcome counter: each method forwards directly to GLOBAL, so
 * recorded successes, per-cause failures, rates, breakdowns and reset read and change the same
 * state as any code that uses that instance directly.
 */
package io.github.garmerio.rtp.common.metrics;

import io.github.garmerio.rtp.common.selection.model.FailTypes;

import java.util.Map;

/**
 * Static facade that delegates every call to
 * {@link io.github.garmerio.rtp.common.selection.region.RtpOutcomeStats#GLOBAL}.
 */
public final class RtpOutcomeStats {

    public static final io.github.garmerio.rtp.common.selection.region.RtpOutcomeStats GLOBAL = io.github.garmerio.rtp.common.selection.region.RtpOutcomeStats.GLOBAL;

    /**
     * The class has only static members, so it is never instantiated.
     */
    private RtpOutcomeStats() { }

    public static void recordSuccess() { GLOBAL.recordSuccess(); }

    public static void recordFailure(FailTypes cause) { GLOBAL.recordFailure(cause); }

    public static long successCount() { return GLOBAL.successCount(); }

    public static long failureCount(FailTypes cause) { return GLOBAL.failureCount(cause); }

    public static long totalFailures() { return GLOBAL.totalFailures(); }

    public static double successRate() { return GLOBAL.successRate(); }

    public static Map<FailTypes, Long> failureBreakdown() { return GLOBAL.failureBreakdown(); }

    public static void reset() { GLOBAL.reset(); }
}
