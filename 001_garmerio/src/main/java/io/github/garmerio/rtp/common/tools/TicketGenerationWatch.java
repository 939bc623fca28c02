/*
 * Ties a GenerationBudget lease to a chunk footprint. The constructor takes the lease unless the
 * footprint is already resident, and callers then poll until poll returns false. poll closes the
 * watch on expiry, on residency, or when the residency check throws, and the closed flag ensures
 * the release runs at most once.
 */
package io.github.garmerio.rtp.common.tools;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Holds a lease on the generation budget until the footprint becomes resident, the TTL expires, or the watch
 * is closed. Registering a watch while the footprint is already resident takes no lease at all.
 */
public final class TicketGenerationWatch implements AutoCloseable {
    private final BooleanSupplier footprintResident;
    private final LongSupplier nanoTime;
    private final long expiresAtNanos;
    /** Releases the budget lease; run at most once. */
    private final Runnable release;
    private final AtomicBoolean closed = new AtomicBoolean();

    public TicketGenerationWatch(GenerationBudget budget, BooleanSupplier footprintResident) {
        this(budget, footprintResident, System::nanoTime, TimeUnit.MILLISECONDS.toNanos(30_000L));
    }

    TicketGenerationWatch(
        GenerationBudget budget,
        BooleanSupplier footprintResident,
        LongSupplier nanoTime,
        long ttlNanos
    ) {
        Objects.requireNonNull(budget, "budget");
        this.footprintResident = Objects.requireNonNull(footprintResident, "footprintResident");
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        // The TTL is floored at 1 ns, so even a zero or negative TTL yields a deadline after
        // construction time; the public constructor uses 30 s.
        expiresAtNanos = nanoTime.getAsLong() + Math.max(1L, ttlNanos);
        if (footprintResident.getAsBoolean()) {
            // Marked closed up front with a no-op release, so poll returns false at once and close
            // does nothing.
            closed.set(true);
            release = () -> {};
        } else {
            release = budget.begin();
        }
    }

    /** Returns true while the watch still holds its lease; closes it on expiry or once the footprint is resident. */
    public boolean poll() {
        if (closed.get()) {
            return false;
        }
        // The subtraction stays correct if nanoTime wraps. Expiry is checked before residency, so
        // an expired watch closes without calling the supplier.
        if (nanoTime.getAsLong() - expiresAtNanos >= 0L) {
            close();
            return false;
        }
        try {
            if (footprintResident.getAsBoolean()) {
                close();
                return false;
            }
        } catch (RuntimeException | Error failure) {
            // Releasing before rethrowing means a failing residency check never leaks the lease.
            close();
            throw failure;
        }
        // Re-read because another thread may have closed the watch during the residency check.
        return !closed.get();
    }

    /** False once the watch has been closed. */
    public boolean isActive() {
        return !closed.get();
    }

    /** Idempotent; releases the lease on the first call only. */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            release.run();
        }
    }
}
