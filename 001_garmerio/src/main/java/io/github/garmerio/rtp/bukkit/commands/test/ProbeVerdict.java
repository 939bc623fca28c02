/*
 * Turns a probe's pending report into a recorded BitResult. runAsync creates an empty report
 * future and attaches record to it before scheduling the check, so that the timeout covers the
 * whole run. record bounds the report by a timeout and swaps any timeout, thrown error or null
 * report for a one-finding failure report. It then runs the component through RtpBit.RUNNER with a
 * check that returns that fixed report.
 */
package io.github.garmerio.rtp.bukkit.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodes;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ProbeVerdict {
    private ProbeVerdict() {}

    static CompletableFuture<BitResult> record(BitComponent component,
                                               CompletableFuture<BitReport> report,
                                               long timeoutMillis) {
        // Zero or negative timeouts are clamped, so 0 and -5 both become 1 ms.
        long timeout = Math.max(1L, timeoutMillis);
        return report.orTimeout(timeout, TimeUnit.MILLISECONDS)
                .handle((value, failure) -> {
                    BitReport resolved = value;
                    // A normal completion that carries a null report counts as a failure too;
                    // after unwrapping, only a TimeoutException maps to the timeout code.
                    if (failure != null || value == null) {
                        Throwable cause = unwrap(failure);
                        BitCode code = cause instanceof TimeoutException
                                ? BitCodes.COMPONENT_TIMEOUT
                                : BitCodes.COMPONENT_THROWN;
                        resolved = failureReport(component, code, message(cause, value == null));
                    }
                    // The report is copied to an effectively final local so the check lambda can
                    // capture it.
                    BitReport finalReport = resolved;
                    // Runnable::run is the executor argument, so the runner works inline on
                    // whichever thread completes this stage.
                    return RtpBit.RUNNER.run(component.withCheck(() -> finalReport), Runnable::run);
                });
    }

    static CompletableFuture<BitResult> runAsync(BitComponent component, Callable<BitReport> check) {
        CompletableFuture<BitReport> report = new CompletableFuture<>();
        // The timeout clock starts here, before submission, so it also covers time spent waiting
        // in the scheduler.
        CompletableFuture<BitResult> result = record(component, report, component.timeoutMillis());
        if (RTPRuntime.scheduler() == null) {
            // This failure resolves the result with the thrown-component code and this message.
            report.completeExceptionally(new IllegalStateException("RTP.scheduler is unavailable"));
            return result;
        }
        try {
            RTPRuntime.scheduler().runTaskAsynchronously(() -> {
                // already timed out or failed before the task started
                if (report.isDone()) return;
                try {
                    // If the timeout fired meanwhile, complete has no effect and the late report
                    // is discarded.
                    report.complete(check.call());
                } catch (Throwable taskFailure) {
                    report.completeExceptionally(taskFailure);
                }
            });
        } catch (Throwable failure) {
            // A scheduler that throws while accepting the task fails the report the same way.
            report.completeExceptionally(failure);
        }
        return result;
    }

    static BitReport failureReport(BitComponent component, BitCode code, String detail) {
        return BitReport.of(List.of(BitFinding.of(
                code,
                component.id(),
                "",
                detail,
                "probe completes within its contract",
                code.remediation()
        )));
    }

    /**
     * Peels CompletionException and ExecutionException wrappers while each still has a cause, so a
     * wrapped TimeoutException is still recognised; null passes through unchanged.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Without a throwable, the text depends on whether the report was null; otherwise it is the
     * simple class name, plus the message when that is non-blank, e.g. "IllegalStateException:
     * RTP.scheduler is unavailable".
     */
    private static String message(Throwable failure, boolean nullReport) {
        if (failure == null) return nullReport ? "Probe returned a null report." : "Probe failed.";
        if (failure.getMessage() == null || failure.getMessage().isBlank()) {
            return failure.getClass().getSimpleName();
        }
        return failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }
}
