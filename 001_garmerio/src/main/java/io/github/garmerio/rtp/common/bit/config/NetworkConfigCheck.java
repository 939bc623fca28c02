/*
 * Validates advanced/network.yml. The instance method finds the document in the snapshot and, when
 * an environment is given, gathers the bundled file's top-level keys as extra accepted sections.
 * It then hands both to the static check, which works on the parsed root map. That check runs in a
 * fixed order, appending to one list: top-level keys and their shapes, serverId, transport type
 * and its wiring, the redis port, durations, heartbeat ordering, and finally the enumerated
 * settings. The helpers at the end treat missing or wrongly typed values as an empty map, false or
 * null, so one bad value never stops the later checks.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.selection.region.util.DurationParser;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Validates {@code advanced/network.yml}: unknown or non-mapping top-level sections, the server id, the
 * transport type and its required wiring, the redis port, duration values, heartbeat timing and the
 * enumerated routing, role and collision settings.
 *
 * <p>The transport, wiring and port codes are registered through
 * {@link BitSeverityPolicy#stagedConfig(BitCode)}. While {@code network.enabled} is false, transport
 * findings are reported as warnings rather than errors.
 */
public final class NetworkConfigCheck implements ConfigOwnerCheck {

    /** Owner id of {@code advanced/network.yml}. */
    public static final String ID = "network";
    public static final String PATH = "advanced/network.yml";

    private static final String SUBSYSTEM = "config";

    /** The top-level sections the file may carry, besides the bundled file's keys. */
    public static final Set<String> KNOWN_TOP_LEVEL = Set.of(
            "network", "transport", "heartbeat", "routing", "queue",
            "reservation", "regionCollision", "loadBalancer", "editor", "metrics", "servers",
            "version");

    /** Accepted {@code transport.type} values, compared trimmed and lowercased. */
    public static final Set<String> TRANSPORT_TYPES = Set.of(
            "auto", "in-memory", "memory", "plugin-message", "pluginmessage",
            "proxy-cache", "proxycache", "proxy-direct", "proxydirect", "sql", "redis");

    /** Accepted {@code routing.mode} values, compared lowercased with '-' turned into '_'. */
    public static final Set<String> ROUTING_MODES = Set.of(
            "local", "always", "cross_server", "crossserver", "cross", "remote", "auto", "smart");

    /** Accepted {@code routing.dispatchMode} values, compared lowercased with '-' turned into '_'. */
    public static final Set<String> DISPATCH_MODES = Set.of(
            "auto", "direct_db", "directdb", "direct", "proxy_broker", "proxybroker", "broker", "proxy");

    /** Accepted {@code network.role} values. */
    public static final Set<String> ROLES = Set.of("auto", "proxy", "backend");

    /** Accepted {@code regionCollision.policy} values. */
    public static final Set<String> COLLISION_POLICIES = Set.of("warn");

    /** Every duration value in the file, as {@code section.key}. */
    private static final List<String> DURATION_KEYS = List.of(
            "heartbeat.intervalMs", "heartbeat.staleAfterMs",
            "queue.flushIntervalMs", "queue.pollIntervalMs", "queue.entryTtlMs",
            "reservation.reapIntervalMs", "reservation.ttlMs",
            "transport.connectTimeoutMs", "transport.readTimeoutMs");

    /**
     * Among codes 1701 to 1710, the ones wrapped in stagedConfig are registered at ERROR.
     * TRANSPORT_UNKNOWN, REDIS_HOST_MISSING, PROXIES_MISSING and PORT_RANGE are reported with a
     * level that check chooses. SERVER_ID_MISSING is reported without one, and only while the
     * network is enabled.
     */
    public static final BitCode KEY_UNKNOWN =
            RtpBitCodes.RTP.register(1701, "RTP_NETWORK_KEY_UNKNOWN", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Rename or remove the top-level key; network.yml readers ignore it.");
    /**
     * Raised for a known key other than "version" whose value is non-null and is neither a Map nor
     * an RtpYamlSection. section() then returns an empty map for that key, so every later check
     * sees its defaults.
     */
    public static final BitCode SECTION_NOT_MAP =
            RtpBitCodes.RTP.register(1702, "RTP_NETWORK_SECTION_NOT_MAP", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Make the section a YAML mapping; a scalar is read as an absent section (all defaults).");
    public static final BitCode SERVER_ID_MISSING =
            BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1703, "RTP_NETWORK_SERVER_ID_MISSING", System.Logger.Level.ERROR,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Set network.serverId to this server's unique name; network mode is refused without it."));
    public static final BitCode TRANSPORT_UNKNOWN =
            BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1704, "RTP_NETWORK_TRANSPORT_UNKNOWN", System.Logger.Level.ERROR,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Set transport.type to auto, plugin-message, proxy-cache, proxy-direct, in-memory, sql or redis."));
    public static final BitCode REDIS_HOST_MISSING =
            BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1705, "RTP_NETWORK_REDIS_HOST_MISSING", System.Logger.Level.ERROR,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Set transport.redis.host (host or redis[s]:// URL) shared by every server."));
    public static final BitCode PROXIES_MISSING =
            BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1706, "RTP_NETWORK_PROXIES_MISSING", System.Logger.Level.ERROR,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "List each proxy companion as host:port under transport.proxies."));
    public static final BitCode PORT_RANGE =
            BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(1707, "RTP_NETWORK_PORT_RANGE", System.Logger.Level.ERROR,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Use a TCP port between 1 and 65535."));
    /**
     * Raised once for each DURATION_KEYS entry that is present but does not parse. That entry then
     * plays no part in the heartbeat comparison.
     */
    public static final BitCode DURATION_INVALID =
            RtpBitCodes.RTP.register(1708, "RTP_NETWORK_DURATION_INVALID", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Use a number of milliseconds or a duration with a unit (e.g. 500, 5s, 1m); "
                            + "invalid values fall back to the default.");
    /**
     * Compared after defaults replace missing, invalid or non-positive values, so a single
     * explicit value can trigger it against the other key's default.
     */
    public static final BitCode STALE_BEFORE_INTERVAL =
            RtpBitCodes.RTP.register(1709, "RTP_NETWORK_STALE_BEFORE_INTERVAL", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Keep heartbeat.staleAfterMs above heartbeat.intervalMs, or live peers flap to stale "
                            + "between beats.");
    public static final BitCode VALUE_UNKNOWN =
            RtpBitCodes.RTP.register(1710, "RTP_NETWORK_VALUE_UNKNOWN", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Use one of the listed values; unrecognised values silently fall back to the default.");

    public static final NetworkConfigCheck INSTANCE = new NetworkConfigCheck();

    private NetworkConfigCheck() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean owns(String path) {
        return PATH.equals(path);
    }

    @Override
    public List<BitFinding> check(ConfigSnapshot snapshot, ConfigEnvironment environment) {
        // A null snapshot, or one without network.yml, gives no findings.
        if (snapshot == null) return List.of();
        ConfigSnapshot.Document document = snapshot.document(PATH).orElse(null);
        if (document == null) return List.of();
        // With no environment there is no bundled reader, and the empty set leaves only
        // KNOWN_TOP_LEVEL as accepted sections.
        MessageKeyParity.ResourceReader bundled = environment == null
                ? null
                : MessageKeyParity.ResourceReader.classpath(environment.resources());
        return check(document.values(), bundled == null
                ? Set.of()
                : MessageKeyParity.keys(bundled, PATH));
    }

    /** Checks an already-parsed document root; {@code bundledKeys} extends the known top-level keys. */
    public static List<BitFinding> check(Map<String, Object> root, Set<String> bundledKeys) {
        List<BitFinding> findings = new ArrayList<>();

        // KNOWN_TOP_LEVEL comes from Set.of and cannot be changed, so the bundled keys are added
        // to a copy; calling addAll on the constant would throw.
        Set<String> known = new LinkedHashSet<>(KNOWN_TOP_LEVEL);
        if (bundledKeys != null) known.addAll(bundledKeys);
        // Suggestions for misspelt keys come from the same set the keys are tested against, so
        // bundled-only keys can also be suggested.
        Vocabulary vocabulary = new Vocabulary("network.yml section", known);

        for (Map.Entry<String, Object> entry : root.entrySet()) {
            String key = entry.getKey();
            if (!known.contains(key)) {
                // The accepted keys are listed through a TreeSet so the message text is sorted and
                // stable; the iteration order of Set.of is unspecified.
                findings.add(BitFinding.of(KEY_UNKNOWN, PATH, key,
                        "Unknown top-level key: " + key,
                        String.join(", ", new TreeSet<>(known)),
                        vocabulary.suggest(key)
                                .map(s -> "did you mean " + s + "?")
                                .orElse(KEY_UNKNOWN.remediation())));
                // An unknown key gets one finding only and skips the mapping test.
                continue;
            }
            // "version" is a scalar, so it is exempt. A null value, such as a section header with
            // nothing under it, is not flagged because section() reads it as empty.
            if (!VERSION_KEY.equals(key) && entry.getValue() != null && !isMapping(entry.getValue())) {
                findings.add(BitFinding.of(SECTION_NOT_MAP, PATH, key,
                        "Section is not a mapping: " + key,
                        "a mapping", SECTION_NOT_MAP.remediation()));
            }
        }

        // A missing or scalar section becomes an empty map, so each get below returns null and the
        // reader's default applies.
        Map<String, Object> network = section(root, "network");
        Map<String, Object> transport = section(root, "transport");
        Map<String, Object> heartbeat = section(root, "heartbeat");
        Map<String, Object> routing = section(root, "routing");

        // With the network disabled, transport findings are still reported, but as warnings.
        boolean enabled = bool(network.get("enabled"));
        // This level applies to the transport type, redis host and proxies findings; the port uses
        // its own rule further down.
        System.Logger.Level fatal = enabled ? System.Logger.Level.ERROR : System.Logger.Level.WARNING;
        String dormant = enabled ? "" : " (network.enabled is false, so the file is ignored today)";

        // The serverId test runs only when enabled. blank() treats null and whitespace-only text
        // as empty, so "  " is flagged just as a missing key is.
        if (enabled && blank(network.get("serverId"))) {
            findings.add(BitFinding.of(SERVER_ID_MISSING, PATH, "network.serverId",
                    "network.enabled is true but network.serverId is empty; network mode is refused",
                    "a unique non-empty server name", SERVER_ID_MISSING.remediation()));
        }

        // An absent type counts as in-memory.
        Object typeRaw = transport.get("type");
        // Normalising lets " Redis " match "redis", while the message still quotes the raw value.
        // Hyphens are kept as they are, which is why both spellings appear in TRANSPORT_TYPES.
        String type = typeRaw == null ? "in-memory" : String.valueOf(typeRaw).trim().toLowerCase(Locale.ROOT);
        if (!TRANSPORT_TYPES.contains(type)) {
            findings.add(BitFinding.of(TRANSPORT_UNKNOWN, fatal, PATH, "transport.type",
                    "Unrecognised transport.type '" + typeRaw + "'; the transport cannot open" + dormant,
                    String.join(", ", new TreeSet<>(TRANSPORT_TYPES)),
                    new Vocabulary("transport.type", TRANSPORT_TYPES).suggest(type)
                            .map(s -> "did you mean " + s + "?")
                            .orElse(TRANSPORT_UNKNOWN.remediation())));
        }

        // An absent host counts as localhost; only an explicitly blank one is flagged.
        Map<String, Object> redis = section(transport, "redis");
        // getOrDefault substitutes "localhost" only when the key is absent, so "host:" with no
        // value gives null and is flagged. If transport.redis is not a mapping, section() gives an
        // empty map and the default passes.
        if ("redis".equals(type) && blank(redis.getOrDefault("host", "localhost"))) {
            findings.add(BitFinding.of(REDIS_HOST_MISSING, fatal, PATH, "transport.redis.host",
                    "transport.type is redis but transport.redis.host is empty" + dormant,
                    "a host or redis[s]:// URL", REDIS_HOST_MISSING.remediation()));
        }

        // Both spellings of the type are tested. emptyList() accepts a list with entries or any
        // non-blank scalar, and flags an absent key, an empty list or blank text.
        if (("proxy-direct".equals(type) || "proxydirect".equals(type))
                && emptyList(transport.get("proxies"))) {
            findings.add(BitFinding.of(PROXIES_MISSING, fatal, PATH, "transport.proxies",
                    "transport.type is proxy-direct but transport.proxies is empty" + dormant,
                    "a list of host:port entries", PROXIES_MISSING.remediation()));
        }

        // A bad port is an error only when redis is the active transport of an enabled network.
        Object port = redis.get("port");
        // An absent port is not checked. Some examples: 6379 and 6379.0 pass, the text "6379.0"
        // fails to parse, and 70000 is out of range.
        if (port != null) {
            Long value = integer(port);
            if (value == null || value < 1 || value > 65535) {
                // With the network disabled, or with a non-redis transport such as sql, a bad port
                // is only a warning.
                System.Logger.Level level = enabled && "redis".equals(type)
                        ? System.Logger.Level.ERROR
                        : System.Logger.Level.WARNING;
                findings.add(BitFinding.of(PORT_RANGE, level, PATH, "transport.redis.port",
                        "transport.redis.port is not a valid TCP port: " + port,
                        "1..65535", PORT_RANGE.remediation()));
            }
        }

        // These stay null when their key is absent or does not parse, and the defaults below then
        // take over.
        Long heartbeatInterval = null;
        Long heartbeatStale = null;
        for (String dotted : DURATION_KEYS) {
            // The entry is split at the first dot, so "heartbeat.intervalMs" reads key
            // "intervalMs" from section "heartbeat".
            int dot = dotted.indexOf('.');
            Object raw = section(root, dotted.substring(0, dot)).get(dotted.substring(dot + 1));
            if (raw == null) continue;
            Long millis = durationMs(raw);
            if (millis == null) {
                findings.add(BitFinding.of(DURATION_INVALID, PATH, dotted,
                        "Not a duration: " + raw,
                        "milliseconds or a duration such as 5s", DURATION_INVALID.remediation()));
                continue;
            }
            if ("heartbeat.intervalMs".equals(dotted)) heartbeatInterval = millis;
            else if ("heartbeat.staleAfterMs".equals(dotted)) heartbeatStale = millis;
        }

        // Missing or non-positive heartbeat values fall back to 1000 ms and 5000 ms.
        long interval = heartbeatInterval == null || heartbeatInterval <= 0 ? 1000 : heartbeatInterval;
        // For example, "intervalMs: 5s" with no staleAfterMs gives interval 5000 and the default
        // stale 5000. Since 5000 <= 5000, the finding is raised.
        long stale = heartbeatStale == null || heartbeatStale <= 0 ? 5000 : heartbeatStale;
        // containsKey is true for a key that is present but invalid, so "staleAfterMs: abc" yields
        // DURATION_INVALID and is then compared at its 5000 ms default. A file with neither key is
        // never flagged.
        if ((heartbeat.containsKey("intervalMs") || heartbeat.containsKey("staleAfterMs")) && stale <= interval) {
            findings.add(BitFinding.of(STALE_BEFORE_INTERVAL, PATH, "heartbeat.staleAfterMs",
                    "heartbeat.staleAfterMs (" + stale + " ms) is not above heartbeat.intervalMs ("
                            + interval + " ms)",
                    "> " + interval + " ms", STALE_BEFORE_INTERVAL.remediation()));
        }

        // The routing settings map '-' to '_', so "cross-server" matches "cross_server". Role and
        // policy keep hyphens as written. The last argument only names the fallback in the message
        // text.
        enumValue(findings, routing.get("mode"), "routing.mode", ROUTING_MODES, true, "local");
        enumValue(findings, routing.get("dispatchMode"), "routing.dispatchMode", DISPATCH_MODES, true,
                "auto");
        enumValue(findings, network.get("role"), "network.role", ROLES, false, "auto");
        enumValue(findings, section(root, "regionCollision").get("policy"),
                "regionCollision.policy", COLLISION_POLICIES, false, "warn");

        return findings;
    }

    private static void enumValue(List<BitFinding> findings, Object raw, String path,
                                  Set<String> allowed, boolean underscores, String fallback) {
        // An absent setting is not checked, because the reader's default applies.
        if (raw == null) return;
        String value = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (underscores) value = value.replace('-', '_');
        if (allowed.contains(value)) return;
        Vocabulary vocabulary = new Vocabulary(path, allowed);
        // The message quotes the raw value, but the suggestion is looked up from the normalised
        // one, so case and spacing do not hide a close match.
        findings.add(BitFinding.of(VALUE_UNKNOWN, PATH, path,
                "Unrecognised " + path + " '" + raw + "'; the reader uses '" + fallback + "' instead",
                String.join(", ", new TreeSet<>(allowed)),
                vocabulary.suggest(value)
                        .map(s -> "did you mean " + s + "?")
                        .orElse(VALUE_UNKNOWN.remediation())));
    }

    /**
     * Exempt from the mapping test above, because its value is a scalar.
     */
    private static final String VERSION_KEY = "version";

    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object value = parent == null ? null : parent.get(key);
        // A plain map is returned as the same object, not a copy, and is cast with its keys taken
        // to be strings.
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        if (value instanceof RtpYamlSection yaml) return yaml.getValues(false);
        // Null, scalars and lists all become an immutable empty map, so callers can call get and
        // containsKey without a null test.
        return Map.of();
    }

    private static boolean isMapping(Object value) {
        return value instanceof Map<?, ?> || value instanceof RtpYamlSection;
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean b) return b;
        // Only true or text that reads "true" in any case counts; "yes", 1 or null give false.
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    private static boolean blank(Object value) {
        // Non-strings are tested through String.valueOf, so a number or a boolean is never blank.
        return value == null || String.valueOf(value).isBlank();
    }

    private static boolean emptyList(Object value) {
        // A list is judged by its size, and anything else by blank(), so a single non-blank string
        // counts as non-empty.
        if (value instanceof List<?> list) return list.isEmpty();
        return blank(value);
    }

    /** A whole number, or {@code null} when the value is fractional or does not parse. */
    private static Long integer(Object value) {
        if (value instanceof Number number) {
            double d = number.doubleValue();
            // rint tests for a whole value: 80.0 gives 80, 80.5 gives null, and NaN gives null
            // because NaN never equals itself.
            return d == Math.rint(d) ? number.longValue() : null;
        }
        try {
            // Text must be a plain integer: "8080" parses, but "8080.0" throws and gives null,
            // unlike the Double 8080.0.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Milliseconds, or {@code null} when the value does not parse or does not fit a long. */
    private static Long durationMs(Object raw) {
        // The parse is given MILLISECOND as its unit, and a failed parse gives null, which becomes
        // NaN so the test below rejects it.
        DurationParser.ParsedDuration parsed = DurationParser.parse(String.valueOf(raw), TemporalUnit.MILLISECOND);
        double millis = parsed == null ? Double.NaN : parsed.toMillis();
        // (double) Long.MAX_VALUE rounds up to 2^63, which is out of long range, so the upper
        // bound is exclusive and Math.round always gets a value that fits. Negative durations pass
        // here; for the heartbeat they are replaced by defaults later.
        return !Double.isFinite(millis) || millis < Long.MIN_VALUE || millis >= Long.MAX_VALUE
                ? null
                : Math.round(millis);
    }
}
