/*
 * Reads the numeric conditions gates compare against: a comparison such as ">3", ">= 2.5" or
 * "!=0", an exact number such as "5", or an inclusive range such as "1..10". parse returns the
 * condition as a predicate, or null when the text is none of these forms.
 */
package io.github.garmerio.rtp.common.action;

import java.util.function.DoublePredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GateExpressionParser {
    private static final String NUMBER = "([-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))";
    private static final Pattern COMPARISON = Pattern.compile("(>=|<=|!=|==|=|>|<)?\\s*" + NUMBER);
    private static final Pattern RANGE = Pattern.compile(NUMBER + "\\s*\\.\\.\\s*" + NUMBER);

    private GateExpressionParser() {
    }

    public static boolean isValid(String expression) {
        return parse(expression) != null;
    }

    /** The condition the expression states, or null when it is not a valid expression. */
    public static DoublePredicate parse(String expression) {
        if (expression == null) return null;
        String text = expression.trim();
        Matcher range = RANGE.matcher(text);
        if (range.matches()) {
            double min = Double.parseDouble(range.group(1));
            double max = Double.parseDouble(range.group(2));
            return min > max ? null : value -> value >= min && value <= max;
        }
        Matcher comparison = COMPARISON.matcher(text);
        if (!comparison.matches()) return null;
        double bound = Double.parseDouble(comparison.group(2));
        String operator = comparison.group(1) == null ? "=" : comparison.group(1);
        return switch (operator) {
            case ">" -> value -> value > bound;
            case ">=" -> value -> value >= bound;
            case "<" -> value -> value < bound;
            case "<=" -> value -> value <= bound;
            case "!=" -> value -> value != bound;
            default -> value -> value == bound;
        };
    }
}
