/*
 * Fills a region's login reserve: landings prepared ahead, with their chunks kept, for players who
 * join. promoteUpTo asks for that many more and starts preparing them at once (the burst); the
 * region's background pulse takes over the ones that fail.
 */
package io.github.garmerio.rtp.common.selection.region;

public final class LoginCacheTask {
    private final Region region;

    public LoginCacheTask(Region region) {
        this.region = region;
    }

    /** Asks for {@code count} more reserve landings (nothing for zero or less). */
    public void promoteUpTo(int count) {
        if (count <= 0) return;
        region.pendingKeptPromotions.addAndGet(count);
        if (region.getWorld() != null) region.prepare(count);
    }
}
