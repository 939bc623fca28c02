/*
 * Runs a region scan against the test server and checks that chunks over water are recorded as bad
 * and that scan progress is saved under the region's settings key. It also checks that a rebuilt
 * region with the same settings reloads the bad chunks, and that an interrupted scan saves its
 * position.
 */
package io.github.garmerio.rtp.common.tasks.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.selection.region.RegionSettings;
import io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes.MemoryShape;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.LinearAdjustor;
import io.github.garmerio.rtp.common.tasks.teleport.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanTaskTest {
    @AfterEach
    void stop() {
        // Clears the global server accessor so later tests do not see this server.
        RTPRuntime.setServerAccessor(null);
    }

    /**
     * Builds a small square region on "world" whose adjustor treats WATER as unsafe; it is built
     * twice to act out a restart.
     */
    private static Region coast() {
        return new Region("coast", "world", null,
                MemoryShape.of(Map.of("name", "square", "radius", 2, "centerRadius", 0)),
                new LinearAdjustor(Map.of(), List.of("WATER")), new RegionSettings(0, 0, 0, 8, 0));
    }

    @Test
    void aScanRemembersChunksWithoutSafeSpotsAndResumesOnlyUnderTheSameSettings(@TempDir Path dir) {
        TestServer server = new TestServer(dir.toFile());
        RTPRuntime.setServerAccessor(server);
        Region region = coast();
        ScanTask scan = new ScanTask(region, 0);
        // run executes on the test thread, so the scan has finished by the next line.
        scan.run();

        // x < 0 is sea in the test world
        assertTrue(region.shape.badChunks().contains(new RTPCoords(-8, 8).getChunkKey()));
        assertFalse(region.shape.badChunks().contains(new RTPCoords(8, 8).getChunkKey()));
        // The saved progress equals the shape's full range, marking the scan complete. A different
        // cache key finds nothing, so changed settings do not resume it.
        assertArrayEquals(new long[]{region.shape.getRange()}, ScanTask.loadProgress("coast", region.cacheKey()));
        assertNull(ScanTask.loadProgress("coast", region.cacheKey() + 1));

        Region restarted = coast();
        // The rebuilt shape has already loaded the saved bad chunks, so all 200 seeded draws land
        // on the land side at x >= 0.
        assertTrue(restarted.shape.getLoadFuture().isDone());
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) assertTrue(restarted.shape.select(random).x() >= 0);
        server.thread.shutdownNow();
    }

    @Test
    void aScanInterruptedByTheStopSavesWhereItWasForTheResume(@TempDir Path dir) {
        TestServer server = new TestServer(dir.toFile());
        RTPRuntime.setServerAccessor(server);
        Region region = coast();
        // The mods' stop interrupts the scan thread; the chunk it was loading is scanned again on resume.
        Thread.currentThread().interrupt();
        new ScanTask(region, 0).run();

        // Thread.interrupted confirms the flag survived the scan, and also clears it so it does
        // not leak into later tests on this thread.
        assertTrue(Thread.interrupted());
        // The saved progress of 0 shows the interrupted scan completed no chunk.
        assertArrayEquals(new long[]{0}, ScanTask.loadProgress("coast", region.cacheKey()));
        server.thread.shutdownNow();
    }
}
