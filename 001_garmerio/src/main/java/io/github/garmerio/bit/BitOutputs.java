/*
 * Supplies two BitOutput renderers, plain text and JSON. Each captures a nonnull prefix that
 * starts every line it hands to the sink. Both validate their arguments before writing. Each event
 * makes a single sink call, except text write, which emits a header line plus one line per
 * finding. The renderers keep no state beyond the prefix.
 */
package io.github.garmerio.bit;

import java.util.Objects;
import java.util.function.Consumer;

/** Factory for common BIT output renderers. */
public final class BitOutputs {
    private BitOutputs() {
    }

    /** Creates grep-friendly line output. */
    public static BitOutput text(String prefix) {
        // The prefix is checked once at creation, so every later line can concatenate it without a
        // null check.
        String outputPrefix = Objects.requireNonNull(prefix, "prefix must not be null");
        return new BitOutput() {
            @Override
            public void write(BitResult result, Consumer<String> sink) {
                Objects.requireNonNull(result, "result must not be null");
                Objects.requireNonNull(sink, "sink must not be null");
                BitComponent component = result.component();
                // The header line is the component id followed by key=value pairs for health,
                // tier, subsystem and duration.
                sink.accept(outputPrefix + component.id()
                    + " health=" + result.report().health()
                    + " tier=" + component.tier()
                    + " subsystem=" + component.subsystem()
                    + " durationMs=" + result.durationMillis());
                // One further line per finding, in report order; an empty report prints only the
                // header.
                for (BitFinding finding : result.report().findings()) {
                    sink.accept(outputPrefix + component.id()
                        + " " + finding.severity()
                        + " " + finding.code()
                        + " path=" + finding.path()
                        + " message=" + finding.message());
                }
            }

            @Override
            public void writeNotRun(BitComponent component, Consumer<String> sink) {
                Objects.requireNonNull(component, "component must not be null");
                Objects.requireNonNull(sink, "sink must not be null");
                // Values are neither quoted nor escaped here, unlike in the JSON renderer.
                sink.accept(outputPrefix + component.id()
                    + " status=NOT_RUN tier=" + component.tier()
                    + " subsystem=" + component.subsystem()
                    + " sideEffect=" + component.sideEffect());
            }

            @Override
            public void writeEmpty(String selector, Consumer<String> sink) {
                Objects.requireNonNull(sink, "sink must not be null");
                // A null selector is concatenated as the text null.
                sink.accept(outputPrefix + "no components matched selector=" + selector);
            }
        };
    }

    /** Creates one JSON object per emitted event. */
    public static BitOutput json(String prefix) {
        String outputPrefix = Objects.requireNonNull(prefix, "prefix must not be null");
        return new BitOutput() {
            @Override
            public void write(BitResult result, Consumer<String> sink) {
                Objects.requireNonNull(result, "result must not be null");
                Objects.requireNonNull(sink, "sink must not be null");
                // The line shape is the prefix, the component id, "] ", and then the full result
                // JSON from BitResult.toJson.
                sink.accept(outputPrefix + result.component().id() + "] " + result.toJson());
            }

            @Override
            public void writeNotRun(BitComponent component, Consumer<String> sink) {
                Objects.requireNonNull(component, "component must not be null");
                Objects.requireNonNull(sink, "sink must not be null");
                // Built by hand with the same field names as BitResult.toJson, but with status
                // NOT_RUN and no timing or report.
                sink.accept(outputPrefix + component.id() + "] {\"component\":\""
                    + BitJson.escape(component.id())
                    + "\",\"subsystem\":\"" + BitJson.escape(component.subsystem())
                    + "\",\"tier\":\"" + component.tier()
                    + "\",\"sideEffect\":\"" + component.sideEffect()
                    + "\",\"status\":\"NOT_RUN\"}");
            }

            @Override
            public void writeEmpty(String selector, Consumer<String> sink) {
                Objects.requireNonNull(sink, "sink must not be null");
                // Uses the literal status in place of a component id, so the line keeps the
                // prefix, name, "] " shape.
                sink.accept(outputPrefix + "status] {\"selector\":\"" + BitJson.escape(selector)
                    + "\",\"status\":\"NO_COMPONENTS\"}");
            }
        };
    }
}
