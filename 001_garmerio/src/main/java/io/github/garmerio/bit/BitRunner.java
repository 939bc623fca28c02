/*
 * Runs registered built-in-test components on a caller-supplied executor, each bounded by its own
 * timeout, and remembers the latest result for each component. Components are stored under their
 * own id, while last results and the set of executed ids use a trimmed, lower-cased form of the
 * id. A selector run filters the sorted component list, runs each match in turn through the
 * single-component run, and returns one unknown-selector result when nothing matches. Results can
 * be merged by aggregate, and a coverage provider, never null, supplies snapshots of this runner.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Owns BIT component registration, last-run memory, and timeout orchestration. */
public final class BitRunner {
	/**
	 * Keyed by the id exactly as the component reports it; register never normalizes the id.
	 */
	private final Map<String, BitComponent> components = new ConcurrentHashMap<>();
	/**
	 * Latest result per normalized id; each run overwrites the previous entry.
	 */
	private final Map<String, BitResult> lastResults = new ConcurrentHashMap<> ();
	private final Set<String> executedComponents = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile so a provider swapped by setCoverageProvider is seen by threads calling
	 * coverageSnapshot; both writers replace null with the off provider.
	 */
	private volatile BitCoverageProvider coverageProvider;

	public BitRunner() {
		this(BitCoverageDiscovery.discover("auto"));
	}

	public BitRunner(BitCoverageProvider coverageProvider) {
		this.coverageProvider = coverageProvider == null ? BitCoverageDiscovery.off() : coverageProvider;
	}

	/** Returns the current passive coverage provider. */
	public BitCoverageProvider coverageProvider() {
		return coverageProvider;
	}

	/** Replaces the passive coverage provider used by operator output. */
	public void setCoverageProvider(BitCoverageProvider coverageProvider) {
		this.coverageProvider = coverageProvider == null ? BitCoverageDiscovery.off() : coverageProvider;
	}

	/** Returns a coverage snapshot from the current provider. */
	public BitCoverageSnapshot coverageSnapshot() {
		return coverageProvider.snapshot(this);
	}

	/** Returns whether the selected component id has actually been executed by this runner. */
	public boolean hasExecuted(String id) {
		return id != null && executedComponents.contains(normalize(id));
	}

	/** Returns an immutable snapshot of BIT component ids that have actually executed. */
	public Set<String> executedComponentIds() {
		return Set.copyOf(executedComponents);
	}

	/** Registers a component under its stable identity, rejecting duplicates. */
	public boolean register(BitComponent component) {
		Objects.requireNonNull(component, "component must not be null");
		// putIfAbsent makes registration atomic: a second component with the same id returns false
		// and leaves the first in place.
		return components.putIfAbsent(component.id(), component) == null;
	}

	/** Removes a component and any in-memory execution/result/activity evidence. */
	public boolean unregister(String id) {
		if (id == null) return false;
		// Example: " Foo " becomes "foo"; result and execution entries are cleared even when no
		// component was registered under that key.
		String key = normalize(id);
		boolean removed = components.remove(key) != null;
		lastResults.remove(key);
		executedComponents.remove(key);
		return removed;
	}

	/** Returns registered components in deterministic id order. */
	public List<BitComponent> components() {
		// Sorts by raw id on every call, so the list reflects the registrations at that moment and
		// cannot be modified.
		return components.values().stream()
				.sorted(Comparator.comparing(BitComponent::id))
				.toList();
	}

	/** Runs one component on the executor, bounded by the component's timeout. */
	public BitResult run(BitComponent component, Executor executor) {
		Objects.requireNonNull(component, "component must not be null");
		Objects.requireNonNull(executor, "executor must not be null");
		// The result reports the registered instance when one exists under the same id.
		BitComponent resultComponent = components.getOrDefault(component.id(), component);
		long started = System.nanoTime();
		// Wrapping the check in a FutureTask lets the caller wait with a timeout and cancel it
		// with interruption.
		FutureTask<BitReport> task = new FutureTask<>(component.check());
		BitReport report;
		try {
			// execute comes before the timed wait, so an executor that runs tasks on the calling
			// thread finishes the check before the timeout in get starts counting.
			executor.execute(task);
			// A null report throws here and is caught by the Throwable branch, becoming a
			// COMPONENT_THROWN finding with the message "component returned a null report".
			report = Objects.requireNonNull(task.get(component.timeoutMillis(), TimeUnit.MILLISECONDS),
					"component returned a null report");
		} catch (TimeoutException timeout) {
			// cancel(true) interrupts the check if it is running; the runner does not wait for it
			// to stop.
			task.cancel(true);
			report = failure(component, BitCodes.COMPONENT_TIMEOUT,
					"Component exceeded timeout of " + component.timeoutMillis() + " ms.");
		} catch (InterruptedException interrupted) {
			task.cancel(true);
			// Restores the caller's interrupt flag after cancelling, so code above this call still
			// sees the interruption.
			Thread.currentThread().interrupt();
			report = failure(component, BitCodes.COMPONENT_THROWN, "Interrupted while waiting for component.");
		} catch (Throwable failure) {
			task.cancel(true);
			// Unwraps ExecutionException to report the check's own failure; example: a check
			// throwing IllegalStateException("bad") yields the message "bad".
			Throwable cause = failure instanceof ExecutionException && failure.getCause() != null
					? failure.getCause() : failure;
			report = failure(component, BitCodes.COMPONENT_THROWN, message(cause));
		}
		// Timing starts before submission, so time spent queued on the executor counts; a negative
		// difference is clamped to zero.
		long elapsed = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - started));
		BitResult result = new BitResult(resultComponent, report, elapsed, System.currentTimeMillis());
		String executedId = normalize(component.id());
		// Only this method records results, so a component counts as executed after any outcome,
		// including a timeout or a failure.
		lastResults.put(executedId, result);
		executedComponents.add(executedId);
		return result;
	}

	/** Runs every component matching the selector, or returns an unknown-selector finding. */
	public List<BitResult> run(BitSelector selector, Executor executor) {
		Objects.requireNonNull(selector, "selector must not be null");
		Objects.requireNonNull(executor, "executor must not be null");
		List<BitComponent> selected = components().stream()
				.filter(component -> matches(selector, component))
				.toList();
		// No match yields one synthetic result rather than an empty list, and that result is not
		// stored as a last result.
		if (selected.isEmpty()) return List.of(unknown(selector.value()));
		List<BitResult> results = new ArrayList<>(selected.size());
		// Components run one after another in id order; each one's wait ends before the next
		// starts, so the total can reach the sum of their timeouts.
		for (BitComponent component : selected) {
			results.add(run(component, executor));
		}
		return List.copyOf(results);
	}

	/** Returns the most recent result for a component id, if that component has run in this instance. */
	public BitResult last(String id) {
		return id == null ? null : lastResults.get(normalize(id));
	}

	/** Aggregates a result list into one report carrying the worst health. */
	public BitReport aggregate(List<BitResult> results) {
		Objects.requireNonNull(results, "results must not be null");
		List<BitFinding> findings = new ArrayList<>();
		BitHealth health = BitHealth.HEALTHY;
		for (BitResult result : results) {
			Objects.requireNonNull(result, "result must not be null");
			findings.addAll(result.report().findings());
			// Worse health means the later-declared BitHealth constant; an empty list gives
			// HEALTHY with no findings.
			if (result.report().health().ordinal() > health.ordinal()) health = result.report().health();
		}
		return new BitReport(1, health, findings);
	}

	/** Component selectors match any side effect; all other selectors match only safe components. */
	private static boolean matches(BitSelector selector, BitComponent component) {
		boolean readOnly = component.sideEffect() == BitSideEffect.SAFE;
		return switch (selector.kind()) {
			// Component selection ignores side effects, so a MUTATING component runs only when
			// named by id; the selector value arrives lower-cased and is compared to the id as it
			// is.
			case COMPONENT -> component.id().equals(selector.value());
			case ALL -> readOnly;
			case TIER -> readOnly && component.tier() == selector.tier();
			case SUBSYSTEM -> readOnly && component.subsystem().equals(selector.value());
		};
	}

	private static BitResult unknown(String selector) {
		// The placeholder uses the selector text as its id and is never executed; its elapsed time
		// is reported as zero.
		BitComponent component = new BitComponent(selector, "bit", BitTier.IBIT, BitSideEffect.SAFE, 1L,
				() -> BitReport.of(List.of()));
		BitFinding finding = BitFinding.of(BitCodes.COMPONENT_UNKNOWN, "bit runner", selector,
				"No registered component matched the selector.", "a registered component", "");
		return new BitResult(component, BitReport.of(List.of(finding)), 0L, System.currentTimeMillis());
	}

	private static BitReport failure(BitComponent component, BitCode code, String message) {
		return BitReport.of(List.of(BitFinding.of(code, component.id(), "",
				message, "completed within the component contract", code.remediation())));
	}

	private static String message(Throwable failure) {
		// Example: a NullPointerException with no message reports
		// "java.lang.NullPointerException".
		return failure.getMessage() == null || failure.getMessage().isBlank()
				? failure.getClass().getName() : failure.getMessage();
	}

	private static String normalize(String id) {
		return id.trim().toLowerCase(java.util.Locale.ROOT);
	}
}
