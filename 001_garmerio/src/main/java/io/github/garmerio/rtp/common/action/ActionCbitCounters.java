/*
 * Collects runtime diagnostics for the action engine in static state shared across threads, then
 * turns them into a BitReport. Callers feed it through the observe and record methods as events
 * happen. snapshot() copies the live counters into an immutable Snapshot, and report() reads that
 * snapshot to emit one finding per problem kind, each filtered through BitSeverityPolicy. The
 * missing-objective and gate tables are capped, so an unbounded stream of distinct keys cannot
 * grow either map past a fixed size. reset() returns every counter, cap, threshold and last-seen
 * string to its starting value.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodes;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.CbitCounter;
import io.github.garmerio.bit.GateOutcomeCounter;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ActionCbitCounters {

    /**
     * Default sample threshold handed to GateOutcomeCounter.outcome. minimumGateSamples starts at
     * this value, and reset() restores it.
     */
    public static final int DEFAULT_GATE_OUTCOME_SAMPLES = 200;
    /**
     * Maximum number of distinct objective names that get their own counter. Once the limit is
     * reached, new names share OBJECTIVE_OVERFLOW_COUNTER.
     */
    private static final int MAX_TRACKED_OBJECTIVES = 128;
    /**
     * Maximum number of distinct gate keys tracked. Outcomes for gates that are new after this
     * limit are dropped.
     */
    private static final int MAX_TRACKED_GATES = 512;
    /**
     * Key under which the overflow count appears in the snapshot's objective map, and so in the
     * report path.
     */
    private static final String OBJECTIVE_OVERFLOW = "<overflow>";
    /**
     * Matches a bracketed identifier whose first character is a letter or underscore, such as
     * "[player]" or "[_x1]". It does not match "[1a]" or "[]".
     */
    private static final Pattern UNRESOLVED_TOKEN = Pattern.compile("\\[[A-Za-z_]\\w*]");

    /**
     * Registered in the ACTION range when the class initializes. report() attaches each code to
     * findings of its kind.
     */
    public static final BitCode OBJECTIVE_MISSING = RtpBitCodes.ACTION.register(2101,
            "ACTION_CBIT_OBJECTIVE_MISSING", System.Logger.Level.WARNING, BitTier.CBIT,
            "action", "", "Create the external scoreboard objective or correct its name.");
    public static final BitCode GATE_NEVER_PASSED = RtpBitCodes.ACTION.register(2102,
            "ACTION_CBIT_GATE_NEVER_PASSED", System.Logger.Level.WARNING, BitTier.CBIT,
            "action", "", "Check the gate expression and the runtime values it reads.");
    public static final BitCode GATE_ALWAYS_PASSED = RtpBitCodes.ACTION.register(2103,
            "ACTION_CBIT_GATE_ALWAYS_PASSED", System.Logger.Level.INFO, BitTier.CBIT,
            "action", "", "Confirm that the gate is intended to pass for every observed evaluation.");
    public static final BitCode PLACEHOLDER_UNRESOLVED = RtpBitCodes.ACTION.register(2104,
            "ACTION_CBIT_PLACEHOLDER_UNRESOLVED", System.Logger.Level.WARNING, BitTier.CBIT,
            "action", "", "Use a placeholder available at this dispatch stage or correct its spelling.");
    public static final BitCode UNKNOWN_ACTION = RtpBitCodes.ACTION.register(2105,
            "ACTION_CBIT_UNKNOWN_ACTION", System.Logger.Level.WARNING, BitTier.CBIT,
            "action", "", "Use one of the registered ACTION names.");
    public static final BitCode SESSION_ORPHANED = RtpBitCodes.ACTION.register(2106,
            "ACTION_CBIT_SESSION_ORPHANED", System.Logger.Level.WARNING, BitTier.CBIT,
            "action", "", "Check action lifecycle and teardown behavior before the session reaper window expires.");

    /**
     * Records events only to show activity. They count toward observations() but never produce a
     * finding.
     */
    private static final CbitCounter ACTION_OBSERVATIONS = new CbitCounter();
    /**
     * Maps each objective name to its read-failure counter. TRACKED_OBJECTIVES mirrors the map's
     * size so the cap can be enforced without locking the map.
     */
    private static final ConcurrentHashMap<String, CbitCounter> MISSING_OBJECTIVES = new ConcurrentHashMap<>();
    private static final AtomicInteger TRACKED_OBJECTIVES = new AtomicInteger();
    private static final CbitCounter OBJECTIVE_OVERFLOW_COUNTER = new CbitCounter();
    /**
     * Keyed by action id plus the identity of the gate config map; see GateKey.
     */
    private static final ConcurrentHashMap<GateKey, GateOutcomeCounter> GATE_OUTCOMES = new ConcurrentHashMap<>();
    private static final AtomicInteger TRACKED_GATES = new AtomicInteger();
    private static final CbitCounter UNRESOLVED_PLACEHOLDERS = new CbitCounter();
    private static final CbitCounter UNKNOWN_ACTIONS = new CbitCounter();
    private static final CbitCounter ORPHANED_SESSIONS = new CbitCounter();

    /**
     * Volatile, so a value set on one thread is seen by a snapshot on another. It is read at
     * snapshot time, so a change reclassifies every gate, including samples taken earlier.
     */
    private static volatile int minimumGateSamples = DEFAULT_GATE_OUTCOME_SAMPLES;
    /**
     * Last-seen values used in report messages. Each write replaces the previous one, so only the
     * most recent token, name or id survives.
     */
    private static volatile String lastUnresolvedToken = "";
    private static volatile String lastUnknownAction = "";
    private static volatile String lastOrphanedAction = "";

    private ActionCbitCounters() {
    }

    public static void observe() {
        ACTION_OBSERVATIONS.observe();
    }

    public static void observe(long samples) {
        ACTION_OBSERVATIONS.observe(samples);
    }

    /**
     * Returns total activity across every counter: bare observations, the observation counts of
     * the overflow, placeholder, unknown-action, orphan and per-objective counters, plus every
     * gate's evaluation count.
     */
    public static long observations() {
        long total = ACTION_OBSERVATIONS.observations()
                + OBJECTIVE_OVERFLOW_COUNTER.observations()
                + UNRESOLVED_PLACEHOLDERS.observations()
                + UNKNOWN_ACTIONS.observations()
                + ORPHANED_SESSIONS.observations();
        // Iterates the live concurrent maps, so an entry inserted concurrently may or may not be
        // included in this sum.
        for (CbitCounter counter : MISSING_OBJECTIVES.values()) total += counter.observations();
        for (GateOutcomeCounter counter : GATE_OUTCOMES.values()) total += counter.evaluated();
        return total;
    }

    public static boolean isObserved() {
        return observations() > 0L;
    }

    public static void recordMissingObjective(String objective) {
        // Null or blank names are grouped under "<unknown>". Other names are trimmed, so " kills"
        // and "kills" share one counter.
        String key = objective == null || objective.isBlank() ? "<unknown>" : objective.trim();
        CbitCounter counter = objectiveCounter(key);
        counter.increment();
    }

    public static void recordGateOutcome(Map<String, Object> gateConfig, String actionId, boolean passed) {
        // A gate with no config is not counted at all, so it never appears in the snapshot.
        if (gateConfig == null || gateConfig.isEmpty()) return;
        // Blank ids share "<unknown>". Non-blank ids are kept untrimmed, unlike objective names.
        GateKey key = new GateKey(actionId == null || actionId.isBlank() ? "<unknown>" : actionId,
                gateConfig);
        GateOutcomeCounter counter = gateCounter(key);
        // Null means the gate table is full and this key is new, so the outcome is discarded
        // without any record.
        if (counter != null) counter.recordOutcome(passed);
    }

    /** Records unresolved square-bracket placeholders in a rendered payload. */
    public static void recordUnresolvedPlaceholders(String renderedPayload) {
        // Null or empty payloads are neither observed nor scanned.
        if (renderedPayload == null || renderedPayload.isEmpty()) return;
        // Adds one observation per payload, then one increment per match. For example, "[a] then
        // [b]" adds two occurrences and leaves "[b]" as the last token.
        UNRESOLVED_PLACEHOLDERS.observe();
        Matcher matcher = UNRESOLVED_TOKEN.matcher(renderedPayload);
        while (matcher.find()) {
            UNRESOLVED_PLACEHOLDERS.increment();
            lastUnresolvedToken = matcher.group();
        }
    }

    public static void recordUnknownAction(String actionName) {
        UNKNOWN_ACTIONS.increment();
        // Null becomes "<unknown>"; other names are trimmed before they are stored.
        lastUnknownAction = actionName == null ? "<unknown>" : actionName.trim();
    }

    public static void recordOrphanedSession(String actionId) {
        ORPHANED_SESSIONS.increment();
        // Unlike action names, the id is stored untrimmed.
        lastOrphanedAction = actionId == null ? "<unknown>" : actionId;
    }

    public static int minimumGateSamples() {
        return minimumGateSamples;
    }

    public static void setMinimumGateSamples(int samples) {
        // Rejects zero and negative values. The new threshold takes effect only in later
        // snapshot() calls.
        if (samples < 1) throw new IllegalArgumentException("samples must be positive");
        minimumGateSamples = samples;
    }

    public static Snapshot snapshot() {
        Map<String, Long> objectives = new TreeMap<>();
        // Copies the counts into a sorted map, so report findings come out in name order.
        MISSING_OBJECTIVES.forEach((name, counter) -> objectives.put(name, counter.count()));
        long overflow = OBJECTIVE_OVERFLOW_COUNTER.count();
        // The overflow bucket appears only when at least one read fell into it.
        if (overflow > 0L) objectives.put(OBJECTIVE_OVERFLOW, overflow);

        List<GateOutcome> gates = new ArrayList<>();
        GATE_OUTCOMES.forEach((key, counter) -> gates.add(new GateOutcome(key.actionId(), gateType(key.gateConfig()),
                counter.evaluated(), counter.passed(), counter.outcome(minimumGateSamples))));
        // Sorts by action id, then gate type. Gates that tie on both keep the order in which the
        // concurrent map yielded them, which is not defined.
        gates.sort(Comparator.comparing(GateOutcome::actionId).thenComparing(GateOutcome::gateType));

        return new Snapshot(objectives, gates, UNRESOLVED_PLACEHOLDERS.count(),
                UNKNOWN_ACTIONS.count(), ORPHANED_SESSIONS.count(), minimumGateSamples,
                lastUnresolvedToken, lastUnknownAction, lastOrphanedAction);
    }

    /**
     * Builds findings in a fixed order: missing objectives, gates, placeholders, unknown actions,
     * then orphans. Each passes through addFinding, which may drop it.
     */
    public static BitReport report() {
        Snapshot snapshot = snapshot();
        List<BitFinding> findings = new ArrayList<>();
        for (Map.Entry<String, Long> entry : snapshot.missingObjectiveReads().entrySet()) {
            addFinding(findings, OBJECTIVE_MISSING,
                    "actions.scoreboard.objectives." + entry.getKey(),
                    String.valueOf(entry.getValue()) + " scoreboard reads returned no score.",
                    "an existing scoreboard objective", "");
        }
        for (GateOutcome gate : snapshot.gateOutcomes()) {
            // Only NEVER_PASSED and ALWAYS_PASSED produce findings; any other outcome adds
            // nothing.
            if (gate.outcome() == GateOutcomeCounter.Outcome.NEVER_PASSED) {
                addFinding(findings, GATE_NEVER_PASSED, gatePath(gate),
                        "The gate failed all " + gate.evaluations() + " sampled evaluations.",
                        "at least one passing evaluation", "");
            } else if (gate.outcome() == GateOutcomeCounter.Outcome.ALWAYS_PASSED) {
                addFinding(findings, GATE_ALWAYS_PASSED, gatePath(gate),
                        "The gate passed all " + gate.evaluations() + " sampled evaluations.",
                        "a gate whose pass condition matches the intended behavior", "");
            }
        }
        if (snapshot.unresolvedPlaceholders() > 0L) {
            addFinding(findings, PLACEHOLDER_UNRESOLVED, "actions.dispatch.placeholders",
                    snapshot.unresolvedPlaceholders() + " unresolved placeholder occurrence(s); last token "
                            + snapshot.lastUnresolvedToken() + ".",
                    "all placeholders substituted before dispatch", "");
        }
        if (snapshot.unknownActions() > 0L) {
            addFinding(findings, UNKNOWN_ACTION, "actions.dispatch.action",
                    snapshot.unknownActions() + " unknown ACTION dispatch(es); last name "
                            + snapshot.lastUnknownAction() + ".",
                    "a registered ACTION name", "");
        }
        if (snapshot.orphanedSessions() > 0L) {
            addFinding(findings, SESSION_ORPHANED, "actions.sessions.orphaned",
                    snapshot.orphanedSessions() + " session(s) remained active beyond the reaper window; last action "
                            + snapshot.lastOrphanedAction() + ".",
                    "expire, cancel or teardown before the reaper window", "");
        }
        // Adds the unobserved finding only when nothing else was reported and observations() is
        // zero. It calls observations() again instead of using the snapshot, so it also counts
        // events recorded after the snapshot was taken.
        if (findings.isEmpty() && !isObserved()) {
            addFinding(findings, BitCodes.CBIT_UNOBSERVED, "actions.observations",
                    "No action engine events or gate evaluations have been observed yet.",
                    "at least 1 observed action evaluation", BitCodes.CBIT_UNOBSERVED.remediation());
        }
        return BitReport.of(findings);
    }

    /**
     * Clears the maps and zeroes their tracked counts together, so both caps count from zero
     * again.
     */
    public static void reset() {
        ACTION_OBSERVATIONS.reset();
        MISSING_OBJECTIVES.clear();
        TRACKED_OBJECTIVES.set(0);
        OBJECTIVE_OVERFLOW_COUNTER.reset();
        GATE_OUTCOMES.clear();
        TRACKED_GATES.set(0);
        UNRESOLVED_PLACEHOLDERS.reset();
        UNKNOWN_ACTIONS.reset();
        ORPHANED_SESSIONS.reset();
        minimumGateSamples = DEFAULT_GATE_OUTCOME_SAMPLES;
        lastUnresolvedToken = "";
        lastUnknownAction = "";
        lastOrphanedAction = "";
    }

    /**
     * Reserves a slot with a compare-and-set loop before inserting. This keeps concurrent first
     * reads of many names from pushing the map past MAX_TRACKED_OBJECTIVES.
     */
    private static CbitCounter objectiveCounter(String key) {
        CbitCounter current = MISSING_OBJECTIVES.get(key);
        if (current != null) return current;
        int tracked;
        do {
            tracked = TRACKED_OBJECTIVES.get();
            // At the cap, new names go to the shared overflow counter. Names already in the map
            // keep their own counters.
            if (tracked >= MAX_TRACKED_OBJECTIVES) return OBJECTIVE_OVERFLOW_COUNTER;
        } while (!TRACKED_OBJECTIVES.compareAndSet(tracked, tracked + 1));
        CbitCounter created = new CbitCounter();
        CbitCounter existing = MISSING_OBJECTIVES.putIfAbsent(key, created);
        if (existing == null) return created;
        // Another thread inserted the same key first, so this thread releases its reserved slot
        // and uses that thread's counter.
        TRACKED_OBJECTIVES.decrementAndGet();
        return existing;
    }

    /**
     * Uses the same reservation scheme as objectiveCounter, but a full table returns null instead
     * of an overflow bucket.
     */
    private static GateOutcomeCounter gateCounter(GateKey key) {
        GateOutcomeCounter current = GATE_OUTCOMES.get(key);
        if (current != null) return current;
        int tracked;
        do {
            tracked = TRACKED_GATES.get();
            if (tracked >= MAX_TRACKED_GATES) return null;
        } while (!TRACKED_GATES.compareAndSet(tracked, tracked + 1));
        GateOutcomeCounter created = new GateOutcomeCounter();
        GateOutcomeCounter existing = GATE_OUTCOMES.putIfAbsent(key, created);
        if (existing == null) return created;
        TRACKED_GATES.decrementAndGet();
        return existing;
    }

    private static String gateType(Map<String, Object> config) {
        if (config == null || config.isEmpty()) return "<unknown>";
        // Uses the config's first key as the gate type. Which key comes first depends on the map's
        // iteration order.
        return String.valueOf(config.keySet().iterator().next());
    }

    private static String gatePath(GateOutcome gate) {
        return "actions." + gate.actionId() + ".gates." + gate.gateType();
    }

    private static void addFinding(List<BitFinding> findings, BitCode code, String path, String message,
                                   String expected, String suggestion) {
        BitFinding finding = BitFinding.of(code, code.defaultSeverity(), "actions", path, message,
                expected, suggestion);
        // The severity policy may change or suppress the finding; only a present result is added.
        BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
    }

    public record GateOutcome(String actionId,
                              String gateType,
                              long evaluations,
                              long passed,
                              GateOutcomeCounter.Outcome outcome) {
    }

    public record Snapshot(Map<String, Long> missingObjectiveReads,
                           List<GateOutcome> gateOutcomes,
                           long unresolvedPlaceholders,
                           long unknownActions,
                           long orphanedSessions,
                           int gateOutcomeSamples,
                           String lastUnresolvedToken,
                           String lastUnknownAction,
                           String lastOrphanedAction) {

        public static final Snapshot EMPTY = new Snapshot(Map.of(), List.of(), 0L, 0L, 0L,
                DEFAULT_GATE_OUTCOME_SAMPLES, "", "", "");

        public Snapshot {
            // The map is re-sorted and wrapped read-only, and the list is copied into an immutable
            // list; a null map or list throws. Null strings become "", so report messages never
            // print "null".
            missingObjectiveReads = Collections.unmodifiableMap(new TreeMap<>(missingObjectiveReads));
            gateOutcomes = List.copyOf(gateOutcomes);
            lastUnresolvedToken = lastUnresolvedToken == null ? "" : lastUnresolvedToken;
            lastUnknownAction = lastUnknownAction == null ? "" : lastUnknownAction;
            lastOrphanedAction = lastOrphanedAction == null ? "" : lastOrphanedAction;
        }
    }

    /**
     * Identifies a gate by its action id plus the exact config map instance. Two maps with equal
     * contents count as different gates, so samples accumulate only when the same map object is
     * passed each time.
     */
    private static final class GateKey {
        private final String actionId;
        private final Map<String, Object> gateConfig;
        private final int hashCode;

        private GateKey(String actionId, Map<String, Object> gateConfig) {
            this.actionId = actionId;
            this.gateConfig = gateConfig;
            // The hash is computed once and uses the map's identity hash, which is consistent with
            // the == comparison in equals.
            hashCode = 31 * actionId.hashCode() + System.identityHashCode(gateConfig);
        }

        private String actionId() {
            return actionId;
        }

        private Map<String, Object> gateConfig() {
            return gateConfig;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof GateKey that
                    && actionId.equals(that.actionId)
                    && gateConfig == that.gateConfig;
        }
    }
}
