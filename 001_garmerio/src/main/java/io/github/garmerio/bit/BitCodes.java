/*
 * Holds the framework's own codes as constants, along with the prefix and owner under which the
 * registry constructor reserves them. Each code has a fixed id from 1 to 11 and a key that begins
 * with the reserved prefix and an underscore, which register requires.
 */
package io.github.garmerio.bit;

import java.util.List;

/** Framework-owned catalog of BIT/system codes. */
public final class BitCodes {
    /**
     * This must match the start of every key below, or register rejects the code.
     */
    public static final String PREFIX = "BIT";
    public static final String OWNER = "bit-api";
    /**
     * Ids must stay unique within the BIT namespace; a duplicate id with a different key makes the
     * registry constructor throw.
     */
    public static final BitCode PBIT_FAILED = new BitCode(1, "BIT_PBIT_FAILED", System.Logger.Level.ERROR, BitTier.PBIT, "bit", "", "Inspect the component diagnostic message and fix the failing check.");
    public static final BitCode PBIT_THROWN = new BitCode(2, "BIT_PBIT_THROWN", System.Logger.Level.ERROR, BitTier.PBIT, "bit", "", "The component threw instead of reporting; capture failures in its PbitResult.");
    public static final BitCode HEALTH_FAILED = new BitCode(3, "BIT_HEALTH_FAILED", System.Logger.Level.ERROR, BitTier.PBIT, "bit", "", "The component passed PBIT but reports FAILED health; check its runtime state.");
    public static final BitCode HEALTH_DEGRADED = new BitCode(4, "BIT_HEALTH_DEGRADED", System.Logger.Level.WARNING, BitTier.PBIT, "bit", "", "The component reports DEGRADED health; check its warnings.");
    public static final BitCode COMPONENT_TIMEOUT = new BitCode(5, "BIT_COMPONENT_TIMEOUT", System.Logger.Level.ERROR, BitTier.IBIT, "bit", "", "Increase the component timeout or make the check bounded.");
    public static final BitCode COMPONENT_THROWN = new BitCode(6, "BIT_COMPONENT_THROWN", System.Logger.Level.ERROR, BitTier.IBIT, "bit", "", "Fix the component failure and return a BitReport instead of throwing.");
    public static final BitCode COMPONENT_UNKNOWN = new BitCode(7, "BIT_COMPONENT_UNKNOWN", System.Logger.Level.ERROR, BitTier.IBIT, "bit", "", "Select a registered component or a matching tier/subsystem.");
    /** An optional dependency is unavailable. */
    public static final BitCode OPTIONAL_UNAVAILABLE = new BitCode(8, "BIT_OPTIONAL_UNAVAILABLE", System.Logger.Level.INFO, BitTier.PBIT, "bit", "", "Install zstd-jni to enable Zstandard-backed region-file support.");
    /** Two plugins reserved the same code prefix; one of them must be changed or removed. */
    public static final BitCode NAMESPACE_CONFLICT = new BitCode(9, "BIT_NAMESPACE_CONFLICT", System.Logger.Level.ERROR, BitTier.PBIT, "bit", "", "Two plugins reserved the same BIT code prefix; change one plugin's prefix or remove one of them.");
    /** Coverage was requested from JaCoCo, but this JVM has no runtime agent. */
    public static final BitCode COVERAGE_AGENT_UNAVAILABLE = new BitCode(10, "BIT_COVERAGE_AGENT_UNAVAILABLE", System.Logger.Level.WARNING, BitTier.PBIT, "bit", "", "Attach -javaagent:jacocoagent.jar at JVM startup or set coverage: surface in advanced/bit.yml.");
    /** CBIT has no continuous observations for a registered subsystem. */
    public static final BitCode CBIT_UNOBSERVED = new BitCode(11, "BIT_CBIT_UNOBSERVED", System.Logger.Level.INFO, BitTier.CBIT, "bit", "", "Exercise the subsystem or run /rtp test to populate continuous test observations.");
    /**
     * These aliases point to the same instances under a second name and are not listed in all(),
     * so no extra codes are registered.
     */
    public static final BitCode BIT_COVERAGE_AGENT_UNAVAILABLE = COVERAGE_AGENT_UNAVAILABLE;
    public static final BitCode BIT_CBIT_UNOBSERVED = CBIT_UNOBSERVED;
    private BitCodes() {}
    /**
     * Only codes listed here are registered by the registry constructor, so a new constant has to
     * be added to this list as well.
     */
    public static List<BitCode> all() { return List.of(PBIT_FAILED, PBIT_THROWN, HEALTH_FAILED, HEALTH_DEGRADED, COMPONENT_TIMEOUT, COMPONENT_THROWN, COMPONENT_UNKNOWN, OPTIONAL_UNAVAILABLE, NAMESPACE_CONFLICT, COVERAGE_AGENT_UNAVAILABLE, CBIT_UNOBSERVED); }
}
