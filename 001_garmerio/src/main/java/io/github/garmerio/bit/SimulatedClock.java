/*
 * Supplies a nanosecond time that changes only when advanced, starting at zero or a given
 * non-negative value and never moving backwards.
 */
package io.github.garmerio.bit;

import java.util.concurrent.atomic.AtomicLong;

/** Deterministic, manually advanced BIT clock. */
public final class SimulatedClock {
  private final AtomicLong nanos;
  public SimulatedClock() { this(0L); }
  public SimulatedClock(long initialNanos) {
    if (initialNanos < 0L) throw new IllegalArgumentException("initialNanos must not be negative");
    nanos = new AtomicLong(initialNanos);
  }
  public long nanoTime() { return nanos.get(); }
  public long advanceNanos(long delta) {
    if (delta < 0L) throw new IllegalArgumentException("delta must not be negative");
    // Returns the time after advancing; starting at 100, advanceNanos(50) returns 150.
    return nanos.addAndGet(delta);
  }
}
