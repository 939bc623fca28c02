/*
 * Turns a BitReport into output lines through a caller-supplied consumer and then into an exit
 * code of 0 or 1. One entry point takes the report from a registry's PBIT run, and the other runs
 * a selected sweep on the given executor and aggregates it. Both check their arguments for null,
 * build the report, render it and only then decide the exit code, so output is produced even for
 * failing runs.
 */
package io.github.garmerio.bit;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Pure CLI renderer/executor for either a {@link BitRegistry} PBIT report or a
 * {@link BitRunner} sweep. Callers choose JSON versus human output through {@code json}.
 */
public final class BitCli {

    /**
     * Static entry points only.
     */
    private BitCli() {}

    /**
     * Render a PBIT report and return an exit code. JSON output is exactly {@link BitReport#toJson()}.
     */
    public static int run(BitRegistry registry, boolean json, Consumer<String> output) {
        Objects.requireNonNull(registry, "registry must not be null");
        Objects.requireNonNull(output, "output must not be null");
        BitReport report = registry.runPbit();
        render(report, json, output);
        // Only FAILED health gives 1 here; findings of any severity do not change the code.
        return report.health() == BitHealth.FAILED ? 1 : 0;
    }

    /**
     * Render a full/selected aggregate report and return an exit code. {@code FAILED} health and any
     * {@code ERROR}-severity finding fail the run; lower-severity findings are reported
     * without failing by themselves.
     */
    public static int run(BitRunner runner, BitSelector selector, Executor executor, boolean json,
                          Consumer<String> output) {
        Objects.requireNonNull(runner, "runner must not be null");
        Objects.requireNonNull(selector, "selector must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        Objects.requireNonNull(output, "output must not be null");
        // The sweep results go straight into aggregate, so the rendered report is the aggregated
        // one.
        BitReport report = runner.aggregate(runner.run(selector, executor));
        render(report, json, output);
        // Only ERROR severity counts; WARNING or INFO findings still leave the exit code at 0 when
        // health is not FAILED.
        boolean hasErrors = report.findings().stream()
                .anyMatch(finding -> finding.severity() == System.Logger.Level.ERROR);
        // The || is evaluated before ?:, so either condition alone yields 1.
        return report.health() == BitHealth.FAILED || hasErrors ? 1 : 0;
    }

    private static void render(BitReport report, boolean json, Consumer<String> output) {
        // JSON mode emits one string and no health header line.
        if (json) {
            output.accept(report.toJson());
            return;
        }
        output.accept("BIT health: " + report.health());
        for (BitFinding finding : report.findings()) {
            // A blank source leaves just the path, while source "core" with path "a/b" gives
            // "core:a/b".
            String location = finding.source().isBlank()
                    ? finding.path()
                    : finding.source() + ":" + finding.path();
            // Produces lines such as "ERROR SOME_CODE core:a/b - message".
            output.accept(finding.severity() + " " + finding.code() + " " + location
                    + " - " + finding.message());
        }
    }
}
