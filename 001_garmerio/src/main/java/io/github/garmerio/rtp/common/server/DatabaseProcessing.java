/*
 * The periodic database flush: an asynchronous timer that drains the active accessor's queued
 * writes every `period` ticks, each pass spending at most `asyncAllottedTime` milliseconds (both
 * from advanced/performance.yml). kill stops the timer; writes still queued stay for the final
 * drain at disable.
 */
package io.github.garmerio.rtp.common.server;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/** Periodic drain of queued database writes. */
public final class DatabaseProcessing {

    private static Object timer;

    private DatabaseProcessing() {
    }

    public static synchronized void start() {
        if (timer != null) return;
        if (RTPRuntime.scheduler() == null) {
            RTPRuntime.log(Level.WARNING, "[RTP] DatabaseProcessing.start before the scheduler exists; not started");
            return;
        }
        long period = 20L;
        long budgetMs = 25L;
        try {
            ConfigParser<PerformanceKeys> perf = ActiveConfigs.get().getParser(PerformanceKeys.class);
            period = Math.max(1L, perf.getNumber(PerformanceKeys.period, period).longValue());
            budgetMs = Math.max(1L, perf.getNumber(PerformanceKeys.asyncAllottedTime, budgetMs).longValue());
        } catch (RuntimeException e) {
            RTPRuntime.log(Level.FINE, "[RTP] DatabaseProcessing uses its default pace: " + e.getMessage());
        }
        long budgetNanos = TimeUnit.MILLISECONDS.toNanos(budgetMs);
        timer = RTPRuntime.scheduler().runTaskTimerAsynchronously(() -> {
            DatabaseAccessor<?> accessor = ActiveDatabase.accessor();
            if (accessor != null) accessor.processQueries(budgetNanos);
        }, period, period);
    }

    public static synchronized void kill() {
        if (timer != null && RTPRuntime.scheduler() != null) RTPRuntime.scheduler().cancelTask(timer);
        timer = null;
    }
}
