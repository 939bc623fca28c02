/*
 * Keeps the process-wide server accessor, scheduler and economy in volatile static fields and
 * hands them out through static getters or the shared RTPContext returned by context(). Logging
 * goes to the current server accessor, or to the java.util.logging logger "RTP" while none is set.
 * Until flushPendingLogs() runs, messages below INFO are held in a bounded queue whenever the gate
 * supplier reports true. A flush turns buffering off and drains the queue in arrival order.
 * setServerAccessor also pushes the accessor into RTPAPI and ServerAccessors, so all three stay in
 * step.
 */
package io.github.garmerio.rtp.common.runtime;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * Runtime context holder for RTP. Read by API classes via static getters.
 *
 * <p>While logs are buffered and the buffer gate reports closed, messages below INFO are queued
 * (up to {@link #PENDING_LOGS_CAP}) until {@link #flushPendingLogs()} is called.
 */
public final class RTPRuntime {

    private static volatile RTPServerAccessor serverAccessor;
    private static volatile RTPScheduler scheduler;
    private static volatile RTPEconomy economy;

    static final int PENDING_LOGS_CAP = 4096;
    /**
     * Defaults to always-true, so until a gate is installed every sub-INFO message is queued while
     * buffering is on.
     */
    private static volatile java.util.function.BooleanSupplier logBufferGate = () -> true;
    /**
     * Each entry is {Level, String, Throwable or null}; flushPendingLogs reads the slots by
     * position, so the order must not change.
     */
    private static final ConcurrentLinkedQueue<Object[]> pendingLogs = new ConcurrentLinkedQueue<>();
    /**
     * Starts true; in the shown code only flushPendingLogs and the test hooks change it.
     */
    private static volatile boolean logsBuffered = true;

    static {
        // Registered during class initialisation, so messages routed through ServerAccessors reach
        // this class before any accessor has been set.
        ServerAccessors.setLogSink(RTPRuntime::log);
    }

    /**
     * Reads the static fields on every call instead of capturing them, so code holding context()
     * sees later setter changes.
     */
    private static final RTPContext CONTEXT = new RTPContext() {
        @Override
        public RTPServerAccessor serverAccessor() {
            return serverAccessor;
        }

        @Override
        public RTPScheduler scheduler() {
            return scheduler;
        }

        @Override
        public RTPEconomy economy() {
            return economy;
        }

        @Override
        public void log(Level level, String msg) {
            RTPRuntime.log(level, msg);
        }

        @Override
        public void log(Level level, String msg, Throwable t) {
            RTPRuntime.log(level, msg, t);
        }
    };

    private RTPRuntime() {
    }

    public static RTPContext context() {
        return CONTEXT;
    }

    public static RTPServerAccessor serverAccessor() {
        return serverAccessor;
    }

    /**
     * The assignments happen before the sink is registered again, so a message logged through the
     * sink is already handled with the new accessor in place.
     */
    public static void setServerAccessor(RTPServerAccessor accessor) {
        serverAccessor = accessor;
        RTPAPI.serverAccessor = accessor;
        ServerAccessors.set(accessor);
        ServerAccessors.setLogSink(RTPRuntime::log);
    }

    public static RTPScheduler scheduler() {
        return scheduler;
    }

    public static void setScheduler(RTPScheduler s) {
        scheduler = s;
    }

    public static RTPEconomy economy() {
        return economy;
    }

    public static void setEconomy(RTPEconomy e) {
        economy = e;
    }

    public static void setLogBufferGate(java.util.function.BooleanSupplier gate) {
        // Passing null restores the default always-true gate rather than storing null, so
        // gateClosed never calls a null supplier.
        logBufferGate = gate == null ? () -> true : gate;
    }

    private static boolean gateClosed() {
        try {
            return logBufferGate.getAsBoolean();
        } catch (Throwable t) {
            // A gate that throws counts as closed, so its failure makes messages buffer instead of
            // escaping from the logging call.
            return true;
        }
    }

    public static void flushPendingLogs() {
        // Clearing the flag before draining sends messages logged during the drain straight out
        // instead of adding them behind the loop.
        logsBuffered = false;
        // Read once, so every drained entry goes to the same target even if the accessor changes
        // mid-drain.
        RTPServerAccessor accessor = serverAccessor;
        Object[] entry;
        while ((entry = pendingLogs.poll()) != null) {
            Level lvl = (Level) entry[0];
            String msg = (String) entry[1];
            Throwable t = (Throwable) entry[2];
            // Each entry's failure is swallowed, so one bad entry cannot stop the rest of the
            // queue from draining.
            try {
                if (accessor == null) {
                    if (t == null) {
                        java.util.logging.Logger.getLogger("RTP").log(lvl, msg);
                    } else {
                        java.util.logging.Logger.getLogger("RTP").log(lvl, msg, t);
                    }
                } else {
                    if (t == null) accessor.log(lvl, msg);
                    else accessor.log(lvl, msg, t);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static void log(Level level, String msg) {
        RTPServerAccessor accessor = serverAccessor;
        // All four conditions must hold to queue: FINE (500) is below INFO (800) and is held while
        // the gate is true, while WARNING (900) or a null level goes straight out. Once the queue
        // holds 4096 entries, further buffered messages are dropped.
        if (logsBuffered && level != null && level.intValue() < Level.INFO.intValue() && gateClosed()) {
            if (pendingLogs.size() < PENDING_LOGS_CAP) pendingLogs.offer(new Object[]{level, msg, null});
            if (!logsBuffered) flushPendingLogs();
            return;
        }
        // With no accessor yet, output goes to the standard logger named "RTP".
        if (accessor == null) {
            java.util.logging.Logger.getLogger("RTP").log(level, msg);
            return;
        }
        accessor.log(level, msg);
    }

    public static void log(Level level, String msg, Throwable throwable) {
        RTPServerAccessor accessor = serverAccessor;
        if (logsBuffered && level != null && level.intValue() < Level.INFO.intValue() && gateClosed()) {
            if (pendingLogs.size() < PENDING_LOGS_CAP) pendingLogs.offer(new Object[]{level, msg, throwable});
            if (!logsBuffered) flushPendingLogs();
            return;
        }
        if (accessor == null) {
            if (throwable == null) {
                java.util.logging.Logger.getLogger("RTP").log(level, msg);
            } else {
                java.util.logging.Logger.getLogger("RTP").log(level, msg, throwable);
            }
            return;
        }
        // A null throwable uses the two-argument form, so the accessor sees the same call as the
        // plain log method makes.
        if (throwable == null) accessor.log(level, msg);
        else accessor.log(level, msg, throwable);
    }

    /**
     * Leaves the gate in place; only the queue and the buffering flag go back to their start
     * state.
     */
    static void resetLogBufferForTests() {
        pendingLogs.clear();
        logsBuffered = true;
    }

    static java.util.function.BooleanSupplier logBufferGateForTests() {
        return logBufferGate;
    }

    static boolean logsBufferedForTests() { return logsBuffered; }

    static void setLogsBufferedForTests(boolean buffered) { logsBuffered = buffered; }

    static int pendingLogCountForTests() { return pendingLogs.size(); }
}
