/*
 * Groups the seven diagnostic codes a directive check can raise into one record, and registers the
 * CFG family that fills its DEFAULT instance. The CFG codes are registered when the class
 * initialises, in a namespace reserved on RtpBitCodes.REGISTRY. DEFAULT is declared after all
 * of them, so none of its components is null when the compact constructor checks them. A caller
 * with its own code family builds its own instance.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodeNamespace;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;

import java.lang.System.Logger.Level;
import java.util.Objects;

/**
 * The seven directive diagnostic codes the shared {@link DirectiveValidator} can report, parameterised
 * so the same value-level checker can serve more than one code family by injection.
 */
public record DirectiveCodes(
    BitCode typeMismatch, BitCode optionUnknown, BitCode outOfRange, BitCode patternMismatch,
    BitCode unknownKey, BitCode defaultInvalid, BitCode malformed) {

    /**
     * Passed as the subsystem argument of every CFG registration.
     */
    public static final String SUBSYSTEM = "config";

    /** The {@code CFG} code namespace. */
    public static final BitCodeNamespace CFG = RtpBitCodes.REGISTRY.reserve("CFG", RtpBitCodes.OWNER);

    /** {@code CFG} codes 1100..1106. */
    public static final BitCode CFG_TYPE_MISMATCH = CFG.register(
        1100, "CFG_DIRECTIVE_TYPE_MISMATCH", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Write a value of the type named by the key's @type directive in the bundled default file.");
    public static final BitCode CFG_OPTION_UNKNOWN = CFG.register(
        1101, "CFG_DIRECTIVE_OPTION_UNKNOWN", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Use one of the values listed by the key's @options directive (case does not matter).");
    public static final BitCode CFG_OUT_OF_RANGE = CFG.register(
        1102, "CFG_DIRECTIVE_OUT_OF_RANGE", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Keep the value inside the key's @range [min, max] (inclusive; null is open-ended).");
    public static final BitCode CFG_UNKNOWN_KEY = CFG.register(
        1103, "CFG_DIRECTIVE_UNKNOWN_KEY", Level.WARNING, BitTier.PBIT, SUBSYSTEM,
        "", "Remove or rename the key; it is not read. Compare with the bundled default file.");
    public static final BitCode CFG_DEFAULT_INVALID = CFG.register(
        1104, "CFG_DIRECTIVE_DEFAULT_INVALID", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Shipping bug: the bundled default value or @default violates its own directives; fix the resource.");
    public static final BitCode CFG_MALFORMED = CFG.register(
        1105, "CFG_DIRECTIVE_MALFORMED", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Shipping bug: the bundled default does not parse or has an unreadable directive; fix the resource.");
    /**
     * Registered last, as 1106, although DEFAULT puts it in the fourth slot, between the range and
     * unknown-key codes.
     */
    public static final BitCode CFG_PATTERN_MISMATCH = CFG.register(
        1106, "CFG_DIRECTIVE_PATTERN_MISMATCH", Level.ERROR, BitTier.PBIT, SUBSYSTEM,
        "", "Write a value matching the regular expression in the key's @pattern directive.");

    /** The code set built from the {@code CFG} codes. */
    public static final DirectiveCodes DEFAULT = new DirectiveCodes(
        CFG_TYPE_MISMATCH, CFG_OPTION_UNKNOWN, CFG_OUT_OF_RANGE, CFG_PATTERN_MISMATCH,
        CFG_UNKNOWN_KEY, CFG_DEFAULT_INVALID, CFG_MALFORMED);

    /**
     * All seven must be set; a family that lacks one code reuses another, as the six-argument
     * constructor does.
     */
    public DirectiveCodes {
        Objects.requireNonNull(typeMismatch, "typeMismatch");
        Objects.requireNonNull(optionUnknown, "optionUnknown");
        Objects.requireNonNull(outOfRange, "outOfRange");
        Objects.requireNonNull(patternMismatch, "patternMismatch");
        Objects.requireNonNull(unknownKey, "unknownKey");
        Objects.requireNonNull(defaultInvalid, "defaultInvalid");
        Objects.requireNonNull(malformed, "malformed");
    }

    /** Constructor without a separate pattern code: a pattern violation reports under the
     *  type-mismatch code. */
    public DirectiveCodes(
        BitCode typeMismatch, BitCode optionUnknown, BitCode outOfRange,
        BitCode unknownKey, BitCode defaultInvalid, BitCode malformed) {
        // The same BitCode object fills both slots, so findings from the type and pattern checks
        // cannot be told apart by their code.
        this(typeMismatch, optionUnknown, outOfRange, typeMismatch, unknownKey, defaultInvalid, malformed);
    }
}
