package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LinearAdjustorTest {
    /** A chunk whose every column has {@code top} at y 63 over stone, air above. */
    private static RTPChunk<Object> column(String top) {
        return new RTPChunk<>(null) {
            @Override public int x() { return 0; }
            @Override public int z() { return 0; }
            @Override public RTPWorld<?> getWorld() { return null; }
            @Override public boolean isLoaded() { return true; }
            @Override public void keep(boolean keep) { }
            @Override public void unload() { }
            @Override public String materialNameAt(int x, int y, int z) {
                return y > 63 ? "minecraft:air" : y == 63 ? top : "minecraft:stone";
            }
        };
    }

    private final LinearAdjustor adjustor = new LinearAdjustor(
            Map.of("minY", -64, "maxY", 320, "direction", "down", "requireSkyLight", true, "maxSlope", 2, "slopeRadius", 2),
            List.of("WATER", "LAVA", "CACTUS", "MAGMA_BLOCK"));

    @Test
    void grassGivesTheBlockAboveAndLiquidTopsAreRejected() {
        assertEquals(64, adjustor.adjust(column("minecraft:grass_block"), 5, 5));
        assertNull(adjustor.adjust(column("minecraft:water[level=0]"), 5, 5));
        assertNull(adjustor.adjust(column("LAVA"), 5, 5));
        assertNull(adjustor.adjust(column("minecraft:magma_block"), 5, 5));
    }

    @Test
    void goingUpWithoutSkyLightTakesTheFirstCaveFloor() {
        LinearAdjustor up = new LinearAdjustor(Map.of("minY", 0, "maxY", 100, "direction", "up", "requireSkyLight", false), List.of());
        RTPChunk<Object> cave = new RTPChunk<>(null) {
            @Override public int x() { return 0; }
            @Override public int z() { return 0; }
            @Override public RTPWorld<?> getWorld() { return null; }
            @Override public boolean isLoaded() { return true; }
            @Override public void keep(boolean keep) { }
            @Override public void unload() { }
            @Override public String materialNameAt(int x, int y, int z) {
                return y >= 20 && y < 23 || y > 63 ? "AIR" : "STONE";
            }
        };
        assertEquals(20, up.adjust(cave, 3, 3));
    }
}
