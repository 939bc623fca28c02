/*
 * Exercises the linear vertical adjustor on hand-built chunks whose material depends only on
 * height. The tests check which y it returns for a column, which top blocks it rejects, how the
 * sky-light check and the upward search behave, and how hill steepness is judged from column
 * probes the world supplies rather than from the loaded chunk.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.api.world.ChunkColumnProbe;
import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.tasks.teleport.TestServer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LinearAdjustorTest {
    /** A chunk whose every column has {@code top} at y 63 over stone, air above. */
    private static RTPChunk<Object> column(String top) {
        // The chunk reports itself loaded at chunk (0, 0) with no world; only materialNameAt
        // varies from call to call.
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

    /**
     * The unsafe names are upper case without a namespace. The first test expects them to match
     * namespaced, lower-case names and names carrying a block state.
     */
    private final LinearAdjustor adjustor = new LinearAdjustor(
            Map.of("minY", -64, "maxY", 320, "direction", "down", "requireSkyLight", true, "maxSlope", 2, "slopeRadius", 2),
            List.of("WATER", "LAVA", "CACTUS", "MAGMA_BLOCK"));

    @Test
    void grassGivesTheBlockAboveAndLiquidTopsAreRejected() {
        // The top block is at y 63, so the landing is y 64, the first air above it.
        assertEquals(64, adjustor.adjust(column("minecraft:grass_block"), 5, 5));
        // Even with its "[level=0]" block-state suffix, the water top is matched to WATER.
        assertNull(adjustor.adjust(column("minecraft:water[level=0]"), 5, 5));
        assertNull(adjustor.adjust(column("LAVA"), 5, 5));
        assertNull(adjustor.adjust(column("minecraft:magma_block"), 5, 5));
    }

    @Test
    void skyLightLooksPastMaxYUpToTheWorldsTop() {
        TestServer server = new TestServer(null);
        // Stone fills everything up to y 63, with air above and a single stone roof at y 100.
        RTPChunk<Object> roofed = new RTPChunk<>(null) {
            @Override public int x() { return 0; }
            @Override public int z() { return 0; }
            @Override public RTPWorld<?> getWorld() { return server.world; }
            @Override public boolean isLoaded() { return true; }
            @Override public void keep(boolean keep) { }
            @Override public void unload() { }
            @Override public String materialNameAt(int x, int y, int z) {
                return y == 100 || y <= 63 ? "minecraft:stone" : "minecraft:air";
            }
        };
        // maxY 80 lies below the roof. The null result shows that the sky check scans past maxY
        // toward the world's height, which is 320 in the test server, and meets the stone at 100.
        LinearAdjustor belowTheRoof = new LinearAdjustor(Map.of("maxY", 80, "direction", "down", "requireSkyLight", true), List.of());
        assertNull(belowTheRoof.adjust(roofed, 5, 5));
        // The test server owns a scheduler thread, and shutting it down keeps it from outliving
        // the test.
        server.thread.shutdownNow();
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
                // Air exists only at y 20 to 22 and above 63, with stone elsewhere, so the cave
                // floor is the stone at y 19.
                return y >= 20 && y < 23 || y > 63 ? "AIR" : "STONE";
            }
        };
        // Scanning up from minY 0, the first air with stone beneath it is y 20. That enclosed spot
        // is accepted because requireSkyLight is false.
        assertEquals(20, up.adjust(cave, 3, 3));
    }

    @Test
    void aWorldOfferingColumnProbesHasTheHillJudgedFromThem() throws Exception {
        // the region file holds a ramp rising two blocks a block along x; the loaded chunk is level
        Set<List<Integer>> probed = ConcurrentHashMap.newKeySet();
        RTPWorld<Object> world = new RTPWorld<>(new Object()) {
            @Override public CompletableFuture<ChunkColumnProbe> probeChunkColumn(int cx, int cz, int minY, int maxY) {
                probed.add(List.of(cx, cz));
                return CompletableFuture.completedFuture(new ChunkColumnProbe() {
                    @Override public int chunkX() { return cx; }
                    @Override public int chunkZ() { return cz; }
                    // Air begins at y 2 * worldX - 96. At world x 88 (chunk 5, local x 8) that is
                    // 80, and one block further along x it is 82.
                    @Override public boolean isAirAt(int x, int z, int y) { return y >= 2 * ((cx << 4) + x) - 96; }
                });
            }
            @Override public String name() { return "world"; }
            @Override public UUID id() { return new UUID(2, 2); }
            @Override public CompletableFuture<Long> getChunkAt(int cx, int cz) { return CompletableFuture.completedFuture(null); }
            @Override public CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz) { return CompletableFuture.completedFuture(null); }
            @Override public CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz) { return CompletableFuture.completedFuture(null); }
            @Override public boolean isChunkLoaded(int cx, int cz) { return false; }
            @Override public RTPChunk<?> getCachedChunk(long key) { return null; }
            @Override public String getBiome(int x, int y, int z) { return "plains"; }
            @Override public void platform(RTPLocation location) { }
            @Override public int getMinHeight() { return -64; }
            @Override public int getMaxHeight() { return 320; }
            @Override protected CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad) { return null; }
        };
        // Only the hill angle is set. At 45 degrees the limit is one block of rise per block of
        // run, and the ramp's two per block (about 63 degrees) exceeds it.
        LinearAdjustor hills = new LinearAdjustor(Map.of("maxHillAngle", 45), List.of());

        // block (88, 80) of chunk (5, 5): the ramp's floor there is y 80
        assertTrue(hills.tooSteep(world, column("minecraft:grass_block"), 88, 80, 88).get(10, TimeUnit.SECONDS));
        // Block x 88 lies in chunk 5, so chunk 6 is its neighbour along x; the adjustor had to
        // probe beyond the landing's own chunk.
        assertTrue(probed.contains(List.of(6, 5)), probed.toString());
    }
}
