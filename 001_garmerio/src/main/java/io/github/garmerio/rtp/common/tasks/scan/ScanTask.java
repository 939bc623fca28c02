/*
 * Walks every chunk of a region's shape, in the shape's numbering from a start index, and
 * remembers the chunks where none of five test columns (centre and four corners inside the chunk)
 * has a safe spot, so selection skips them. run goes to the end unless the task is cancelled or
 * killed; it pauses while the server is unhealthy. Progress is saved to <data>/scan/<region>.txt
 * every SAVE_EVERY chunks and at the end (first line "cacheKey index", then the bad chunk keys),
 * so a restart resumes where the scan stopped if the region's settings are unchanged.
 */
package io.github.garmerio.rtp.common.tasks.scan;

import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes.MemoryShape;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tasks.tick.ScanProgressBars;
import io.github.garmerio.rtp.common.tools.ServerHealthGate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class ScanTask extends RTPRunnable {
    static final int SAVE_EVERY = 64;
    private static final int[][] TEST_COLUMNS = {{8, 8}, {2, 2}, {13, 2}, {2, 13}, {13, 13}};

    private final Region region;
    private volatile long iteration;
    private volatile boolean running;

    public ScanTask(Region region, long iteration) {
        this.region = region;
        this.iteration = iteration;
    }

    @Override
    protected String sparkFrameName() {
        return "rtp_scan_" + region.name;
    }

    public boolean isRunning() {
        return running;
    }

    /** The progress file of a region, or null without a data folder. */
    public static Path progressFile(String regionName) {
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        File directory = accessor == null ? null : accessor.getPluginDirectory();
        return directory == null ? null : directory.toPath().resolve("scan").resolve(regionName + ".txt");
    }

    /** {index} saved for the region under {@code cacheKey}, or null when none or saved under other settings. */
    public static long[] loadProgress(String regionName, long cacheKey) {
        Path file = progressFile(regionName);
        try {
            if (file == null || !Files.isRegularFile(file)) return null;
            List<String> lines = Files.readAllLines(file);
            String[] head = lines.isEmpty() ? new String[0] : lines.get(0).trim().split("\\s+");
            if (head.length < 2 || Long.parseLong(head[0]) != cacheKey) return null;
            return new long[]{Long.parseLong(head[1])};
        } catch (IOException | NumberFormatException e) {
            RTPRuntime.log(Level.WARNING, "[RTP] unreadable scan progress " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Stops every scan (each saves its progress as it stops). */
    public static void kill() {
        ScanTasks.current().values().forEach(task -> task.setCancelled(true));
        ScanTasks.current().clear();
    }

    @Override
    public void run() {
        if (running || isCancelled()) return;
        running = true;
        try {
            MemoryShape<?> shape = region.shape;
            long range = shape.getRange();
            long sinceSave = 0;
            while (iteration < range && !isCancelled()) {
                if (ServerHealthGate.shouldPause()) {
                    TimeUnit.SECONDS.sleep(1);
                    continue;
                }
                scan(shape, shape.chunkAt(iteration));
                if (Thread.currentThread().isInterrupted()) break;
                iteration++;
                if (++sinceSave >= SAVE_EVERY) {
                    sinceSave = 0;
                    save();
                    ScanProgressBars.update(region.name, (double) iteration / range);
                }
            }
            save();
            ScanProgressBars.update(region.name, Math.min(1.0, (double) iteration / range));
            if (iteration >= range) ScanTasks.current().remove(region.name, this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            running = false;
        }
    }

    private void scan(MemoryShape<?> shape, RTPCoords column) {
        RTPWorld<?> world = region.getWorld();
        if (column == null || world == null) return;
        int cx = column.x() >> 4;
        int cz = column.z() >> 4;
        RTPChunk<?> chunk;
        try {
            chunk = world.getOrLoadChunk(cx, cz).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            RTPRuntime.log(Level.WARNING, "[RTP] scan of " + region.name + " could not load chunk " + cx + "," + cz + ": " + e);
            return;
        }
        if (chunk == null) return;
        for (int[] p : TEST_COLUMNS) if (region.getVert().adjust(chunk, p[0], p[1]) != null) return;
        shape.markBad(column.getChunkKey());
    }

    private void save() {
        Path file = progressFile(region.name);
        if (file == null) return;
        List<String> lines = new ArrayList<>();
        lines.add(region.cacheKey() + " " + iteration);
        for (long key : region.shape.badChunks()) lines.add(Long.toString(key));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            RTPRuntime.log(Level.WARNING, "[RTP] unable to save scan progress " + file + ": " + e.getMessage());
        }
    }
}
