/*
 * Tracks a budget of work time in nanoseconds that refills with elapsed clock time and is spent by
 * charging measured costs. Three atomics carry state between calls: the refill timestamp, the
 * token balance and the last ceiling seen. Every refill and charge passes the current ceiling in,
 * so the stored ceiling is whatever the most recent caller supplied. The timestamp starts at a
 * sentinel, so the first refill after construction or reset only anchors time and fills the bucket
 * to the ceiling. charge always refills first and then subtracts, letting the balance fall as low
 * as minus one ceiling, and clampToMin pulls this bucket's ceiling and balance down to another
 * bucket's.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Platform-agnostic leaky-bucket primitive that measures work in <em>ticks</em> (vCPU-equivalent
 * time), not requests. The bucket refills at a rate proportional to the elapsed wall-clock time
 * since the last refill, scaled by the current vCPU target, and charges actual tick cost against
 * the replenishing token balance.
 *
 * <h3>Why ticks, not requests</h3>
 * <p>The mathematical contract of several budget controllers is
 * <pre>
 *     TPS consumption ≈ vCPU × tick_cost_ratio</pre>
 * which expresses the natural scheduler-level units. Counting requests forces a multiplication
 * by a tick-cost p95 estimate inside every gate call (and the estimate then re-enters the
 * sample window, biasing future estimates). Counting ticks directly drops the multiplication
 * and the estimate-of-estimate feedback.</p>
 *
 * <h3>Refill semantics</h3>
 * <pre>
 *     tokens += ceilingNanos * dt / tickNanos
 *     tokens  = min(tokens, ceilingNanos)
 * </pre>
 * <p>At {@code ceilingNanos = vCPU * tickNanos} this emits exactly {@code vCPU} ticks per elapsed
 * tick interval — the natural "TPS-equivalent" budget. {@link #DEFAULT_TICK_NANOS} is
 * {@code 50ms} (one Bukkit/Paper server tick).</p>
 *
 * <p>{@code tokens} is allowed to go negative via {@link #charge(long, long, long)} so a single
 * large task can pre-debit budget and the bucket can repay via subsequent refills.</p>
 *
 * <h3>Thread safety</h3>
 * <p>All reads and writes are atomic; concurrent refills are safe (worst case duplicate refill
 * over an interval, clamped at the ceiling). Hot-path callers should invoke
 * {@link #refill(long, long)} roughly once per server tick (or once per submit). Callers that
 * touch too often waste cycles but stay correct.</p>
 *
 * <h3>Mutable ceiling</h3>
 * <p>The bucket reads the ceiling per refill so callers can adjust {@code vCPU} between calls.
 * If the current {@code tokens} is above the new (smaller) ceiling, the bucket immediately clamps
 * to the new ceiling — the controller doesn't get to spend budget that no longer exists.</p>
 */
public final class TickTokenBucket {

    /** Default tick interval (50ms == one Bukkit/Paper server tick). */
    public static final long DEFAULT_TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /**
     * Sentinel for {@link #lastRefillNanos}: no refill has happened yet, so the next nanos
     * argument is interpreted as a first-touch baseline rather than a delta. Without this, the
     * first admit would arrive with {@code lastRefillNanos=0} and bill itself nearly the current
     * absolute clock time, instantly clipping the bucket to its ceiling.
     */
    private static final long UNINITIALIZED_LAST_REFILL_NANOS = Long.MIN_VALUE;

    /**
     * Wall-clock length over which one full ceiling is earned; it is fixed at construction and at
     * least 1, so the partial-tick division in refill always has a positive divisor.
     */
    private final long tickNanos;
    private final AtomicLong lastRefillNanos = new AtomicLong(UNINITIALIZED_LAST_REFILL_NANOS);
    /**
     * Balance in nanoseconds of work. After each refill it is at most the ceiling, and after a
     * charge it is at least minus the ceiling used for that charge.
     */
    private final AtomicLong tokensNanos = new AtomicLong(0L);
    /**
     * Ceiling from the most recent refill, seeding call or clampToMin; refill compares the
     * incoming ceiling against it to grant extra headroom when the ceiling rises.
     */
    private final AtomicLong configuredCeilingNanos = new AtomicLong(0L);

    /** Construct with the default 50ms tick interval. */
    public TickTokenBucket() {
        this(DEFAULT_TICK_NANOS);
    }

    /**
     * Construct with a custom tick interval. The interval is the wall-clock duration that the
     * configured ceiling represents — at {@code ceilingNanos = vCPU × tickNanos} the bucket
     * emits {@code vCPU} ticks per {@code tickNanos} of elapsed wall-time.
     *
     * @param tickNanos tick interval in nanoseconds; must be {@code >= 1}
     */
    public TickTokenBucket(long tickNanos) {
        // Zero would make the division in refill undefined, and a negative value would invert the
        // elapsed-time scaling.
        if (tickNanos < 1L) throw new IllegalArgumentException("tickNanos must be >= 1, got " + tickNanos);
        this.tickNanos = tickNanos;
    }

    /**
     * Convenience: construct with a {@code tickNanos} interval and seed the ceiling and tokens
     * with {@code initialCeilingNanos}. With {@code prefillAtZero=true} the refill timestamp is
     * anchored at {@code nowNanos}; with {@code false} it stays unset, so the first refill takes
     * its own time as the baseline and snaps the bucket to the ceiling passed there.
     *
     * @param tickNanos           tick interval in nanoseconds; must be {@code >= 1}
     * @param initialCeilingNanos ceiling to seed (also seeds {@code tokensNanos})
     * @param prefillAtZero       {@code true} to anchor the refill timestamp at {@code nowNanos};
     *                            {@code false} to leave it unset until the first refill
     * @param nowNanos            current {@link System#nanoTime()} for first-touch
     */
    public TickTokenBucket(long tickNanos, long initialCeilingNanos, boolean prefillAtZero, long nowNanos) {
        this(tickNanos);
        // Negative ceilings are treated as zero, so the bucket starts empty rather than in debt.
        long ceil = Math.max(0L, initialCeilingNanos);
        this.configuredCeilingNanos.set(ceil);
        this.tokensNanos.set(ceil);
        // When false, the timestamp stays at the sentinel, so the first refill takes the
        // first-touch path and replaces these seeded tokens with the ceiling passed to that call.
        if (prefillAtZero) this.lastRefillNanos.set(nowNanos);
    }

    /**
     * Initialize the bucket at full capacity for {@code ceilingNanos} so the first action doesn't
     * incur a refill roundtrip.
     *
     * @param ceilingNanos target ceiling (typically {@code vCPU * tickNanos})
     * @param nowNanos     current {@link System#nanoTime()} for refill bookkeeping
     */
    public void initializeFull(long ceilingNanos, long nowNanos) {
        long ceil = Math.max(0L, ceilingNanos);
        this.configuredCeilingNanos.set(ceil);
        this.tokensNanos.set(ceil);
        // Anchoring the timestamp here makes the next refill measure elapsed time from now instead
        // of taking the first-touch path, which would overwrite the balance.
        this.lastRefillNanos.set(nowNanos);
    }

    /**
     * Refill the bucket using the given ceiling and current wall-clock nanos. Increases
     * {@code tokensNanos} by {@code ceilingNanos * dt / tickNanos} clipped at the ceiling. The
     * caller passes {@code ceilingNanos} on each call so the value can vary dynamically
     * (vCPU scaling, multi-cell budget allocation).
     *
     * <p>If {@code dt} is zero or negative nothing is credited; the balance is only clamped to
     * the ceiling.</p>
     *
     * @param ceilingNanos target ceiling; clipped to {@code >= 0}
     * @param nowNanos     current {@link System#nanoTime()}
     * @return current {@code tokensNanos} after this refill
     */
    public synchronized long refill(long ceilingNanos, long nowNanos) {
        long ceil = Math.max(0L, ceilingNanos);
        // getAndSet records the new ceiling before any early return, so even the first-touch and
        // zero-dt paths leave it in place for the next comparison.
        long prevCeil = this.configuredCeilingNanos.getAndSet(ceil);
        long last = this.lastRefillNanos.get();
        // First-touch: no timestamp anchor yet. Snap the bucket to the configured ceiling at
        // baseline rather than billing the entire epoch as elapsed time.
        if (last == UNINITIALIZED_LAST_REFILL_NANOS) {
            this.lastRefillNanos.set(nowNanos);
            this.tokensNanos.set(ceil);
            return ceil;
        }
        long tok = this.tokensNanos.get();
        // Only allow positive headroom on ceiling increases; never inflate stored debt.
        if (ceil > prevCeil) {
            // Example: the ceiling rises from 100 to 150 with a balance of -20; the balance
            // becomes 30 (the +50 difference), capped at 150. A lowered ceiling adds nothing here
            // and is enforced by the min clamps below.
            tok = Math.min(ceil, tok + (ceil - prevCeil));
        }
        long dt = nowNanos - last;
        // A timestamp equal to or earlier than the anchor credits nothing and leaves the anchor
        // unchanged; only the clamp to the current ceiling is applied.
        if (dt <= 0L) {
            tok = Math.min(ceil, tok);
            this.tokensNanos.set(tok);
            return tok;
        }
        // Guard the multiplication. ceil ~ vCPU * 50ms so dt * ceil can overflow on long idle
        // stretches; clamp elapsed ticks instead.
        long earned;
        if (dt >= tickNanos) {
            // At least one full tick has passed: emit one full ceiling's worth and clamp.
            earned = ceil;
        } else {
            // Example with tickNanos 50ms and a ceiling of 100ms: dt 20ms earns 100*20/50 = 40ms,
            // while dt 80ms takes the branch above and earns exactly 100ms, the same as any longer
            // idle gap.
            earned = ceil * dt / tickNanos;
        }
        // The anchor only advances when something was earned. If dt is so short that integer
        // division rounds earned to 0, the old anchor is kept, so those nanoseconds count toward
        // the next call instead of being dropped.
        if (earned > 0L) {
            tok = Math.min(ceil, tok + earned);
            this.lastRefillNanos.set(nowNanos);
        } else {
            // Even with nothing earned, the balance is clamped, so a lowered ceiling takes effect
            // at once.
            tok = Math.min(ceil, tok);
        }
        this.tokensNanos.set(tok);
        return tok;
    }

    /**
     * Charge {@code debitNanos} against the bucket after first refilling. Allows the balance to
     * go negative so one oversized task can pre-debit budget. Future refills pay back the debt
     * via the normal {@code earned} math.
     *
     * @param debitNanos   nanos of work being charged
     * @param ceilingNanos target refill ceiling for the embedded {@link #refill(long, long)}
     * @param nowNanos     current {@link System#nanoTime()}
     * @return {@code tokensNanos} after the charge (may be negative)
     */
    public synchronized long charge(long debitNanos, long ceilingNanos, long nowNanos) {
        // Negative debits become zero, so a charge can never add tokens.
        long debit = Math.max(0L, debitNanos);
        long ceil = Math.max(0L, ceilingNanos);
        // Refilling first means the debit comes out of a balance that includes time elapsed up to
        // now and already respects the new ceiling.
        long tok = this.refill(ceil, nowNanos);
        // Clamp the negative side at -ceil so a single pathological charge can never leave more
        // than one ceiling's worth of debt.
        long next = Math.max(-ceil, tok - debit);
        // Example: ceiling 100, balance 30 after refill, debit 500: 30 - 500 = -470, which is
        // clamped to -100.
        this.tokensNanos.set(next);
        return next;
    }

    /**
     * Clamp {@code this} bucket against {@code other}: if the other bucket has a smaller
     * ceiling or less tokens, copy those values into {@code this} so the {@code self} bucket
     * cannot exceed the stricter constraint. Used by parent-controller clamping logic so a
     * child bucket cannot spend more than its parent's budget at any instant.
     *
     * @param other the bucket whose ceiling/tokens constrain this one; may be null
     */
    public void clampToMin(TickTokenBucket other) {
        if (other == null) return;
        // Only the other bucket's values are read; the other bucket itself is never modified.
        long otherCeiling = other.configuredCeilingNanos.get();
        long otherTokens = other.tokensNanos.get();
        // Each field takes its own minimum, so this bucket's ceiling and balance can only go down
        // here, never up.
        this.configuredCeilingNanos.accumulateAndGet(otherCeiling, Math::min);
        this.tokensNanos.accumulateAndGet(otherTokens, Math::min);
    }

    /**
     * These read the stored values without refilling, so tokensNanos reports the balance as of the
     * last refill or charge, not including time passed since.
     */
    public long tokensNanos()           { return tokensNanos.get(); }
    public long configuredCeilingNanos(){ return configuredCeilingNanos.get(); }
    public long lastRefillNanos()       { return lastRefillNanos.get(); }
    public long tickNanos()             { return tickNanos; }

    /**
     * Reset the bucket to its empty / pre-first-touch state. Used on lifecycle re-init paths
     * where the baseline must take effect at the next refill.
     */
    public void reset() {
        // Restoring the sentinel makes the next refill take the first-touch path, which sets the
        // balance to that call's ceiling; until then the balance reads as zero.
        this.lastRefillNanos.set(UNINITIALIZED_LAST_REFILL_NANOS);
        this.tokensNanos.set(0L);
        this.configuredCeilingNanos.set(0L);
    }
}
