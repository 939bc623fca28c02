/*
 * Counts registered and executed runner components by side effect, plus continuous-BIT components
 * and how many of them were observed, from runner state alone. Its snapshots always report no
 * agent, zero probes and an empty subsystem map; the JaCoCo provider reuses these counts and fills
 * in the probe fields. The static helpers define "observed" and "continuous" for both the snapshot
 * and unobservedCbitFindings.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Runner-derived component execution coverage without production instrumentation. */
public final class SurfaceCoverageProvider implements BitCoverageProvider {
  public static final String ID = "surface";
  /**
   * Shared stateless instance, used as the default surface source by the JaCoCo provider.
   */
  public static final SurfaceCoverageProvider INSTANCE = new SurfaceCoverageProvider();

  @Override public String id() {
    return ID;
  }

  @Override public boolean isAvailable() {
    return true;
  }

  @Override public BitCoverageSnapshot snapshot(BitRunner runner) {
    Objects.requireNonNull(runner, "runner must not be null");
    EnumMap<BitSideEffect, Integer> executedBySideEffect = new EnumMap<>(BitSideEffect.class);
    EnumMap<BitSideEffect, Integer> registeredBySideEffect = new EnumMap<>(BitSideEffect.class);
    // Seeding every side effect with zero keeps the get()+1 updates below from unboxing null and
    // makes unused side effects appear with zero counts.
    for (BitSideEffect sideEffect : BitSideEffect.values()) {
      executedBySideEffect.put(sideEffect, 0);
      registeredBySideEffect.put(sideEffect, 0);
    }
    List<BitComponent> components = runner.components();
    int executedComponents = 0;
    int registeredComponents = components.size();
    int observedCbitComponents = 0;
    int registeredCbitComponents = 0;
    for (BitComponent component : components) {
      BitSideEffect sideEffect = component.sideEffect();
      registeredBySideEffect.put(sideEffect, registeredBySideEffect.get(sideEffect) + 1);
      BitResult last = runner.last(component.id());
      // A component counts as executed if the runner flags it or holds a last result for it.
      boolean executed = runner.hasExecuted(component.id()) || last != null;
      if (executed) {
        executedComponents++;
        executedBySideEffect.put(sideEffect, executedBySideEffect.get(sideEffect) + 1);
      }
      // The platform-hooks component joins the continuous count only once it has a result, so
      // before its first run it is neither registered nor observed here.
      if (isContinuousObservedComponent(component, last)) {
        registeredCbitComponents++;
        if (executed && isCbitObserved(last)) {
          observedCbitComponents++;
        }
      }
    }
    return new BitCoverageSnapshot(
        ID,
        executedComponents,
        registeredComponents,
        executedBySideEffect,
        registeredBySideEffect,
        observedCbitComponents,
        registeredCbitComponents,
        false,
        0L,
        0L,
        Map.of());
  }

  /**
   * A result counts as observed when none of its findings carries the CBIT unobserved code.
   */
  public static boolean isCbitObserved(BitResult result) {
    if (result == null) return false;
    // A result with no findings counts as observed; only a null result or a CBIT_UNOBSERVED
    // finding makes it unobserved.
    return result.report().findings().stream()
        .noneMatch(f -> BitCodes.CBIT_UNOBSERVED.key().equals(f.code()));
  }

  /**
   * CBIT components always count; the platform-hooks component counts once it has a result.
   */
  public static boolean isContinuousObservedComponent(BitComponent component, BitResult last) {
    if (component == null) return false;
    if (component.tier() == BitTier.CBIT) return true;
    return "platform-hooks".equals(component.id()) && last != null;
  }

  /** Returns a finding for every CBIT component whose last result is missing or unobserved. */
  public static List<BitFinding> unobservedCbitFindings(BitRunner runner) {
    Objects.requireNonNull(runner, "runner must not be null");
    List<BitFinding> findings = new ArrayList<>();
    for (BitComponent component : runner.components()) {
      // Only true CBIT-tier components are checked here, so platform-hooks never gets this
      // finding.
      if (component.tier() != BitTier.CBIT) continue;
      BitResult last = runner.last(component.id());
      if (!isCbitObserved(last)) {
        // The component id is passed as the finding source and its subsystem as the path.
        findings.add(BitFinding.of(
            BitCodes.CBIT_UNOBSERVED,
            component.id(),
            component.subsystem(),
            "Continuous BIT component '" + component.id() + "' has no recorded observations.",
            "at least 1 observed sample",
            BitCodes.CBIT_UNOBSERVED.remediation()));
      }
    }
    return List.copyOf(findings);
  }
}
