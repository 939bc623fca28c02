/*
 * World chunk coordinate pair, used as a map key by the prefilter hooks.
 */
package io.github.garmerio.anvil;

/** A chunk position in chunk units. */
public record ChunkCoord(int x, int z) {
}
