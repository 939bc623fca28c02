/*
 * Locates a dimension's region folder under a world save and lists the region files in it. The
 * overworld keeps its regions in <world>/region, other dimensions under their subpath
 * (DIM-1/region, DIM1/region, dimensions/<namespace>/<path>/region).
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Region folder paths and listings.
 */
public final class RegionFileResolver {
    private static final Pattern REGION_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)(\\.[A-Za-z_]+)");

    private RegionFileResolver() {
    }

    /** The region folder of a dimension; an empty or null subpath means the world folder itself. */
    public static Path regionDirectoryFor(Path worldFolder, String dimensionSubpath) {
        Path base = dimensionSubpath == null || dimensionSubpath.isEmpty() ? worldFolder : worldFolder.resolve(dimensionSubpath);
        return base.resolve("region");
    }

    /**
     * Region coordinates {x, z} of the non-empty region files (.lca or any registered extension)
     * in the folder, each region once, sorted by x then z; empty when the folder does not exist.
     */
    public static List<int[]> listAnvilRegionCoords(Path regionDir) {
        List<int[]> out = new ArrayList<>();
        if (regionDir == null || !Files.isDirectory(regionDir)) return out;
        Set<String> extensions = RegionFormatRegistry.getRegisteredExtensions();
        Set<Long> seen = new TreeSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(regionDir, "r.*.*.*")) {
            for (Path p : stream) {
                Matcher m = REGION_NAME.matcher(p.getFileName().toString());
                if (!m.matches() || !(".lca".equals(m.group(3)) || extensions.contains(m.group(3)))) continue;
                if (Files.size(p) == 0) continue;
                int x = Integer.parseInt(m.group(1));
                int z = Integer.parseInt(m.group(2));
                if (seen.add(((long) x << 32) | (z & 0xFFFFFFFFL))) out.add(new int[]{x, z});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.sort(Comparator.<int[]>comparingInt(a -> a[0]).thenComparingInt(a -> a[1]));
        return out;
    }
}
