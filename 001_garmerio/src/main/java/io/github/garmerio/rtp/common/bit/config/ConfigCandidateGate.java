/*
 * Decides whether a proposed set of key overrides may replace the running config. The
 * path-and-overlay entry reads the on-disk tree, lays the overlay over it, binds live world and
 * effect inputs, and passes the result to the snapshot entry. The snapshot entry runs every
 * registered config check through ConfigPbit.run and logs each finding at its mapped level. It
 * keeps only ERROR-severity findings as the rejecting set. Callers inspect the Result, may throw
 * RejectedException to carry it upward, and can turn it into an operator message with format. No
 * state is kept between calls.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.Serial;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Gate for candidate config overlays: runs config PBIT over the candidate and returns
 * its hard errors to the caller, so a failing change can be refused while the running
 * config is kept.
 */
public final class ConfigCandidateGate {

    private ConfigCandidateGate() {
    }

    /**
     * Renders an operator-facing rejection notice from a caller-supplied template.
     * {@code [count]} is the number of errors; {@code [code]}, {@code [source]} and
     * {@code [path]} are filled from the first error.
     */
    public static String format(final String template, final Result result) {
        if (template == null) {
            return "";
        }
        // A null result is tolerated so a notice can still be rendered without a gate run; [count]
        // then becomes 0, and [code] and [source] become empty.
        final var first = result == null ? null : result.firstError();
        return template
                .replace("[count]", String.valueOf(result == null ? 0 : result.errors().size()))
                .replace("[code]", first == null ? "" : first.code())
                .replace("[source]", first == null ? "" : first.source())
                .replace("[path]", first == null || first.path().isEmpty() ? "-" : first.path());
    }

    /** Gate outcome: the full candidate report plus its hard errors. */
    public record Result(BitReport report, List<BitFinding> errors) {

        public Result {
            report = Objects.requireNonNull(report, "report");
            // The errors are copied into an unmodifiable list, so later changes to the caller's
            // list cannot change rejected() or firstError(). List.copyOf also throws on a null
            // list or a null element.
            errors = List.copyOf(errors);
        }

        /** Whether the candidate must be rejected (any error-severity finding). */
        public boolean rejected() {
            return !errors.isEmpty();
        }

        /** First error-severity finding, if any. */
        public BitFinding firstError() {
            return errors.isEmpty() ? null : errors.get(0);
        }
    }

    /** Thrown when a candidate is rejected; carries the full {@link Result}. */
    public static final class RejectedException extends IllegalArgumentException {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Marked transient so serialising the exception never tries to serialise the report; a
         * deserialised copy returns null from result().
         */
        private final transient Result result;

        public RejectedException(final Result result, final String message) {
            super(message);
            this.result = Objects.requireNonNull(result, "result");
        }

        public Result result() {
            return result;
        }
    }

    /** Validates the on-disk tree with the candidate overlay applied over it. */
    public static Result evaluate(final Path root, final Map<String, String> overlay) {
        return evaluate(ConfigSnapshot.read(root).withOverlay(overlay), ConfigEnvironment.live());
    }

    /**
     * Runs full PBIT {@code config} against the candidate snapshot, logs each finding,
     * and returns the verdict. Warnings stay warnings; only error findings reject.
     */
    public static Result evaluate(final ConfigSnapshot candidate, final ConfigEnvironment environment) {
        final var report = ConfigPbit.run(candidate, environment);
        final var errors = report.findings().stream()
                .filter(finding -> finding.severity() == System.Logger.Level.ERROR)
                .toList();
        // Every finding is logged, warnings included, before the verdict. Operators therefore see
        // warnings even when the candidate is accepted.
        for (final var finding : report.findings()) {
            RTPRuntime.log(BitSeverityPolicy.toJul(finding.severity()),
                    "[RTP bit] config candidate " + finding.code() + " " + finding.source()
                            + (finding.path().isEmpty() ? "" : " at " + finding.path())
                            + ": " + finding.message()
                            + (finding.suggestion().isEmpty() ? "" : " (did you mean " + finding.suggestion() + "?)"));
        }
        if (!errors.isEmpty()) {
            RTPRuntime.log(Level.WARNING,
                    "[RTP bit] config candidate rejected: " + errors.size() + " error(s); the running config is kept");
        }
        return new Result(report, errors);
    }
}
