/*
 * Edit distance for fuzzy search matches. levenshtein counts the single-character insertions,
 * deletions and substitutions between two strings, stopping early once the answer is known to
 * exceed the allowed maximum: then it returns maxDistance + 1.
 */
package io.github.garmerio.rtp.common.search;

public final class FuzzySearchEngine {
    private FuzzySearchEngine() {
    }

    public static int levenshtein(String a, String b, int maxDistance) {
        if (a == null) a = "";
        if (b == null) b = "";
        int limit = Math.max(0, maxDistance);
        if (Math.abs(a.length() - b.length()) > limit) return limit + 1;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            int rowMin = current[0];
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
                rowMin = Math.min(rowMin, current[j]);
            }
            // Every later row is at least this row's minimum, so the limit is already passed.
            if (rowMin > limit) return limit + 1;
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return Math.min(previous[b.length()], limit + 1);
    }
}
