/*
 * Counts faults and examined samples in two LongAdders, where every fault also counts as an
 * examined sample.
 */
package io.github.garmerio.bit;

import java.util.concurrent.atomic.LongAdder;

/** Thread-safe fault counter that also tracks examined samples for CBIT probes. */
public final class CbitCounter {
	private final LongAdder count = new LongAdder();
	private final LongAdder observations = new LongAdder();

	/** Counts one fault. */
	public void increment() {
		count.increment();
		// Faults also count as observations, so a counter fed only faults still reports observed
		// samples.
		observations.increment();
	}

	/** Counts faults and observed samples using the same amount. */
	public void add(long delta) {
		// Negative amounts are rejected so neither adder can move backward.
		if (delta < 0L) throw new IllegalArgumentException("delta must not be negative");
		count.add(delta);
		observations.add(delta);
	}

	/** Records that one non-faulting sample was examined. */
	public void observe() {
		observations.increment();
	}

	/** Records several examined samples. */
	public void observe(long samples) {
		if (samples < 0L) throw new IllegalArgumentException("samples must not be negative");
		observations.add(samples);
	}

	/** Returns the current fault count. */
	public long count() {
		return count.sum();
	}

	/** Returns examined samples, including earlier counted-only increments. */
	public long observations() {
		// The max keeps observations at least the fault count; example: two increments and three
		// observe calls give count 2 and observations 5.
		return Math.max(count.sum(), observations.sum());
	}

	/** Whether any fault or examined sample has been recorded. */
	public boolean isObserved() {
		return observations() > 0L;
	}

	public void reset() {
		count.reset();
		observations.reset();
	}
}
