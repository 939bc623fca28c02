/*
 * Checks that names in the staged config point at something real, and adds one finding for each
 * name that doesn't. check first tests @config, @economy and @safety tokens in region, world and
 * config.yml files. It then gathers the region and world file stems and uses them to test each
 * region's world and override, then each world's region and override. Last, it looks for orphan
 * schematic files. World names that can't be checked without a loaded-world list go into one
 * shared list, and that list becomes a single summary finding at the end.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.configuration.ConfigDefaultResolver;
import io.github.garmerio.rtp.common.configuration.enums.ConfigKeys;
import io.github.garmerio.rtp.common.configuration.enums.EconomyKeys;
import io.github.garmerio.rtp.common.configuration.enums.RegionKeys;
import io.github.garmerio.rtp.common.configuration.enums.SafetyKeys;
import io.github.garmerio.rtp.common.configuration.enums.WorldKeys;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reference validity across the staged config. A finding points at the file
 * that holds the bad reference.
 *
 * <p>File references — a value written as {@code @config}, {@code @economy}
 * or {@code @safety} must name a setting that resolves in the file it points
 * at: for {@code @config} a key in config.yml's {@code defaults:} block (or
 * the cooldown/delay settings read from config.yml itself); for
 * {@code @economy} and {@code @safety} a key of {@code economy.yml} or
 * {@code safety.yml}. A missing file falls back to the bundled copy.</p>
 *
 * <p>World references — a region's {@code world:} must resolve to a loaded
 * world name or an {@code [index]}; checked only when the environment reports
 * the loaded set, otherwise the reference is reported as unverified (INFO).</p>
 *
 * <p>Overrides — a region's {@code override:} must name a region file; a
 * world's {@code region:} must name a region file and its {@code override:}
 * a world file or a loaded world.</p>
 *
 * <p>Schematics — {@code advanced/schematics/*} files matching no region and
 * not referenced by any action definition's {@code placement.schematic} are
 * reported as orphans (WARNING).</p>
 */
public final class ConfigReferenceCheck implements ConfigOwnerCheck {
    private static final String SUBSYSTEM = "config";
    static final String REGIONS = "definitions/regions";
    static final String WORLDS = "definitions/worlds";
    static final String ACTIONS = "definitions/actions";
    static final String CONFIG_FILE = "config.yml";
    /**
     * Matches only a bracketed run of ASCII digits: "[12]" matches with group 1 "12", while "[
     * 1]", "[-1]" and "12" do not.
     */
    private static final Pattern WORLD_INDEX = Pattern.compile("^\\[(\\d+)]$");
    private static final List<String> SCHEMATIC_EXTENSIONS = List.of(".schem", ".schematic", ".litematic");

    /**
     * The closed list of file names a reference token may point at; FILE_REFERENCE_CHECK uses it
     * to report tokens naming any other file.
     */
    public static final Vocabulary REFERENCE_FILES = new Vocabulary("reference file", List.of("config", "economy", "safety"));
    /**
     * Codes 1201 to 1304 are wrapped by BitSeverityPolicy.stagedConfig; the orphan and unverified
     * codes below are registered without that wrapper.
     */
    public static final BitCode REFERENCE_UNKNOWN_FILE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1201, "RTP_REFERENCE_UNKNOWN_FILE", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Use @config, @economy or @safety, or replace the token with a literal value."));
    public static final BitCode REFERENCE_SETTING_MISSING = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1202, "RTP_REFERENCE_SETTING_MISSING", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Add the setting to the referenced file (config.yml: under defaults) or use a literal value."));
    public static final BitCode REGION_UNKNOWN_WORLD = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1301, "RTP_REGION_UNKNOWN_WORLD", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Name a loaded world (or [index]); a region on an unloaded world stays dormant until it loads."));
    public static final BitCode WORLD_UNKNOWN_REGION = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1302, "RTP_WORLD_UNKNOWN_REGION", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Name a region file in definitions/regions; an unknown region falls back to default."));
    public static final BitCode REGION_UNKNOWN_OVERRIDE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1303, "RTP_REGION_UNKNOWN_OVERRIDE", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Name a region file in definitions/regions as the no-permission override."));
    public static final BitCode WORLD_UNKNOWN_OVERRIDE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1304, "RTP_WORLD_UNKNOWN_OVERRIDE", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "", "Name a loaded world, a definitions/worlds file or [index] as the no-permission override."));
    public static final BitCode SCHEMATIC_ORPHAN = RtpBitCodes.RTP.register(1305, "RTP_SCHEMATIC_ORPHAN", System.Logger.Level.WARNING, BitTier.PBIT, SUBSYSTEM, "", "Rename the schematic to <region>.schem, reference it from an action placement.schematic, or remove it.");
    public static final BitCode WORLD_REFERENCES_UNVERIFIED = RtpBitCodes.RTP.register(1306, "RTP_WORLD_REFERENCES_UNVERIFIED", System.Logger.Level.INFO, BitTier.PBIT, SUBSYSTEM, "", "Run the check on a server (or pass loaded world names) to verify world references.");

    /**
     * Public pairing of the unknown-file and missing-setting codes, handed to the shared
     * ReferenceSettingCheck.
     */
    public static final ReferenceSettingCheck.Codes CODES = new ReferenceSettingCheck.Codes(REFERENCE_UNKNOWN_FILE, REFERENCE_SETTING_MISSING);
    private static final ReferenceSettingCheck FILE_REFERENCE_CHECK = new ReferenceSettingCheck(REFERENCE_FILES, CODES);
    /**
     * Single shared instance; the constructor is private, so this is the only one.
     */
    public static final ConfigReferenceCheck INSTANCE = new ConfigReferenceCheck();

    private ConfigReferenceCheck() {
    }

    @Override
    public String id() {
        // Identifier of this check among the config owner checks.
        return "references";
    }

    @Override
    public boolean owns(String path) {
        // Claims only files sitting directly in the regions, worlds or actions directory;
        // config.yml and schematic files are read by check but not owned here.
        return inDirectory(path, REGIONS) || inDirectory(path, WORLDS) || inDirectory(path, ACTIONS);
    }

    static boolean inDirectory(String path, String directory) {
        // "definitions/regions/desert.yml" is inside, but "definitions/regions/sub/desert.yml" is
        // not, because a second slash appears after the prefix; a null path is never inside.
        return path != null && path.startsWith(directory + "/") && path.indexOf('/', directory.length() + 1) < 0;
    }

    @Override
    public List<BitFinding> check(ConfigSnapshot snapshot, ConfigEnvironment environment) {
        List<BitFinding> findings = new ArrayList<>();
        // With no snapshot there is nothing to check, so the empty list is returned.
        if (snapshot == null) return findings;
        // A null environment is replaced by HEADLESS, so every later env call has a non-null
        // receiver.
        ConfigEnvironment env = environment == null ? ConfigEnvironment.HEADLESS : environment;
        checkFileReferences(snapshot, env, findings);
        // Stems are held in case-insensitive sets, so "Desert" and "desert" count as one region
        // name.
        Set<String> regions = stems(snapshot, REGIONS);
        Set<String> worldFiles = stems(snapshot, WORLDS);
        // Both checkRegions and checkWorlds append file paths here, so they must run before the
        // summary finding below is built.
        List<String> unverified = new ArrayList<>();
        checkRegions(snapshot, env, regions, unverified, findings);
        checkWorlds(snapshot, env, regions, worldFiles, unverified, findings);
        checkSchematics(snapshot, regions, findings);
        if (!unverified.isEmpty()) {
            // The summary finding points at the first unverified file and carries the count, e.g.
            // three unverified files give "3 world reference(s) not verified".
            findings.add(BitFinding.of(WORLD_REFERENCES_UNVERIFIED, unverified.get(0), "",
                    unverified.size() + " world reference(s) not verified: loaded worlds are unknown here",
                    "a loaded-world list", WORLD_REFERENCES_UNVERIFIED.remediation()));
        }
        return findings;
    }

    private static void checkFileReferences(ConfigSnapshot snapshot, ConfigEnvironment env, List<BitFinding> findings) {
        // The resolver closes over this snapshot and environment, so each token lookup sees the
        // same staged files and bundled fallback.
        ReferenceSettingCheck.SettingResolver resolver = (file, setting) -> resolves(snapshot, env, file, setting);
        for (ConfigSnapshot.Document document : snapshot.documentsIn(REGIONS).values()) {
            FILE_REFERENCE_CHECK.checkDocument(document, Set.of(), resolver, findings);
        }
        for (ConfigSnapshot.Document document : snapshot.documentsIn(WORLDS).values()) {
            FILE_REFERENCE_CHECK.checkDocument(document, Set.of(), resolver, findings);
        }
        // config.yml is checked only when staged, and it passes the defaults key name as the
        // second argument, where region and world files pass an empty set.
        snapshot.document(CONFIG_FILE).ifPresent(config -> FILE_REFERENCE_CHECK.checkDocument(config,
                Set.of(ConfigKeys.defaults.name()), resolver, findings));
    }

    /**
     * The result has three states: true when the setting resolves, false when it doesn't or the
     * file name is unknown, and empty when the target file can't be read to decide.
     */
    private static Optional<Boolean> resolves(ConfigSnapshot snapshot, ConfigEnvironment env, String file, String setting) {
        return switch (file) {
            // besides defaults keys, `cooldown` and `delay` resolve against
            // config.yml's teleport cooldown and teleport delay settings
            case "config" -> {
                Optional<ConfigSnapshot.Document> config = documentOrBundled(snapshot, env, CONFIG_FILE);
                if (config.isEmpty()) yield Optional.empty();
                // asMap may give null, for example when defaults is missing or isn't a map, and
                // then only the cooldown/delay fallbacks can succeed.
                Map<?, ?> defaults = ConfigConstraint.asMap(config.get().get(ConfigKeys.defaults.name()));
                // The defaults lookup is an exact, case-sensitive key match, while the cooldown
                // and delay fallbacks below ignore case.
                if (defaults != null && defaults.containsKey(setting)) yield Optional.of(true);
                // E.g. "@config cooldown" with no defaults entry still resolves when config.yml
                // holds a teleport cooldown value.
                if (RegionKeys.cooldown.name().equalsIgnoreCase(setting)) {
                    yield Optional.of(config.get().get(ConfigKeys.teleportCooldown.name()) != null);
                }
                if (RegionKeys.delay.name().equalsIgnoreCase(setting)) {
                    yield Optional.of(config.get().get(ConfigKeys.teleportDelay.name()) != null);
                }
                yield Optional.of(false);
            }
            case "economy" -> resolvesInParser(snapshot, env, "economy.yml", EconomyKeys.class, setting);
            case "safety" -> resolvesInParser(snapshot, env, "safety.yml", SafetyKeys.class, setting);
            default -> Optional.of(false);
        };
    }

    /** Resolves against the parser's key set; the file (staged copy or
     *  bundled default) must be available to confirm presence. */
    private static <E extends Enum<E>> Optional<Boolean> resolvesInParser(
            ConfigSnapshot snapshot, ConfigEnvironment env, String path, Class<E> keys, String setting) {
        try {
            // The setting must exactly match an enum constant, case included; an unknown name
            // fails here and no file is read.
            Enum.valueOf(keys, setting);
        } catch (IllegalArgumentException ignored) {
            return Optional.of(false);
        }
        Optional<ConfigSnapshot.Document> document = documentOrBundled(snapshot, env, path);
        // A known key still fails when the file gives no value for it, for example when the key is
        // left out of the file.
        return document.isEmpty() ? Optional.empty() : Optional.of(document.get().get(setting) != null);
    }

    static Optional<ConfigSnapshot.Document> documentOrBundled(ConfigSnapshot snapshot,
                                                               ConfigEnvironment env, String path) {
        // A staged document wins; only a path the snapshot has never seen falls back to the
        // bundled resource.
        Optional<ConfigSnapshot.Document> document = snapshot.document(path);
        // a present-but-unparseable file is not replaced by the bundled copy
        if (document.isPresent() || snapshot.exists(path)) return document;
        try (InputStream in = env.resources().getResourceAsStream(path)) {
            // No bundled resource of that name means the setting can't be confirmed either way.
            if (in == null) return Optional.empty();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            ConfigSnapshot.Document bundled = new ConfigSnapshot.Document(path,
                    RtpYamlConfig.parse(text), Map.of());
            return Optional.of(bundled);
        } catch (IOException | RuntimeException e) {
            RTP.log(Level.FINE, "[RTP bit] bundled " + path + " unreadable for reference check", e);
            return Optional.empty();
        }
    }

    private static void checkRegions(ConfigSnapshot snapshot, ConfigEnvironment env, Set<String> regions,
                                     List<String> unverified, List<BitFinding> findings) {
        for (ConfigSnapshot.Document region : snapshot.documentsIn(REGIONS).values()) {
            Object world = region.get(RegionKeys.world.name());
            // Only non-blank string names are checked; reference tokens and values that aren't
            // strings are skipped.
            if (isName(world)) {
                String name = String.valueOf(world).trim();
                Optional<Set<String>> loaded = env.worlds();
                // With no loaded-world list the region is only recorded as unverified, and no
                // error is raised.
                if (loaded.isEmpty()) unverified.add(region.path());
                else if (!worldResolves(name, loaded.get())) {
                    findings.add(BitFinding.of(REGION_UNKNOWN_WORLD, region.path(),
                            region.localizedKey(RegionKeys.world.name()),
                            "Region world is not loaded: " + name,
                            describe(loaded.get()), suggest("world", loaded.get(), name, REGION_UNKNOWN_WORLD)));
                }
            }
            Object override = region.get(RegionKeys.override.name());
            // The override check is skipped when no region files are staged at all, so an empty
            // regions directory doesn't flag every override; the comparison trims and ignores
            // case.
            if (isName(override) && !regions.isEmpty() && !containsIgnoreCase(regions, String.valueOf(override).trim())) {
                String name = String.valueOf(override).trim();
                findings.add(BitFinding.of(REGION_UNKNOWN_OVERRIDE, region.path(),
                        region.localizedKey(RegionKeys.override.name()),
                        "Region override names no region file: " + name,
                        describe(regions), suggest("region", regions, name, REGION_UNKNOWN_OVERRIDE)));
            }
        }
    }

    private static void checkWorlds(ConfigSnapshot snapshot, ConfigEnvironment env, Set<String> regions,
                                    Set<String> worldFiles, List<String> unverified, List<BitFinding> findings) {
        for (ConfigSnapshot.Document world : snapshot.documentsIn(WORLDS).values()) {
            Object region = world.get(WorldKeys.region.name());
            // Same rule as region overrides: checked only when some region file exists, and
            // compared trimmed and ignoring case.
            if (isName(region) && !regions.isEmpty() && !containsIgnoreCase(regions, String.valueOf(region).trim())) {
                String name = String.valueOf(region).trim();
                findings.add(BitFinding.of(WORLD_UNKNOWN_REGION, world.path(),
                        world.localizedKey(WorldKeys.region.name()),
                        "World region names no region file: " + name,
                        describe(regions), suggest("region", regions, name, WORLD_UNKNOWN_REGION)));
            }
            Object override = world.get(WorldKeys.override.name());
            if (!isName(override)) continue;
            String name = String.valueOf(override).trim();
            // a name matching a world file resolves; anything else must be a loaded world or an index
            if (WORLD_INDEX.matcher(name).matches() || !containsIgnoreCase(worldFiles, name)) {
                // without a loaded set the reference remains unverifiable
                Optional<Set<String>> loaded = env.worlds();
                if (loaded.isEmpty()) {
                    unverified.add(world.path());
                } else if (!worldResolves(name, loaded.get())) {
                    // Loaded worlds and world-file stems are merged so the listed choices and the
                    // suggestion cover both kinds of valid target.
                    Set<String> known = new TreeSet<>(loaded.get());
                    known.addAll(worldFiles);
                    findings.add(BitFinding.of(WORLD_UNKNOWN_OVERRIDE, world.path(),
                            world.localizedKey(WorldKeys.override.name()),
                            "World override names no loaded world or world file: " + name,
                            describe(known), suggest("world", known, name, WORLD_UNKNOWN_OVERRIDE)));
                }
            }
        }
    }

    private static void checkSchematics(ConfigSnapshot snapshot, Set<String> regions, List<BitFinding> findings) {
        // Without any region file every schematic would look orphaned, so the whole scan is
        // skipped.
        if (regions.isEmpty()) return;
        String prefix = "advanced/schematics/";
        Set<String> actionSchematics = actionSchematics(snapshot);
        for (String file : snapshot.files()) {
            if (!file.startsWith(prefix)) continue;
            // Files without a supported extension give null and are ignored, so other files in the
            // folder are never reported.
            String name = stripSchematicExtension(file.substring(prefix.length()));
            if (name == null) continue;
            // "advanced/schematics/Desert.SCHEM" becomes "Desert" and matches region "desert";
            // "sub/desert.schem" becomes "sub/desert", which has a slash, so only an action
            // reference can claim it.
            if ((name.indexOf('/') < 0 && containsIgnoreCase(regions, name))
                    || actionSchematics.contains(name.toLowerCase(Locale.ROOT))) continue;
            findings.add(BitFinding.of(SCHEMATIC_ORPHAN, file, "",
                    "Schematic matches no region and no action placement.schematic: " + name,
                    "<region>.schem for one of: " + describe(regions), SCHEMATIC_ORPHAN.remediation()));
        }
    }

    /** Lower-cased, extension-stripped names of the schematics referenced by
     *  action definitions' {@code placement.schematic}; these are not orphans. */
    private static Set<String> actionSchematics(ConfigSnapshot snapshot) {
        Set<String> names = new TreeSet<>();
        for (ConfigSnapshot.Document action : snapshot.documentsIn(ACTIONS).values()) {
            Map<?, ?> placement = ConfigConstraint.asMap(action.get("placement"));
            Object schematic = placement == null ? null : placement.get("schematic");
            // Actions whose placement has no schematic, or only blank text, contribute nothing.
            if (schematic == null || String.valueOf(schematic).isBlank()) continue;
            // Backslashes become slashes and leading "./" pieces are removed one by one, so
            // "./sub\Desert.schem" becomes "sub/Desert.schem".
            String raw = String.valueOf(schematic).trim().replace('\\', '/');
            while (raw.startsWith("./")) raw = raw.substring(2);
            String stripped = stripSchematicExtension(raw);
            // A reference with no supported extension is kept whole, so "sub/desert" still matches
            // "sub/desert.schem" after lower-casing.
            names.add((stripped != null ? stripped : raw).toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /** Extension-stripped relative name, or null when the file is not a
     *  supported schematic; the extension is matched case-insensitively. */
    private static String stripSchematicExtension(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : SCHEMATIC_EXTENSIONS) {
            // The length test rejects a bare extension: ".schem" alone has no name and returns
            // null.
            if (lower.endsWith(extension) && lower.length() > extension.length()) {
                return name.substring(0, name.length() - extension.length());
            }
        }
        return null;
    }

    /** {@code [N]} is an index into the loaded worlds, valid iff
     *  {@code N < |loaded|}; any other name must match a loaded world. */
    private static boolean worldResolves(String name, Set<String> loaded) {
        Matcher index = WORLD_INDEX.matcher(name);
        if (index.matches()) {
            try {
                // Only the count of loaded worlds matters: with three loaded, "[2]" resolves and
                // "[3]" does not.
                return Integer.parseInt(index.group(1)) < loaded.size();
            } catch (NumberFormatException tooLarge) {
                // A digit run too long for an int can't be a valid index, so it fails instead of
                // throwing.
                return false;
            }
        }
        // Plain names are matched by a linear scan ignoring case, because the loaded set may use
        // ordinary case-sensitive ordering.
        return containsIgnoreCase(loaded, name);
    }

    /** A real name: a non-blank string that is not a reference token. */
    private static boolean isName(Object value) {
        return value instanceof String text && !text.isBlank() && !ConfigDefaultResolver.isReference(text);
    }

    private static Set<String> stems(ConfigSnapshot snapshot, String directory) {
        // The case-insensitive comparator drops stems that differ only in case, keeping whichever
        // was added first.
        Set<String> stems = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ConfigSnapshot.Document document : snapshot.documentsIn(directory).values()) stems.add(document.stem());
        return stems;
    }

    private static boolean containsIgnoreCase(Set<String> values, String value) {
        // A linear scan, so it works for any set, whatever its ordering or case handling.
        for (String candidate : values) if (candidate.equalsIgnoreCase(value)) return true;
        return false;
    }

    private static String describe(Set<String> values) {
        // Copies into a fresh TreeSet so the listed names come out sorted, whatever set type is
        // passed in.
        return String.join(", ", new TreeSet<>(values));
    }

    private static String suggest(String vocabulary, Set<String> values, String value, BitCode code) {
        // Suggests a close name from the given values and falls back to the code's remediation
        // text when there is none.
        return new Vocabulary(vocabulary, values).suggest(value).orElse(code.remediation());
    }
}
