/*
 * Collects a named probe's failed checks and notes into a BitReport through the Builder. It prints
 * BIT results either as the shared coloured table through BitTableOutput or as JSON lines. The
 * emit overloads pick the format from a json parameter. In the list form with JSON requested, all
 * results are first aggregated under one synthetic component. JSON lines go to the RTP log and,
 * for a real player, to chat.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitOutput;
import io.github.garmerio.bit.BitOutputs;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTable;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

/** Converts probe assertions into BIT findings and prints them via the shared BIT table. */
public final class ProbeBitReport {
    private ProbeBitReport() {
    }

    public static Builder forProbe(String probe) {
        return new Builder(probe);
    }

    public static BitReport last(String probe) {
        // Returns null when the runner holds no result for this probe.
        BitResult result = RtpBit.RUNNER.last(probe);
        return result == null ? null : result.report();
    }

    /**
     * Streams the result as a JSON report through RTP logging and, for players, through chat.
     */
    public static void emitJson(UUID callerId, BitResult result) {
        Objects.requireNonNull(result, "result");
        BitReport report = result.report();
        BitOutput output = BitOutputs.json("[RTP bit/test.");
        output.write(result, line -> {
            // FAILED and DEGRADED reports log every line at WARNING, and healthy ones at INFO.
            Level level = switch (report.health()) {
                case FAILED, DEGRADED -> Level.WARNING;
                case HEALTHY -> Level.INFO;
            };
            RTPRuntime.log(level, line);
            // Uses the same chat rule as the table path: no chat for a null caller, for the server
            // id, or when the server accessor is missing.
            if (callerId != null && !callerId.equals(RTPAPI.serverId) && RTPRuntime.serverAccessor() != null) {
                RTPRuntime.serverAccessor().sendMessage(callerId, line);
            }
        });
    }

    public static boolean isJson(Map<String, List<String>> parameterValues) {
        if (parameterValues == null) {
            return false;
        }
        List<String> values = parameterValues.get("json");
        // Boolean.parseBoolean is true only for the word true in any case, so json=yes or json=1
        // keep table output, and one true value among several is enough.
        return values != null && values.stream().anyMatch(Boolean::parseBoolean);
    }

    public static void emit(UUID callerId, Map<String, List<String>> parameterValues, BitComponent component, BitResult result) {
        emit(callerId, isJson(parameterValues), component, result);
    }

    public static void emit(UUID callerId, Map<String, List<String>> parameterValues, List<BitResult> results) {
        emit(callerId, isJson(parameterValues), results);
    }

    public static void emit(UUID callerId, boolean json, BitComponent component, BitResult result) {
        Objects.requireNonNull(component, "component");
        Objects.requireNonNull(result, "result");
        if (json) {
            emitJson(callerId, result);
        } else {
            // Table of just this component's rows.
            BitTableOutput.emit(callerId, BitTable.rows(component, result));
        }
    }

    public static void emit(UUID callerId, boolean json, List<BitResult> results) {
        Objects.requireNonNull(results, "results");
        if (!json) {
            // Table of just these components.
            BitTableOutput.emit(callerId, BitTableOutput.rows(results));
            return;
        }

        // JSON output is written for a single result, so the list is aggregated into one report
        // and wrapped in a component whose supplier returns that report.
        BitReport report = RtpBit.RUNNER.aggregate(results);
        BitComponent component = new BitComponent(
                "all",
                "test.all",
                BitTier.IBIT,
                BitSideEffect.SAFE,
                1L,
                () -> report
        );
        // Durations are added up and the completion time is the latest one. For example, results
        // of 30 ms and 45 ms ending at 1000 and 1200 give 75 ms and 1200, while an empty list
        // falls back to the current time.
        long durationMillis = results.stream().mapToLong(BitResult::durationMillis).sum();
        long completedAt = results.stream().mapToLong(BitResult::completedAtMillis).max().orElse(System.currentTimeMillis());
        emitJson(callerId, new BitResult(component, report, durationMillis, completedAt));
    }

    public static final class Builder {
        private final String probe;
        private final List<BitFinding> findings = new ArrayList<>();

        private Builder(String probe) {
            this.probe = Objects.requireNonNull(probe, "probe");
        }

        public Builder check(BitCode code, boolean ok, String path, String detail) {
            // Passing checks leave no trace. Only a failed check becomes a finding, with a fixed
            // expected text and the code's own remediation.
            if (!ok) {
                findings.add(BitFinding.of(code, "rtp test " + probe, path, detail, "probe check passes", code.remediation()));
            }
            return this;
        }

        public Builder note(BitCode code, String path, String detail) {
            // Notes are recorded every time, unlike check, and the code must not be null because
            // its remediation is read.
            findings.add(BitFinding.of(Objects.requireNonNull(code, "code"), "rtp test " + probe, path, detail, "informational condition", code.remediation()));
            return this;
        }

        public BitReport build() {
            return BitReport.of(findings);
        }
    }
}
