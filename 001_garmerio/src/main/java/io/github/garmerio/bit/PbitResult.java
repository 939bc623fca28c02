/*
 * Holds one probe outcome; the constructor swaps null name and message for empty strings and
 * clamps the duration, while the factories fix the passed flag and default the success message.
 */
package io.github.garmerio.bit;

/**
 * Immutable result from a PBIT component probe.
 *
 * @param passed true if probe passed
 * @param componentName component identifier
 * @param durationNanos elapsed duration in nanoseconds
 * @param diagnosticMessage human-readable message
 * @param error optional exception thrown by probe
 */
public record PbitResult(
    boolean passed,
    String componentName,
    long durationNanos,
    String diagnosticMessage,
    Throwable error) {
  /**
   * Compact canonical constructor normalizing nullable fields.
   */
  public PbitResult {
    componentName = componentName == null ? "" : componentName;
    diagnosticMessage = diagnosticMessage == null ? "" : diagnosticMessage;
    // Negative durations are clamped to zero, e.g. -5 becomes 0; error is left as given and may
    // stay null.
    durationNanos = Math.max(0L, durationNanos);
  }

  public static PbitResult ok(String componentName, long durationNanos) {
    return ok(componentName, durationNanos, "Operational");
  }

  public static PbitResult ok(String componentName, long durationNanos, String message) {
    return new PbitResult(true, componentName, durationNanos, message, null);
  }

  public static PbitResult failed(
      String componentName, long durationNanos, String message, Throwable error) {
    return new PbitResult(false, componentName, durationNanos, message, error);
  }
}
