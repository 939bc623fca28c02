/*
 * Limits how many generation tasks run at once, counting running tasks and capacity reserved for
 * tasks about to start in one atomic in-flight counter. begin() always increments and returns a
 * one-shot release runnable. reserve() increments only while below the cap and returns a
 * Reservation that expires after a TTL; begin(Reservation) turns it into a release handle without
 * counting twice. A reset epoch stops handles and reservations made before resetForTesting() from
 * decrementing. A shared server instance takes a version-based cap narrowed by the compute
 * governor, and each budget tracks load latency as an EWMA and a five-minute minimum.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.common.governor.ComputeBudget;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.predict.EwmaEstimator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class GenerationBudget {
    public static final int VANILLA_CAP = 2;
    public static final int MODERN_CAP = 4;
    public static final long RESERVATION_TTL_MILLIS = 30_000L;
    public static final long LATENCY_WINDOW_NANOS = TimeUnit.MINUTES.toNanos(5);

    private record LatencySample(long timestampNanos, double latencyMs) {}

    /**
     * VANILLA_CAP applies until configureServerCap installs another supplier.
     */
    private static volatile java.util.function.IntSupplier baseServerCap = () -> VANILLA_CAP;
    private static volatile java.util.function.IntSupplier serverCap = GenerationBudget::effectiveServerCap;
    private static volatile boolean serverAdmissionEnabled = true;

    /**
     * The version cap is floored at 1 and the governor can only lower it, never below 1: base 4
     * with governor cap 2 gives 2, governor cap 0 gives 1, governor cap 8 gives 4.
     */
    private static int effectiveServerCap() {
        int versionCap = Math.max(1, baseServerCap.getAsInt());
        ComputeBudget budget = ComputeGovernor.currentBudget();
        if (budget != null && budget.isActuating()) {
            return Math.max(1, Math.min(versionCap, budget.generationCap()));
        }
        return versionCap;
    }

    /**
     * The lambda reads the volatile serverCap on every call, so reconfiguring takes effect on this
     * existing instance.
     */
    private static final GenerationBudget SERVER = new GenerationBudget(() -> serverCap.getAsInt());
    private final java.util.function.IntSupplier cap;
    private final LongSupplier nanoTime;
    private final long reservationTtlNanos;
    /**
     * Counts begin() handles and outstanding reservations together; reserve() and saturated()
     * compare this total with the cap.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Bumped by resetForTesting(). Handles and reservations compare it with the epoch they
     * captured and skip their decrement when it has moved.
     */
    private final AtomicLong resetEpoch = new AtomicLong();
    /**
     * Holds only reservations still in RESERVED state so the expiry sweep can find them; consume,
     * close and expiry remove them.
     */
    private final Set<Reservation> reservations = ConcurrentHashMap.newKeySet();
    private final EwmaEstimator loadLatencyMs = EwmaEstimator.ofWindow(32);
    /**
     * Samples are appended in call order and pruned only from the head, so pruning relies on
     * timestamps arriving in nondecreasing order.
     */
    private final ConcurrentLinkedDeque<LatencySample> latencyWindow = new ConcurrentLinkedDeque<>();

    public static GenerationBudget server() {
        return SERVER;
    }

    public static void configureServerCap(java.util.function.IntSupplier cap) {
        baseServerCap = cap == null ? () -> VANILLA_CAP : cap;
        serverCap = GenerationBudget::effectiveServerCap;
    }

    /**
     * Reports the version-based cap, floored at 1, without the governor's reduction.
     */
    public static int configuredServerCap() {
        return Math.max(1, baseServerCap.getAsInt());
    }

    /**
     * Enables or disables the global server admission gate without changing
     * the configured server cap. While disabled, {@link #reserve()} on the
     * server budget hands out untracked reservations.
     */
    public static void configureServerAdmission(boolean enabled) {
        serverAdmissionEnabled = enabled;
    }

    private static final ThreadLocal<Reservation> CURRENT_RESERVATION = new ThreadLocal<>();

    public GenerationBudget(int cap) {
        this(() -> cap);
    }

    public GenerationBudget(java.util.function.IntSupplier cap) {
        this(cap, System::nanoTime, TimeUnit.MILLISECONDS.toNanos(RESERVATION_TTL_MILLIS));
    }

    /**
     * Package-private so a clock and TTL can be injected; a TTL of zero or less is raised to 1 ns.
     */
    GenerationBudget(java.util.function.IntSupplier cap, LongSupplier nanoTime, long reservationTtlNanos) {
        this.cap = cap;
        this.nanoTime = nanoTime;
        this.reservationTtlNanos = Math.max(1L, reservationTtlNanos);
    }

    public static int capFor(String mcVersion) {
        // Only a trimmed version string starting with "26." gets MODERN_CAP; null or anything
        // else, such as "1.21", gets VANILLA_CAP.
        if (mcVersion != null && mcVersion.trim().startsWith("26.")) return MODERN_CAP;
        return VANILLA_CAP;
    }

    /** Begin one in-flight generation. Returns a runnable that ends it. */
    public Runnable begin() {
        // There is no cap check, so begin() can push inFlight past the cap; reserve() and
        // saturated() then report the budget full until enough handles run.
        inFlight.incrementAndGet();
        return releaseHandle();
    }

    /**
     * Consume a previously admitted delayed reservation if it has not expired.
     *
     * <p>If the reservation is missing, expired, already used, untracked or
     * from another budget, this falls back to {@link #begin()}.</p>
     */
    public Runnable begin(Reservation reservation) {
        // A consumed reservation was counted when reserve() succeeded, so only a handle is issued.
        // The fallback begin() counts anew, which is also the path for untracked reservations
        // because their consume() returns false.
        if (reservation != null && reservation.owner == this && reservation.consume()) {
            return releaseHandle();
        }
        return begin();
    }

    /**
     * @return a runnable that decrements the in-flight count at most once,
     *         and only if no reset happened since it was created.
     */
    private Runnable releaseHandle() {
        AtomicBoolean released = new AtomicBoolean(false);
        // The epoch is captured now, not from the reservation. A reset before consumption has
        // already marked the reservation released, so consume fails and begin() is used instead.
        long epoch = resetEpoch.get();
        return () -> {
            // The compareAndSet makes repeated runs do nothing, and the epoch check stops a
            // pre-reset handle from decrementing the fresh counter.
            if (released.compareAndSet(false, true) && resetEpoch.get() == epoch) {
                inFlight.decrementAndGet();
            }
        };
    }

    /**
     * Reserve capacity for a generation that will start after a bounded delay.
     *
     * <p>The returned reservation is counted against the budget until it is
     * consumed, closed or expires.</p>
     *
     * @return a reservation, or null when the budget is saturated
     */
    public Reservation reserve() {
        if (this == SERVER && !serverAdmissionEnabled) {
            // Untracked reservations are never counted, so this path never returns null regardless
            // of load.
            return Reservation.untracked(this);
        }
        // Expired reservations are swept first so their slots are free before the cap is compared.
        expireReservations();
        int limit = cap.getAsInt();
        for (;;) {
            int current = inFlight.get();
            // A cap of zero or less means unlimited.
            if (limit > 0 && current >= limit) return null;
            // If another thread changed the count, the cap is re-read and the check repeated, so
            // reserve() never raises the count past the cap it last read.
            if (inFlight.compareAndSet(current, current + 1)) {
                // Expiry is absolute: a clock reading of 1,000 ns with the default 30 s TTL
                // expires at 30,000,001,000 ns.
                Reservation reservation = new Reservation(this, nanoTime.getAsLong() + reservationTtlNanos, resetEpoch.get());
                reservations.add(reservation);
                return reservation;
            }
            limit = cap.getAsInt();
        }
    }

    /** @return the reservation attached to the current thread, if a caller provided one. */
    public static Reservation currentReservation() {
        return CURRENT_RESERVATION.get();
    }

    /**
     * Run an action with a thread-local reservation visible to synchronous
     * acquisition code, restoring the previous one afterwards.
     */
    public static <T> T withReservation(Reservation reservation, Supplier<T> action) {
        // The outer reservation is restored in finally even if the action throws, so nesting
        // unwinds correctly; a null argument hides any outer reservation during the action.
        Reservation previous = CURRENT_RESERVATION.get();
        if (reservation == null) {
            CURRENT_RESERVATION.remove();
        } else {
            CURRENT_RESERVATION.set(reservation);
        }
        try {
            return action.get();
        } finally {
            if (previous == null) {
                CURRENT_RESERVATION.remove();
            } else {
                CURRENT_RESERVATION.set(previous);
            }
        }
    }

    /**
     * State moves once from RESERVED to CONSUMED or RELEASED; compareAndSet lets only one of
     * consume, close or expiry win, so the count is given back at most once.
     */
    public static final class Reservation implements AutoCloseable {
        private static final int RESERVED = 0;
        private static final int CONSUMED = 1;
        private static final int RELEASED = 2;

        private final GenerationBudget owner;
        private final long expiresAtNanos;
        private final long epoch;
        private final boolean counted;
        private final AtomicInteger state;

        private Reservation(GenerationBudget owner, long expiresAtNanos, long epoch) {
            this.owner = owner;
            this.expiresAtNanos = expiresAtNanos;
            this.epoch = epoch;
            this.counted = true;
            this.state = new AtomicInteger(RESERVED);
        }

        /**
         * Created already RELEASED and uncounted, so close(), expiry and consume() all do nothing.
         */
        private Reservation(GenerationBudget owner, boolean counted) {
            this.owner = owner;
            this.expiresAtNanos = 0L;
            this.epoch = owner.resetEpoch.get();
            this.counted = counted;
            this.state = new AtomicInteger(RELEASED);
        }

        private static Reservation untracked(GenerationBudget owner) {
            return new Reservation(owner, false);
        }

        private boolean consume() {
            if (!counted) return false;
            // Expiry is checked first, so a reservation past its deadline is released here and
            // cannot be consumed.
            expireIfNeeded(owner.nanoTime.getAsLong());
            if (!state.compareAndSet(RESERVED, CONSUMED)) return false;
            owner.reservations.remove(this);
            return true;
        }

        private void expireIfNeeded(long nowNanos) {
            if (!counted) return;
            // Comparing by subtraction stays correct across nanoTime wraparound; a reservation
            // exactly at its deadline counts as expired.
            if (nowNanos - expiresAtNanos < 0) return;
            if (state.compareAndSet(RESERVED, RELEASED)) {
                owner.reservations.remove(this);
                if (owner.resetEpoch.get() == epoch) {
                    owner.inFlight.decrementAndGet();
                }
            }
        }

        @Override
        public void close() {
            // After consume() the state is CONSUMED, so close does nothing and the count belongs
            // to the release handle; try-with-resources around a consumed reservation is therefore
            // harmless.
            if (!counted) return;
            if (state.compareAndSet(RESERVED, RELEASED)) {
                owner.reservations.remove(this);
                if (owner.resetEpoch.get() == epoch) {
                    owner.inFlight.decrementAndGet();
                }
            }
        }
    }

    /**
     * Release a server-admitted permit only when the given future settles,
     * whether it completes normally, fails or is cancelled. A null future
     * releases immediately.
     */
    public static <T> CompletableFuture<T> releaseOn(CompletableFuture<T> serverFuture, Runnable release) {
        // With no future, release runs at once and null is returned.
        if (serverFuture == null) {
            release.run();
            return null;
        }
        // whenComplete also fires on exceptional or cancelled completion. The original future is
        // returned, not the dependent stage, so callers see its own result or exception.
        serverFuture.whenComplete((v, ex) -> release.run());
        return serverFuture;
    }

    /** @return the current in-flight generation count for this budget. */
    public int inFlight() {
        // Sweeping first makes the count exclude reservations whose TTL has passed.
        expireReservations();
        return inFlight.get();
    }

    /** @return the configured concurrency cap for this budget. */
    public int cap() { return cap.getAsInt(); }

    /** @return true if another generation cannot be admitted immediately. */
    public boolean saturated() {
        expireReservations();
        int c = cap.getAsInt();
        return c > 0 && inFlight.get() >= c;
    }

    /**
     * Clears in-flight counters for a fresh startup/test baseline.
     *
     * <p>Release handles and reservations created before the reset no longer
     * decrement the in-flight count.</p>
     */
    public void resetForTesting() {
        // The epoch is bumped before reservations are marked released and the counter zeroed, so
        // handles and expiries that check after the bump skip their decrement. Only the windowed
        // samples are cleared; the EWMA estimator keeps its state.
        resetEpoch.incrementAndGet();
        for (Reservation reservation : reservations) {
            reservation.state.set(Reservation.RELEASED);
        }
        reservations.clear();
        inFlight.set(0);
        latencyWindow.clear();
    }

    public void recordLoadLatencyMs(double ms) {
        recordLoadLatencyMs(ms, nanoTime.getAsLong());
    }

    public void recordLoadLatencyMs(double ms, long nowNanos) {
        // NaN, infinite, zero and negative samples are dropped before reaching either the EWMA or
        // the window.
        if (Double.isNaN(ms) || Double.isInfinite(ms) || ms <= 0.0) return;
        loadLatencyMs.recordSample(ms);
        latencyWindow.addLast(new LatencySample(nowNanos, ms));
        pruneLatencyWindow(nowNanos);
    }

    public double ewmaLoadLatencyMs() {
        return loadLatencyMs.mean();
    }

    public double minWindowedLoadLatencyMs(long nowNanos) {
        pruneLatencyWindow(nowNanos);
        double min = Double.POSITIVE_INFINITY;
        for (LatencySample s : latencyWindow) {
            if (s.latencyMs() < min) min = s.latencyMs();
        }
        // An empty window, for example when no sample arrived in the last five minutes, yields NaN
        // rather than infinity.
        return Double.isInfinite(min) ? Double.NaN : min;
    }

    private void pruneLatencyWindow(long nowNanos) {
        while (!latencyWindow.isEmpty()) {
            LatencySample head = latencyWindow.peekFirst();
            // A sample exactly LATENCY_WINDOW_NANOS old is kept; only older samples at the head
            // are removed.
            if (head == null || (nowNanos - head.timestampNanos()) <= LATENCY_WINDOW_NANOS) break;
            latencyWindow.pollFirst();
        }
    }

    private void expireReservations() {
        long now = nanoTime.getAsLong();
        // Iterating a ConcurrentHashMap key set tolerates the removals expireIfNeeded makes during
        // the loop.
        for (Reservation reservation : reservations) {
            reservation.expireIfNeeded(now);
        }
    }
}
