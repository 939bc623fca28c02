/*
 * /rtp test scheduler: probes that scheduled work runs. A task handed to the RTP scheduler off the
 * server thread and one handed to it for the server thread must each run within the deadline, and
 * the same for the test context's scheduler when the platform lent one. A server-thread task is
 * not awaited when the probe itself runs on the server thread, where waiting would block it.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import org.jetbrains.annotations.Nullable;

/**
 * Runs through COMPONENT as the scheduler test. Each awaited run is one ranWithin call, given a
 * task-submitting method reference and RUN_MILLIS.
 */
public class TestSchedulerCmd extends ProbeCmd {
    private static final String OWNER = "test.scheduler";
    /**
     * Limit per task. With up to four awaited tasks, COMPONENT allows 4 * 5_000 + 1_000 = 21_000
     * ms.
     */
    static final long RUN_MILLIS = 5_000L;

    public static final BitCode PROBE_SCHEDULER_UNAVAILABLE = RtpBitCodes.PROBE.register(3701,
            "PROBE_SCHEDULER_UNAVAILABLE", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Start the platform so that it installs the RTP scheduler.");
    public static final BitCode PROBE_SCHEDULER_ASYNC_STALLED = RtpBitCodes.PROBE.register(3702,
            "PROBE_SCHEDULER_ASYNC_STALLED", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "An async task did not run; check the scheduler's worker threads.");
    public static final BitCode PROBE_SCHEDULER_SYNC_STALLED = RtpBitCodes.PROBE.register(3703,
            "PROBE_SCHEDULER_SYNC_STALLED", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "A server-thread task did not run; the server thread may be blocked.");
    public static final BitCode PROBE_SCHEDULER_UMBRELLA_STALLED = RtpBitCodes.PROBE.register(3704,
            "PROBE_SCHEDULER_UMBRELLA_STALLED", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "The platform's test scheduler did not run a task.");

    public static final BitComponent COMPONENT = new BitComponent("scheduler", OWNER, BitTier.IBIT,
            BitSideEffect.SAFE, 4 * RUN_MILLIS + 1_000L, TestSchedulerCmd::probe);

    public TestSchedulerCmd(@Nullable CommandsAPICommand parent) {
        super(parent, COMPONENT);
    }

    @Override
    public String description() {
        return "probes that scheduled tasks run, on and off the server thread";
    }

    static BitReport probe() {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("scheduler");
        RTPScheduler scheduler = RTPRuntime.scheduler();
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        // Without an accessor the current thread cannot be identified, so it counts as off the
        // server thread and the sync tasks are awaited.
        boolean onServerThread = accessor != null && accessor.isPrimaryThread();
        // A missing RTP scheduler is one failure; the umbrella scheduler below is still probed.
        if (scheduler == null) {
            report.check(PROBE_SCHEDULER_UNAVAILABLE, false, "scheduler", "RTPRuntime.scheduler() is null.");
        } else {
            // The async run is awaited on any thread, since it does not need the server thread.
            report.check(PROBE_SCHEDULER_ASYNC_STALLED, ranWithin(scheduler::runTaskAsynchronously, RUN_MILLIS),
                    "scheduler.async", "runTaskAsynchronously did not run within " + RUN_MILLIS + " ms.");
            // On the server thread a runTask task could not run while this probe blocks the thread
            // waiting for it, so it would only time out; the check is left out instead.
            if (!onServerThread) {
                report.check(PROBE_SCHEDULER_SYNC_STALLED, ranWithin(scheduler::runTask, RUN_MILLIS),
                        "scheduler.sync", "runTask did not run within " + RUN_MILLIS + " ms.");
            }
        }
        // Read once into a local. It is null when the platform lent no test context, and its
        // scheduler may be null as well.
        TestUmbrellaContext umbrella = RTP.testUmbrellaContext;
        if (umbrella != null && umbrella.scheduler() != null) {
            // Both umbrella runs share one WARNING code and differ only by path.
            report.check(PROBE_SCHEDULER_UMBRELLA_STALLED, ranWithin(umbrella.scheduler()::runAsync, RUN_MILLIS),
                    "scheduler.umbrella.async", "The test scheduler's runAsync did not run within " + RUN_MILLIS + " ms.");
            // Skipped on the server thread for the same reason as runTask above.
            if (!onServerThread) {
                report.check(PROBE_SCHEDULER_UMBRELLA_STALLED, ranWithin(umbrella.scheduler()::runSync, RUN_MILLIS),
                        "scheduler.umbrella.sync", "The test scheduler's runSync did not run within " + RUN_MILLIS + " ms.");
            }
        }
        return report.build();
    }
}
