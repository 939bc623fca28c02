/*
 * Turns a key's comment block into a record of its directives by delegating to ConfigDirectives
 * and copying the result field by field. parse takes a whole block or pre-split lines, from
 * projects the parsed directives, and parseAll walks every key of a config and keeps only keys
 * whose result differs from EMPTY. Keys with no comment or no directives all share the EMPTY
 * instance.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.rtp.common.configuration.ConfigDirectives;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The schema projection of a config key's comment-embedded directives
 * ({@code # @type}, {@code # @range}, {@code # @options}, {@code # @pattern} and siblings).
 *
 * <p>Parsing is delegated to {@link ConfigDirectives}, so the directive vocabulary is shared.
 *
 * @param type          the {@code @type} value, or {@code null}
 * @param options       the {@code @options} values (empty when none)
 * @param rangeMin      inclusive lower bound, or {@code null} (open)
 * @param rangeMax      inclusive upper bound, or {@code null} (open)
 * @param rangeMalformed a {@code @range} directive was present but did not parse
 * @param pattern       the {@code @pattern} regex as written, or {@code null}
 * @param compiledPattern the compiled {@code @pattern} regex, or {@code null}
 * @param patternMalformed a {@code @pattern} directive was present but its regex did not compile
 * @param unit          the {@code @unit} directive, or {@code null}
 * @param defaultValue  the {@code @default} value as written, or {@code null}
 * @param source        the {@code @source} attribution, or {@code null}
 */
public record DirectiveSchemaParser(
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

    /** The directive set of an uncommented key. */
    public static final DirectiveSchemaParser EMPTY = new DirectiveSchemaParser(
        null, List.of(), null, null, false, null, null, false, null, null, null);

    /**
     * A null options list becomes empty and any other list is copied, so the options cannot change
     * after construction.
     */
    public DirectiveSchemaParser {
        options = options == null ? List.of() : List.copyOf(options);
    }

    /** True when {@code @range} supplied at least one bound. */
    public boolean hasRange() {
        return this.rangeMin != null || this.rangeMax != null;
    }

    /** True when {@code @pattern} supplied a regex that compiled. */
    public boolean hasPattern() {
        return this.compiledPattern != null;
    }

    /** True when the directive set carries anything a generic check can act on. */
    public boolean hasChecks() {
        // unit, defaultValue and source are carried but do not count, so a key with only @unit has
        // no checks. The malformed flags do count, even though they supply nothing usable to check
        // against.
        return this.type != null || !this.options.isEmpty() || this.hasRange()
            || this.rangeMalformed || this.hasPattern() || this.patternMalformed;
    }

    /** Projects an already-parsed {@link ConfigDirectives}; {@link #EMPTY} when it carries nothing. */
    public static DirectiveSchemaParser from(final ConfigDirectives d) {
        if (d == null) {
            return EMPTY;
        }
        // Returning EMPTY whenever every field is unset keeps parseAll's equality test exact; a
        // set that has only @source still yields a full record.
        if (d.type() == null && d.options().isEmpty() && d.rangeMin() == null && d.rangeMax() == null
            && !d.rangeMalformed() && d.pattern() == null && d.compiledPattern() == null
            && !d.patternMalformed() && d.unit() == null && d.defaultValue() == null
            && d.source() == null) {
            return EMPTY;
        }
        return new DirectiveSchemaParser(
            d.type(), d.options(), d.rangeMin(), d.rangeMax(), d.rangeMalformed(), d.pattern(),
            d.compiledPattern(), d.patternMalformed(), d.unit(), d.defaultValue(), d.source());
    }

    /** Parses one key's comment block, or {@link #EMPTY} when it is null or blank. */
    public static DirectiveSchemaParser parse(final String commentBlock) {
        // A null or blank block returns EMPTY without calling ConfigDirectives.
        return commentBlock == null || commentBlock.isBlank() ? EMPTY : from(ConfigDirectives.parse(commentBlock));
    }

    /** Parses an already-split comment, or {@link #EMPTY} when it is null or empty. */
    public static DirectiveSchemaParser parse(final List<String> commentLines) {
        return commentLines == null || commentLines.isEmpty() ? EMPTY : from(ConfigDirectives.parseLines(commentLines));
    }

    /**
     * Parses the comment of every key of a parsed config into a key-to-schema map, leaving out keys
     * without directives.
     */
    public static Map<String, DirectiveSchemaParser> parseAll(final RtpYamlConfig yaml) {
        Objects.requireNonNull(yaml, "yaml");
        Map<String, DirectiveSchemaParser> out = new LinkedHashMap<>();
        // getKeys(true) lists nested keys as well, so directives at any level are collected.
        for (String key : yaml.getKeys(true)) {
            DirectiveSchemaParser parsed = parse(yaml.getComment(key));
            // Record equality compares every component, and EMPTY's fields are all null, empty or
            // false, so any directive present makes the result differ.
            if (!EMPTY.equals(parsed)) {
                out.put(key, parsed);
            }
        }
        return Collections.unmodifiableMap(out);
    }
}
