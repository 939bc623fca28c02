/*
 * Checks map-shaped input and returns ERROR-level findings for each problem, or null (empty list
 * for unknownKeys) when the value passes. Every check has a String-code form that builds the
 * finding directly and a BitCode form that runs the String form with code.key() and then rebuilds
 * the finding through BitFinding.of. Most checks let a null value pass, leaving absence to the
 * required check.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Simple opt-in validation helpers for command-neutral map-shaped requests. */
public final class MapValidator {
  private MapValidator() {}

  public static List<BitFinding> unknownKeys(
      Map<?, ?> values, Vocabulary allowed, String source, KeyPath path, BitCode code) {
    return registered(unknownKeys(values, allowed, source, path, code.key()), code);
  }

  public static BitFinding required(
      Map<?, ?> values, String key, String source, KeyPath path, BitCode code) {
    return registered(required(values, key, source, path, code.key()), code);
  }

  public static BitFinding type(
      Object value, Class<?> type, String source, KeyPath path, BitCode code) {
    return registered(type(value, type, source, path, code.key()), code);
  }

  public static BitFinding oneOf(
      Object value, Vocabulary allowed, String source, KeyPath path, BitCode code) {
    return registered(oneOf(value, allowed, source, path, code.key()), code);
  }

  public static BitFinding range(
      Number value,
      double minimum,
      double maximum,
      String source,
      KeyPath path,
      BitCode code) {
    return registered(range(value, minimum, maximum, source, path, code.key()), code);
  }

  public static BitFinding reference(
      Object value, Predicate<Object> resolves, String source, KeyPath path, BitCode code) {
    return registered(reference(value, resolves, source, path, code.key()), code);
  }

  /**
   * Copies source, path, message, expected and suggestion from the String-code finding but lets
   * BitFinding.of produce the final finding for the given code; a passing null result stays null.
   */
  private static BitFinding registered(BitFinding finding, BitCode code) {
    if (finding == null) return null;
    return BitFinding.of(code, finding.source(), finding.path(), finding.message(), finding.expected(), finding.suggestion());
  }

  private static List<BitFinding> registered(List<BitFinding> findings, BitCode code) {
    return findings.stream().map(finding -> registered(finding, code)).toList();
  }

  public static List<BitFinding> unknownKeys(
      Map<?, ?> values, Vocabulary allowed, String source, KeyPath path, String code) {
    // Null or empty maps give no findings; keys are converted with String.valueOf, so a null key
    // is checked as "null".
    if (values == null || values.isEmpty()) return List.of();
    List<BitFinding> findings = new ArrayList<>();
    for (Object rawKey : values.keySet()) {
      String key = String.valueOf(rawKey);
      if (allowed.contains(key)) continue;
      // The path gains the offending key, the expected text lists every allowed value, and the
      // suggestion is empty when the vocabulary has none.
      findings.add(new BitFinding(
          System.Logger.Level.ERROR,
          code,
          source,
          path.key(key).toString(),
          "Unknown " + allowed.name() + " value: " + key,
          String.join(", ", allowed.values()),
          allowed.suggest(key).orElse("")));
    }
    return List.copyOf(findings);
  }

  public static BitFinding required(
      Map<?, ?> values, String key, String source, KeyPath path, String code) {
    // A key present with a null value counts as missing.
    if (values != null && values.containsKey(key) && values.get(key) != null) return null;
    return new BitFinding(
        System.Logger.Level.ERROR,
        code,
        source,
        path.key(key).toString(),
        "Required key is missing",
        key,
        "");
  }

  public static BitFinding type(
      Object value, Class<?> type, String source, KeyPath path, String code) {
    // Null passes, and isInstance accepts subclasses, so an Integer passes a Number check.
    if (value == null || type.isInstance(value)) return null;
    return new BitFinding(
        System.Logger.Level.ERROR,
        code,
        source,
        path.toString(),
        "Value has the wrong type",
        type.getSimpleName(),
        "");
  }

  public static BitFinding oneOf(
      Object value, Vocabulary allowed, String source, KeyPath path, String code) {
    // Null is checked as the empty string, so it passes only if the vocabulary contains "".
    String candidate = value == null ? "" : value.toString();
    if (allowed.contains(candidate)) return null;
    return new BitFinding(
        System.Logger.Level.ERROR,
        code,
        source,
        path.toString(),
        "Value is not allowed: " + candidate,
        String.join(", ", allowed.values()),
        allowed.suggest(candidate).orElse(""));
  }

  public static BitFinding range(
      Number value, double minimum, double maximum, String source, KeyPath path, String code) {
    // Both bounds are inclusive and compared as doubles; NaN fails both comparisons and yields a
    // finding, and bounds 1 and 10 render as "1.0..10.0".
    if (value == null || (value.doubleValue() >= minimum && value.doubleValue() <= maximum)) return null;
    return new BitFinding(
        System.Logger.Level.ERROR,
        code,
        source,
        path.toString(),
        "Value is outside the allowed range",
        minimum + ".." + maximum,
        "");
  }

  public static BitFinding reference(
      Object value, Predicate<Object> resolves, String source, KeyPath path, String code) {
    // Null passes without the predicate being called.
    if (value == null || resolves.test(value)) return null;
    return new BitFinding(
        System.Logger.Level.ERROR,
        code,
        source,
        path.toString(),
        "Referenced value does not resolve",
        "an existing reference",
        "");
  }

  public static String allowedValues(Collection<String> values) {
    // Null gives the empty string instead of failing.
    return values == null ? "" : String.join(", ", values);
  }
}
