/*
 * Builds a coverage snapshot by joining the runner-derived counts from the surface provider with
 * probe counts parsed from JaCoCo execution-data bytes. snapshot takes the surface snapshot first,
 * then pulls execution bytes through the supplier only when the availability check passes, parses
 * them with parseExec and copies both into one BitCoverageSnapshot. The no-argument constructor
 * reaches the JaCoCo agent by reflection, while the other constructors inject the byte source.
 * parseExec reads header, session and execution-data blocks, keeps only classes under the target
 * package prefix, ORs together repeated records for the same class id and name, and then sums them
 * per subsystem through classifySubsystem.
 */
package io.github.garmerio.bit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class JacocoCoverageProvider implements BitCoverageProvider {
    public static final String ID = "jacoco";

    /**
     * Block type tags compared against the first byte of each block in parseExec; a block with any
     * other tag aborts parsing.
     */
    public static final byte BLOCK_HEADER = 0x01;
    public static final byte BLOCK_SESSIONINFO = 0x10;
    public static final byte BLOCK_EXECUTIONDATA = 0x11;
    /**
     * Read as one big-endian 16-bit char from the header block; any other value rejects the whole
     * stream.
     */
    public static final char MAGIC_NUMBER = 0xC0C0;
    /**
     * Serves twice: parseExec drops execution records outside this prefix, and classifySubsystem
     * strips it before matching the rest of the name.
     */
    public static final String TARGET_PACKAGE_PREFIX = "io/github/garmerio/";
    /**
     * Seeds the accumulator map in this order, so every key appears in the summary with zero
     * counts even when no class of that subsystem was loaded.
     */
    public static final List<String> SUBSYSTEM_KEYS = List.of(
            "core",
            "bukkit",
            "paper",
            "folia",
            "fabric",
            "neoforge",
            "anvil",
            "addons",
            "api"
    );

    private final SurfaceCoverageProvider surfaceProvider;
    /**
     * Decides whether execDataSupplier is consulted at all; when it returns false, snapshot parses
     * an empty array instead.
     */
    private final BooleanSupplier availabilityCheck;
    private final Supplier<byte[]> execDataSupplier;

    public JacocoCoverageProvider() {
        // Wires the reflective agent lookups, so the provider works without a compile-time JaCoCo
        // dependency and reports unavailable when the agent is not loaded.
        this(SurfaceCoverageProvider.INSTANCE, JacocoCoverageProvider::isAgentPresent, JacocoCoverageProvider::readAgentExecutionData);
    }

    public JacocoCoverageProvider(Supplier<byte[]> execDataSupplier) {
        // The availability check always answers true, so the given supplier is called on every
        // snapshot.
        this(SurfaceCoverageProvider.INSTANCE, () -> true, Objects.requireNonNull(execDataSupplier, "execDataSupplier must not be null"));
    }

    public JacocoCoverageProvider(SurfaceCoverageProvider surfaceProvider,
                                  BooleanSupplier availabilityCheck,
                                  Supplier<byte[]> execDataSupplier) {
        this.surfaceProvider = Objects.requireNonNull(surfaceProvider, "surfaceProvider must not be null");
        this.availabilityCheck = Objects.requireNonNull(availabilityCheck, "availabilityCheck must not be null");
        this.execDataSupplier = Objects.requireNonNull(execDataSupplier, "execDataSupplier must not be null");
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean isAvailable() {
        // Any Throwable from the check, including linkage errors, is treated as "not available" so
        // snapshot never fails here.
        try {
            return availabilityCheck.getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public BitCoverageSnapshot snapshot(BitRunner runner) {
        Objects.requireNonNull(runner, "runner must not be null");
        // The surface counts are taken whether or not the agent is present; only the probe fields
        // depend on the execution data.
        BitCoverageSnapshot surface = surfaceProvider.snapshot(runner);
        boolean agentPresent = isAvailable();
        // With no agent the empty array makes parseExec return a summary with every subsystem key
        // and all counts zero.
        byte[] rawExec = agentPresent ? safeSupplyExecData() : new byte[0];
        // Malformed bytes make parseExec throw IllegalArgumentException, which is not caught here
        // and propagates to the caller.
        ExecSummary parsed = parseExec(rawExec);
        return new BitCoverageSnapshot(
                ID,
                surface.executedComponents(),
                surface.registeredComponents(),
                surface.executedBySideEffect(),
                surface.registeredBySideEffect(),
                surface.observedCbitComponents(),
                surface.registeredCbitComponents(),
                agentPresent,
                parsed.hitProbes(),
                parsed.totalProbes(),
                parsed.subsystemProbes()
        );
    }

    /**
     * Any failure on the reflective path (class missing, method missing, invocation error) yields
     * false.
     */
    public static boolean isAgentPresent() {
        try {
            Class<?> rtClass = Class.forName("org.jacoco.agent.rt.RT");
            Method getAgent = rtClass.getMethod("getAgent");
            Object agent = getAgent.invoke(null);
            return agent != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static byte[] readAgentExecutionData() {
        try {
            Class<?> rtClass = Class.forName("org.jacoco.agent.rt.RT");
            Method getAgent = rtClass.getMethod("getAgent");
            Object agent = getAgent.invoke(null);
            if (agent == null) {
                return new byte[0];
            }

            // The false argument asks the agent not to reset its probes, so successive snapshots
            // see cumulative coverage.
            Method getExecutionData = agent.getClass().getMethod("getExecutionData", boolean.class);
            Object result = getExecutionData.invoke(agent, false);
            // A result that is not a byte array is treated the same as no data.
            return result instanceof byte[] bytes ? bytes : new byte[0];
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    public static ExecSummary parseExec(byte[] execBytes) {
        Map<String, MutableProbeAccumulator> accumulators = new LinkedHashMap<>();
        for (String key : SUBSYSTEM_KEYS) {
            accumulators.put(key, new MutableProbeAccumulator());
        }

        // Null or empty input returns the zero summary before any stream is opened.
        if (execBytes == null || execBytes.length == 0) {
            return toSummary(accumulators);
        }

        // Keyed by "classId:name" so two class versions with the same name but different ids stay
        // separate records.
        Map<String, boolean[]> classProbes = new LinkedHashMap<>();

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(execBytes))) {
            int blockType;
            // read() returns -1 only at a clean end between blocks; running out of bytes inside a
            // block instead raises EOFException from the typed reads below.
            while ((blockType = in.read()) >= 0) {
                // The cast lets the int from read() match the byte constants, which is needed for
                // tags at or above 0x80 that are negative as bytes.
                switch ((byte) blockType) {
                    case BLOCK_HEADER -> {
                        char magic = in.readChar();
                        if (magic != MAGIC_NUMBER) {
                            throw new IllegalArgumentException(String.format("Invalid JaCoCo .exec magic header: 0x%04X", (int) magic));
                        }
                        // The char after the magic is read and discarded, so the format version is
                        // never checked.
                        in.readChar();
                    }
                    case BLOCK_SESSIONINFO -> {
                        // Session id and two timestamps are consumed only to reach the next block;
                        // session data does not affect the summary.
                        in.readUTF();
                        in.readLong();
                        in.readLong();
                    }
                    case BLOCK_EXECUTIONDATA -> {
                        long classId = in.readLong();
                        String className = in.readUTF();
                        boolean[] probes = readBooleanArray(in);
                        String normalized = normalizeClassName(className);
                        if (normalized.startsWith(TARGET_PACKAGE_PREFIX)) {
                            String recordKey = classId + ":" + normalized;
                            boolean[] existing = classProbes.get(recordKey);
                            // The first record, or one whose probe count differs, replaces the
                            // stored array; otherwise probes are ORed in place, e.g. stored
                            // [true,false] and incoming [false,true] become [true,true].
                            if (existing == null || existing.length != probes.length) {
                                classProbes.put(recordKey, probes);
                            } else {
                                for (int i = 0; i < probes.length; i++) {
                                    existing[i] = existing[i] || probes[i];
                                }
                            }
                        }
                    }
                    // blockType is formatted as the unsigned int from read(), not the signed byte
                    // used in the switch.
                    default -> throw new IllegalArgumentException(String.format("Unsupported JaCoCo .exec block type: 0x%02X", blockType));
                }
            }
        } catch (EOFException truncated) {
            // A block cut off mid-record is reported separately from other read failures; both
            // surface as IllegalArgumentException.
            throw new IllegalArgumentException("Truncated JaCoCo .exec stream", truncated);
        } catch (IOException ioFailure) {
            throw new IllegalArgumentException("Failed to read JaCoCo .exec stream", ioFailure);
        }

        for (Map.Entry<String, boolean[]> entry : classProbes.entrySet()) {
            String key = entry.getKey();
            int colon = key.indexOf(':');
            // The numeric class id contains no colon, so the first colon separates it from the
            // class name.
            String normalizedClass = colon >= 0 ? key.substring(colon + 1) : key;
            String subsystem = classifySubsystem(normalizedClass);
            // Only a blank or non-prefixed name classifies as null; such records are skipped
            // without counting.
            if (subsystem == null) {
                continue;
            }

            boolean[] probes = entry.getValue();
            int hit = 0;
            for (boolean probe : probes) {
                if (probe) {
                    hit++;
                }
            }

            MutableProbeAccumulator acc = accumulators.computeIfAbsent(subsystem, ignored -> new MutableProbeAccumulator());
            acc.hitProbes += hit;
            acc.totalProbes += probes.length;
            // Counts one per distinct id-and-name record, so the same class loaded under two ids
            // counts twice.
            acc.loadedClasses += 1;
        }

        return toSummary(accumulators);
    }

    /**
     * Checks run in a fixed order, so platform prefixes win over addon and core matches:
     * ".../rtp/bukkit/addon/X" gives "bukkit", ".../rtp/claimaddon/Y" gives "addons",
     * ".../rtp/common/Z" gives "core", and anything else under the prefix falls back to "api".
     */
    public static String classifySubsystem(String className) {
        if (className == null || className.isBlank()) {
            return null;
        }

        String normalized = normalizeClassName(className);
        if (!normalized.startsWith(TARGET_PACKAGE_PREFIX)) {
            return null;
        }

        String rest = normalized.substring(TARGET_PACKAGE_PREFIX.length());
        if (rest.startsWith("rtp/bukkit/") || rest.startsWith("bukkit/")) {
            return "bukkit";
        }
        if (rest.startsWith("rtp/paper/") || rest.startsWith("paper/")) {
            return "paper";
        }
        if (rest.startsWith("rtp/folia/") || rest.startsWith("folia/")) {
            return "folia";
        }
        if (rest.startsWith("rtp/fabric/") || rest.startsWith("fabric/")) {
            return "fabric";
        }
        if (rest.startsWith("rtp/neoforge/") || rest.startsWith("neoforge/")) {
            return "neoforge";
        }
        if (rest.startsWith("rtp/anvil/") || rest.startsWith("anvil/")) {
            return "anvil";
        }
        // contains("addon/") matches anywhere in the remainder, so any path segment ending in
        // "addon" after the prefix is classified as addons.
        if (rest.startsWith("rtp/addons/")
                || rest.startsWith("addons/")
                || rest.startsWith("rtp/actionaddon/")
                || rest.startsWith("rtp/claimaddon/")
                || rest.startsWith("rtp/guimenu/")
                || rest.contains("addon/")) {
            return "addons";
        }

        if (rest.startsWith("rtp/common/")
                || rest.startsWith("rtp/core/")
                || rest.startsWith("core/")) {
            return "core";
        }

        return "api";
    }

    /**
     * Reads seven value bits per byte, least significant group first, continuing while the high
     * bit is set; e.g. bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0xff & in.readByte();
        if ((value & 0x80) == 0) {
            return value;
        }
        return (value & 0x7f) | (readVarInt(in) << 7);
    }

    private static boolean[] readBooleanArray(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        // A long enough continuation run can shift bits into the sign position, producing a
        // negative length, which is rejected here.
        if (length < 0) {
            throw new IllegalArgumentException("Negative probe array length: " + length);
        }

        // Probes are packed eight per byte, lowest bit first; e.g. length 10 reads two bytes, and
        // a first byte of 0x05 sets probes 0 and 2 true and probe 1 false.
        boolean[] probes = new boolean[length];
        int buffer = 0;
        for (int i = 0; i < length; i++) {
            if (i % 8 == 0) {
                buffer = in.readUnsignedByte();
            }
            probes[i] = (buffer & 1) != 0;
            buffer >>>= 1;
        }
        return probes;
    }

    private byte[] safeSupplyExecData() {
        try {
            byte[] data = execDataSupplier.get();
            // A null from the supplier and any thrown Throwable both become an empty array, so
            // snapshot falls back to zero probe counts.
            return data == null ? new byte[0] : data;
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    /**
     * Turns a type descriptor such as "Lcom/x/Y;" into "com/x/Y" and dotted names into slash form,
     * so both spellings match the slash-separated prefix.
     */
    private static String normalizeClassName(String className) {
        String trimmed = className.trim();
        // The length check leaves a bare "L;" unchanged instead of reducing it to an empty name.
        if (trimmed.startsWith("L") && trimmed.endsWith(";") && trimmed.length() > 2) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed.replace('.', '/');
    }

    /**
     * Overall totals are the sums across all subsystems, and the ratio map keeps the accumulator
     * order, which starts with SUBSYSTEM_KEYS.
     */
    private static ExecSummary toSummary(Map<String, MutableProbeAccumulator> accumulators) {
        long totalHit = 0;
        long totalCount = 0;
        Map<String, BitCoverageSnapshot.ProbeRatio> ratios = new LinkedHashMap<>();
        for (Map.Entry<String, MutableProbeAccumulator> entry : accumulators.entrySet()) {
            MutableProbeAccumulator acc = entry.getValue();
            totalHit += acc.hitProbes;
            totalCount += acc.totalProbes;
            ratios.put(entry.getKey(), new BitCoverageSnapshot.ProbeRatio(acc.hitProbes, acc.totalProbes, acc.loadedClasses));
        }
        return new ExecSummary(totalHit, totalCount, Collections.unmodifiableMap(ratios));
    }

    /**
     * Mutable per-subsystem totals used only while parsing, then frozen into ProbeRatio values by
     * toSummary.
     */
    private static final class MutableProbeAccumulator {
        long hitProbes;
        long totalProbes;
        int loadedClasses;
    }

    public record ExecSummary(long hitProbes, long totalProbes, Map<String, BitCoverageSnapshot.ProbeRatio> subsystemProbes) {
        public ExecSummary {
            // The map is copied and wrapped unmodifiable, and null becomes an empty map, so
            // callers always get a non-null map that later changes to their own map do not alter.
            subsystemProbes = subsystemProbes == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(subsystemProbes));
        }
    }
}
