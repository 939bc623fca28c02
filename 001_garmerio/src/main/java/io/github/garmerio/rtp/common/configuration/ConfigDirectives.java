/*
 * Reads the directives written in a config key's comment: @type, @options, @range [min, max],
 * @pattern, @unit, @default and @source. A directive runs from its name to the next directive or
 * the end of its line; '#' marks and blank lines are ignored, as is any other text. A @range that
 * is not two numeric-or-null bounds with min <= max, and a @pattern that does not compile, are
 * kept as malformed rather than thrown.
 */
package io.github.garmerio.rtp.common.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public record ConfigDirectives(
        String type,
        List<String> options,
        Double rangeMin,
        Double rangeMax,
        boolean rangeMalformed,
        String pattern,
        Pattern compiledPattern,
        boolean patternMalformed,
        String unit,
        String defaultValue,
        String source) {

    private static final Pattern DIRECTIVE = Pattern.compile("(?:^|\\s)@(type|options|range|pattern|unit|default|source)\\b");
    private static final Pattern RANGE = Pattern.compile("\\[\\s*([^,\\]]*?)\\s*,\\s*([^,\\]]*?)\\s*]");

    public ConfigDirectives {
        options = options == null ? List.of() : List.copyOf(options);
    }

    /** Directives of a comment block; lines split on line breaks. */
    public static ConfigDirectives parse(String comment) {
        return parseLines(comment == null ? List.of() : List.of(comment.split("\\R")));
    }

    /** Directives of a comment given line by line. */
    public static ConfigDirectives parseLines(List<String> lines) {
        String type = null, pattern = null, unit = null, defaultValue = null, source = null;
        List<String> options = List.of();
        Double min = null, max = null;
        boolean rangeMalformed = false;
        for (String raw : lines == null ? List.<String>of() : lines) {
            if (raw == null) continue;
            String line = raw.strip();
            while (line.startsWith("#")) line = line.substring(1).strip();
            Matcher matcher = DIRECTIVE.matcher(line);
            List<int[]> spans = new ArrayList<>();
            while (matcher.find()) spans.add(new int[]{matcher.start(1), matcher.end(1)});
            for (int i = 0; i < spans.size(); i++) {
                String name = line.substring(spans.get(i)[0], spans.get(i)[1]);
                int end = i + 1 < spans.size() ? spans.get(i + 1)[0] - 1 : line.length();
                String value = line.substring(spans.get(i)[1], end).strip();
                switch (name) {
                    case "type" -> type = value;
                    case "options" -> options = options(value);
                    case "pattern" -> pattern = value;
                    case "unit" -> unit = value;
                    case "default" -> defaultValue = value;
                    case "source" -> source = value;
                    default -> {
                        Matcher range = RANGE.matcher(value);
                        Double low = range.matches() ? bound(range.group(1)) : null;
                        Double high = range.matches() ? bound(range.group(2)) : null;
                        rangeMalformed = !range.matches() || low != null && low.isNaN() || high != null && high.isNaN()
                                || low != null && high != null && low > high;
                        min = rangeMalformed ? null : low;
                        max = rangeMalformed ? null : high;
                    }
                }
            }
        }
        Pattern compiled = null;
        boolean patternMalformed = false;
        if (pattern != null) {
            try {
                compiled = Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                patternMalformed = true;
            }
        }
        return new ConfigDirectives(type, options, min, max, rangeMalformed, pattern, compiled, patternMalformed,
                unit, defaultValue, source);
    }

    /** "[a, b]", "a, b" or "a|b" into trimmed, unquoted values. */
    private static List<String> options(String value) {
        String body = value.startsWith("[") && value.endsWith("]") ? value.substring(1, value.length() - 1) : value;
        List<String> out = new ArrayList<>();
        for (String option : body.split("[,|]")) {
            String text = option.strip();
            if (text.length() >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\'') && text.endsWith(text.substring(0, 1))) {
                text = text.substring(1, text.length() - 1);
            }
            if (!text.isEmpty()) out.add(text);
        }
        return out;
    }

    /** A bound: null for "null", "~" or empty; NaN when not a number. */
    private static Double bound(String text) {
        if (text.isEmpty() || text.equals("null") || text.equals("~")) return null;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
