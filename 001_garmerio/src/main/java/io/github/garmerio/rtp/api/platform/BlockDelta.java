/*
 * One block to place: world block coordinates and the full block-state token, properties included
 * (for example minecraft:grass_block[snowy=true]).
 */
package io.github.garmerio.rtp.api.platform;

/** A block placement. */
public record BlockDelta(int x, int y, int z, String token) {
}
