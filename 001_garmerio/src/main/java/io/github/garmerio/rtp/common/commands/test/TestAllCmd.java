/*
 * Runs BIT test components chosen by selectors through the shared runner and emits one combined
 * report, tracking the run as a cancellable job for the caller. The command entry point always
 * uses the all selector, while the static run method takes any selectors. The job is registered
 * before any work and removed on every path: when the task finishes, when it cannot be run, or
 * when dispatch fails.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitSelector;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.parameters.BooleanParameter;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /rtp test all} runs every registered SAFE test component
 * through {@link RtpBit}, preferably on an asynchronous task.
 * Accepts a single {@code json} flag routed through the shared
 * {@link ProbeBitReport}.
 */
public class TestAllCmd extends BaseRTPCmdImpl {

    public TestAllCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
        addParameter("json", new BooleanParameter("rtp.test",
                "emit the BIT report as JSON", (uuid, value) -> true));
    }

    @Override
    public String name() {
        return "all";
    }

    @Override
    public String permission() {
        return "rtp.test";
    }

    @Override
    public String description() {
        return "runs every registered SAFE test component";
    }

    @Override
    public boolean onCommand(UUID callerId,
                             Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        // With a following subcommand only control passes on; otherwise true is returned right
        // away, before any results exist.
        if (nextCommand != null) return true;
        runAll(callerId, ProbeBitReport.isJson(parameterValues));
        return true;
    }

    /** Runs the {@code all} selector through the shared runner. */
    protected void runAll(@Nullable UUID callerId, boolean json) {
        run(callerId, List.of(BitSelector.parse("all")), json);
    }

    /**
     * Runs the supplied selectors through {@link RtpBit} and emits the
     * shared BIT report.
     *
     * @param callerId   caller the job and report are registered for.
     * @param selectors  component selectors; later duplicates are coalesced.
     * @param json       report flag routed through {@link ProbeBitReport}.
     */
    public static void run(@Nullable UUID callerId,
                           List<BitSelector> selectors,
                           boolean json) {
        // Null or empty selectors return before a job is registered, so there is nothing to
        // unregister.
        if (selectors == null || selectors.isEmpty()) return;
        AtomicBoolean cancelled = new AtomicBoolean();
        // Registering before the scheduler checks lets a cancel arrive before the task starts;
        // each branch below must unregister exactly once.
        Runnable unregister = ActiveTestJobs.register(callerId,
                new ActiveTestJobs.Job("all", () -> cancelled.set(true)));
        Runnable task = () -> {
            try {
                if (cancelled.get()) return;
                // Insertion order keeps results in the order the selectors produced them, and
                // putIfAbsent keeps the first result per component id, so a component matched by
                // two selectors is reported once.
                Map<String, BitResult> results = new LinkedHashMap<>();
                for (BitSelector selector : selectors) {
                    // Cancellation is checked between selectors, not inside one, and a cancelled
                    // run emits no partial report.
                    if (cancelled.get()) return;
                    // Runnable::run is passed as the executor, so any work the runner hands to it
                    // runs on this task's own thread.
                    for (BitResult result : RtpBit.RUNNER.run(selector, Runnable::run)) {
                        results.putIfAbsent(result.component().id(), result);
                    }
                }
                if (!cancelled.get()) {
                    ProbeBitReport.emit(callerId, json, new ArrayList<>(results.values()));
                }
            } catch (Throwable runFailure) {
                RTPRuntime.log(Level.WARNING, "[RTP test/all] selector run failed",
                        runFailure);
            } finally {
                unregister.run();
            }
        };
        // Without a server the task runs inline; with one it is only dispatched asynchronously.
        if (RTPRuntime.scheduler() == null) {
            if (RTPRuntime.serverAccessor() == null) {
                task.run();
            } else {
                // The task will never run here, so the job registered above is removed directly.
                unregister.run();
                RTPRuntime.log(Level.WARNING,
                        "[RTP test/all] scheduler unavailable; SAFE group was not run");
            }
            return;
        }
        try {
            RTPRuntime.scheduler().runTaskAsynchronously(task);
        } catch (Throwable dispatchFailure) {
            RTPRuntime.log(Level.WARNING,
                    "[RTP test/all] async dispatch failed", dispatchFailure);
            // A failed dispatch falls back the same way: inline only when there is no server,
            // otherwise the job is dropped without running.
            if (RTPRuntime.serverAccessor() == null) {
                task.run();
            } else {
                unregister.run();
            }
        }
    }
}
