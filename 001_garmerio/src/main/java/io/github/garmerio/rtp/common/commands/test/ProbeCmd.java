/*
 * Base of the /rtp test sub-commands that run one probe component (accessor, api-compat,
 * chunk-tickets, events, scheduler). The command is named after the component. It takes the
 * caller's test slot (unless a parent test holds it under this name), runs the component through
 * RtpBit.RUNNER on an async task, or inline when there is no scheduler, and reports the result as
 * the BIT table or, with json=true, as JSON. ranWithin is the probes' check that submitted work
 * actually runs.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.parameters.BooleanParameter;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

public abstract class ProbeCmd extends BaseRTPCmdImpl {
    private final BitComponent component;

    protected ProbeCmd(@Nullable CommandsAPICommand parent, BitComponent component) {
        super(parent);
        this.component = component;
        addParameter("json", new BooleanParameter("rtp.test", "emit the BIT report as JSON", (id, value) -> true));
    }

    @Override
    public String name() {
        return component.id();
    }

    @Override
    public String permission() {
        return "rtp.test";
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        if (nextCommand != null) return true;
        UUID owner = callerId != null ? callerId : RTPAPI.serverId;
        TestSemaphore.Holder holder = TestSemaphore.holderOf(owner);
        boolean nested = holder != null && name().equals(holder.subName);
        if (!nested && !TestSemaphore.tryAcquire(owner, name())) {
            message(owner, "&c[RTP test/" + name() + "] another test is already in flight for this caller");
            return false;
        }
        boolean json = ProbeBitReport.isJson(parameterValues);
        Runnable task = () -> {
            try {
                BitResult result = RtpBit.RUNNER.run(component, Runnable::run);
                ProbeBitReport.emit(owner, json, component, result);
            } catch (RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP test/" + name() + "] probe failed: " + e, e);
            } finally {
                if (!nested) TestSemaphore.release(owner, name());
            }
        };
        RTPScheduler scheduler = RTPRuntime.scheduler();
        if (scheduler == null) {
            task.run();
        } else {
            scheduler.runTaskAsynchronously(task);
        }
        return true;
    }

    /** Whether work handed to {@code submit} runs within {@code millis}. */
    protected static boolean ranWithin(Consumer<Runnable> submit, long millis) {
        CountDownLatch ran = new CountDownLatch(1);
        try {
            submit.accept(ran::countDown);
            return ran.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
