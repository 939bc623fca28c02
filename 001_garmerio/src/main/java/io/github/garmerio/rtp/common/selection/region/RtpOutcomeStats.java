/*
 * Counts teleport outcomes: successes and failures per cause, with the success rate over all
 * outcomes counted. GLOBAL is the process-wide instance the pipeline records into.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.common.selection.model.FailTypes;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

public final class RtpOutcomeStats {
    public static final RtpOutcomeStats GLOBAL = new RtpOutcomeStats();

    private final LongAdder successes = new LongAdder();
    private final AtomicLongArray failures = new AtomicLongArray(FailTypes.values().length);

    public void recordSuccess() {
        successes.increment();
    }

    public void recordFailure(FailTypes cause) {
        failures.incrementAndGet(cause.ordinal());
    }

    public long successCount() {
        return successes.sum();
    }

    public long failureCount(FailTypes cause) {
        return failures.get(cause.ordinal());
    }

    public long totalFailures() {
        long total = 0;
        for (int i = 0; i < failures.length(); i++) total += failures.get(i);
        return total;
    }

    /** Successes over all outcomes; 0 before anything was counted. */
    public double successRate() {
        long ok = successCount();
        long all = ok + totalFailures();
        return all == 0 ? 0.0 : (double) ok / all;
    }

    /** Failure counts of the causes seen at least once. */
    public Map<FailTypes, Long> failureBreakdown() {
        Map<FailTypes, Long> out = new EnumMap<>(FailTypes.class);
        for (FailTypes cause : FailTypes.values()) {
            long n = failureCount(cause);
            if (n > 0) out.put(cause, n);
        }
        return out;
    }

    public void reset() {
        successes.reset();
        for (int i = 0; i < failures.length(); i++) failures.set(i, 0);
    }
}
