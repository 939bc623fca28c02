/*
 * Chooses the coverage provider for a configured id. Off, none and false return the built-in off
 * provider without loading anything. Any other id first builds a map of providers from the service
 * loader plus built-in defaults, then picks by id and availability and falls back to surface
 * coverage. Only an explicit jacoco request that cannot be met produces a finding, which is kept
 * in a static list and also sent to an optional sink.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Selects coverage providers safely. The {@code auto} policy uses JaCoCo when
 * its runtime agent is attached; an explicit {@code jacoco} request without the
 * agent is recorded as a BIT finding and falls back to surface coverage.
 */
public final class BitCoverageDiscovery {
    /**
     * Static and shared by every call, so findings pile up across discoveries until clearFindings
     * is called.
     */
    private static final List<BitFinding> RECORDED_FINDINGS = new CopyOnWriteArrayList<>();
    /**
     * Reports itself as always available, so choosing off never falls back to another provider.
     */
    private static final BitCoverageProvider OFF_PROVIDER = new BitCoverageProvider() {
        @Override public String id() { return "off"; }
        @Override public boolean isAvailable() { return true; }
        @Override public BitCoverageSnapshot snapshot(BitRunner runner) { Objects.requireNonNull(runner, "runner must not be null"); return BitCoverageSnapshot.off(); }
    };

    private BitCoverageDiscovery() {}

    public static BitCoverageProvider off() { return OFF_PROVIDER; }

    /**
     * The shorter overloads fill in the default class loader, the real agent probe, or no sink.
     */
    public static BitCoverageProvider discover(String configuredId) {
        return discover(configuredId, BitCoverageProvider.class.getClassLoader(), JacocoCoverageProvider::isAgentPresent, null);
    }

    public static BitCoverageProvider discover(String configuredId, ClassLoader classLoader) {
        return discover(configuredId, classLoader, JacocoCoverageProvider::isAgentPresent, null);
    }

    public static BitCoverageProvider discover(String configuredId, Consumer<BitFinding> findingSink) {
        return discover(configuredId, BitCoverageProvider.class.getClassLoader(), JacocoCoverageProvider::isAgentPresent, findingSink);
    }

    public static BitCoverageProvider discover(String configuredId, ClassLoader classLoader,
            BooleanSupplier jacocoAgentPresent, Consumer<BitFinding> findingSink) {
        Objects.requireNonNull(jacocoAgentPresent, "jacocoAgentPresent must not be null");
        // A null class loader falls back to the one that loaded the provider interface.
        ClassLoader effectiveLoader = classLoader != null ? classLoader : BitCoverageProvider.class.getClassLoader();
        // A null or blank id becomes auto, and " JaCoCo " becomes jacoco.
        String normalized = normalizeId(configuredId);
        if ("off".equals(normalized) || "none".equals(normalized) || "false".equals(normalized)) {
            return OFF_PROVIDER;
        }

        Map<String, BitCoverageProvider> byId = discoverProviders(effectiveLoader, jacocoAgentPresent);
        // Auto uses JaCoCo only when it is available, and otherwise falls back to surface without
        // recording any finding.
        if ("auto".equals(normalized)) {
            BitCoverageProvider jacoco = byId.get("jacoco");
            if (jacoco != null && safeIsAvailable(jacoco)) return jacoco;
            return byId.getOrDefault("surface", SurfaceCoverageProvider.INSTANCE);
        }
        if ("jacoco".equals(normalized)) {
            BitCoverageProvider jacoco = byId.get("jacoco");
            if (jacoco != null && safeIsAvailable(jacoco)) return jacoco;
            // The finding names the config file and key, so the warning points to the setting that
            // caused it.
            BitFinding finding = BitFinding.of(BitCodes.COVERAGE_AGENT_UNAVAILABLE,
                    "advanced/bit.yml", "coverage",
                    "coverage: jacoco was requested, but no JaCoCo runtime agent is attached; falling back to surface coverage.",
                    "attached -javaagent:jacocoagent.jar or coverage: surface",
                    BitCodes.COVERAGE_AGENT_UNAVAILABLE.remediation());
            RECORDED_FINDINGS.add(finding);
            // The finding is always recorded statically, even when a sink is given.
            if (findingSink != null) findingSink.accept(finding);
            return byId.getOrDefault("surface", SurfaceCoverageProvider.INSTANCE);
        }
        // An unknown or unavailable id falls back to surface without any finding.
        BitCoverageProvider requested = byId.get(normalized);
        if (requested != null && safeIsAvailable(requested)) return requested;
        return byId.getOrDefault("surface", SurfaceCoverageProvider.INSTANCE);
    }

    /** Maps provider ids to the loaded service providers, plus the built-in surface, jacoco and off providers. */
    public static Map<String, BitCoverageProvider> discoverProviders(ClassLoader classLoader, BooleanSupplier jacocoAgentPresent) {
        // Insertion order with putIfAbsent means the first loaded provider with a given id wins,
        // and a loaded provider can replace a built-in with the same id.
        Map<String, BitCoverageProvider> byId = new LinkedHashMap<>();
        ServiceLoader<BitCoverageProvider> loader = ServiceLoader.load(BitCoverageProvider.class, classLoader);
        for (BitCoverageProvider provider : loadProvidersSafely(loader)) {
            String id = safeId(provider);
            // Ids are trimmed and lowercased to match normalizeId, and providers whose id is blank
            // or throws are skipped.
            if (id != null && !id.isBlank()) byId.putIfAbsent(id.trim().toLowerCase(Locale.ROOT), provider);
        }
        // The built-ins are added last, so surface, jacoco and off are always present.
        byId.putIfAbsent("surface", SurfaceCoverageProvider.INSTANCE);
        // The agent probe is passed in so that callers can control whether the agent counts as
        // attached.
        byId.putIfAbsent("jacoco", new JacocoCoverageProvider(SurfaceCoverageProvider.INSTANCE,
                jacocoAgentPresent, JacocoCoverageProvider::readAgentExecutionData));
        byId.putIfAbsent("off", OFF_PROVIDER);
        return byId;
    }

    /** Iterates manually so a broken provider SPI line cannot break the other providers. */
    public static <T> List<T> loadProvidersSafely(ServiceLoader<T> loader) {
        Objects.requireNonNull(loader, "loader must not be null");
        List<T> providers = new ArrayList<>();
        Iterator<T> iterator = loader.iterator();
        boolean more = true;
        // An exception leaves more unchanged, so the loop keeps calling hasNext and only the
        // failing entry is lost.
        while (more) {
            try {
                more = iterator.hasNext();
                if (more) providers.add(iterator.next());
            } catch (ServiceConfigurationError | LinkageError | RuntimeException ignored) {
                // A provider that cannot be loaded or constructed is omitted; the built-in fallbacks remain available.
            }
        }
        return providers;
    }

    /**
     * Returns an immutable copy, so later additions do not show up in a list the caller already
     * holds.
     */
    public static List<BitFinding> findings() { return List.copyOf(RECORDED_FINDINGS); }
    public static void clearFindings() { RECORDED_FINDINGS.clear(); }

    private static String normalizeId(String configuredId) {
        if (configuredId == null || configuredId.isBlank()) return "auto";
        return configuredId.trim().toLowerCase(Locale.ROOT);
    }

    private static String safeId(BitCoverageProvider provider) {
        // A provider whose id throws is treated as having no id and is dropped from the map.
        try { return provider.id(); } catch (RuntimeException | LinkageError ignored) { return null; }
    }

    private static boolean safeIsAvailable(BitCoverageProvider provider) {
        // A provider whose availability check throws counts as unavailable, so discovery falls
        // back to surface.
        try { return provider.isAvailable(); } catch (RuntimeException | LinkageError ignored) { return false; }
    }
}
