/*
 * Compares a declared vocabulary against labels seen at runtime and lists the mismatches in both
 * directions as readable messages.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Helper for declared-value-to-runtime-label drift checks. */
public final class DriftCheck {
	private DriftCheck() {
	}

	/** Compares case-insensitively, preserving declaration order and separating both drift directions. */
	public static List<String> diff(Vocabulary declared, Collection<String> runtimeLabels) {
		Set<String> runtime = new LinkedHashSet<>();
		if (runtimeLabels != null) {
			for (String label : runtimeLabels) {
				// Runtime labels are trimmed and lower-cased and null labels are skipped; a null
				// collection counts as empty, so every declared value is reported.
				if (label != null) runtime.add(label.trim().toLowerCase(Locale.ROOT));
			}
		}
		Set<String> expected = new LinkedHashSet<>();
		for (String value : declared.values()) expected.add(value.toLowerCase(Locale.ROOT));
		List<String> differences = new ArrayList<>();
		for (String value : declared.values()) {
			if (!runtime.contains(value.toLowerCase(Locale.ROOT))) {
				differences.add("declared value is not handled: " + value);
			}
		}
		// Iterates the original collection, so an undeclared label listed twice is reported twice;
		// example: declared Alpha, Beta and runtime alpha, gamma give Beta unhandled, then gamma
		// undeclared.
		for (String value : runtimeLabels == null ? List.<String>of() : runtimeLabels) {
			if (value != null && !expected.contains(value.trim().toLowerCase(Locale.ROOT))) {
				differences.add("runtime label is not declared: " + value);
			}
		}
		return List.copyOf(differences);
	}
}
