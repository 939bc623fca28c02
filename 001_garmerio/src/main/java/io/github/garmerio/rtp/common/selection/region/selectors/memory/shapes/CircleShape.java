/*
 * A ring between centerRadius and radius (Euclidean) around the centre. The distance is drawn so
 * that every unit of area is equally likely (the square root of a uniform draw between the squared
 * radii); offsets that rounding puts outside the ring are drawn again.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes;

import java.util.Map;
import java.util.Random;

public final class CircleShape extends MemoryShape<ShapeKeys> {
    public CircleShape(Map<String, Object> settings) {
        super(ShapeKeys.class, settings, ShapeKeys.radius, ShapeKeys.centerRadius, ShapeKeys.centerX, ShapeKeys.centerZ);
    }

    @Override
    public String name() {
        return "circle";
    }

    @Override
    protected int[] sampleOffset(Random random) {
        double inner = (double) centerRadius * centerRadius;
        double outer = (double) radius * radius;
        while (true) {
            double distance = Math.sqrt(inner + random.nextDouble() * (outer - inner));
            double angle = random.nextDouble() * 2 * Math.PI;
            int dx = (int) Math.round(distance * Math.cos(angle));
            int dz = (int) Math.round(distance * Math.sin(angle));
            if (contains(dx, dz)) return new int[]{dx, dz};
        }
    }

    @Override
    public boolean contains(int dx, int dz) {
        long d2 = (long) dx * dx + (long) dz * dz;
        return d2 >= (long) centerRadius * centerRadius && d2 <= (long) radius * radius;
    }
}
