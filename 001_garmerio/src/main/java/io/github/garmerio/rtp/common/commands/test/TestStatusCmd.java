/*
 * Implements the status subcommand. On each call it re-runs every CBIT component through the
 * injected BitRunner on the calling thread and takes a coverage snapshot. It then renders each
 * component's last cached result, either as a table with a coverage footer or as JSON lines. The
 * runner is fixed at construction and shared by every call, and the json flag is the only
 * parameter. All output goes through emit, which always logs at INFO and also messages the caller
 * when the caller is a player and a server accessor exists.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitCoverageSnapshot;
import io.github.garmerio.bit.BitOutput;
import io.github.garmerio.bit.BitOutputs;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitRunner;
import io.github.garmerio.bit.BitTable;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.parameters.BooleanParameter;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.commands.base.BaseRTPCmdImpl;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * {@code status [--json]} — shows the cached state of the registered BIT components.
 *
 * <p>Runs every registered {@link BitTier#CBIT} component first, synchronously,
 * to refresh its cached health, then prints the runner's latest cached state per
 * component. The text form renders as a {@link BitTable} with a coverage footer;
 * {@code --json} emits one JSON line per component plus a coverage line when
 * coverage is enabled.
 */
public class TestStatusCmd extends BaseRTPCmdImpl {
    /**
     * Source of both the component list and each component's last cached result; never null after
     * construction.
     */
    private final BitRunner runner;

    /** Uses the shared {@link RtpBit#RUNNER}. */
    public TestStatusCmd(@Nullable CommandsAPICommand parent) {
        this(parent, RtpBit.RUNNER);
    }

    /** Constructor with an injectable runner; the parent is optional. */
    public TestStatusCmd(BitRunner runner, CommandsAPICommand... parent) {
        // A null or empty varargs array gives no parent; any elements after the first are ignored.
        this(parent != null && parent.length > 0 ? parent[0] : null, runner);
    }

    public TestStatusCmd(@Nullable CommandsAPICommand parent, BitRunner runner) {
        super(parent);
        this.runner = Objects.requireNonNull(runner, "runner must not be null");
        // The validator accepts every value, so reading the flag is left to ProbeBitReport.isJson
        // at dispatch.
        addParameter("json", new BooleanParameter("rtp.test", "emit BIT status as JSON", (uuid, value) -> true));
    }

    public BitRunner runner() {
        return runner;
    }

    @Override
    public String name() {
        return "status";
    }

    @Override
    public String permission() {
        return "rtp.test";
    }

    @Override
    public String description() {
        return "shows the cached health and last-run state of registered BIT components";
    }

    @Override
    public boolean onCommand(UUID callerId,
                             Map<String, List<String>> parameterValues,
                             CommandsAPICommand nextCommand) {
        // When a further subcommand follows, this command returns without output and leaves the
        // call to it.
        if (nextCommand != null) return true;

        boolean json = ProbeBitReport.isJson(parameterValues);
        BitOutput output = json ? BitOutputs.json("[RTP bit/test.") : BitOutputs.text("[RTP test/status] ");
        List<BitComponent> components = runner.components();
        if (components.isEmpty()) {
            // With nothing registered, one empty-state line is written and neither the CBIT
            // refresh nor the coverage snapshot happens.
            output.writeEmpty("registered", line -> emit(callerId, line));
            return true;
        }

        // CBIT components re-run synchronously on the calling thread to refresh
        // their cached health; other tiers are only read from the cache.
        for (BitComponent component : components) {
            if (component.tier() == BitTier.CBIT) {
                // Runnable::run as the executor runs the component inline, so the last() reads
                // below already see the refreshed result.
                runner.run(component, Runnable::run);
            }
        }
        // Coverage snapshot for the text footer and the JSON `test.coverage` line.
        BitCoverageSnapshot coverage = runner.coverageSnapshot();
        if (!json) {
            // Text mode renders through the table helper, so the output object built above serves
            // only the empty case and the JSON lines.
            BitTableOutput.emit(callerId, BitTableOutput.rows(components, runner::last));
            String footer = BitTable.coverageFooter(coverage);
            // An empty footer is skipped rather than sent as a bare prefix.
            if (!footer.isEmpty()) emit(callerId, "[RTP bit] " + footer);
            return true;
        }
        for (BitComponent component : components) {
            BitResult result = runner.last(component.id());
            // A component that has never run has no cached result and gets a not-run line instead.
            if (result == null) {
                output.writeNotRun(component, line -> emit(callerId, line));
            } else {
                output.write(result, line -> emit(callerId, line));
            }
        }
        // The coverage line is skipped when the runner returns no snapshot or coverage is
        // disabled.
        if (coverage != null && coverage.isEnabled()) {
            emit(callerId, "[RTP bit/test.coverage] " + coverage.toJson());
        }
        return true;
    }

    private static void emit(UUID callerId, String line) {
        RTPRuntime.log(Level.INFO, line);
        // A null caller or the server's own id gets log output only; the log line is written first
        // in every case.
        if (callerId != null && !callerId.equals(RTPAPI.serverId)
                && RTPRuntime.serverAccessor() != null) {
            RTPRuntime.serverAccessor().sendMessage(callerId, line);
        }
    }
}
