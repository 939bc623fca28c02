/*
 * Draws 5000 points each from the circle and square shapes around an offset centre. Each point
 * must lie in the ring between the inner and outer bounds, and some points must fall near each
 * edge.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.api.world.RTPCoords;

import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class MemoryShapeTest {
    @Test
    void samplesStayBetweenCenterRadiusAndRadiusAroundTheCentre() {
        Map<String, Object> settings = Map.of("radius", 10, "centerRadius", "40b", "centerX", 100, "centerZ", -50);
        // A fixed seed keeps the samples, and so any failure, repeatable.
        Random random = new Random(7);
        for (String name : new String[]{"circle", "square"}) {
            Map<String, Object> named = new java.util.HashMap<>(settings);
            named.put("name", name);
            MemoryShape<ShapeKeys> shape = MemoryShape.of(named);
            assertEquals(name, shape.name());
            boolean nearInner = false;
            boolean nearOuter = false;
            for (int i = 0; i < 5000; i++) {
                RTPCoords c = shape.select(random);
                long dx = c.x() - 100L;
                long dz = c.z() + 50L;
                // The circle is measured by Euclidean distance and the square by its larger axis
                // offset, so each shape is checked against its own ring.
                double d = name.equals("circle") ? Math.sqrt(dx * dx + dz * dz) : Math.max(Math.abs(dx), Math.abs(dz));
                // The bounds of 40 and 160 expect radius 10 to span 10 chunks of 16 blocks, while
                // the "40b" centre radius stays at 40 blocks.
                assertTrue(d >= 40 && d <= 160, name + " sample at distance " + d);
                nearInner |= d < 50;
                nearOuter |= d > 150;
            }
            assertTrue(nearInner && nearOuter, name + " samples cover the ring");
        }
    }
}
