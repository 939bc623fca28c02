/*
 * Builds .lca region archives in memory and converts them to and from Anvil .mca files.
 * transcodeFromReader scans every chunk slot through a RegionFileReader to find the section Y
 * range and a data version. It then creates an empty LcaLiveArchive of that size, saves each chunk
 * into it, compacts if more than one dictionary segment exists, and serializes the result.
 * transcodeToMca works the other way, deflating each chunk's NBT into 4 KiB sectors.
 * convertModeAToModeB rewrites a Mode A image byte by byte, relocating continuation dictionary
 * segments and re-encoding chunk frames. The factory overloads all funnel into one constructor
 * call.
 */
package io.github.garmerio.anvil;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static-only holder; every entry point is a static method, and LcaLiveArchive is the stateful
 * object the factories return.
 */
public final class LcaRegionWriter {

    private LcaRegionWriter() {
        // Holder for in-memory archive creation and Anvil/LCA transcoding.
    }

    /**
     * Returns true only when Mode B was requested and the codec reports Zstd available, and false
     * in every other case. The warning is logged at most once per loaded class, because
     * compareAndSet succeeds only for the first caller that flips MODE_B_FALLBACK_LOGGED.
     */
    static boolean resolveEffectiveModeB(boolean requestedModeB) {
        if (!requestedModeB) return false;
        if (LcaSectionCodec.isZstdCompressionAvailable()) return true;
        if (MODE_B_FALLBACK_LOGGED.compareAndSet(false, true)) {
            java.util.logging.Logger.getLogger(LcaRegionWriter.class.getName()).log(
                    java.util.logging.Level.WARNING,
                    "[LeafAnvil] Mode B (Zstd) was requested, but no Zstd runtime is available ({0}); " +
                            "gracefully falling back to Mode A (0-LZ).",
                    DynamicZstdBinding.pbitResult().diagnosticMessage());
        }
        return false;
    }

    static int normalizeZstdLevel(int zstdLevel) {
        // Clamps a level to 0..22: for example -3 becomes 0, 5 stays 5 and 30 becomes 22.
        return zstdLevel <= 0 ? 0 : Math.min(22, zstdLevel);
    }

    static byte[] compressZstd1(byte[] raw) throws IOException {
        // Delegates to LcaSectionCodec; the result and any IOException come from there unchanged.
        return LcaSectionCodec.compressZstd1(raw);
    }

    static byte[] compressZstd(byte[] raw, int zstdLevel) throws IOException {
        return LcaSectionCodec.compressZstd(raw, zstdLevel);
    }



    // =====================================================================
    // One-shot Anvil MCA → .lca or canonical Mode B transcoder
    // =====================================================================

    /**
     * Transcodes an entire Minecraft Anvil region file into .lca bytes.
     */
    public static byte[] transcodeFromMca(byte[] mcaBytes, int regionX, int regionZ, boolean modeBZstd) throws IOException {
        // The boolean overload maps true to level 1 and false to level 0, the Mode A level named
        // in the reader overload's comment.
        int level = modeBZstd ? 1 : 0;
        return transcodeFromReader(AnvilReader.INSTANCE, mcaBytes, regionX, regionZ, level);
    }

    public static byte[] transcodeFromMca(byte[] mcaBytes, int regionX, int regionZ, int zstdLevel) throws IOException {
        // Uses the level as given, with storage kind 0.
        return transcodeFromReader(AnvilReader.INSTANCE, mcaBytes, regionX, regionZ, zstdLevel);
    }

    /** Transcodes any registered chunk-container source into .lca mode A, or Mode B when modeBZstd is set. */
    public static byte[] transcodeFromReader(RegionFileReader reader, byte[] srcBytes, int regionX, int regionZ, boolean modeBZstd) throws IOException {
        return transcodeFromReader(reader, srcBytes, regionX, regionZ, modeBZstd ? 1 : 0, 0);
    }

    /** Transcodes any registered chunk-container source into .lca mode A or Mode B. */
    public static byte[] transcodeFromReader(RegionFileReader reader, byte[] srcBytes, int regionX, int regionZ,
                                             int zstdLevel) throws IOException {
        return transcodeFromReader(reader, srcBytes, regionX, regionZ, zstdLevel, 0);
    }

    /** Transcodes any registered chunk-container source into .lca with explicit superblock storage kind. */
    public static byte[] transcodeFromReader(RegionFileReader reader, byte[] srcBytes, int regionX, int regionZ,
                                             boolean modeBZstd, int storageKind) throws IOException {
        return transcodeFromReader(reader, srcBytes, regionX, regionZ, modeBZstd ? 1 : 0, storageKind);
    }

    /** Transcodes any registered chunk-container source into .lca with explicit superblock storage kind. */
    public static byte[] transcodeFromReader(RegionFileReader reader, byte[] srcBytes, int regionX, int regionZ,
                                             int zstdLevel, int storageKind) throws IOException {
        // The Y range starts at -4..19 and is only ever widened, so the archive always covers at
        // least 24 sections even when no chunk is found. The data version keeps its default unless
        // the first chunk read reports a positive one.
        int minSectionY = -4;
        int maxSectionY = 19;
        int defaultDataVersion = 3953;
        boolean foundAny = false;

        // Roots are held for all 1024 slots until the scan ends, because the section range must be
        // known before the archive can be created. A slot index is rx | (rz << 5), so rx=3 and
        // rz=2 gives 3 + 64 = 67.
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object>[] roots = new LinkedHashMap[1024];

        for (int rz = 0; rz < 32; rz++) {
            for (int rx = 0; rx < 32; rx++) {
                // Slots that the reader reports as not generated, or whose entry or root is null,
                // stay null and are skipped in the save loop.
                if (!reader.isChunkGenerated(srcBytes, rx, rz)) continue;
                AnvilReader.ChunkEntry entry = reader.readChunk(srcBytes, rx, rz);
                if (entry == null || entry.root == null) continue;
                int idx = rx | (rz << 5);
                roots[idx] = entry.root;

                // Only the first chunk found can set defaultDataVersion. Later chunks with other
                // versions leave it unchanged.
                if (!foundAny) {
                    foundAny = true;
                    int dv = AnvilReader.getDataVersion(entry.root);
                    if (dv > 0) defaultDataVersion = dv;
                }

                // A section widens the range only if it has a block_states map and a numeric Y. A
                // section at Y=-5 lowers minSectionY to -5, which gives 25 sections.
                Nbt.NbtList sections = AnvilReader.getSections(entry.root);
                if (sections != null) {
                    for (Object rawSec : sections.items) {
                        if (rawSec instanceof Map<?, ?> sec) {
                            Object bs = sec.get("block_states");
                            Object yObj = sec.get("Y");
                            if (bs instanceof Map && yObj instanceof Number yNum) {
                                int sy = yNum.intValue();
                                if (sy < minSectionY) minSectionY = sy;
                                if (sy > maxSectionY) maxSectionY = sy;
                            }
                        }
                    }
                }
            }
        }
        // With the initial range this is 19 - (-4) + 1 = 24. The max(1, ...) guarantees a positive
        // count.
        int sectionCount = Math.max(1, maxSectionY - minSectionY + 1);

        LcaLiveArchive archive = createEmptyLiveArchive(regionX, regionZ, minSectionY, sectionCount, defaultDataVersion,
                zstdLevel, storageKind, DEFAULT_ROOT_DICT_CAPACITY_BYTES);
        // Saves run in the same rz-major order as the scan, so slots are written in ascending
        // index order.
        for (int rz = 0; rz < 32; rz++) {
            for (int rx = 0; rx < 32; rx++) {
                LinkedHashMap<String, Object> root = roots[rx | (rz << 5)];
                if (root == null) continue;
                archive.saveChunkInitial(rx, rz, root);
            }
        }
        // Compaction runs only when the archive holds more than one dictionary segment. With a
        // single segment, the bytes are returned as built.
        if (archive.dictionarySegmentCount() > 1) {
            archive.compact();
        }
        return archive.toByteArray();
    }

    /**
     * Transcodes .lca bytes into an Anvil .mca region by zlib-deflating each chunk's NBT
     * payload into 4 KiB sectors after the 8 KiB header.
     */
    public static byte[] transcodeToMca(byte[] lcaBytes) throws IOException {
        // The first pass deflates every generated chunk and sums its sectors, so the output can be
        // allocated once at its exact size. totalSectors starts at 2 for the two 4 KiB header
        // tables: locations at offset 0 and timestamps at 4096.
        byte[][] compressedPayloads = new byte[1024][];
        int totalSectors = 2;

        for (int idx = 0; idx < 1024; idx++) {
            // This inverts rx | (rz << 5): index 67 gives rx = 3 and rz = 2.
            int rx = idx & 31;
            int rz = (idx >>> 5) & 31;
            if (LcaRegionReader.INSTANCE.isChunkGenerated(lcaBytes, rx, rz)) {
                byte[] rawNbt = LcaRegionReader.INSTANCE.readChunkNbtBytes(lcaBytes, rx, rz);
                if (rawNbt != null) {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(Math.max(512, rawNbt.length >>> 1));
                    // Try-with-resources closes the stream before the finally block runs, which
                    // finishes the zlib data in baos. A DeflaterOutputStream given its own
                    // Deflater does not end it on close, so end() frees the native state,
                    // including when write throws.
                    java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION);
                    try (java.util.zip.DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream(baos, deflater)) {
                        dos.write(rawNbt);
                    } finally {
                        deflater.end();
                    }
                    byte[] deflated = baos.toByteArray();
                    compressedPayloads[idx] = deflated;

                    // Each chunk needs 5 header bytes (a 4-byte length and a 1-byte compression
                    // type) plus its data, rounded up to whole 4096-byte sectors. For example,
                    // 4100 deflated bytes give (4105 + 4095) >>> 12 = 2 sectors.
                    int bytesWithHeader = 5 + deflated.length;
                    int sectors = (bytesWithHeader + 4095) >>> 12;
                    totalSectors += sectors;
                }
            }
        }

        // With no chunks, only the two empty header tables are returned: 8192 zero bytes.
        if (totalSectors == 2) return new byte[8192];

        byte[] mca = new byte[totalSectors << 12];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(mca);
        int currentSector = 2;
        // All chunks share one timestamp, in seconds since the epoch, truncated to int.
        int timestampSec = (int) (System.currentTimeMillis() / 1000L);

        for (int idx = 0; idx < 1024; idx++) {
            byte[] deflated = compressedPayloads[idx];
            if (deflated != null) {
                int bytesWithHeader = 5 + deflated.length;
                int sectors = (bytesWithHeader + 4095) >>> 12;

                // A location entry holds the start sector in its upper 24 bits and the sector
                // count in its low 8 bits. For example, sector 2 with 1 sector gives 0x00000201.
                header.putInt(idx << 2, ((currentSector & 0xFFFFFF) << 8) | (sectors & 0xFF));
                header.putInt(4096 + (idx << 2), timestampSec);

                int byteOffset = currentSector << 12;
                // The stored length counts the compression-type byte as well as the data, hence
                // deflated.length + 1.
                header.putInt(byteOffset, deflated.length + 1);
                mca[byteOffset + 4] = 2; // Zlib compression marker

                System.arraycopy(deflated, 0, mca, byteOffset + 5, deflated.length);
                // Chunks are laid out back to back in index order from sector 2, using the same
                // sector arithmetic as the first pass, so they fill the array exactly.
                currentSector += sectors;
            }
        }
        return mca;
    }

    // =====================================================================
    // One-shot Mode A → Mode B transcoder
    // =====================================================================

    public static byte[] convertModeAToModeB(byte[] modeABytes) throws IOException {
        // Uses Zstd level 1.
        return convertModeAToModeB(modeABytes, 1);
    }

    public static byte[] convertModeAToModeB(byte[] modeABytes, int zstdLevel) throws IOException {
        // The level is clamped to 1..22, so 0 or a negative value still compresses at level 1.
        int effectiveLevel = Math.max(1, Math.min(22, zstdLevel));
        // The live archive is read only for its dictionary segment layout. Chunk frames are copied
        // directly from modeABytes.
        LcaLiveArchive src = openLiveArchive(modeABytes);
        // Superblock fields are read big-endian at fixed offsets: section count at 24, root
        // dictionary capacity in the upper word at 32, a combined length/offset word at 40, and
        // the slab pool base at 48.
        int secCountVal = LcaSectionCodec.readUint16BE(modeABytes, 24);

        int origRootDictCap = (int) ((((long) LcaRegionReader.LONG_BE_VIEW.get(modeABytes, 32)) >>> 32) & 0xFFFFFFFFL);
        long lodOffsetAndLen = (long) LcaRegionReader.LONG_BE_VIEW.get(modeABytes, 40);
        int lodLen = (int) (lodOffsetAndLen >>> 32);
        // When the upper word at 40 is at least 1024, the lower word is used as the SEC-DED table
        // offset. Otherwise the table follows the root dictionary, rounded up to 256. For a
        // capacity of 1024, (8256 + 1024 + 255) & ~255 = 9472.
        int secDedTableOff = (lodLen >= 1024) ?
                 (int) (lodOffsetAndLen & 0xFFFFFFFFL) :
                        ((8256 + origRootDictCap + 255) & ~255);

        long slabPoolBaseOffsetLong = (long) LcaRegionReader.LONG_BE_VIEW.get(modeABytes, 48);
        int slabPoolBaseOffset = (int) slabPoolBaseOffsetLong;
        // Slabs are 256 bytes, so the slab index is the byte offset shifted right by 8.
        int slabPoolBaseSlabVal = slabPoolBaseOffset >>> 8;

        // The uncompressed header length passed to the frame encoder is 24 + 2 * sectionCount, for
        // example 72 bytes for 24 sections.
        int headerLen = 24 + (secCountVal << 1);

        int cursorSlab = slabPoolBaseSlabVal;
        int segCount;
        int[] oldSegOffsets;
        int[] dstSegOffsets;
        int[] segCaps;
        int[] newSegBaseSlabs;
        // Segment metadata is read under the archive's monitor. Segment 0 keeps its place. Each
        // continuation segment is repacked consecutively from the slab pool base, advancing by its
        // capacity in whole slabs, so a 1024-byte segment moves cursorSlab on by 4.
        synchronized (src) {
            segCount = src.dictSegments.size();
            oldSegOffsets = new int[segCount];
            dstSegOffsets = new int[segCount];
            segCaps = new int[segCount];
            newSegBaseSlabs = new int[segCount];

            for (int s = 0; s < segCount; s++) {
                LcaLiveArchive.DictSegmentMeta seg = src.dictSegments.get(s);
                oldSegOffsets[s] = seg.byteOffset();
                segCaps[s] = seg.capacityBytes();
                if (s == 0) {
                    newSegBaseSlabs[0] = seg.baseSlab();
                    dstSegOffsets[0] = seg.byteOffset();
                } else {
                    newSegBaseSlabs[s] = cursorSlab;
                    dstSegOffsets[s] = cursorSlab << 8;
                    cursorSlab += (seg.capacityBytes() + 255) >>> 8;
                }
            }
        }

        // Chunk frames go after the last relocated segment. currentSlab only totals the space they
        // need, and writeSlab later replays the same steps.
        byte[][] modeBFrames = new byte[1024][];
        int[] gens = new int[1024];
        int currentSlab = cursorSlab;

        for (int i = 0; i < 1024; i++) {
            // The pointer table starts at byte 64, with one 8-byte entry per slot. A zero entry
            // marks an empty slot.
            int ptrPos = 64 + (i << 3);
            long ptr = (long) LcaRegionReader.LONG_BE_VIEW.get(modeABytes, ptrPos);
            if (ptr == 0L) continue;

            // Pointer layout: slab start above bit 29, codec flag at bit 28, a 20-bit byte length
            // in bits 8–27 and an 8-bit generation in the low byte.
            int slabStart = (int) (ptr >>> 29);
            int codec1 = (int) ((ptr >>> 28) & 1L);
            int byteLen = (int) ((ptr >>> 8) & 0xFFFFFL);
            int gen8 = (int) (ptr & 0xFFL);

            // A pointer with a zero slab start or a zero length yields no frame, so that slot is
            // written as empty below.
            if (slabStart > 0 && byteLen > 0) {
                int byteOff = slabStart << 8;
                byte[] slice = Arrays.copyOfRange(modeABytes, byteOff, byteOff + byteLen);

                byte[] encoded;
                // Frames already flagged with codec 1 are copied unchanged. All others are
                // Zstd-encoded, keeping the first headerLen bytes uncompressed.
                if (codec1 == 1) {
                    encoded = slice;
                } else {
                    encoded = LcaSectionCodec.encodeModeBChunkFrameWithUncompressedHeader(slice, headerLen, effectiveLevel);
                }

                modeBFrames[i] = encoded;
                gens[i] = gen8;
                currentSlab += (encoded.length + 255) >>> 8;
            }
        }

        // The output ends at the slab boundary after the last frame, plus 8 bytes for the footer
        // written there.
        int totalBytes = (currentSlab << 8) + 8;
        byte[] out = new byte[totalBytes];

        // Copy the superblock, flag it as Mode B and refresh its checksum
        System.arraycopy(modeABytes, 0, out, 0, 64);
        // Flag 8 is set in byte 11 first, and only then is the checksum at 56 recomputed, so the
        // checksum covers the changed flag.
        out[11] = (byte) ((out[11] & 0xFF) | 8);
        LcaRegionReader.setVolatileLongBE(out, 56, LcaSectionCodec.computeSuperblockChecksum64(out, 0));

        // Each segment is copied whole, then its last 8 bytes are replaced by a link trailer. The
        // trailer holds the slab distance to the next segment in its upper 32 bits, the next
        // segment's capacity in slabs in bits 8–31, and 1 in its low byte; the last segment gets
        // 0. For example, next segment 4 slabs on with 1024 bytes gives (4 << 32) | (4 << 8) | 1.
        for (int s = 0; s < segCount; s++) {
            int dstOff = dstSegOffsets[s];
            int cap = segCaps[s];
            System.arraycopy(modeABytes, oldSegOffsets[s], out, dstOff, cap);
            long linkTrailer = 0L;
            if (s + 1 < segCount) {
                int relSlabs32 = newSegBaseSlabs[s + 1] - newSegBaseSlabs[s];
                int contSlabs = segCaps[s + 1] >>> 8;
                linkTrailer = ((long) relSlabs32 << 32) | ((contSlabs & 0xFFFFFFL) << 8) | 0x01L;
            }
            LcaRegionReader.setVolatileLongBE(out, dstOff + cap - 8, linkTrailer);
        }

        // This pass repeats the slab arithmetic of the sizing pass, so every frame fits inside the
        // allocated array.
        int writeSlab = cursorSlab;
        for (int i = 0; i < 1024; i++) {
            int ptrPos = 64 + (i << 3);
            byte[] frame = modeBFrames[i];

            if (frame == null) {
                // The SEC-DED byte for an empty slot is computed from a zero pointer rather than
                // left as zero.
                LcaRegionReader.setVolatileLongBE(out, ptrPos, 0L);
                out[secDedTableOff + i] = (byte) LcaSectionCodec.computeHammingSecDed8(0L);
            } else {
                int dstOff = writeSlab << 8;
                System.arraycopy(frame, 0, out, dstOff, frame.length);
                // Every rewritten pointer carries the codec flag and keeps the slot's original
                // 8-bit generation.
                long newPtr = packChunkPointer64(writeSlab, true, frame.length, gens[i]);
                LcaRegionReader.setVolatileLongBE(out, ptrPos, newPtr);
                out[secDedTableOff + i] = (byte) LcaSectionCodec.computeHammingSecDed8(newPtr);
                writeSlab += (frame.length + 255) >>> 8;
            }
        }

        // Footer magic after the last frame
        LcaRegionReader.setVolatileLongBE(out, writeSlab << 8, 5495307650629717572L);
        return out;
    }

    // =====================================================================
    // Live archive factories
    // =====================================================================

    public static final int DEFAULT_ROOT_DICT_CAPACITY_BYTES = 1024;
    public static final int MIN_CONTINUATION_DICT_CAPACITY_BYTES = 1024;
    /**
     * Set once the Mode B fallback warning has been logged, so that it appears only once.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean MODE_B_FALLBACK_LOGGED = new java.util.concurrent.atomic.AtomicBoolean(false);

    public static LcaLiveArchive createEmptyLiveArchive(int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, boolean modeBZstd) {
        return createEmptyLiveArchive(regionX, regionZ, minSectionY, sectionCount, defaultDataVersion, modeBZstd, 0,
                DEFAULT_ROOT_DICT_CAPACITY_BYTES);
    }

    public static LcaLiveArchive createEmptyLiveArchive(int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, boolean modeBZstd,
                                                        int rootDictCapacityBytes) {
        return createEmptyLiveArchive(regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, modeBZstd, 0, rootDictCapacityBytes);
    }

    public static LcaLiveArchive createEmptyLiveArchive(int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, boolean modeBZstd,
                                                        int storageKind, int rootDictCapacityBytes) {
        return createEmptyLiveArchive(regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, modeBZstd ? 1 : 0, storageKind, rootDictCapacityBytes);
    }

    /** Creates a new empty in-memory archive with explicit storage kind and configurable Mode B level. */
    public static LcaLiveArchive createEmptyLiveArchive(int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, int zstdLevel, int storageKind,
                                                        int rootDictCapacityBytes) {
        // Examples: 1000 becomes 1024, 0 becomes 256, and 1025 becomes 1280.
        int alignedDictCap = Math.max(256, (rootDictCapacityBytes + 255) & ~255);
        return new LcaLiveArchive(regionX, regionZ, minSectionY, sectionCount, defaultDataVersion, zstdLevel, storageKind, alignedDictCap);
    }

    public static LcaLiveArchive createEmptyLiveArchive(Path lcaFile, int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, boolean modeBZstd) throws IOException {
        return createEmptyLiveArchive(lcaFile, regionX, regionZ, minSectionY, sectionCount, defaultDataVersion,
                modeBZstd ? 1 : 0, 0, DEFAULT_ROOT_DICT_CAPACITY_BYTES);
    }

    public static LcaLiveArchive createEmptyLiveArchive(Path lcaFile, int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, boolean modeBZstd,
                                                        int storageKind, int rootDictCapacityBytes) throws IOException {
        return createEmptyLiveArchive(lcaFile, regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, modeBZstd ? 1 : 0, storageKind, rootDictCapacityBytes);
    }

    /** Creates and binds a new configurable-level Live Archive. */
    public static LcaLiveArchive createEmptyLiveArchive(Path lcaFile, int regionX, int regionZ,
                                                        int minSectionY, int sectionCount,
                                                        int defaultDataVersion, int zstdLevel, int storageKind,
                                                        int rootDictCapacityBytes) throws IOException {
        LcaLiveArchive archive = createEmptyLiveArchive(regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, zstdLevel, storageKind, rootDictCapacityBytes);
        // A null path leaves the archive purely in memory.
        if (lcaFile != null) {
            archive.bindBackingFile(lcaFile, true);
        }
        return archive;
    }

    public static LcaLiveArchive openLiveArchive(byte[] existingLcaBytes) throws CorruptRegionEntryException {
        return new LcaLiveArchive(existingLcaBytes);
    }

    /** Opens a Live Archive backed by an existing .lca file. */
    public static LcaLiveArchive openLiveArchive(Path lcaFile) throws IOException {
        return openLiveArchive(lcaFile, -1);
    }

    /** Opens an existing .lca file with a preferred Mode B compression level. */
    public static LcaLiveArchive openLiveArchive(Path lcaFile, int preferredZstdLevel) throws IOException {
        // The channel is opened read-write. It is closed here only when validation or the
        // constructor throws; on success the archive owns it, and the caller must close the
        // archive.
        FileChannel ch = FileChannel.open(lcaFile, java.nio.file.StandardOpenOption.READ, java.nio.file.StandardOpenOption.WRITE);
        boolean ok = false;
        try {
            long size = ch.size();
            // Sizes outside this range are rejected before anything is parsed. The upper bound is
            // below Integer.MAX_VALUE, so the cast to validLen cannot overflow.
            if (size < 8264L || size > 2147221503L) {
                throw new CorruptRegionEntryException("Invalid .lca file size: " + size + " in " + lcaFile);
            }
            int validLen = (int) size;
            LcaLiveArchive archive = new LcaLiveArchive(lcaFile, ch, validLen, preferredZstdLevel);
            ok = true;
            return archive;
        } finally {
            if (!ok) {
                ch.close();
            }
        }
    }

    /** Opens the file if it exists and is large enough, else creates a new archive backed by it. */
    public static LcaLiveArchive openOrCreateLiveArchive(Path lcaFile, int regionX, int regionZ,
                                                         int minSectionY, int sectionCount,
                                                         int defaultDataVersion, boolean modeBZstd,
                                                         int storageKind) throws IOException {
        return openOrCreateLiveArchive(lcaFile, regionX, regionZ, minSectionY, sectionCount, defaultDataVersion,
                modeBZstd ? 1 : 0, storageKind);
    }

    public static LcaLiveArchive openOrCreateLiveArchive(Path lcaFile, int regionX, int regionZ,
                                                         int minSectionY, int sectionCount,
                                                         int defaultDataVersion, int zstdLevel,
                                                         int storageKind) throws IOException {
        // A missing file, or one shorter than the same minimum openLiveArchive enforces, is
        // treated as absent, and a new archive is created for the path.
        if (Files.exists(lcaFile) && Files.size(lcaFile) >= 8264L) {
            return openLiveArchive(lcaFile, zstdLevel);
        }
        return createEmptyLiveArchive(lcaFile, regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, zstdLevel, storageKind, DEFAULT_ROOT_DICT_CAPACITY_BYTES);
    }

    // =====================================================================
    // Inner class: LcaLiveArchive
    // =====================================================================

    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        private final int regionX;
        private final int regionZ;
        private final int minSectionY;
        private final int sectionCount;
        private final int defaultDataVersion;
        /**
         * Two Mode B flags and a level are kept as separate final fields; how they relate is
         * decided in the constructors.
         */
        private final boolean modeBZstd;
        private final boolean writeModeBZstd;
        private final int zstdLevel;
        private final int storageKind;
        private final int rootDictCapacityBytes;
        private final int secDedTableOffset;
        private final int slabPoolBaseSlab;

        /**
         * Volatile so that a reassigned array is visible to other threads without taking a lock.
         */
        private volatile byte[] buffer;
        private volatile int activeEndSlab;
        private Path backingFile;
        private FileChannel channel;
        private volatile boolean headerOnlyChannelMode = false;
        private volatile boolean dictModifiedSinceSync = false;
        private volatile LcaSectionCodec.ParsedHeaderAndDict cachedParsedDict;

        private int lastSyncedFooterOffset = -1;
        private long diskChannelWriteCount = 0L;
        private long diskChannelBytesWritten = 0L;
        private volatile boolean dirty = false;

        /**
         * Each palette has a concurrent map in one direction and a synchronized list in the other,
         * so both lookups can be used from several threads.
         */
        private final Map<String, Integer> blockStateToId = new java.util.concurrent.ConcurrentHashMap<>();
        private final java.util.List<String> idToBlockState = java.util.Collections.synchronizedList(new ArrayList<>());
        private final Map<String, Integer> biomeToId = new java.util.concurrent.ConcurrentHashMap<>();
        private final java.util.List<String> idToBiome = java.util.Collections.synchronizedList(new ArrayList<>());
        /**
         * These per-slot caches have 1024 entries, indexed like the pointer table by rx | (rz <<
         * 5).
         */
        private final Object[] cachedHeightmapRef = new Object[1024];
        private final byte[][] cachedResidualBytes = new byte[1024][];

        /**
         * Holds one pointer word per chunk slot, indexed the same way.
         */
        private final long[] prevChunkPointers = new long[1024];

        /** Location, capacity and entries of one dictionary segment. */
        private static final class DictSegmentMeta {
            /**
             * Not final, unlike capacityBytes, so a segment's position can change while its
             * capacity cannot.
             */
            int byteOffset;
            final int capacityBytes;
            final List<byte[]> stateEntries = new ArrayList<>();
            final List<byte[]> biomeEntries = new ArrayList<>();
            int usedPayloadBytes = 0;
            long linkTrailer = 0L;

            DictSegmentMeta(int byteOffset, int capacityBytes) {
                this.byteOffset = byteOffset;
                this.capacityBytes = capacityBytes;
            }

            int baseSlab() {
                // Byte offset in slab units, for example 9472 gives slab 37.
                return byteOffset >>> 8;
            }

            int byteOffset() {
                return byteOffset;
            }

            int capacityBytes() {
                return capacityBytes;
            }

            int availableSlackBytes() {
                // Capacity minus 16 reserved bytes and the payload already used: a 1024-byte
                // segment with 300 bytes used has 708 bytes of slack.
                return capacityBytes - 16 - usedPayloadBytes;
            }
        }

        /**
         * convertModeAToModeB reads this list under the archive's monitor, treating index 0 as the
         * root segment and the rest as continuations in chain order.
         */
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();
        /**
         * Free slab ranges are kept in two sorted maps: one keyed by start slab, and one keyed by
         * size that holds a sorted set of starts for each size.
         */
        private final TreeMap<Integer, Integer> freeByStart = new TreeMap<>();
        private final TreeMap<Integer, TreeSet<Integer>> freeBySize = new TreeMap<>();

        /**
         * The grace arrays form a ring of COW_GRACE_EPOCHS slots, stepped by graceCursor, each
         * pairing a slab start and count with an epoch number.
         */
        private static final int COW_GRACE_EPOCHS = 4;
        private final int[] graceSlabStarts = new int[COW_GRACE_EPOCHS];
        private final int[] graceSlabCounts = new int[COW_GRACE_EPOCHS];
        private final long[] graceRetireEpochs = new long[COW_GRACE_EPOCHS];
        private int graceCursor = 0;
        private final java.util.List<long[]> deferredRetireSlabs = new ArrayList<>();

        /**
         * Counters for saves and repairs, incremented by archive operations.
         */
        private long totalSaves = 0L;
        private long reusedSlabSaves = 0L;
        private long eofAppendSaves = 0L;
        private long liveSecDedHealedPointers = 0L;
        private long liveChunkHeaderHealedWords = 0L;
        private long liveSlabScanReconstructions = 0L;
        private long liveCoWRollbacks = 0L;
        private long crashFooterRepairs = 0L;
    }
}
