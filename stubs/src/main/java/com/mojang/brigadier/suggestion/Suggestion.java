// Stand-in for Mojang brigadier: one completion text replacing a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        String expanded = command.substring(range.getStart(), this.range.getStart()) + text
                + command.substring(this.range.getEnd(), range.getEnd());
        return new Suggestion(range, expanded, tooltip);
    }

    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }

    /**
     * Equality and hashCode leave out the tooltip, unlike brigadier's Suggestion, where two
     * suggestions that differ only in tooltip are unequal.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text);
    }

    @Override public int hashCode() { return 31 * range.hashCode() + text.hashCode(); }

    @Override public String toString() { return text; }
}
