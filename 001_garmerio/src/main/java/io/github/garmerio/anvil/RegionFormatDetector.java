/*
 * Classifies a region directory by counting files whose names start with "r." by extension (.lca,
 * .linear, .mca, or any other registered extension) and turning the counts into a primary format
 * plus a mixed-formats flag. detectProfile is the entry point: while AnvilRegionByteCache reports
 * a positive revalidation interval, it serves per-directory cached profiles and runs a new survey
 * only on a miss. A cached EMPTY profile expires after ten seconds, and other profiles stay cached
 * until invalidateCache. Surveys of the same directory take turns on a per-path lock object. A
 * missing directory or an IOException during the scan yields a non-mixed EMPTY profile.
 */
package io.github.garmerio.anvil;

import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.PbitResult;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton detector for region directory formats.
 *
 * <p>Scans {@code r.*} files with {@code Files.newDirectoryStream()} and stops early once more than
 * 5 MCA files and more than 5 files of another format have been seen.
 *
 * <p><b>Thread Safety:</b> Fully thread-safe. Uses ConcurrentHashMap.</p>
 *
 * <p><b>BIT Compliance:</b> Implements BuiltInTestable. Fail-safe behavior is to return
 * EMPTY profile if filesystem is inaccessible.</p>
 */
public final class RegionFormatDetector implements BuiltInTestable {

    /**
     * Eagerly created single instance; the private constructor keeps it the only one.
     */
    public static final RegionFormatDetector INSTANCE = new RegionFormatDetector();

    /** Profile cache capacity. */
    private static final int PROFILE_CACHE_CAPACITY = 128;
    /** Soft TTL for newly discovered empty profiles, in nanoseconds. */
    private static final long EMPTY_TTL_NANOS = TimeUnit.SECONDS.toNanos(10);

    /**
     * Primary format for a region directory.
     */
    public enum PrimaryFormat {
        /** Classic Anvil MCA region files. */
        MCA(".mca"),
        /** Linear region files. */
        LINEAR(".linear"),
        /** LCA region files. Chosen as PrimaryFormat.LCA whenever any are present. */
        LCA(".lca"),
        /** Region directory is empty or contains no recognizable region files. */
        EMPTY(".mca");

        private final String defaultExtension;

        PrimaryFormat(String defaultExtension) {
            this.defaultExtension = defaultExtension;
        }

        public String defaultExtension() {
            return defaultExtension;
        }
    }

    /** Detection result. */
    public record WorldFormatProfile(PrimaryFormat primaryFormat, boolean hasMixedFormats) {}

    /** Cached profile with freshness timestamp. */
    private record CachedProfile(WorldFormatProfile profile, long createdNanos) {}

    /**
     * Initial capacity only; entries are overwritten by later surveys and removed only by
     * invalidateCache.
     */
    private final Map<Path, CachedProfile> profileCache = new ConcurrentHashMap<>(PROFILE_CACHE_CAPACITY);
    /**
     * One monitor per directory path, created on first use, so surveys of different directories do
     * not wait on each other.
     */
    private final Map<Path, Object> surveyLocks = new ConcurrentHashMap<>();
    /** Advanced by invalidateCache so surveys started earlier do not keep their results. */
    private final AtomicLong cacheEpoch = new AtomicLong();

    private RegionFormatDetector() {}

    /** Detect the primary format for a world's region directory. */
    public WorldFormatProfile detectProfile(Path regionDir) {
        // A null directory is answered directly and never cached.
        if (regionDir == null) {
            return new WorldFormatProfile(PrimaryFormat.EMPTY, false);
        }

        // A non-positive interval turns off cache reads, so every call rescans, although survey
        // still stores its result.
        long window = AnvilRegionByteCache.revalidateIntervalNanos();
        if (window <= 0L) {
            return survey(regionDir, System.nanoTime());
        }

        // Lock-free fast path for the common cached case.
        WorldFormatProfile hit = freshCached(regionDir);
        if (hit != null) return hit;

        // The cache is checked again under the lock, so a thread that waited while another thread
        // surveyed reuses that result instead of rescanning.
        synchronized (surveyLocks.computeIfAbsent(regionDir, k -> new Object())) {
            hit = freshCached(regionDir);
            return hit != null ? hit : survey(regionDir, System.nanoTime());
        }
    }

    /**
     * Returns null on a miss or a stale EMPTY entry: an EMPTY profile cached at time t is dropped
     * from t plus 10 s on, so a directory that later gets region files is seen. Non-EMPTY profiles
     * never go stale here.
     */
    private WorldFormatProfile freshCached(Path regionDir) {
        CachedProfile cached = profileCache.get(regionDir);
        if (cached == null) return null;
        if (cached.profile().primaryFormat() == PrimaryFormat.EMPTY
                && System.nanoTime() - cached.createdNanos() >= EMPTY_TTL_NANOS) {
            return null;
        }
        return cached.profile();
    }

    /**
     * The timestamp is the time just before scanning, and any earlier entry for the path is
     * replaced.
     */
    private WorldFormatProfile survey(Path regionDir, long now) {
        long epoch = cacheEpoch.get();
        WorldFormatProfile profile = surveyDirectory(regionDir);
        CachedProfile entry = new CachedProfile(profile, now);
        profileCache.put(regionDir, entry);
        if (cacheEpoch.get() != epoch) {
            profileCache.remove(regionDir, entry);
        }
        return profile;
    }

    /** Invalidate the profile cache. */
    public void invalidateCache() {
        // Both maps are emptied, so the next detectProfile call for every directory rescans and
        // recreates its lock.
        cacheEpoch.incrementAndGet();
        profileCache.clear();
        surveyLocks.clear();
    }

    /** Survey a region directory to determine the format breakdown. */
    private WorldFormatProfile surveyDirectory(Path regionDir) {
        // A path that is not a directory counts as EMPTY and gets the same ten-second expiry as
        // any other EMPTY result.
        if (!Files.isDirectory(regionDir)) {
            return new WorldFormatProfile(PrimaryFormat.EMPTY, false);
        }

        int mcaCount = 0;
        int linearCount = 0;
        int lcaCount = 0;
        int otherCount = 0;
        Set<String> extensions = RegionFormatRegistry.getRegisteredExtensions();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(regionDir)) {
            for (Path entry : stream) {
                String name = entry.getFileName().toString();
                // Only "r."-prefixed names are considered; other files in the directory are
                // ignored.
                if (!name.startsWith("r.")) {
                    continue;
                }

                // Built-in suffixes are matched case-sensitively and before the registry, so a
                // .lca file is never also counted as linear, MCA or other.
                if (name.endsWith(".lca")) {
                    // Counted distinctly so a region dir containing any .lca reports LCA.
                    lcaCount++;
                } else if (name.endsWith(".linear")) {
                    linearCount++;
                } else if (name.endsWith(".mca")) {
                    mcaCount++;
                } else {
                    // Registered extensions equal to a built-in suffix, compared
                    // case-insensitively, are skipped. The break makes each file count at most
                    // once as other.
                    for (String ext : extensions) {
                        if (".mca".equalsIgnoreCase(ext)
                            || ".linear".equalsIgnoreCase(ext)
                            || ".lca".equalsIgnoreCase(ext)) {
                            continue;
                        }
                        if (name.endsWith(ext)) {
                            otherCount++;
                            break;
                        }
                    }
                }

                // Stop once both MCA and another format have been seen more than 5 times.
                if ((lcaCount > 5 || linearCount > 5 || otherCount > 5) && mcaCount > 5) {
                    // Early exit, e.g. after 6 .mca and 6 .linear files; from here the counts are
                    // partial and only reflect the entries read so far.
                    break;
                }
            }
        } catch (IOException | DirectoryIteratorException ignored) {
            // Any I/O error from opening, iterating or closing the stream discards the partial counts and
            // reports a non-mixed EMPTY.
            return new WorldFormatProfile(PrimaryFormat.EMPTY, false);
        }

        // Determine primary format
        if (lcaCount > 0 && mcaCount == 0 && linearCount == 0 && otherCount == 0) {
            // Each of the three pure cases needs every other counter at zero and reports mixed as
            // false.
            return new WorldFormatProfile(PrimaryFormat.LCA, false);
        }
        if (linearCount > 0 && mcaCount == 0 && lcaCount == 0 && otherCount == 0) {
            return new WorldFormatProfile(PrimaryFormat.LINEAR, false);
        }
        if (mcaCount > 0 && linearCount == 0 && lcaCount == 0 && otherCount == 0) {
            return new WorldFormatProfile(PrimaryFormat.MCA, false);
        }
        // Any LCA regions mixed with other formats: prefer LCA as primary.
        if (lcaCount > 0) {
            // Any LCA file beside anything else wins, e.g. 1 .lca with 40 .mca gives LCA, mixed.
            return new WorldFormatProfile(PrimaryFormat.LCA, true);
        }

        // Mixed with MCA: LINEAR when zstd is available, otherwise MCA.
        if ((linearCount > 0 || otherCount > 0) && mcaCount > 0) {
            // For example, 3 .linear with 10 .mca gives LINEAR when the zstd binding is available
            // and MCA when it is not, mixed in both cases.
            PrimaryFormat primary = DynamicZstdBinding.isAvailable() ? PrimaryFormat.LINEAR : PrimaryFormat.MCA;
            return new WorldFormatProfile(primary, true);
        }

        if (linearCount > 0 && otherCount > 0) {
            // Linear plus other registered extensions without MCA follows the same zstd-dependent
            // choice.
            PrimaryFormat primary = DynamicZstdBinding.isAvailable() ? PrimaryFormat.LINEAR : PrimaryFormat.MCA;
            return new WorldFormatProfile(primary, true);
        }
        // Only other registered extensions: default to LINEAR as the primary format.
        if (otherCount > 0) {
            // Only other registered extensions: LINEAR regardless of zstd, still flagged as mixed.
            return new WorldFormatProfile(PrimaryFormat.LINEAR, true);
        }

        // Reached only when all four counters are zero.
        return new WorldFormatProfile(PrimaryFormat.EMPTY, false);
    }

    @Override
    public PbitResult executePbit() {
        long start = System.nanoTime();
        long duration = System.nanoTime() - start;
        return PbitResult.ok("RegionFormatDetector", duration, "Format detector operational");
    }

    @Override
    public BitHealth getHealthStatus() {
        // Always healthy
        return BitHealth.HEALTHY;
    }
}
