/*
 * Builds immutable diagnostic paths by appending name and index segments, each append returning a
 * new instance, and renders them as dotted text with bracketed indexes.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Deterministic dotted and indexed diagnostic location such as `teams[0].capacity`. */
public final class KeyPath {
  /**
   * Holds String keys and Integer indexes; toString tells them apart by type alone.
   */
  private final List<Object> segments;
  private KeyPath(List<Object> segments) { this.segments = List.copyOf(segments); }

  public static KeyPath root(String key) { return new KeyPath(List.of(requiredKey(key))); }

  public KeyPath key(String key) {
    List<Object> next = new ArrayList<>(segments);
    next.add(requiredKey(key));
    return new KeyPath(next);
  }

  public KeyPath index(int index) {
    if (index < 0) throw new IllegalArgumentException("index must not be negative");
    List<Object> next = new ArrayList<>(segments);
    next.add(index);
    return new KeyPath(next);
  }

  /**
   * For example root("teams").index(0).key("capacity") renders as "teams[0].capacity"; a dot is
   * placed only before a key that is not first.
   */
  @Override public String toString() {
    StringBuilder path = new StringBuilder();
    for (Object segment : segments) {
      if (segment instanceof Integer index) path.append('[').append(index).append(']');
      else {
        if (!path.isEmpty()) path.append('.');
        path.append(segment);
      }
    }
    return path.toString();
  }

  private static String requiredKey(String key) {
    // Keys are stored trimmed, so " capacity " and "capacity" produce the same path.
    String value = Objects.requireNonNull(key, "key must not be null").trim();
    if (value.isEmpty()) throw new IllegalArgumentException("key must not be blank");
    return value;
  }
}
