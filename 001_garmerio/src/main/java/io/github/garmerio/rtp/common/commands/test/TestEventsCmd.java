/*
 * /rtp test events: probes the server accessor's event hooks. A no-op player lifecycle or world
 * event hook means joins, quits and world events never reach their subscribers (the action
 * triggers among them). On a dispatching hook a probe subscription must register (hasSubscribers
 * turns true) and closing it must leave the hook as it was; no event is fired, so no subscriber is
 * disturbed.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.server.api.DispatchingPlayerLifecycleHook;
import io.github.garmerio.server.api.DispatchingWorldEventHook;
import io.github.garmerio.server.api.NoopPlayerLifecycleHook;
import io.github.garmerio.server.api.NoopWorldEventHook;
import io.github.garmerio.server.api.PlayerLifecycleHook;
import io.github.garmerio.server.api.WorldEventHook;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Runs through COMPONENT: the probe reads both hooks from the runtime's accessor and, for each
 * dispatching hook, runs the subscribe-and-close check once per sampled event kind.
 */
public class TestEventsCmd extends ProbeCmd {
    private static final String OWNER = "test.events";

    /**
     * Only the no-op check is WARNING; an unavailable accessor, a failed subscription and a leak
     * are ERROR.
     */
    public static final BitCode PROBE_EVENTS_UNAVAILABLE = RtpBitCodes.PROBE.register(3601,
            "PROBE_EVENTS_UNAVAILABLE", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Start the platform so that it installs its server accessor.");
    public static final BitCode PROBE_EVENTS_NOT_WIRED = RtpBitCodes.PROBE.register(3602,
            "PROBE_EVENTS_NOT_WIRED", System.Logger.Level.WARNING, BitTier.IBIT, OWNER, "",
            "The platform's accessor should return its dispatching hooks, or triggers never fire.");
    public static final BitCode PROBE_EVENTS_SUBSCRIBE_FAILED = RtpBitCodes.PROBE.register(3603,
            "PROBE_EVENTS_SUBSCRIBE_FAILED", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "A subscription must register and return a handle that closes it.");
    public static final BitCode PROBE_EVENTS_SUBSCRIPTION_LEAK = RtpBitCodes.PROBE.register(3604,
            "PROBE_EVENTS_SUBSCRIPTION_LEAK", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Closing a subscription handle must remove the subscription.");

    /**
     * Marked SAFE with 5_000 ms because each subscription uses an empty listener and is closed
     * again within subscription.
     */
    public static final BitComponent COMPONENT = new BitComponent("events", OWNER, BitTier.IBIT,
            BitSideEffect.SAFE, 5_000L, TestEventsCmd::probe);

    public TestEventsCmd(@Nullable CommandsAPICommand parent) {
        super(parent, COMPONENT);
    }

    @Override
    public String description() {
        return "probes the player lifecycle and world event hooks";
    }

    static BitReport probe() {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("events");
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        // Without an accessor there are no hooks to read, so the probe stops after this one
        // failure.
        if (accessor == null) {
            return report.check(PROBE_EVENTS_UNAVAILABLE, false, "events", "No server accessor is installed.").build();
        }
        PlayerLifecycleHook lifecycle = accessor.getPlayerLifecycleHook();
        // A null hook fails like the shared no-op INSTANCE, which is compared by identity.
        report.check(PROBE_EVENTS_NOT_WIRED, lifecycle != null && lifecycle != NoopPlayerLifecycleHook.INSTANCE,
                "events.lifecycle", "The player lifecycle hook is a no-op.");
        // Only dispatching hooks can be asked about subscribers. A null hook fails instanceof, and
        // any other hook type gets only the wiring check.
        if (lifecycle instanceof DispatchingPlayerLifecycleHook dispatching) {
            // Each listener ignores its argument, so an event arriving during the probe does
            // nothing. Join and quit are probed one after another with the same hasSubscribers
            // supplier.
            subscription(report, "events.lifecycle.join", dispatching::hasSubscribers, () -> dispatching.onPlayerJoin(id -> { }));
            subscription(report, "events.lifecycle.quit", dispatching::hasSubscribers, () -> dispatching.onPlayerQuit(id -> { }));
        }
        WorldEventHook world = accessor.getWorldEventHook();
        report.check(PROBE_EVENTS_NOT_WIRED, world != null && world != NoopWorldEventHook.INSTANCE,
                "events.world", "The world event hook is a no-op.");
        // The world hook follows the same pattern, sampling chunk load and block break.
        if (world instanceof DispatchingWorldEventHook dispatching) {
            subscription(report, "events.world.chunkLoad", dispatching::hasSubscribers, () -> dispatching.onChunkLoad(context -> { }));
            subscription(report, "events.world.blockBreak", dispatching::hasSubscribers, () -> dispatching.onBlockBreak(context -> { }));
        }
        return report.build();
    }

    /** Subscribes, checks the hook has a subscriber, closes, checks it is back as before. */
    private static void subscription(ProbeBitReport.Builder report, String path, BooleanSupplier hasSubscribers,
                                     Callable<AutoCloseable> subscribe) {
        // The state before subscribing is recorded because the leak check compares against it; a
        // hook that already had subscribers need not read false afterwards.
        boolean before = hasSubscribers.getAsBoolean();
        AutoCloseable handle;
        try {
            // Callable lets the subscribe lambda throw checked exceptions; they are caught and
            // reported instead of ending the probe.
            handle = subscribe.call();
        } catch (Exception e) {
            report.check(PROBE_EVENTS_SUBSCRIBE_FAILED, false, path, "Subscribing threw " + e + ".");
            return;
        }
        // Without a handle nothing can be closed, so the remaining checks are skipped.
        if (handle == null) {
            report.check(PROBE_EVENTS_SUBSCRIBE_FAILED, false, path, "Subscribing returned no handle.");
            return;
        }
        // Must read true right after subscribing. If it was already true before, this check passes
        // regardless.
        report.check(PROBE_EVENTS_SUBSCRIBE_FAILED, hasSubscribers.getAsBoolean(), path,
                "The hook reports no subscriber after a subscription.");
        // Closing is attempted even when the previous check failed, so the probe's own
        // subscription is not left behind.
        try {
            handle.close();
        } catch (Exception e) {
            report.check(PROBE_EVENTS_SUBSCRIBE_FAILED, false, path, "Closing the subscription threw " + e + ".");
            // Returns because after a failed close the hook's state is unknown, and a leak check
            // would mean nothing.
            return;
        }
        // For example, false before and true after the close means the handle did not remove the
        // subscription.
        report.check(PROBE_EVENTS_SUBSCRIPTION_LEAK, hasSubscribers.getAsBoolean() == before, path,
                "The hook still reports a subscriber after the probe's subscription was closed.");
    }
}
