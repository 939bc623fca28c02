/*
 * Chooses between enum modes either through a caller-supplied function of a CostContext or through
 * a built-in two-arm switcher driven by paired cost samples. The switcher computes a z-score of
 * costA minus costB and counts consecutive calls on which the current arm is losing by more than
 * zSwitch. It flips arms once that streak is long enough and enough calls have passed since the
 * last flip, and it reports an exploration share that narrows as the difference grows clearer.
 * Switcher state changes only inside the synchronized evaluateVarianceGated, and the latest result
 * is published through a volatile field. Static helpers and CoalescedTrialAccrual turn a share
 * into concrete per-decision choices without randomness.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Composition layer that supports two operational patterns:
 * <h3>1. Custom-Policy Pattern</h3>
 * Pure function evaluating a {@link CostContext} into an {@link Enum} type
 * ({@code mode}).
 * <pre>{@code
 *   ComparativeCostGovernor<Mode> governor = ComparativeCostGovernor.of(ctx -> {
 *       double tpsA = ctx.get("tpsA");
 *       double tpsB = ctx.get("tpsB");
 *       return tpsA > tpsB ? Mode.A : Mode.B;
 *   });
 *   Mode best = governor.evaluate(ctx);
 * }</pre>
 *
 * <h3>2. Dual-Arm Variance-Hysteresis Comparative Governor</h3>
 * Configurable comparative router that evaluates paired cost observations
 * using statistical significance (Z-score), sustained-sample flip hysteresis,
 * and an exploration share of {@code 1 / (1 + |z|)} clamped to the configured bounds.
 * <pre>{@code
 *   HysteresisConfig<Arm> config = new HysteresisConfig<>(
 *       Arm.A, Arm.B, 1.96, 3, 3, 0.1, 0.9);
 *   ComparativeCostGovernor<Arm> governor = ComparativeCostGovernor.ofVarianceHysteresis(config);
 *
 *   VarianceDecision<Arm> decision = governor.evaluateVarianceGated(costA, costB, combinedSE2);
 *   Arm active = decision.mode();
 *   double targetShare = decision.exploreShare();
 * }</pre>
 *
 * <h3>Deterministic Exploration Multiplexer</h3>
 * Provides a pure stateless scheduler using a fixed decision-index stride.
 * Includes a thread-safe {@link CoalescedTrialAccrual} state updater for
 * floating-point credit accrual, bin coalescing, and streak management under
 * concurrent access.
 * <pre>{@code
 *   if (ComparativeCostGovernor.shouldExploreDeterministic(globalCounter, share)) {
 *       // Run in challenger alternative mode
 *   } else {
 *       // Run in champion stable mode
 *   }
 * }</pre>
 *
 * @param <T> Enum type representing the modes/arms
 */
public final class ComparativeCostGovernor<T extends Enum<T>> {

    /** Immutable input parameter configuration for dual-arm statistical decisions. */
    public record HysteresisConfig<T extends Enum<T>>(
            T initialArm,
            T alternateArm,
            double zSwitch,
            int sustainSamples,
            long minFlipInterval,
            double minExploreShare,
            double maxExploreShare
    ) {
        /**
         * minFlipInterval is a count of evaluateVarianceGated calls, not a time, because sinceFlip
         * increases once per call.
         */
        public HysteresisConfig(T initialArm, T alternateArm, double zSwitch, int sustainSamples,
                                long minFlipInterval, double minExploreShare, double maxExploreShare) {
            if (initialArm == null || alternateArm == null || initialArm == alternateArm) {
                throw new IllegalArgumentException("initialArm and alternateArm must be distinct non-null values");
            }
            if (Double.isNaN(zSwitch) || zSwitch <= 0.0) {
                throw new IllegalArgumentException("zSwitch must be > 0, got " + zSwitch);
            }
            if (sustainSamples < 1) {
                throw new IllegalArgumentException("sustainSamples must be >= 1, got " + sustainSamples);
            }
            if (minFlipInterval < 0) {
                throw new IllegalArgumentException("minFlipInterval must be >= 0, got " + minFlipInterval);
            }
            if (Double.isNaN(minExploreShare) || Double.isNaN(maxExploreShare) || minExploreShare < 0.0 || maxExploreShare > 1.0 || minExploreShare > maxExploreShare) {
                throw new IllegalArgumentException("Invalid explore share bounds: [" + minExploreShare + ", " + maxExploreShare + "]");
            }

            this.initialArm = initialArm;
            this.alternateArm = alternateArm;
            this.zSwitch = zSwitch;
            this.sustainSamples = sustainSamples;
            this.minFlipInterval = minFlipInterval;
            this.minExploreShare = minExploreShare;
            this.maxExploreShare = maxExploreShare;
        }
    }

    /** Result of a single decision update. */
    public record VarianceDecision<T extends Enum<T>>(
            T mode,
            T previousMode,
            boolean flipped,
            double costA,
            double costB,
            double zScore,
            double exploreShare,
            long flips
    ) {}

    private final Function<CostContext, T> policy;
    private final HysteresisConfig<T> hysteresisConfig;

    private volatile VarianceDecision<T> latestDecision;
    /**
     * Not volatile; it is read and written only inside the synchronized evaluateVarianceGated.
     */
    private T currentMode;

    // Flip-state variables (guarded by synchronized evaluateVarianceGated)
    private long flips;
    private long sinceFlip;
    /**
     * Length of the current run of consecutive losing calls for the active arm.
     */
    private int beyond;

    private ComparativeCostGovernor(Function<CostContext, T> policy, HysteresisConfig<T> hysteresisConfig) {
        if (policy == null) {
            throw new IllegalArgumentException("Decision policy function cannot be null");
        }
        this.policy = policy;
        this.hysteresisConfig = hysteresisConfig;

        // Only the hysteresis form has arms; with a custom policy, currentMode and latestDecision
        // stay null.
        if (hysteresisConfig != null) {
            this.currentMode = hysteresisConfig.initialArm();
            // Before any sample, the starting decision reports NaN costs and the maximum explore
            // share.
            this.latestDecision = new VarianceDecision<>(
                    hysteresisConfig.initialArm(),
                    hysteresisConfig.initialArm(),
                    false,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    hysteresisConfig.maxExploreShare(),
                    0L
            );
        }
    }

    /** Factory for the pure custom-policy pattern. */
    public static <T extends Enum<T>> ComparativeCostGovernor<T> of(Function<CostContext, T> policy) {
        return new ComparativeCostGovernor<>(policy, null);
    }

    /** Factory for standard dual-arm statistical variance-hysteresis pattern. */
    public static <T extends Enum<T>> ComparativeCostGovernor<T> ofVarianceHysteresis(
            HysteresisConfig<T> config
    ) {
        if (config == null) {
            throw new IllegalArgumentException("HysteresisConfig cannot be null");
        }

        // The policy lambda must call back into the governor being built, so a one-slot array
        // holds the reference and is filled right after construction. evaluate then routes through
        // evaluateVarianceGated using the metrics costA, costB and se2; missing costs read as NaN
        // and a missing se2 as zero.
        @SuppressWarnings("unchecked")
        ComparativeCostGovernor<T>[] holder = new ComparativeCostGovernor[1];
        Function<CostContext, T> defaultPolicy = ctx -> {
            double costA = ctx.get("costA");
            double costB = ctx.get("costB");
            double combinedSe2 = ctx.get("se2", 0.0);
            return holder[0].evaluateVarianceGated(costA, costB, combinedSe2).mode();
        };

        ComparativeCostGovernor<T> gov = new ComparativeCostGovernor<>(defaultPolicy, config);
        holder[0] = gov;
        return gov;
    }

    /** Evaluate the configured policy against the given context. */
    public T evaluate(CostContext context) {
        if (context == null) {
            throw new IllegalArgumentException("CostContext cannot be null");
        }
        // For the hysteresis form this call also advances the switcher's state, so it is not a
        // read-only query.
        return policy.apply(context);
    }

    /**
     * Processes dual-arm statistical updates using Z-testing, sustained-sample
     * flip gating with a minimum flip interval, and clamped exploration shares.
     */
    public synchronized VarianceDecision<T> evaluateVarianceGated(
            double costA,
            double costB,
            double combinedSeSquared
    ) {
        if (hysteresisConfig == null) {
            throw new IllegalStateException("This governor was not configured with HysteresisConfig");
        }

        double costDiff = costA - costB;
        double z = computeZScore(costDiff, combinedSeSquared);

        // Counts every call, including one that goes on to flip; the flip then resets it to zero.
        sinceFlip++;

        boolean losing;
        // While on initialArm, a large positive z (costA well above costB) counts against it; on
        // alternateArm, a large negative z does. Example: zSwitch 1.96 and z 2.5 on initialArm is
        // a losing call. A NaN z is never losing, so it resets the streak.
        if (currentMode == hysteresisConfig.initialArm()) {
            losing = z > hysteresisConfig.zSwitch();
        } else {
            losing = z < -hysteresisConfig.zSwitch();
        }

        if (losing) {
            beyond++;
        } else {
            beyond = 0;
        }

        boolean flipped = false;
        T prev = currentMode;

        // If the streak is long enough but the interval is not yet met, the streak is kept, so the
        // flip happens on the first later call that is still losing once the interval has passed.
        // The very first flip ignores the interval.
        if (beyond >= hysteresisConfig.sustainSamples()) {
            boolean intervalSatisfied = (flips == 0) || (sinceFlip >= hysteresisConfig.minFlipInterval());
            if (intervalSatisfied) {
                currentMode = (currentMode == hysteresisConfig.initialArm())
                        ? hysteresisConfig.alternateArm()
                        : hysteresisConfig.initialArm();
                flips++;
                sinceFlip = 0L;
                beyond = 0;
                flipped = true;
            }
        }

        // The share follows the z of this sample alone, not the streak.
        double explore = computeExploreShare(z, hysteresisConfig.minExploreShare(), hysteresisConfig.maxExploreShare());

        VarianceDecision<T> decision = new VarianceDecision<>(
                currentMode, prev, flipped, costA, costB, z, explore, flips
        );
        this.latestDecision = decision;
        return decision;
    }

    public VarianceDecision<T> latestDecision() {
        return latestDecision;
    }

    /** Calculates Z-score statistic between cost groups. */
    public static double computeZScore(double costDiff, double combinedSeSquared) {
        if (Double.isNaN(costDiff) || Double.isNaN(combinedSeSquared)) {
            return Double.NaN;
        }
        if (combinedSeSquared > 0.0) {
            return costDiff / Math.sqrt(combinedSeSquared);
        }
        if (costDiff > 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        if (costDiff < 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        return 0.0;
    }

    /** Calculates the reciprocal exploration share {@code 1 / (1 + |z|)}, clamped to the bounds. */
    public static double computeExploreShare(double zScore, double minShare, double maxShare) {
        // An infinite z returns the minimum share directly; a NaN z is treated as zero and gives
        // 1.0, clamped to maxShare. Example: z 1.96 gives 1/2.96 ≈ 0.338 before clamping.
        if (Double.isInfinite(zScore)) {
            return minShare;
        }
        double az = Double.isNaN(zScore) ? 0.0 : Math.abs(zScore);
        double share = 1.0 / (1.0 + az);
        return Math.max(minShare, Math.min(maxShare, share));
    }

    /**
     * Deterministic stateless counterpart to probabilistic exploration coin flips.
     * Returns true for every decision index that is a multiple of
     * {@code max(1, round(1.0/share))}.
     */
    public static boolean shouldExploreDeterministic(long decisionIndex, double share) {
        if (share <= 0.0) {
            return false;
        }
        // Example: share 0.3 gives stride round(3.33) = 3, so indices 0, 3 and 6 explore; any
        // share above 2/3 rounds to stride 1 and explores every index.
        long stride = Math.max(1L, Math.round(1.0 / share));
        return (decisionIndex % stride) == 0L;
    }

    /** Thread-safe accrual tracker evaluating floating-point credit limits and active streak bins. */
    public static final class CoalescedTrialAccrual {
        /**
         * Bin value meaning no bin; a trial in it never starts a multi-trial run.
         */
        private final long noBinKey;
        private final int trialRun;
        private final int trialWindow;
        /**
         * The whole state is swapped as one immutable record, so credit, bin, remaining run and
         * deadline always change together.
         */
        private final AtomicReference<State> state;

        /** Accrual state snapshot holding the live credit bucket metrics. */
        private record State(double credit, long bin, int left, long until) {}

        public CoalescedTrialAccrual(long noBinKey, int trialRun, int trialWindow) {
            if (trialRun < 1) {
                throw new IllegalArgumentException("trialRun must be >= 1, got " + trialRun);
            }
            if (trialWindow < 1) {
                throw new IllegalArgumentException("trialWindow must be >= 1, got " + trialWindow);
            }
            this.noBinKey = noBinKey;
            this.trialRun = trialRun;
            this.trialWindow = trialWindow;
            this.state = new AtomicReference<>(new State(0.0, noBinKey, 0, 0L));
        }

        /**
         * Each call adds share to the credit, capped at 1.0, and redoes the whole computation if
         * another thread changed the state in the meantime; the result says whether this decision
         * should run a trial.
         */
        public boolean shouldTrial(long bin, double share, long currentDecisions) {
            while (true) {
                State cur = state.get();
                double credit = Math.min(cur.credit() + share, 1.0);
                int left = cur.left();
                long trialBin = cur.bin();
                long until = cur.until();

                boolean trialNow = false;

                // A run ends once currentDecisions passes until, which is trialWindow decisions
                // after the run started.
                if (left > 0 && currentDecisions > until) {
                    left = 0;
                }

                // Continuing a run spends a full credit even when less is available, so credit can
                // go negative and must be earned back before a new run. Example: share 0.25,
                // trialRun 3: the fourth call starts a run with credit 0, the next two matching
                // calls take it to -0.75 and -1.5, and the tenth call after that starts the next
                // run.
                if (left > 0 && bin != noBinKey && bin == trialBin) {
                    left--;
                    credit -= 1.0;
                    trialNow = true;
                } else if (credit >= 1.0) {
                    credit -= 1.0;
                    trialBin = bin;
                    left = bin == noBinKey ? 0 : (trialRun - 1);
                    until = currentDecisions + trialWindow;
                    trialNow = true;
                }

                State next = new State(credit, trialBin, left, until);
                // compareAndSet compares by reference and every attempt builds a new State, so a
                // concurrent update forces a retry from the fresh state.
                if (state.compareAndSet(cur, next)) {
                    return trialNow;
                }
            }
        }

        /**
         * Clears credit and any run; a concurrent shouldTrial that already read the old state
         * fails its compare and retries against the cleared one.
         */
        public void reset() {
            state.set(new State(0.0, noBinKey, 0, 0L));
        }
    }

    public Function<CostContext, T> policy() {
        return policy;
    }
}
