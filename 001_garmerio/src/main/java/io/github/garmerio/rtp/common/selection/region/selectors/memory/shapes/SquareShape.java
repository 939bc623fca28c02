/*
 * A square ring around the centre: offsets whose larger axis distance lies between centerRadius
 * and radius. Drawn uniformly over the outer square; draws inside the inner square are drawn again.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes;

import java.util.Map;
import java.util.Random;

public final class SquareShape extends MemoryShape<ShapeKeys> {
    public SquareShape(Map<String, Object> settings) {
        super(ShapeKeys.class, settings, ShapeKeys.radius, ShapeKeys.centerRadius, ShapeKeys.centerX, ShapeKeys.centerZ);
    }

    @Override
    public String name() {
        return "square";
    }

    @Override
    protected int[] sampleOffset(Random random) {
        while (true) {
            int dx = random.nextInt(-radius, radius + 1);
            int dz = random.nextInt(-radius, radius + 1);
            if (contains(dx, dz)) return new int[]{dx, dz};
        }
    }

    @Override
    public boolean contains(int dx, int dz) {
        int d = Math.max(Math.abs(dx), Math.abs(dz));
        return d >= centerRadius && d <= radius;
    }
}
