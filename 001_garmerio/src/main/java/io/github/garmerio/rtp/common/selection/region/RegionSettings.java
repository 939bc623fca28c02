/*
 * The numbers a region runs by: how many landings it keeps ready with their chunks loaded
 * (cacheCap), how many chunks those may hold (activeChunkCap), how many more landings it keeps
 * without chunks (backlogCacheCap), the tries allowed for one teleport (maxAttempts) and the price
 * of a teleport.
 */
package io.github.garmerio.rtp.common.selection.region;

public record RegionSettings(int cacheCap, int activeChunkCap, int backlogCacheCap, int maxAttempts, double price) {
}
