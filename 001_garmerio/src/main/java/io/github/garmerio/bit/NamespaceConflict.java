/*
 * Records which owner holds an overlapping namespace prefix and which claimant competes for it;
 * the constructor only requires all three values to be non-null.
 */
package io.github.garmerio.bit;

import java.util.Objects;

/**
 * Record of an overlapping namespace ownership decision.
 *
 * @param prefix the overlapping namespace prefix
 * @param owner the plugin currently owning the prefix
 * @param claimant the plugin attempting to claim the overlapping prefix
 */
public record NamespaceConflict(String prefix, String owner, String claimant) {
  public NamespaceConflict {
    Objects.requireNonNull(prefix, "prefix must not be null");
    Objects.requireNonNull(owner, "owner must not be null");
    Objects.requireNonNull(claimant, "claimant must not be null");
  }
}
