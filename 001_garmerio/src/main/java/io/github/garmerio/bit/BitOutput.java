package io.github.garmerio.bit;

import java.util.function.Consumer;

/** Renders BIT lifecycle events to a caller-supplied line sink. */
public interface BitOutput {
    /** Writes one completed component result. */
    void write(BitResult result, Consumer<String> sink);

    /** Writes a component that was not run. */
    void writeNotRun(BitComponent component, Consumer<String> sink);

    /** Writes a deterministic empty-match status line. */
    void writeEmpty(String selector, Consumer<String> sink);
}
