/*
 * Reserves a retired id and namespaced key with the version it was retired in, validating all
 * three at construction.
 */
package io.github.garmerio.bit;

import java.util.Objects;

/**
 * Historical public identity that must remain reserved after retirement.
 *
 * @param id retired stable numeric ID
 * @param key retired namespaced key
 * @param since release version where the code was retired
 */
public record RetiredBitCode(int id, String key, String since) {
  public RetiredBitCode(int id, String key, String since) {
    if (id < 1) throw new IllegalArgumentException("id must be positive: " + id);
    Objects.requireNonNull(key, "key must not be null");
    // The key must match BitCode.KEY_PATTERN and contain an underscore after its first character,
    // which keeps namespace() non-empty; e.g. "RTP_OLD" gives namespace "RTP".
    if (!BitCode.KEY_PATTERN.matcher(key).matches() || key.indexOf('_') < 1) {
      throw new IllegalArgumentException("key must be UPPER_SNAKE_CASE with a namespace: " + key);
    }
    // since is stored trimmed, and a value that is blank after trimming is rejected.
    since = Objects.requireNonNull(since, "since must not be null").trim();
    if (since.isEmpty()) {
      throw new IllegalArgumentException("since must not be blank");
    }
    this.id = id;
    this.key = key;
    this.since = since;
  }

  /**
   * Returns the namespace prefix before the first underscore.
   */
  public String namespace() {
    return key.substring(0, key.indexOf('_'));
  }
}
