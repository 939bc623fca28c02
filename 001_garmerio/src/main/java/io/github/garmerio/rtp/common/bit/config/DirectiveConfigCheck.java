/*
 * Validates one shipped config file's values against the directives in its bundled default, and
 * reports under the RTP code family. owners() builds one unbound check for each entry of
 * OWNER_FILES. Each check resolves a class loader when it runs and hands the snapshot, its own
 * path, that loader and CODES to DirectiveValidator. The RTP codes are registered once, when the
 * class initialises.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;

import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per-owner value validation driven by the comment directives ({@code @type}, {@code @options},
 * {@code @range}, ...) on the bundled default config keys.
 *
 * <p>One instance per shipped config file ({@link #OWNER_FILES}), so each finding is attributed to
 * the file it was found in. The actual checks are delegated to {@link DirectiveValidator}.
 */
public final class DirectiveConfigCheck implements ConfigOwnerCheck {
    /**
     * The four codes for values in the user's file pass through BitSeverityPolicy.stagedConfig,
     * while the two shipping-bug codes below are registered unwrapped. Numbers 1100 to 1105 match
     * the CFG family in DirectiveCodes but sit in the RTP namespace.
     */
    public static final BitCode TYPE_MISMATCH = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
        1100, "RTP_DIRECTIVE_TYPE_MISMATCH", Level.ERROR, BitTier.PBIT, "config", "",
        "Write a value of the type named by the key's @type directive in the bundled default file."));
    public static final BitCode OPTION_UNKNOWN = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
        1101, "RTP_DIRECTIVE_OPTION_UNKNOWN", Level.ERROR, BitTier.PBIT, "config", "",
        "Use one of the values listed by the key's @options directive (case does not matter)."));
    public static final BitCode OUT_OF_RANGE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
        1102, "RTP_DIRECTIVE_OUT_OF_RANGE", Level.ERROR, BitTier.PBIT, "config", "",
        "Keep the value inside the key's @range [min, max] (inclusive; null is open-ended)."));
    public static final BitCode UNKNOWN_KEY = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
        1103, "RTP_DIRECTIVE_UNKNOWN_KEY", Level.WARNING, BitTier.PBIT, "config", "",
        "Remove or rename the key; it is not read. Compare with the bundled default file."));
    public static final BitCode DEFAULT_INVALID = RtpBitCodes.RTP.register(
        1104, "RTP_DIRECTIVE_DEFAULT_INVALID", Level.ERROR, BitTier.PBIT, "config", "",
        "Shipping bug: the bundled default value or @default violates its own directives; fix the resource.");
    public static final BitCode MALFORMED = RtpBitCodes.RTP.register(
        1105, "RTP_DIRECTIVE_MALFORMED", Level.ERROR, BitTier.PBIT, "config", "",
        "Shipping bug: the bundled default does not parse or has an unreadable directive; fix the resource.");
    /** This owner's code family; pattern violations report under the type-mismatch code. */
    public static final DirectiveCodes CODES =
        new DirectiveCodes(TYPE_MISMATCH, OPTION_UNKNOWN, OUT_OF_RANGE,
            TYPE_MISMATCH, UNKNOWN_KEY, DEFAULT_INVALID, MALFORMED);

    /**
     * Every shipped config owner id and its on-disk path (relative, forward-slash), one owner per file.
     */
    static final Map<String, String> OWNER_FILES = ownerFiles();

    private final String id;
    private final String path;
    /**
     * Null for owners made through the public constructor; check then takes the loader from the
     * environment.
     */
    private final ClassLoader resourceLoader;

    /** An owner for {@code path}, named {@code id}, without a bound resource loader. */
    public DirectiveConfigCheck(final String id, final String path) {
        this(id, path, null);
    }

    private DirectiveConfigCheck(final String id, final String path, final ClassLoader resources) {
        this.id = Objects.requireNonNull(id, "id must not be null");
        this.path = Objects.requireNonNull(path, "path must not be null");
        this.resourceLoader = resources;
    }

    /**
     * An owner bound to the given class loader, which is used to load the bundled default resources.
     */
    public static DirectiveConfigCheck bound(final String id, final String path, final ClassLoader resources) {
        // Rejecting null here means a bound owner always loads defaults from its own loader,
        // whatever environment check receives.
        return new DirectiveConfigCheck(id, path,
            Objects.requireNonNull(resources, "resources must not be null"));
    }

    /** The shipped owner-id to relative-path map (unmodifiable, insertion order). */
    private static Map<String, String> ownerFiles() {
        // Paths are relative and use forward slashes, matching the keys ConfigSnapshot builds;
        // insertion order fixes the order of owners().
        Map<String, String> files = new LinkedHashMap<>();
        files.put("config", "config.yml");
        files.put("safety", "safety.yml");
        files.put("economy", "economy.yml");
        files.put("blocks", "advanced/blocks.yml");
        files.put("biomes", "advanced/biomes.yml");
        files.put("logging", "advanced/logging.yml");
        files.put("database", "advanced/database.yml");
        files.put("performance", "advanced/performance.yml");
        files.put("metrics", "advanced/metrics.yml");
        files.put("ttl", "advanced/ttl.yml");
        files.put("bit", "advanced/bit.yml");
        return Collections.unmodifiableMap(files);
    }

    /** One owner per shipped config file, in {@link #OWNER_FILES} order. */
    public static List<ConfigOwnerCheck> owners() {
        List<ConfigOwnerCheck> out = new ArrayList<>();
        // These owners are unbound, so each one's defaults come from the environment passed to
        // check.
        OWNER_FILES.forEach((id, file) -> out.add(new DirectiveConfigCheck(id, file)));
        return List.copyOf(out);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean owns(final String relativePath) {
        // Exact string comparison with no normalisation: the caller must pass the forward-slash
        // form, such as advanced/blocks.yml and not advanced\blocks.yml.
        return path.equals(relativePath);
    }

    public String path() {
        return path;
    }

    @Override
    public List<BitFinding> check(final ConfigSnapshot snapshot, final ConfigEnvironment environment) {
        // Loader precedence is the bound loader first, then the environment's resources, then the
        // resources of ConfigEnvironment.HEADLESS when no environment is given.
        ClassLoader loader = resourceLoader;
        if (loader == null) {
            loader = environment == null
                ? ConfigEnvironment.HEADLESS.resources() : environment.resources();
        }
        // Only this owner's path is validated, and the findings are returned as DirectiveValidator
        // produces them.
        return DirectiveValidator.validate(snapshot, path, loader, CODES);
    }
}
