/*
 * Routes chunk reads and writes for one directory of .lca region files, where each region holds 32
 * by 32 chunks. Every write goes through getOrOpenRegion, which opens, migrates or creates a live
 * archive, caches it in regionCache and evicts the oldest past the write cap with a compaction
 * pass. Cold reads first probe the file header through LcaRegionReader, then reuse one cached
 * read-only FileChannel per region. Once a live archive is open for a region, reads prefer it, and
 * opening it closes that region's read channel. A negative cache of regions found absent
 * short-circuits repeated lookups until a successful open or invalidateRegionCacheState clears it,
 * and the nested session builds three instances (region, entities, poi) and fans flush, compaction
 * and close out to them.
 */
package io.github.garmerio.anvil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lifecycle + routing layer for Linear Chunk Archive (.lca) region files.
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li>Opens {@link LcaRegionWriter.LcaLiveArchive} instances on demand, one per region coordinate,
 *       and keeps them in a bounded cache.</li>
 *   <li>Routes cold {@link #doesChunkExist}/{@link #getChunkDataInputStream} reads through a
 *       <b>persistent read-channel cache</b> (one shared read-only {@link FileChannel} per region).</li>
 *   <li>Transparently migrates legacy {@code .mca}/{@code .linear} regions on first open.</li>
 *   <li>Exposes {@code LcaWorldStorageSession} to manage all three storage kinds (terrain /
 *       entities / POI) for one dimension.</li>
 * </ul>
 *
 * <h2>Read path</h2>
 * <pre>
 *   cold doesChunkExist / getChunkDataInputStream:
 *     isChunkGeneratedInFile(file, rx, rz)          // header probe
 *     → getOrOpenReadChannel(rx, rz)                // reuses open handle
 *     → readChunkNbtBytesFromChannel(channel, rx, rz)
 *   warm reads (live archive open):
 *     live.hasChunk / live.getChunkDataInputStream
 * </pre>
 */
public final class LcaRegionFileStorage implements Closeable, AutoCloseable {
    /** Default open-region cache size (regions, i.e. files). */
    public static final int DEFAULT_MAX_OPEN_REGIONS = 512;

    /** Default cap on full write-mode (live) archives kept open. */
    private static final int DEFAULT_MAX_OPEN_WRITE_ARCHIVES = 512;

    /** Default fragmentation gate — 0.35 means regions with slack {@literal >}= 35% are compacted on close. */
    public static final double DEFAULT_COMPACT_FRAGMENTATION_THRESHOLD = 0.35;

    /**
     * Every region path is resolved against this directory as "r.<regionX>.<regionZ>.<ext>".
     */
    private final Path storageDirectory;
    /**
     * Masked to 0..255 in the constructor and handed to new and transcoded archives.
     */
    private final int storageKind;
    /**
     * Only used when createEmptyLiveArchive builds a brand-new archive, together with sectionCount
     * and defaultDataVersion.
     */
    private final int minSectionY;
    private final int sectionCount;
    private final int defaultDataVersion;
    /**
     * Already normalized by LcaRegionWriter; the same level is used for opening, creating and
     * transcoding.
     */
    private final int zstdLevel;
    /**
     * When false, a missing .lca never triggers a search for .mca, .linear or .b_linear files.
     */
    private final boolean autoMigrateLegacy;
    private final boolean backupMigratedLegacyFiles;
    /**
     * Caps the read-channel cache; also the upper bound for maxOpenWriteArchives.
     */
    private final int maxOpenRegions;
    private final int maxOpenWriteArchives;
    private final double compactFragmentationThreshold;

    /** Write-path cache: full {@link LcaRegionWriter.LcaLiveArchive} per region coordinate. */
    private final ConcurrentHashMap<Long, LcaRegionWriter.LcaLiveArchive> regionCache = new ConcurrentHashMap<>(64);
    /**
     * Keys in the order they were inserted into regionCache, so eviction is first-in first-out: a
     * cache hit does not re-queue its key. A polled key that is no longer cached removes nothing.
     */
    private final ConcurrentLinkedQueue<Long> regionEvictionQueue = new ConcurrentLinkedQueue<>();

    /**
     * Read-path cache: one shared read-only {@link FileChannel} per region coordinate.
     */
    private final ConcurrentHashMap<Long, FileChannel> readChannelCache = new ConcurrentHashMap<>(64);
    /**
     * Insertion order for readChannelCache, used the same way as regionEvictionQueue.
     */
    private final ConcurrentLinkedQueue<Long> readChannelEvictionQueue = new ConcurrentLinkedQueue<>();

    /**
     * One in-flight future per region key, so concurrent openers of the same region wait on a
     * single open instead of opening the file twice.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<LcaRegionWriter.LcaLiveArchive>> openingRegions = new ConcurrentHashMap<>();
    /**
     * Regions where a non-creating open found neither an .lca nor a legacy file; doesChunkExist
     * and getChunkDataInputStream answer from it without touching disk.
     */
    private final Set<Long> knownMissingRegions = ConcurrentHashMap.newKeySet();
    private final AtomicLong migratedRegionCount = new AtomicLong();
    /**
     * Lets close run its body once; getOrOpenRegion sets it back to false, so a close after
     * further opens runs again.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Infers the storage kind from the folder name and fixes the rest: zstd level 1, migration and
     * backups enabled, default cache size and compaction threshold.
     */
    public LcaRegionFileStorage(Path storageDirectory) {
        this(storageDirectory,
                inferStorageKindFromPath(storageDirectory),
                -4, 24, DataVersionSupport.MC_1_21_DATA_VERSION, 1, true, true,
                DEFAULT_MAX_OPEN_REGIONS,
                DEFAULT_COMPACT_FRAGMENTATION_THRESHOLD);
    }

    /**
     * Maps the flag to a zstd level before delegating: true gives 1, false gives 0, and the main
     * constructor then normalizes it.
     */
    public LcaRegionFileStorage(Path storageDirectory,
                                 int storageKind,
                                 int minSectionY,
                                 int sectionCount,
                                 int defaultDataVersion,
                                 boolean modeBZstd,
                                 boolean autoMigrateLegacy,
                                 boolean backupMigratedLegacyFiles,
                                 int maxOpenRegions,
                                 double compactFragmentationThreshold) {
        this(storageDirectory, storageKind, minSectionY, sectionCount, defaultDataVersion,
                modeBZstd ? 1 : 0, autoMigrateLegacy, backupMigratedLegacyFiles,
                maxOpenRegions, compactFragmentationThreshold);
    }

    public LcaRegionFileStorage(Path storageDirectory,
                                 int storageKind,
                                 int minSectionY,
                                 int sectionCount,
                                 int defaultDataVersion,
                                 int zstdLevel,
                                 boolean autoMigrateLegacy,
                                 boolean backupMigratedLegacyFiles,
                                 int maxOpenRegions,
                                 double compactFragmentationThreshold) {
        // A null directory is rejected here because every later path is built with resolve on it.
        if (storageDirectory == null) throw new IllegalArgumentException("storageDirectory must not be null");
        this.storageDirectory = storageDirectory;
        // Only the low byte is kept, e.g. 257 becomes 1 and -1 becomes 255.
        this.storageKind = storageKind & 0xFF;
        this.minSectionY = minSectionY;
        // Clamped to at least 1; zero or negative section counts become 1.
        this.sectionCount = Math.max(1, sectionCount);
        this.defaultDataVersion = defaultDataVersion;
        this.zstdLevel = LcaRegionWriter.normalizeZstdLevel(zstdLevel);
        this.autoMigrateLegacy = autoMigrateLegacy;
        this.backupMigratedLegacyFiles = backupMigratedLegacyFiles;
        // Clamping to 1 keeps both eviction loops able to hold the entry just inserted.
        this.maxOpenRegions = Math.max(1, maxOpenRegions);
        // The write cap never exceeds the read cap: maxOpenRegions 100 gives 100 write archives,
        // 2000 gives 512.
        this.maxOpenWriteArchives = Math.min(this.maxOpenRegions, DEFAULT_MAX_OPEN_WRITE_ARCHIVES);
        // Not range-checked here; closeArchiveQuietlyWithCompaction only compacts for values
        // strictly between 0 and 1, so 0 or 1 turns compaction on close off.
        this.compactFragmentationThreshold = compactFragmentationThreshold;
    }

    /** Returns 1 for an "entities" folder, 2 for "poi", otherwise 0 (terrain). */
    public static int inferStorageKindFromPath(Path directory) {
        // A path with no file name, such as a filesystem root, counts as terrain.
        if (directory == null || directory.getFileName() == null) return 0;
        // Lowercasing with Locale.ROOT makes "Entities" or "POI" match regardless of case or the
        // default locale.
        String folderName = directory.getFileName().toString().toLowerCase(Locale.ROOT);
        if ("entities".equals(folderName)) return 1;
        if ("poi".equals(folderName)) return 2;
        return 0;
    }

    /**
     * Region X fills the high 32 bits and Z the low 32; masking Z stops a negative Z from
     * sign-extending over X. Example: (-1, 2) packs to 0xFFFFFFFF00000002, while (0, -1) packs to
     * 0x00000000FFFFFFFF.
     */
    public static long packRegionKey(int regionX, int regionZ) {
        return (((long) regionX) << 32) | (((long) regionZ) & 0xFFFFFFFFL);
    }

    public Path storageDirectory() { return storageDirectory; }
    public int storageKind() { return storageKind; }
    /**
     * Counts live write archives only; cached read channels are not included.
     */
    public int openRegionCount() { return regionCache.size(); }
    public long migratedRegionCount() { return migratedRegionCount.get(); }

    // ───────────────────────────────────────────────────────────────────────────
    // Read-path cache helpers (persistent FileChannel per region)
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Returns the live write archive if it is currently open in the write cache,
     * or {@code null} if no write archive is open for this region.
     */
    private LcaRegionWriter.LcaLiveArchive getOpenRegionIfCached(int regionX, int regionZ) {
        // Pure lookup with no side effects: it never opens, migrates or creates anything.
        return regionCache.get(packRegionKey(regionX, regionZ));
    }

    /**
     * Returns (or lazily opens) a shared read-only {@link FileChannel} for the given region.
     * The channel is cached for subsequent cold reads; if the cache is full the oldest entry
     * is evicted. Returns {@code null} if the file does not exist.
     */
    private FileChannel getOrOpenReadChannel(int regionX, int regionZ, Path lcaFile) throws IOException {
        // Uses the same key as regionCache, so a region's read channel and live archive can be
        // matched up.
        long key = packRegionKey(regionX, regionZ);
        // Fast path: channel already open and valid.
        FileChannel cached = readChannelCache.get(key);
        if (cached != null) {
            // A channel closed by eviction or invalidation stays in the map until the next lookup;
            // remove with the value only drops it if no other thread replaced it first.
            if (cached.isOpen()) return cached;
            // Stale handle — drop it and fall through.
            readChannelCache.remove(key, cached);
        }
        // Returns null rather than throwing, so a file deleted after the caller's header probe
        // shows up as a missing channel.
        if (!Files.exists(lcaFile)) {
            return null;
        }
        FileChannel opened = FileChannel.open(lcaFile, StandardOpenOption.READ);
        // putIfAbsent decides the race when two threads open the same region at once.
        FileChannel existing = readChannelCache.putIfAbsent(key, opened);
        if (existing != null) {
            // Another thread won the race — discard ours and use theirs.
            if (existing.isOpen()) {
                // The loser closes its own handle so only one descriptor per region stays open.
                opened.close();
                return existing;
            } else {
                // existing was stale too; replace it with the new one.
                readChannelCache.put(key, opened);
            }
        }
        // The key is queued even after a stale replacement, so a key can appear in the queue more
        // than once.
        readChannelEvictionQueue.offer(key);
        // Evict oldest entries if over cap.
        while (readChannelCache.size() > this.maxOpenRegions) {
            Long eldestKey = readChannelEvictionQueue.poll();
            // Stops at this call's own key so the channel just opened is never closed before it is
            // returned; eldestKey is unboxed for the comparison.
            if (eldestKey == null || eldestKey == key) break;
            FileChannel evicted = readChannelCache.remove(eldestKey);
            if (evicted != null) evicted.close();
        }
        return opened;
    }

    /**
     * Evicts and closes the read channel for the given region key. Called when a write
     * archive is opened (so readers pick up the new file) or explicitly invalidated.
     */
    private void closeReadChannel(long key) throws IOException {
        // Removes before closing, so a concurrent getOrOpenReadChannel finds no entry instead of a
        // closing channel.
        FileChannel ch = readChannelCache.remove(key);
        if (ch != null) ch.close();
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Voxel API (parity with RegionFileStorage)
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the chunk is marked as generated.
     * <p>
     * Priority:
     * <ol>
     *   <li>Open write archive in cache.</li>
     *   <li>Header probe ({@link LcaRegionReader#isChunkGeneratedInFile}) on the raw file path.</li>
     *   <li>If the {@code .lca} has no valid header, open the region (possibly migrating a legacy file).</li>
     * </ol>
     */
    public boolean doesChunkExist(int chunkX, int chunkZ) throws IOException {
        // Arithmetic shift floors toward negative infinity: chunkX 37 gives region 1 and local 5,
        // chunkX -1 gives region -1 and local 31.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = packRegionKey(regionX, regionZ);
        // Regions already found absent by a non-creating open return false with no file access.
        if (knownMissingRegions.contains(key)) return false;
        int rx = chunkX & 31;
        int rz = chunkZ & 31;
        // 1. Write archive already open — check its in-memory view.
        LcaRegionWriter.LcaLiveArchive cached = getOpenRegionIfCached(regionX, regionZ);
        // A live archive is authoritative, since it can hold writes not yet reflected in the file
        // header.
        if (cached != null) return cached.hasChunk(rx, rz);
        // 2. Cold read path — header check, no full-file load.
        Path lcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca");
        // A set generated bit in the header answers true without loading chunk data.
        if (LcaRegionReader.isChunkGeneratedInFile(lcaFile, rx, rz)) return true;
        // A valid header without the chunk is a definite no; only a missing or invalid header
        // falls through to migration.
        if (LcaRegionReader.hasValidFileHeader(lcaFile)) return false;
        // 3. No .lca yet — defer to getOrOpenRegion which may run a one-time migration.
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, false);
        if (archive == null) return false;
        return archive.hasChunk(rx, rz);
    }

    /**
     * Returns a {@link DataInputStream} over the decompressed NBT payload for the chunk,
     * or {@code null} if the chunk is not present.
     * <p>
     * Priority:
     * <ol>
     *   <li>Open write archive in cache ({@link LcaRegionWriter.LcaLiveArchive#getChunkDataInputStream}).</li>
     *   <li>Lazy read through the cached/new read-only {@link FileChannel}.</li>
     *   <li>One-time migration probe only if the {@code .lca} has no valid header.</li>
     * </ol>
     */
    public DataInputStream getChunkDataInputStream(int chunkX, int chunkZ) throws IOException {
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = packRegionKey(regionX, regionZ);
        // Same negative-cache short-circuit as doesChunkExist, but null is the empty answer here.
        if (knownMissingRegions.contains(key)) return null;
        int rx = chunkX & 31;
        int rz = chunkZ & 31;
        LcaRegionWriter.LcaLiveArchive cached = getOpenRegionIfCached(regionX, regionZ);
        // The live archive produces the stream itself, covering chunks written since the file
        // header was last on disk.
        if (cached != null) return cached.getChunkDataInputStream(rx, rz);
        Path lcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca");
        // Header check before touching the channel.
        if (LcaRegionReader.isChunkGeneratedInFile(lcaFile, rx, rz)) {
            return new DataInputStream(new LcaRegionWriter.LazyChunkNbtInputStream(
                    () -> {
                        LcaRegionWriter.LcaLiveArchive live = getOpenRegionIfCached(regionX, regionZ);
                        if (live != null) return live.readChunkNbtBytes(rx, rz);
                        FileChannel ch = getOrOpenReadChannel(regionX, regionZ, lcaFile);
                        return LcaRegionReader.readChunkNbtBytesFromChannel(lcaFile, ch, rx, rz);
                    }));
        }
        // A valid header with the chunk unset means the chunk is absent, so null is returned
        // without attempting migration.
        if (LcaRegionReader.hasValidFileHeader(lcaFile)) {
            return null;
        }
        // Reached only when the .lca is missing or has no valid header, so this may run the
        // one-time legacy migration.
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, false);
        if (archive == null) return null;
        return archive.getChunkDataInputStream(rx, rz);
    }

    /**
     * Returns a {@link DataOutputStream} for writing the decompressed NBT payload of a chunk.
     * <p>
     * Always opens the archive in write mode (creating it if it does not yet exist).
     * The write-cap ({@link #DEFAULT_MAX_OPEN_WRITE_ARCHIVES}) evicts the oldest entry on overflow,
     * which triggers its compaction pass before closing.
     */
    public DataOutputStream getChunkDataOutputStream(int chunkX, int chunkZ) throws IOException {
        // Creation is forced, so writing to a region listed in knownMissingRegions removes it from
        // that set through getOrOpenRegion.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, true);
        return archive.getChunkDataOutputStream(chunkX & 31, chunkZ & 31);
    }

    /**
     * Reads and parses the chunk's NBT compound.
     * Priority: open write archive → read channel → region open (possibly migrating).
     */
    public LinkedHashMap<String, Object> readChunkCompound(int chunkX, int chunkZ) throws IOException {
        // Unlike doesChunkExist, this does not consult knownMissingRegions, so an absent region
        // reaches getOrOpenRegion on each call.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        int rx = chunkX & 31;
        int rz = chunkZ & 31;
        // Write archive open — use it.
        LcaRegionWriter.LcaLiveArchive cached = getOpenRegionIfCached(regionX, regionZ);
        if (cached != null) {
            // The live archive returns a whole entry; only its root compound is handed back, and a
            // missing chunk maps to null.
            AnvilReader.ChunkEntry entry = cached.readChunkEntry(rx, rz);
            return entry == null ? null : entry.root;
        }
        // Cold — check header then hit channel directly.
        Path lcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca");
        // Here the header validity is checked first and the generated bit second, which is the
        // reverse of doesChunkExist; the outcome for a valid header is the same.
        if (LcaRegionReader.hasValidFileHeader(lcaFile)) {
            if (!LcaRegionReader.isChunkGeneratedInFile(lcaFile, rx, rz)) return null;
            FileChannel ch = getOrOpenReadChannel(regionX, regionZ, lcaFile);
            // Parsing happens in LcaRegionReader over the shared channel, so the live archive is
            // never opened for a cold read.
            AnvilReader.ChunkEntry entry = LcaRegionReader.readChunkFromChannel(lcaFile, ch, rx, rz);
            return entry == null ? null : entry.root;
        }
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, false);
        if (archive == null) return null;
        AnvilReader.ChunkEntry entry = archive.readChunkEntry(rx, rz);
        return entry == null ? null : entry.root;
    }

    /**
     * Returns the raw decompressed NBT bytes for the chunk.
     * Same priority as {@link #readChunkCompound}: write archive first, read channel second.
     */
    public byte[] readChunkNbtBytes(int chunkX, int chunkZ) throws IOException {
        // Same three-step order as readChunkCompound, returning raw decompressed bytes instead of
        // a parsed compound.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        int rx = chunkX & 31;
        int rz = chunkZ & 31;
        LcaRegionWriter.LcaLiveArchive cached = getOpenRegionIfCached(regionX, regionZ);
        if (cached != null) return cached.readChunkNbtBytes(rx, rz);
        Path lcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca");
        if (LcaRegionReader.hasValidFileHeader(lcaFile)) {
            if (!LcaRegionReader.isChunkGeneratedInFile(lcaFile, rx, rz)) return null;
            FileChannel ch = getOrOpenReadChannel(regionX, regionZ, lcaFile);
            return LcaRegionReader.readChunkNbtBytesFromChannel(lcaFile, ch, rx, rz);
        }
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, false);
        if (archive == null) return null;
        return archive.readChunkNbtBytes(rx, rz);
    }

    /**
     * A null root is treated as removal and returns 0 without opening for creation; otherwise the
     * archive is opened, or created, and saveChunkCoW's result is passed through.
     */
    public int writeChunkCompound(int chunkX, int chunkZ, Map<String, Object> chunkRoot) throws IOException {
        if (chunkRoot == null) {
            removeChunk(chunkX, chunkZ);
            return 0;
        }
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, true);
        return archive.saveChunkCoW(chunkX & 31, chunkZ & 31, chunkRoot);
    }

    public int writeChunkNbtBytes(int chunkX, int chunkZ, byte[] uncompressedNbtBytes) throws IOException {
        // Null and zero-length payloads both mean removal, matching writeChunkCompound's null
        // root.
        if (uncompressedNbtBytes == null || uncompressedNbtBytes.length == 0) {
            removeChunk(chunkX, chunkZ);
            return 0;
        }
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, true);
        return archive.saveChunkNbtBytes(chunkX & 31, chunkZ & 31, uncompressedNbtBytes);
    }

    /**
     * Encodes one chunk's NBT into the per-chunk LCA slab bytes without writing the region file.
     * Returns empty for removal semantics.
     *
     * <p>The result can later be committed via {@link #commitPreEncodedChunkSlab}.</p>
     */
    public byte[] encodeChunkNbtForRegionSlab(int regionX, int regionZ, byte[] uncompressedNbtBytes) throws IOException {
        // The empty array is the removal marker: commitPreEncodedChunkSlab turns an empty slab
        // into removeChunk.
        if (uncompressedNbtBytes == null || uncompressedNbtBytes.length == 0) {
            return new byte[0];
        }
        // Parse root first so the local chunk coordinates can be derived from it.
        LinkedHashMap<String, Object> root = Nbt.readRootCompound(uncompressedNbtBytes);
        // Opened with creation because the live archive does the encoding, even though no chunk is
        // committed here.
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, true);
        // Local coordinates come from the NBT itself rather than from a chunk position argument,
        // which this method does not take.
        int rx = extractLocalChunkCoord(root, true, regionX);
        int rz = extractLocalChunkCoord(root, false, regionZ);
        return archive.encodeChunkPayloadForSlab(rx, rz, root);
    }

    /**
     * Looks for coordinates in order: top-level xPos or zPos, then a Position int array holding x
     * at index 0 and z at index 1, then xPos or zPos inside a Level compound. Each hit is masked
     * to 0..31, e.g. xPos -33 gives 31.
     */
    private static int extractLocalChunkCoord(Map<String, Object> root, boolean isX, int fallbackRegionCoord) {
        if (root != null) {
            Object direct = root.get(isX ? "xPos" : "zPos");
            if (direct instanceof Number numberValue) {
                return numberValue.intValue() & 31;
            }
            Object posObj = root.get("Position");
            if (posObj instanceof int[] posArr && posArr.length >= 2) {
                return posArr[isX ? 0 : 1] & 31;
            }
            Object levelObj = root.get("Level");
            if (levelObj instanceof Map<?, ?> levelMap) {
                Object nested = levelMap.get(isX ? "xPos" : "zPos");
                if (nested instanceof Number nestedValue) {
                    return nestedValue.intValue() & 31;
                }
            }
        }
        return (fallbackRegionCoord << 5) & 31;
    }

    /**
     * Commits a pre-encoded per-chunk slab (from {@link #encodeChunkNbtForRegionSlab}) into
     * the region archive.
     */
    public int commitPreEncodedChunkSlab(int chunkX, int chunkZ, byte[] preEncodedSlabBytes) throws IOException {
        // Null or empty slabs remove the chunk, mirroring the empty output of
        // encodeChunkNbtForRegionSlab.
        if (preEncodedSlabBytes == null || preEncodedSlabBytes.length == 0) {
            removeChunk(chunkX, chunkZ);
            return 0;
        }
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, true);
        return archive.commitPreEncodedChunkCoW(chunkX & 31, chunkZ & 31, preEncodedSlabBytes);
    }

    /**
     * Opens without creating, so removing from a region that does not exist returns false; it can
     * still trigger a legacy migration.
     */
    public boolean removeChunk(int chunkX, int chunkZ) throws IOException {
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        LcaRegionWriter.LcaLiveArchive archive = getOrOpenRegion(regionX, regionZ, false);
        if (archive == null) return false;
        return archive.removeChunk(chunkX & 31, chunkZ & 31);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Region lifecycle
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Returns the live write archive for the region, opening (and migrating) it if necessary.
     * When {@code createIfAbsent} is {@code false} and no file exists and migration fails,
     * returns {@code null} and records the region in {@link #knownMissingRegions}.
     * <p>
     * Opening a write archive also evicts+closes the corresponding read channel so readers
     * pick up the new file.
     */
    public LcaRegionWriter.LcaLiveArchive getOrOpenRegion(int regionX, int regionZ, boolean createIfAbsent) throws IOException {
        long key = packRegionKey(regionX, regionZ);
        // Reset before any open so a close that happened earlier can run again for archives opened
        // afterwards.
        closed.set(false);
        LcaRegionWriter.LcaLiveArchive cached = regionCache.get(key);
        // Fast path for an open region; no future is registered when it hits.
        if (cached != null) return cached;
        CompletableFuture<LcaRegionWriter.LcaLiveArchive> inflight = new CompletableFuture<>();
        // Whichever thread registers its future first does the open; later callers wait on that
        // future.
        CompletableFuture<LcaRegionWriter.LcaLiveArchive> existingFuture = openingRegions.putIfAbsent(key, inflight);
        if (existingFuture != null) {
            try {
                // join blocks until the opening thread completes with an archive, with null for a
                // missing region, or with an exception.
                LcaRegionWriter.LcaLiveArchive joined = existingFuture.join();
                // A missing region opened by another thread still needs creating here.
                if (joined != null || !createIfAbsent) {
                    // A null result is passed on only to callers that don't need creation; a
                    // creating caller drops the finished future and retries through the
                    // registration above, so only one thread creates the region.
                    return joined;
                }
                openingRegions.remove(key, existingFuture);
                return getOrOpenRegion(regionX, regionZ, true);
            } catch (CompletionException e) {
                // Unwraps the opener's IOException so waiters see the same checked exception the
                // opener hit.
                if (e.getCause() instanceof IOException ioe) throw ioe;
                throw e;
            }
        }
        try {
            // Covers an open that finished between the first cache check and registering this
            // future.
            LcaRegionWriter.LcaLiveArchive recheck = regionCache.get(key);
            if (recheck != null) {
                inflight.complete(recheck);
                return recheck;
            }
            // Close any cached read channel for this region so a freshly opened write archive
            // doesn't coexist with a stale read-only handle.
            closeReadChannel(key);

            LcaRegionWriter.LcaLiveArchive result = null;
            Path lcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca");
            // Files shorter than this size are not opened as archives and are handled like a
            // missing file: migrated, created, or reported missing.
            if (Files.exists(lcaFile) && Files.size(lcaFile) >= 8264L) {
                result = LcaRegionWriter.openLiveArchive(lcaFile, zstdLevel);
            } else if (autoMigrateLegacy) {
                // Migration only runs when no usable .lca is present; a successful one bumps the
                // migrated counter.
                LcaRegionWriter.LcaLiveArchive migrated = tryMigrateLegacyRegion(regionX, regionZ, lcaFile);
                if (migrated != null) {
                    migratedRegionCount.incrementAndGet();
                    result = migrated;
                }
            }
            if (result == null) {
                if (!createIfAbsent) {
                    // Records the miss and completes with null so waiting threads get the same
                    // answer without repeating the disk probes.
                    knownMissingRegions.add(key);
                    inflight.complete(null);
                    return null;
                }
                // Only reached with createIfAbsent true, after both the .lca and any legacy file
                // were unavailable.
                result = LcaRegionWriter.createEmptyLiveArchive(
                        lcaFile, regionX, regionZ, minSectionY, sectionCount,
                        defaultDataVersion, zstdLevel, storageKind, 1024);
            }
            // A successful open or create supersedes any earlier miss for this region.
            knownMissingRegions.remove(key);
            closed.set(false);
            regionCache.put(key, result);
            regionEvictionQueue.offer(key);
            // Example: with a cap of 512, the 513th open polls the oldest queued key, removes that
            // archive and closes it, compacting it first if it is fragmented enough.
            while (regionCache.size() > this.maxOpenWriteArchives) {
                Long eldestKey = regionEvictionQueue.poll();
                // Stops at this call's own key so the archive just inserted is never evicted
                // before it is returned.
                if (eldestKey == null || eldestKey == key) break;
                LcaRegionWriter.LcaLiveArchive evicted = regionCache.remove(eldestKey);
                if (evicted != null) closeArchiveQuietlyWithCompaction(evicted);
            }
            // Completing after the archive is cached lets waiters and later cache hits see the
            // same instance.
            inflight.complete(result);
            return result;
        } catch (IOException | RuntimeException | Error e) {
            inflight.completeExceptionally(e);
            throw e;
        } finally {
            // Removes the entry only if it is still this call's future, so a newer opener's
            // registration is left alone.
            openingRegions.remove(key, inflight);
        }
    }

    /**
     * Attempts to transcode a legacy region ({@code .mca}, {@code .linear}, or
     * {@code .b_linear}) into a new {@code .lca} file.
     *
     * @return the newly opened archive, or {@code null} if no legacy file was found
     */
    private LcaRegionWriter.LcaLiveArchive tryMigrateLegacyRegion(int regionX, int regionZ, Path targetLcaFile)
            throws IOException {
        // An .mca file at or above the size threshold wins; otherwise .linear then .b_linear are
        // tried, each needing more than 32 bytes and a reader registered for that extension.
        Path mcaFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".mca");
        Path legacyFile = null;
        RegionFileReader legacyReader = null;
        if (Files.exists(mcaFile) && Files.size(mcaFile) >= 8192L) {
            legacyFile = mcaFile;
            legacyReader = AnvilReader.INSTANCE;
        } else {
            for (String ext : new String[]{".linear", ".b_linear"}) {
                Path linearFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ext);
                if (Files.exists(linearFile) && Files.size(linearFile) > 32L) {
                    LinearRegionReader.registerIfAvailable();
                    if (RegionFormatRegistry.isRegistered(ext)) {
                        legacyFile = linearFile;
                        legacyReader = RegionFormatRegistry.getReader(ext);
                        break;
                    }
                }
            }
        }
        // Returning null here lets getOrOpenRegion fall back to creation or to recording a miss.
        if (legacyFile == null || legacyReader == null) return null;
        // The whole legacy file is loaded into memory and transcoded in one pass.
        byte[] srcBytes = Files.readAllBytes(legacyFile);
        byte[] lcaBytes = LcaRegionWriter.transcodeFromReader(legacyReader, srcBytes, regionX, regionZ, zstdLevel, storageKind);

        // The target directory may not exist yet when the only data is a legacy file elsewhere in
        // the tree.
        Files.createDirectories(storageDirectory);
        Path tmpFile = storageDirectory.resolve("r." + regionX + "." + regionZ + ".lca.tmp");
        // Writing to a temporary file and moving it atomically means no reader sees a partially
        // written .lca; if the write or move fails the temporary is deleted, and after a
        // successful move the delete does nothing.
        try {
            Files.write(tmpFile, lcaBytes);
            Files.move(tmpFile, targetLcaFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            try { Files.deleteIfExists(tmpFile); } catch (IOException ignored) {}
        }

        // The legacy file is renamed to .bak only when no backup exists yet; with an existing
        // backup the legacy file is left where it is.
        if (backupMigratedLegacyFiles) {
            Path bakFile = storageDirectory.resolve(legacyFile.getFileName().toString() + ".bak");
            if (!Files.exists(bakFile)) {
                Files.move(legacyFile, bakFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The archive is opened from the file just moved into place, not from the in-memory bytes.
        return LcaRegionWriter.openLiveArchive(targetLcaFile, zstdLevel);
    }

    /** Runs opportunistic compaction, then always closes the archive. */
    private void closeArchiveQuietlyWithCompaction(LcaRegionWriter.LcaLiveArchive archive) throws IOException {
        // Compaction runs only for a threshold strictly between 0 and 1; the finally block closes
        // the archive even if compaction throws, and that exception still propagates.
        if (archive == null) return;
        try {
            if (this.compactFragmentationThreshold > 0.0 && this.compactFragmentationThreshold < 1.0) {
                archive.compactIfFragmented(this.compactFragmentationThreshold);
            }
        } finally {
            archive.closeWithoutForce();
        }
    }

    /** Clears the missing-region negative cache entry and drops the region's read channel. */
    public void invalidateRegionCacheState(int regionX, int regionZ) {
        // Clears the miss so the next lookup probes the disk again, e.g. after a region file was
        // placed in the directory from outside.
        long key = packRegionKey(regionX, regionZ);
        knownMissingRegions.remove(key);
        // Also drop the read channel so the next read opens a fresh one.
        try { closeReadChannel(key); } catch (IOException ignored) {}
    }

    /**
     * Flushes only an archive that is already open; an unopened region is a no-op and nothing is
     * opened.
     */
    public void flushRegion(int regionX, int regionZ) throws IOException {
        LcaRegionWriter.LcaLiveArchive archive = regionCache.get(packRegionKey(regionX, regionZ));
        if (archive != null) archive.flush();
    }

    /**
     * Removes the archive from the cache before closing it, so a concurrent lookup opens a fresh
     * archive instead of getting one that is closing.
     */
    public void closeRegion(int regionX, int regionZ) throws IOException {
        long key = packRegionKey(regionX, regionZ);
        closeReadChannel(key);
        LcaRegionWriter.LcaLiveArchive archive = regionCache.remove(key);
        if (archive != null) closeArchiveQuietlyWithCompaction(archive);
    }

    /**
     * Runs compaction on all currently open write archives whose fragmentation exceeds
     * {@code maxFreeRatio} (e.g. 0.35 = 35% dead space). Returns the number of archives compacted.
     */
    public int compactOpenRegions(double maxFreeRatio) throws IOException {
        // Iterates a snapshot so concurrent opens and evictions don't disturb the loop; the ratio
        // passed in is used as given, independently of the configured close threshold.
        List<LcaRegionWriter.LcaLiveArchive> archives = new ArrayList<>(regionCache.values());
        int compacted = 0;
        for (LcaRegionWriter.LcaLiveArchive archive : archives) {
            if (archive.compactIfFragmented(maxFreeRatio)) compacted++;
        }
        return compacted;
    }

    /**
     * Every open archive is flushed even if one fails; the first IOException is rethrown at the
     * end.
     */
    public void flush() throws IOException {
        List<LcaRegionWriter.LcaLiveArchive> archives = new ArrayList<>(regionCache.values());
        IOException firstEx = null;
        for (LcaRegionWriter.LcaLiveArchive archive : archives) {
            try { archive.flush(); } catch (IOException e) { if (firstEx == null) firstEx = e; }
        }
        if (firstEx != null) throw firstEx;
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only one caller run the shutdown; repeated calls return at once until
        // getOrOpenRegion resets the flag.
        if (!closed.compareAndSet(false, true)) return;
        List<LcaRegionWriter.LcaLiveArchive> archives = new ArrayList<>(regionCache.values());
        // Caches are cleared from snapshots before anything is closed, so lookups during shutdown
        // miss rather than return handles being closed.
        regionCache.clear();
        regionEvictionQueue.clear();
        // Close all read channels first.
        List<FileChannel> readChannels = new ArrayList<>(readChannelCache.values());
        readChannelCache.clear();
        readChannelEvictionQueue.clear();
        IOException firstEx = null;
        // Read channels close first, then each archive is compacted and closed; failures are
        // collected so every handle still gets closed.
        for (FileChannel ch : readChannels) {
            try { if (ch != null) ch.close(); } catch (IOException e) { if (firstEx == null) firstEx = e; }
        }
        for (LcaRegionWriter.LcaLiveArchive archive : archives) {
            try { closeArchiveQuietlyWithCompaction(archive); } catch (IOException e) { if (firstEx == null) firstEx = e; }
        }
        if (firstEx != null) throw firstEx;
    }

    /**
     * Creates a {@code java.lang.reflect.Proxy} that implements a {@code RegionFile}-shaped
     * interface, delegating to the given LCA archive. The returned proxy is intended for
     * server-shim layers that still expect a {@code RegionFile} but need the LCA
     * implementation underneath.
     */
    public static <T> T createRegionFileInterfaceProxy(Class<T> regionFileInterface, LcaRegionWriter.LcaLiveArchive archive) {
        // Proxy.newProxyInstance accepts only interfaces, so anything else is rejected up front.
        if (regionFileInterface == null || !regionFileInterface.isInterface()) {
            throw new IllegalArgumentException("regionFileInterface must be a valid interface");
        }
        // Dispatch is by method name only, whatever the parameter types; flush, sync, close and
        // the path getters are handled before any coordinate is read.
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if ("flush".equals(name) || "sync".equals(name)) {
                archive.flush();
                return null;
            }
            if ("close".equals(name)) {
                archive.close();
                return null;
            }
            if ("getPath".equals(name) || "getRegionFile".equals(name)) {
                return archive.backingFile();
            }
            // Other methods with no arguments return false when declared boolean and null
            // otherwise.
            if (args == null || args.length < 1) {
                if (method.getReturnType() == boolean.class) return false;
                return null;
            }
            int rx;
            int rz;
            // Two leading Number arguments are read as chunk coordinates, e.g. (37, -1) gives
            // local (5, 31); anything else treats the first argument as a ChunkPos-like object.
            if (args.length >= 2 && args[0] instanceof Number nx && args[1] instanceof Number nz) {
                rx = nx.intValue() & 31;
                rz = nz.intValue() & 31;
            } else {
                int[] pos = extractChunkPosCoords(args[0]);
                rx = pos[0] & 31;
                rz = pos[1] & 31;
            }
            if ("getChunkDataInputStream".equals(name)) {
                return archive.getChunkDataInputStream(rx, rz);
            }
            if ("getChunkDataOutputStream".equals(name)) {
                return archive.getChunkDataOutputStream(rx, rz);
            }
            if ("doesChunkExist".equals(name) || "hasChunk".equals(name) || "isChunkGenerated".equals(name)) {
                return archive.hasChunk(rx, rz);
            }
            if ("clear".equals(name) || "removeChunk".equals(name)) {
                return archive.removeChunk(rx, rz);
            }
            // Unrecognized methods that take arguments get the same false-or-null default.
            if (method.getReturnType() == boolean.class) return false;
            return null;
        };
        // The proxy implements only the given interface, loaded through that interface's own class
        // loader.
        return regionFileInterface.cast(Proxy.newProxyInstance(
                regionFileInterface.getClassLoader(),
                new Class<?>[]{regionFileInterface},
                handler
        ));
    }

    /** Reads (x, z) from a ChunkPos-like object via public fields, or else via accessor methods. */
    public static int[] extractChunkPosCoords(Object chunkPosObj) {
        // Public fields x and z are tried first, since getField only finds public fields; then
        // public no-argument methods x() and z(), which fits a record, whose accessors return
        // numbers.
        if (chunkPosObj == null) throw new IllegalArgumentException("ChunkPos argument must not be null");
        Class<?> cls = chunkPosObj.getClass();
        try {
            Field xField = cls.getField("x");
            Field zField = cls.getField("z");
            return new int[]{
                xField.getInt(chunkPosObj),
                zField.getInt(chunkPosObj)
            };
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Method xMethod = cls.getMethod("x");
            Method zMethod = cls.getMethod("z");
            return new int[]{
                ((Number) xMethod.invoke(chunkPosObj)).intValue(),
                ((Number) zMethod.invoke(chunkPosObj)).intValue()
            };
        } catch (ReflectiveOperationException e) {
            // Raised only when neither fields nor accessors exist or can be read, wrapping the
            // reflective failure as the cause.
            throw new IllegalArgumentException(
                "Cannot extract (x, z) from ChunkPos object: " + cls.getName(), e);
        }
    }

    /**
     * Session wrapper that manages all three LCA storage kinds (terrain, entities, POI)
     * inside a single dimension directory.
     */
    public static final class LcaWorldStorageSession implements Closeable, AutoCloseable {
        private final Path dimensionDirectory;
        private final LcaRegionFileStorage voxelStorage;
        private final LcaRegionFileStorage entityStorage;
        private final LcaRegionFileStorage poiStorage;

        public LcaWorldStorageSession(Path dimensionDirectory,
                                      int minSectionY,
                                      int sectionCount,
                                      int defaultDataVersion,
                                      boolean modeBZstd,
                                      boolean autoMigrateLegacy) {
            this(dimensionDirectory, minSectionY, sectionCount, defaultDataVersion,
                    modeBZstd ? 1 : 0, autoMigrateLegacy);
        }

        public LcaWorldStorageSession(Path dimensionDirectory,
                                      int minSectionY,
                                      int sectionCount,
                                      int defaultDataVersion,
                                      int zstdLevel,
                                      boolean autoMigrateLegacy) {
            // Each kind gets a fixed subfolder and kind number (region 0, entities 1, poi 2), with
            // backups of migrated legacy files always on and default cache and compaction
            // settings.
            this.dimensionDirectory = dimensionDirectory;
            this.voxelStorage = new LcaRegionFileStorage(
                    dimensionDirectory.resolve("region"), 0,
                    minSectionY, sectionCount, defaultDataVersion,
                    zstdLevel, autoMigrateLegacy, true,
                    DEFAULT_MAX_OPEN_REGIONS, DEFAULT_COMPACT_FRAGMENTATION_THRESHOLD);
            this.entityStorage = new LcaRegionFileStorage(
                    dimensionDirectory.resolve("entities"), 1,
                    minSectionY, sectionCount, defaultDataVersion,
                    zstdLevel, autoMigrateLegacy, true,
                    DEFAULT_MAX_OPEN_REGIONS, DEFAULT_COMPACT_FRAGMENTATION_THRESHOLD);
            this.poiStorage = new LcaRegionFileStorage(
                    dimensionDirectory.resolve("poi"), 2,
                    minSectionY, sectionCount, defaultDataVersion,
                    zstdLevel, autoMigrateLegacy, true,
                    DEFAULT_MAX_OPEN_REGIONS, DEFAULT_COMPACT_FRAGMENTATION_THRESHOLD);
        }

        public Path dimensionDirectory() { return dimensionDirectory; }
        public LcaRegionFileStorage voxelStorage() { return voxelStorage; }
        public LcaRegionFileStorage entityStorage() { return entityStorage; }
        public LcaRegionFileStorage poiStorage() { return poiStorage; }

        /**
         * Folders named entities or poi pick those stores; any other folder, null included, maps
         * to terrain.
         */
        public LcaRegionFileStorage storageForFolder(Path folderPath) {
            int kind = LcaRegionFileStorage.inferStorageKindFromPath(folderPath);
            if (kind == 1) return entityStorage;
            if (kind == 2) return poiStorage;
            return voxelStorage;
        }

        public int totalOpenRegionCount() {
            return voxelStorage.openRegionCount() + entityStorage.openRegionCount() + poiStorage.openRegionCount();
        }

        public long totalMigratedRegionCount() {
            return voxelStorage.migratedRegionCount() + entityStorage.migratedRegionCount() + poiStorage.migratedRegionCount();
        }

        /**
         * Compacts fragmented open archives across all three storage kinds.
         */
        public int compactOpenRegions(double maxFreeRatio) throws IOException {
            // Sums left to right; an IOException from one store skips the stores after it.
            return voxelStorage.compactOpenRegions(maxFreeRatio)
                 + entityStorage.compactOpenRegions(maxFreeRatio)
                 + poiStorage.compactOpenRegions(maxFreeRatio);
        }

        /**
         * Stops at the first store that fails; unlike close, the remaining stores are not flushed.
         */
        public void flush() throws IOException {
            voxelStorage.flush();
            entityStorage.flush();
            poiStorage.flush();
        }

        @Override
        public void close() throws IOException {
            // Every store is closed even if an earlier one fails; the first failure is rethrown
            // after all three.
            IOException first = null;
            for (LcaRegionFileStorage s : List.of(voxelStorage, entityStorage, poiStorage)) {
                try { s.close(); } catch (IOException e) { if (first == null) first = e; }
            }
            if (first != null) throw first;
        }
    }
}
