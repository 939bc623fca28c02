/*
 * Checks one ordering rule between two distance-like keys across config files. The public evaluate
 * picks the documents: every document under the scope when it ends in a slash, otherwise the
 * single named file. The private evaluate then walks the dotted block path, converts both values
 * to blocks, compares them and appends at most one finding per document. asMap is the shared
 * helper that lets navigation treat YAML sections and plain maps alike. The record holds no
 * mutable state, so one instance can be evaluated against any number of snapshots.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.KeyPath;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.selection.region.util.DistanceParser;
import io.github.garmerio.rtp.common.selection.region.util.SpatialUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One cross-key numeric ordering constraint: in every file under {@code scope} (or the
 * single file at it), at the mapping named by the dotted {@code block} path (empty =
 * the document root), {@code lower} must be {@code < upper} -- or {@code <=} when
 * {@code equalAllowed}. Keys absent at a site are skipped; values are normalised to
 * blocks through {@link DistanceParser}, where a bare number takes {@link #defaultUnit}.
 *
 * <p>Placeholder values ({@code @key}) are not evaluable on disk and skip. Violations
 * emit a finding with this constraint's {@link #code}.
 */
public record ConfigConstraint(String scope, String block, String lower, String upper, boolean equalAllowed,
                               SpatialUnit defaultUnit, BitCode code) {

    public ConfigConstraint {
        Objects.requireNonNull(scope, "scope");
        // A null block becomes empty, meaning the document root. Trimming means a whitespace-only
        // block also means the root.
        block = block == null ? "" : block.trim();
        Objects.requireNonNull(lower, "lower");
        Objects.requireNonNull(upper, "upper");
        // A null unit falls back to blocks, so a bare "500" is read as 500 blocks.
        defaultUnit = defaultUnit == null ? SpatialUnit.BLOCK : defaultUnit;
        Objects.requireNonNull(code, "code");
    }

    /** Evaluates the constraint over one snapshot. */
    public List<BitFinding> evaluate(final ConfigSnapshot snapshot) {
        final var findings = new ArrayList<BitFinding>();
        // A null snapshot yields an empty list instead of an exception.
        if (snapshot == null) {
            return findings;
        }
        // A trailing slash makes the scope a folder whose documents are all checked. Otherwise the
        // scope names one file, and if that file is absent there are no findings.
        if (scope.endsWith("/")) {
            for (final var document : snapshot.documentsIn(scope).values()) {
                evaluate(document, findings);
            }
        } else {
            snapshot.document(scope).ifPresent(document -> evaluate(document, findings));
        }
        return findings;
    }

    private void evaluate(final ConfigSnapshot.Document document, final List<BitFinding> findings) {
        Map<?, ?> values = document.values();
        KeyPath blockPath = null;
        if (!block.isEmpty()) {
            final var segments = block.split("\\.");
            // The first segment is looked up through the document and reported under its localized
            // key; deeper segments are plain map keys. The loop stops at the first missing or
            // non-mapping segment, which leaves values null so the site is skipped.
            Object current = document.get(segments[0]);
            blockPath = KeyPath.root(document.localizedKey(segments[0]));
            for (var i = 1; i < segments.length && current != null; i += 1) {
                final var map = asMap(current);
                current = map == null ? null : map.get(segments[i]);
                blockPath = blockPath.key(segments[i]);
            }
            values = asMap(current);
        }
        // A site that lacks either key is skipped without a finding.
        if (values == null || !values.containsKey(lower) || !values.containsKey(upper)) {
            return;
        }

        final var rawLower = values.get(lower);
        final var rawUpper = values.get(upper);
        final var lowerBlocks = blocks(rawLower);
        final var upperBlocks = blocks(rawUpper);
        // Booleans, placeholders and values the parser rejects all skip rather than produce a
        // finding.
        if (lowerBlocks == null || upperBlocks == null) {
            return;
        }
        final var holds = equalAllowed
                ? lowerBlocks <= upperBlocks
                : lowerBlocks < upperBlocks;
        if (holds) {
            return;
        }

        // Key paths are reported under the block path when one is set, and as the bare key at the
        // document root.
        final var lowerPath = blockPath == null ? lower : blockPath.key(lower).toString();
        final var upperPath = blockPath == null ? upper : blockPath.key(upper).toString();
        final var relation = equalAllowed ? " >= " : " > ";
        // The finding points at the lower key when equality is allowed and at the upper key
        // otherwise. For example, lower "min" = 100 and upper "max" = 50 with equalAllowed false
        // gives "max (50 = 50 blocks) must be greater than min (100 = 100 blocks)", with the
        // expectation "max > min".
        findings.add(BitFinding.of(
                code,
                document.path(), equalAllowed ? lowerPath : upperPath,
                upperPath + " (" + rawUpper + " = " + format(upperBlocks) + " blocks) must be"
                        + (equalAllowed ? " at least " : " greater than ") + lowerPath + " ("
                        + rawLower + " = " + format(lowerBlocks) + " blocks)",
                upper + relation + lower, code.remediation()));
    }

    private Double blocks(final Object raw) {
        // Booleans are refused explicitly so true and false never reach the distance parser.
        if (raw == null || raw instanceof Boolean) {
            return null;
        }
        if (raw instanceof String text && text.trim().startsWith("@")) {
            return null; // placeholder value, not evaluable on disk
        }
        // Every value is stringified, so integers, doubles and strings with unit suffixes share
        // one parse path.
        final var parsed = DistanceParser.parse(String.valueOf(raw), defaultUnit);
        return parsed == null ? null : parsed.toBlocks();
    }

    private static String format(final double blocks) {
        // Whole values print without a fraction, e.g. 300.0 becomes "300", while 12.5 stays
        // "12.5".
        return blocks == Math.rint(blocks)
                ? Long.toString((long) blocks)
                : Double.toString(blocks);
    }

    /** Raw mapping view of a YAML value (map or section), for dotted-path navigation. */
    public static Map<?, ?> asMap(final Object value) {
        if (value instanceof RtpYamlSection section) {
            // Sections are unwrapped to their value map so they navigate like plain maps. Scalars,
            // lists and null return null, which ends navigation.
            return section.getValues(false);
        }
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        return null;
    }
}
