/*
 * A world's border as a platform reports it (NeoForge builds one from the native level). Nothing
 * queries it yet, so it declares no members.
 */
package io.github.garmerio.rtp.common.selection.worldborder;

public interface WorldBorder {
}
