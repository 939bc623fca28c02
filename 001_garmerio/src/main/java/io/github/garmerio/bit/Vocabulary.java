/*
 * A named set of allowed values, with a closest-match suggestion for a value that is not in it.
 */
package io.github.garmerio.bit;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Allowed values of one kind (keys, options, stages, ...) in declaration order. */
public final class Vocabulary {
    private final String name;
    private final List<String> values;

    public Vocabulary(String name, Collection<String> values) {
        this.name = name;
        this.values = values == null ? List.of() : values.stream().filter(v -> v != null).distinct().toList();
    }

    public String name() {
        return name;
    }

    public Collection<String> values() {
        return values;
    }

    public boolean contains(String value) {
        return value != null && values.contains(value);
    }

    /**
     * The closest value by case-insensitive edit distance, when it is within a third of the
     * candidate's length (at least 1, at most 3 edits).
     */
    public Optional<String> suggest(String candidate) {
        return suggest(candidate, candidate == null ? 0 : Math.clamp(candidate.length() / 3, 1, 3));
    }

    /** The closest value by case-insensitive edit distance, when it is at most maxDistance edits away. */
    public Optional<String> suggest(String candidate, int maxDistance) {
        if (candidate == null || candidate.isEmpty()) return Optional.empty();
        String wanted = candidate.toLowerCase(Locale.ROOT);
        int limit = maxDistance;
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String value : values) {
            int distance = distance(wanted, value.toLowerCase(Locale.ROOT));
            if (distance < bestDistance) {
                best = value;
                bestDistance = distance;
            }
        }
        return bestDistance <= limit ? Optional.of(best) : Optional.empty();
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
