/*
 * Walks one column between minY and maxY (kept inside the world's height) from the top down
 * ("down") or from the bottom up ("up") and takes the first safe spot. With requireSkyLight the
 * spot must be open to the sky: going down, only the first block that is not air can carry the
 * player (water or lava there rejects the column rather than looking under it); going up, every
 * block above the head must be air. With maxSlope and slopeRadius, the ground slopeRadius blocks
 * away in the four axis directions (inside the chunk) must lie within maxSlope blocks of the
 * landing's ground.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public final class LinearAdjustor extends AbstractVerticalAdjustor<GenericVerticalAdjustorKeys> {
    private final int minY;
    private final int maxY;
    private final boolean down;
    private final boolean requireSkyLight;
    private final int maxSlope;
    private final int slopeRadius;
    private final double maxHillAngle;

    public LinearAdjustor(Map<String, Object> settings, Collection<?> unsafeBlocks) {
        super(GenericVerticalAdjustorKeys.class, settings, unsafeBlocks);
        minY = getInt(GenericVerticalAdjustorKeys.minY, -64);
        maxY = getInt(GenericVerticalAdjustorKeys.maxY, 320);
        down = !"up".equals(String.valueOf(get(GenericVerticalAdjustorKeys.direction, "down")).trim().toLowerCase(Locale.ROOT));
        requireSkyLight = Boolean.parseBoolean(String.valueOf(get(GenericVerticalAdjustorKeys.requireSkyLight, true)).trim());
        maxSlope = getInt(GenericVerticalAdjustorKeys.maxSlope, -1);
        slopeRadius = getInt(GenericVerticalAdjustorKeys.slopeRadius, 0);
        maxHillAngle = getInt(GenericVerticalAdjustorKeys.maxHillAngle, -1);
    }

    @Override
    public double maxHillAngle() {
        return maxHillAngle;
    }

    @Override
    public Integer adjust(RTPChunk<?> chunk, int x, int z) {
        RTPWorld<?> world = chunk.getWorld();
        int worldMin = world == null ? minY - 1 : world.getMinHeight();
        int worldTop = world == null ? maxY + 1 : world.getMaxHeight() - 1;
        // heights of the block under the feet
        int lo = Math.max(minY - 1, worldMin);
        int hi = Math.min(maxY - 1, worldTop);
        if (down) {
            // air right above the first block looked at; above the world's top is air
            int air = 0;
            for (int y = hi + 1; y <= hi + 2 && (y > worldTop || chunk.isAir(x, y, z)); y++) air++;
            if (requireSkyLight && !openAbove(chunk, x, hi + 1, z, worldTop)) return null;
            for (int y = hi; y >= lo; y--) {
                if (chunk.isAir(x, y, z)) {
                    air++;
                    continue;
                }
                if (air >= 2 && !isUnsafe(chunk.materialNameAt(x, y, z)) && slopeOk(chunk, x, y, z)) return y + 1;
                if (requireSkyLight) return null;
                air = 0;
            }
            return null;
        }
        for (int y = lo; y <= hi; y++) {
            if (!isSafe(chunk, x, y + 1, z) || !slopeOk(chunk, x, y, z)) continue;
            if (!requireSkyLight || openAbove(chunk, x, y + 3, z, worldTop)) return y + 1;
        }
        return null;
    }

    private static boolean openAbove(RTPChunk<?> chunk, int x, int from, int z, int top) {
        for (int y = from; y <= top; y++) if (!chunk.isAir(x, y, z)) return false;
        return true;
    }

    private boolean slopeOk(RTPChunk<?> chunk, int x, int groundY, int z) {
        if (maxSlope < 0 || slopeRadius <= 0) return true;
        int[][] around = {{x + slopeRadius, z}, {x - slopeRadius, z}, {x, z + slopeRadius}, {x, z - slopeRadius}};
        for (int[] p : around) {
            int nx = Math.clamp(p[0], 0, 15);
            int nz = Math.clamp(p[1], 0, 15);
            if (nx == x && nz == z) continue;
            boolean found = false;
            // the neighbour's ground: the first block that is not air going down from maxSlope above
            for (int y = groundY + maxSlope + 1; y >= groundY - maxSlope; y--) {
                if (!chunk.isAir(nx, y, nz)) {
                    found = y <= groundY + maxSlope;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
