/*
 * Defines the teleport probe: its registered BIT failure codes, a static IBIT component, and a
 * command that runs a cancellable variant of it. onCommand takes a per-caller TestSemaphore slot,
 * unless a parent run of the same test already holds it, and registers a cancel hook with
 * ActiveTestJobs. It then runs the probe in an async scheduler task through RtpBit.RUNNER.
 * runProbe resolves the region's world and runs the mocks one after another through runMock, which
 * opens a mock session, awaits the teleport future and checks setLocation, processingPlayers and
 * MemoryTracker. Every failure passes through fail, and the report always ends with a MOCKED
 * summary.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTable;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.parameters.BooleanParameter;
import io.github.garmerio.commandsapi.common.parameters.IntegerParameter;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.bit.CoreFallbackCbitCounters;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.commands.parameters.RegionParameter;
import io.github.garmerio.rtp.common.mock.MockPlayerSession;
import io.github.garmerio.rtp.common.mock.RuntimeMockRTPPlayer;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tools.MemoryTracker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * {@code teleport [--region <name>] [--count 1..16] [--json]} — a {@link BitTier#IBIT}
 * component that teleports synthetic {@code rtp-bit-*} mock players through
 * {@link RTPAPI#teleport(UUID, RtpTarget)}.
 *
 * <p>Each mock is opened through a {@link MockPlayerSession}; no real account is
 * moved. Per mock the probe checks that the request succeeded
 * ({@link #TEST_TELEPORT_REJECTED}), that the player received {@code setLocation}
 * ({@link #TEST_TELEPORT_SET_LOCATION_NOT_REACHED}), that its uuid left
 * {@code processingPlayers} ({@link #TEST_TELEPORT_PROCESSING_LEAK}) and that no
 * {@code TeleportData} is still tracked for it ({@link #TEST_TELEPORT_TRACKER_LEAK}).
 * A future that misses its deadline, or an exhausted run budget, is
 * {@link #TEST_TELEPORT_TIMEOUT}; a missing core or region is
 * {@link #TEST_TELEPORT_UNAVAILABLE}. A timed-out mock is abandoned: taken
 * offline and its request cancelled. The run stops when cancelled through the
 * active test jobs.
 */
@SuppressWarnings("unused")
public class TestTeleportCmd extends BaseRTPCmdImpl {

    /** Owner of the failure codes and the component. */
    private static final String OWNER = "test.teleport";

    // -------------------------------------------------------------
    // Failure codes — TEST module.
    // -------------------------------------------------------------

    /** INFO — synthetic players exercised the ordinary pipeline. */
    public static final BitCode TEST_TELEPORT_MOCKED =
            RtpBitCodes.TEST.register(3201, "TEST_TELEPORT_MOCKED",
                    System.Logger.Level.INFO, BitTier.IBIT, OWNER,
                    "",
                    "Results come from synthetic rtp-bit-* players, not real accounts.");

    /** ERROR — the probe could not run (no core / no region / no world). */
    public static final BitCode TEST_TELEPORT_UNAVAILABLE =
            RtpBitCodes.TEST.register(3202, "TEST_TELEPORT_UNAVAILABLE",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Load the core and name a region whose world is loaded.");

    /** ERROR — the API refused or failed the request. */
    public static final BitCode TEST_TELEPORT_REJECTED =
            RtpBitCodes.TEST.register(3203, "TEST_TELEPORT_REJECTED",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Resolve the rejection reason (reload, cooldown, economy, permission) and rerun.");

    /** ERROR — the teleport stage never reached the player. */
    public static final BitCode TEST_TELEPORT_SET_LOCATION_NOT_REACHED =
            RtpBitCodes.TEST.register(3204, "TEST_TELEPORT_SET_LOCATION_NOT_REACHED",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Check that the pipeline's teleport stage reaches the player.");

    /** ERROR — the uuid is still in processingPlayers after the future completed. */
    public static final BitCode TEST_TELEPORT_PROCESSING_LEAK =
            RtpBitCodes.TEST.register(3205, "TEST_TELEPORT_PROCESSING_LEAK",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Clear processingPlayers on every pipeline exit path.");

    /** ERROR — a {@code TeleportData} record is still tracked for the mock. */
    public static final BitCode TEST_TELEPORT_TRACKER_LEAK =
            RtpBitCodes.TEST.register(3206, "TEST_TELEPORT_TRACKER_LEAK",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Untrack TeleportData on every pipeline exit path (REQ-RTP-S-002).");

    /** ERROR — an await deadline or the run budget passed. */
    public static final BitCode TEST_TELEPORT_TIMEOUT =
            RtpBitCodes.TEST.register(3207, "TEST_TELEPORT_TIMEOUT",
                    System.Logger.Level.ERROR, BitTier.IBIT, OWNER,
                            "",
                    "Investigate the stalled pipeline stage; the API future did not complete.");

    // -------------------------------------------------------------
    // The component
    // -------------------------------------------------------------

    /**
     * The registered BIT component. {@link #onCommand} runs it through
     * {@link RtpBit#RUNNER} with a cancellable check of its own.
     */
    public static final BitComponent COMPONENT = registerComponent();

    // -------------------------------------------------------------
    // Defaults / limits
    // -------------------------------------------------------------

    /** Region used when {@code --region} is absent. */
    static final String DEFAULT_REGION = "default";
    /** Inclusive lower bound for {@code --count}. */
    static final int MIN_COUNT = 1;
    /** Inclusive upper bound for {@code --count}. */
    static final int MAX_COUNT = 16;
    /** Log prefix for this probe. */
    private static final String LOG_PREFIX = "[RTP " + OWNER + "] ";

    /** Per-mock await ceiling. */
    static final long AWAIT_MILLIS = 60_000L;

    /**
     * Run-wide budget; no further mock starts once it is spent. The last
     * started mock may still finish after this instant.
     */
    private static final long COMPONENT_BUDGET_MILLIS = 110_000L;

    // =============================================================
    // Construction
    // =============================================================

    public TestTeleportCmd(@Nullable CommandsAPICommand parent) {
        super(parent);
        // Null or blank region names fail validation; at dispatch a missing value still falls back
        // to DEFAULT_REGION through region().
        addParameter("region", new RegionParameter("rtp.test",
                "region to teleport the mocks in",
                (id, v) -> v != null && !v.isBlank()));
        // Validation reuses parseCount, so only whole numbers from MIN_COUNT to MAX_COUNT pass; a
        // missing value makes count() return 1.
        addParameter("count", new IntegerParameter("rtp.test",
                "number of mock players (1-" + MAX_COUNT + ")",
                (id, v) -> parseCount(v) > 0, MIN_COUNT, 4, MAX_COUNT));
        addParameter("json", new BooleanParameter("rtp.test",
                "emit the BIT report as JSON",
                (id, v) -> true));
    }

    @Override
    public String name() {
        return "teleport";
    }

    @Override
    public String permission() {
        // Moves (mock) players through the pipeline, so it needs the mutating permission.
        return "rtp.test.mutating";
    }

    @Override
    public String description() {
        return "teleports synthetic BIT mock players through the real pipeline and checks for leaks";
    }

    // =============================================================
    // Dispatch — bounded async, cancellable
    // =============================================================

    @Override
    public boolean onCommand(UUID callerId,
                             Map<String, List<String>> parameterValues,
                             CommandsAPICommand nextCommand) {
        // When a further subcommand follows, this command does nothing and leaves the call to it.
        if (nextCommand != null) return true;

        // One test at a time per caller through the shared TestSemaphore. If the
        // semaphore is already held for this test (by a parent run), it is
        // neither acquired nor released here.
        UUID holder = callerId != null ? callerId : RTPAPI.serverId;
        // A null caller shares the server id's slot, so holder is never null and report() can
        // safely call equals on it.
        TestSemaphore.Holder current = TestSemaphore.holderOf(holder);
        // Only the sub-name is compared, so a slot held by a different test still blocks at
        // tryAcquire below.
        boolean nested = current != null && name().equals(current.subName);
        if (!nested && !TestSemaphore.tryAcquire(holder, name())) {
            report(holder, "&c" + LOG_PREFIX + "another test is already in flight for this caller",
                    Level.WARNING);
            return false;
        }
        if (RTPRuntime.scheduler() == null) {
            // The slot must be freed here because the async task whose finally would release it is
            // never scheduled.
            if (!nested) TestSemaphore.release(holder, name());
            report(holder, "&c" + LOG_PREFIX + "RTP.scheduler is null; core not yet loaded",
                    Level.WARNING);
            return false;
        }
        // Snapshot the parameters on the dispatch thread; region() and count()
        // fall back to the defaults for missing or invalid values.
        String regionName = region(parameterValues);
        // Out-of-range or unparseable counts become 1, not the parameter's default.
        int count = count(parameterValues);
        boolean json = ProbeBitReport.isJson(parameterValues);

        // Registered as an active test job so it can be cancelled; the
        // `cancelled` flag is polled before each mock. Unregistered on every exit.
        AtomicBoolean cancelled = new AtomicBoolean();
        // The job's cancel action only sets the flag, so a mock already in flight finishes or
        // times out before the loop sees it.
        Runnable unregister = ActiveTestJobs.register(holder,
                new ActiveTestJobs.Job(name(), () -> cancelled.set(true)));
        // The work runs off the dispatching thread because each mock can block for up to
        // AWAIT_MILLIS on its future.
        RTPRuntime.scheduler().runTaskAsynchronously(() -> {
            try {
                // withCheck replaces the component's default single-mock check with one built from
                // the parsed region, count and cancel flag; Runnable::run executes it on this
                // async thread.
                BitResult result = RtpBit.RUNNER.run(
                        COMPONENT.withCheck(() -> runProbe(regionName, count,
                                RTPAPI::teleport, AWAIT_MILLIS, cancelled::get)),
                        Runnable::run);
                // json was read before scheduling, so the output format is fixed at dispatch time.
                if (json) {
                    ProbeBitReport.emitJson(holder, result);
                } else {
                    BitTableOutput.emit(holder, BitTable.rows(COMPONENT, result));
                }
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here; for Errors the finally block still
                // unregisters the job and releases the slot.
                RTPRuntime.log(Level.WARNING, LOG_PREFIX + "probe failed: " + e, e);
            } finally {
                // Unregister on every exit. The semaphore is released separately,
                // and only if this dispatch acquired it.
                try {
                    unregister.run();
                } catch (Throwable t) {
                    // A failed unregister is counted, but the inner finally still releases the
                    // semaphore.
                    CoreFallbackCbitCounters.recordTestProbeCleanupDegraded("teleport.unregisterJob", t);
                } finally {
                    if (!nested) TestSemaphore.release(holder, name());
                }
            }
        });
        // Returns true as soon as the task is scheduled; the report reaches the caller later from
        // that task.
        return true;
    }

    // =============================================================
    // The component + the probe
    // =============================================================

    private static BitComponent registerComponent() {
        // The default check runs one mock in DEFAULT_REGION with a supplier that never reports
        // cancellation; onCommand replaces it through withCheck.
        return new BitComponent(
                "teleport",
                OWNER,
                BitTier.IBIT,
                BitSideEffect.HEAVY,
                120_000L,
                // One mock in the default region, not cancellable.
                () -> runProbe(DEFAULT_REGION, 1, RTPAPI::teleport, AWAIT_MILLIS,
                        () -> false));
    }

    static String region(@Nullable Map<String, List<String>> parameterValues) {
        List<String> v = parameterValues == null ? null : parameterValues.get("region");
        // A null map, a missing key, an empty list, or a null or blank first value all give
        // DEFAULT_REGION; values after the first are ignored.
        if (v == null || v.isEmpty() || v.get(0) == null || v.get(0).isBlank()) {
            return DEFAULT_REGION;
        }
        return v.get(0);
    }

    static int count(@Nullable Map<String, List<String>> parameterValues) {
        List<String> v = parameterValues == null ? null : parameterValues.get("count");
        // Example: a missing count gives 1, "20" or "abc" make parseCount return -1 and so also
        // give 1, and " 8 " is trimmed to 8.
        if (v == null || v.isEmpty()) return 1;
        int parsed = parseCount(v.get(0));
        return parsed > 0 ? parsed : 1;
    }

    /**
     * Returns -1 as an invalid marker for null, non-numeric or out-of-range input; both count()
     * and the parameter validator test for a value above zero.
     */
    private static int parseCount(@Nullable String raw) {
        if (raw == null) return -1;
        try {
            int n = Integer.parseInt(raw.trim());
            // Both bounds are inclusive: 0 and 17 return -1, while 1 and 16 are accepted.
            return (n >= MIN_COUNT && n <= MAX_COUNT) ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Teleports {@code count} synthetic players into {@code regionName} through
     * {@code teleport} and records the checks in a BIT report. Not cancellable.
     */
    static BitReport runProbe(String regionName, int count,
                              TeleportFn teleport, long awaitMillis) {
        // Delegates with a supplier that always returns false, so no cancellation is ever
        // observed.
        return runProbe(regionName, count, teleport, awaitMillis, () -> false);
    }

    /**
     * Cancellable overload: {@code cancelled} is checked before each mock. The
     * count is clamped to {@code 1..16}; no further mock starts once the run
     * budget is spent. The final {@link #TEST_TELEPORT_MOCKED} check is always
     * recorded with the number of mocks that ran.
     */
    static BitReport runProbe(String regionName, int count,
                              TeleportFn teleport, long awaitMillis,
                              BooleanSupplier cancelled) {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("teleport");

        // Clamps rather than rejects: a count of 0 runs one mock and a count of 40 runs 16.
        int n = Math.max(MIN_COUNT, Math.min(MAX_COUNT, count));
        int ran = 0;
        // If the world does not resolve, the loop is skipped, ran stays 0, and the report holds
        // the UNAVAILABLE failure plus the summary.
        RTPWorld<?> world = resolveWorld(report, regionName);
        if (world != null) {
            // The budget clock starts only after the world resolves, and it uses System.nanoTime,
            // so wall-clock changes do not shift it.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(COMPONENT_BUDGET_MILLIS);
            for (int i = 0; i < n; i++) {
                // Cancellation is polled only between mocks; breaking here records no failure,
                // only a lower ran in the summary.
                if (cancelled.getAsBoolean()) break;
                // The remaining time is truncated to whole milliseconds, so under 1 ms left counts
                // as exhausted.
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0L) {
                    fail(report, TEST_TELEPORT_TIMEOUT, "teleport.mock",
                            "Component budget exhausted after " + ran + " of " + n
                                    + " mocks.");
                    break;
                }
                // Each mock waits at most the smaller of awaitMillis and the remaining budget:
                // with 30000 ms of budget left and awaitMillis 60000, it waits up to 30000 ms.
                runMock(report, world, regionName, teleport, Math.min(awaitMillis, remaining));
                // ran counts every mock that started, including ones that failed or timed out.
                ran++;
            }
        }

        // Always recorded: how many synthetic players were run.
        report.check(TEST_TELEPORT_MOCKED, false, "teleport.mock",
                "Simulated with " + ran + " of " + n + " synthetic rtp-bit-* player(s)"
                        + " in region '" + regionName + "'; no real account was moved.");
        // Every path through the method reaches this build, including an unresolved world, a
        // cancelled run and an exhausted budget.
        return report.build();
    }

    /** Resolves the named region's world, or records why it is unavailable. */
    @Nullable
    private static RTPWorld<?> resolveWorld(ProbeBitReport.Builder report, String regionName) {
        // Both the server accessor and a current TeleportSessions are required; runMock later
        // reads processingPlayers from TeleportSessions.current() without a null check.
        if (RTPRuntime.serverAccessor() == null || TeleportSessions.current() == null) {
            fail(report, TEST_TELEPORT_UNAVAILABLE, "teleport.mock", "Core is not loaded.");
            return null;
        }
        SelectionAPI selection = ActiveSelection.get();
        // A missing active selection is reported the same way as an unknown region name.
        Region region = selection == null ? null : selection.getRegion(regionName);
        if (region == null) {
            fail(report, TEST_TELEPORT_UNAVAILABLE, "teleport.mock",
                    "Unknown region '" + regionName + "'.");
            return null;
        }
        RTPWorld<?> world = region.getWorld();
        // A null world is recorded here but still returned, and runProbe then skips the mock loop.
        if (world == null) {
            fail(report, TEST_TELEPORT_UNAVAILABLE, "teleport.mock",
                    "Region '" + regionName + "' has no loaded world.");
        }
        return world;
    }

    /** One synthetic player: teleport, await, then verify setLocation and leaks. */
    private static void runMock(ProbeBitReport.Builder report, RTPWorld<?> world,
                                String regionName, TeleportFn teleport, long awaitMillis) {
        // try-with-resources closes the session on every exit from the block, including each early
        // return after a failure.
        try (MockPlayerSession session = MockPlayerSession.open(
                new RTPLocation(world, 0, 64, 0))) {
            RuntimeMockRTPPlayer mock = session.player();
            UUID id = mock.uuid();
            String who = mock.name() + " (" + id + ")";

            RTPResult result;
            try {
                // get with a timeout only bounds the wait and does not cancel the future; on a
                // timeout, abandon issues the cancel.
                result = teleport.apply(id, RtpTarget.region(regionName)).get(awaitMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                fail(report, TEST_TELEPORT_TIMEOUT, "teleport.result",
                        who + ": API future did not complete within " + awaitMillis + " ms.");
                // abandon runs while the session is still open, so the mock is offline and its
                // request is cancelled before the session closes.
                abandon(mock);
                // Also record whether the stalled request had reached setLocation.
                checkSetLocation(report, mock, who);
                // After a timeout the processingPlayers and tracker leak checks are skipped; only
                // the setLocation state is recorded.
                return;
            } catch (InterruptedException e) {
                // Restores the interrupt status that catching InterruptedException cleared, so
                // later code on this thread can still see it.
                Thread.currentThread().interrupt();
                fail(report, TEST_TELEPORT_TIMEOUT, "teleport.result", who + ": interrupted while awaiting.");
                abandon(mock);
                // Unlike the timeout path, no setLocation check is recorded here.
                return;
            } catch (java.util.concurrent.ExecutionException e) {
                // Unwraps the ExecutionException so the detail shows the pipeline's own failure,
                // and falls back to the wrapper when it has no cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                fail(report, TEST_TELEPORT_REJECTED, "teleport.result", who + ": future failed: " + cause);
                // A failed future counts as a rejection, not a timeout, and the mock is not
                // abandoned because the future has already completed.
                return;
            } catch (RuntimeException e) {
                // Catches exceptions thrown synchronously by teleport.apply before any future
                // exists, and a CancellationException from get.
                fail(report, TEST_TELEPORT_REJECTED, "teleport.result", who + ": request threw: " + e);
                return;
            }

            // A null result and an unsuccessful result both count as rejections, and the result's
            // string form becomes the detail.
            if (result == null || !result.isSuccess()) {
                fail(report, TEST_TELEPORT_REJECTED, "teleport.result", who + ": " + result);
                return;
            }

            // Success: the mock must have received the destination.
            checkSetLocation(report, mock, who);

            // The uuid guard must be gone once the future completed.
            if (TeleportSessions.current().processingPlayers.contains(id)) {
                // processingPlayers is read after the future completed, so a uuid still present
                // means some exit path did not remove it.
                fail(report, TEST_TELEPORT_PROCESSING_LEAK, "teleport.processingPlayers",
                        who + " still in processingPlayers after the API future completed.");
            }

            // No TeleportData may still be tracked for the mock.
            int tracked = MemoryTracker.trackedCountByLabel("TeleportData-" + id);
            // The label is built from the mock's uuid, so only this mock's TeleportData entries
            // are counted.
            if (tracked != 0) {
                // The detail is pluralised from the count: 1 gives "entry" and 3 gives "entries".
                fail(report, TEST_TELEPORT_TRACKER_LEAK, "teleport.memoryTracker",
                        who + ": " + tracked + " TeleportData entr" + (tracked == 1 ? "y" : "ies")
                                + " still tracked.");
            }

        } catch (RuntimeException e) {
            // Failures opening or closing the session, or any other unchecked exception in the
            // block, are reported as UNAVAILABLE rather than as teleport failures.
            fail(report, TEST_TELEPORT_UNAVAILABLE, "teleport.mock", "Mock session failed: " + e);
        }
    }

    /** Records whether the pipeline reached the synthetic player. */
    private static void checkSetLocation(ProbeBitReport.Builder report,
                                         RuntimeMockRTPPlayer mock, String who) {
        // Only the call count is checked, not the destination, so any setLocation call counts as
        // reached.
        if (mock.setLocationCount() == 0) {
            fail(report, TEST_TELEPORT_SET_LOCATION_NOT_REACHED, "teleport.setLocation",
                    who + ": setLocation was never called.");
        }
    }

    /** Takes the mock offline and cancels its pending request. */
    private static void abandon(RuntimeMockRTPPlayer mock) {
        // The mock goes offline before the cancel is attempted.
        mock.setOnline(false);
        try {
            RTPAPI.cancel(mock.uuid());
        } catch (RuntimeException e) {
            // Best-effort cancel, but the failure is counted and logged.
            CoreFallbackCbitCounters.recordTestProbeCleanupDegraded("teleport.abandonCancel", e);
            RTPRuntime.log(Level.WARNING, LOG_PREFIX + "cancel failed for " + mock.uuid(), e);
        }
    }

    /**
     * Each failure is both added to the report as a failed check under the given path and logged
     * as a warning with the code's key.
     */
    private static void fail(ProbeBitReport.Builder report, BitCode code, String path, String detail) {
        report.check(code, false, path, detail);
        RTPRuntime.log(Level.WARNING, LOG_PREFIX + code.key() + " " + path + ": " + detail);
    }

    private static void report(UUID callerId, String msg, Level level) {
        // callerId must be non-null here; onCommand always passes holder, which uses serverId in
        // place of a null caller.
        if (!callerId.equals(RTPAPI.serverId) && RTPRuntime.serverAccessor() != null) {
            RTPRuntime.serverAccessor().sendMessage(callerId, msg);
        }
        // The message is logged after it is sent to the player, at the level the caller chose.
        RTPRuntime.log(level, msg);
    }

    /** Teleport entrypoint; {@link RTPAPI#teleport} by default, replaceable in tests. */
    @FunctionalInterface
    interface TeleportFn {
        /**
         * Returns the future that runMock awaits; both onCommand and the default component pass
         * RTPAPI::teleport.
         */
        CompletableFuture<RTPResult> apply(UUID playerId, RtpTarget target);
    }
}
