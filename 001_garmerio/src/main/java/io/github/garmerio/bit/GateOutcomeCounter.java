/*
 * Counts gate decisions and passes in two LongAdders and classifies them once enough decisions
 * have been recorded.
 */
package io.github.garmerio.bit;

import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe tally of recorded gate outcomes for one probe.
 *
 * <p>The summary uses only the explicitly recorded evaluations; fewer evaluations than the
 * requested minimum yield {@link Outcome#INSUFFICIENT}.
 */
public final class GateOutcomeCounter {
	/** Explicit summary state of recorded gate-decision outcomes for one probe. */
	public enum Outcome {
		INSUFFICIENT,
		NEVER_PASSED,
		ALWAYS_PASSED,
		MIXED
	}

	private final LongAdder evaluated = new LongAdder();
	private final LongAdder passed = new LongAdder();

	/** Records one gate decision. */
	public void recordOutcome(boolean didPass) {
		evaluated.increment();
		if (didPass) passed.increment();
	}

	public long evaluated() {
		return evaluated.sum();
	}

	public long passed() {
		return passed.sum();
	}

	/** Summarizes recorded decisions against the caller-chosen positive minimum. */
	public Outcome outcome(long minimumSamples) {
		// Requiring at least one sample means an empty counter always reports INSUFFICIENT, never
		// NEVER_PASSED.
		if (minimumSamples < 1L) {
			throw new IllegalArgumentException("minimumSamples must be positive");
		}
		long total = evaluated();
		long successes = passed();
		// The minimum is checked first: three passes out of three with a minimum of five give
		// INSUFFICIENT, while ten decisions with no pass give NEVER_PASSED.
		if (total < minimumSamples) return Outcome.INSUFFICIENT;
		if (successes == 0L) return Outcome.NEVER_PASSED;
		if (successes == total) return Outcome.ALWAYS_PASSED;
		return Outcome.MIXED;
	}
}
