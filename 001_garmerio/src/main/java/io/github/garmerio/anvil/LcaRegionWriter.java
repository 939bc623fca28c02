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

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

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
                        ((LcaRegionReader.DICT_ROOT_OFFSET + origRootDictCap + 255) & ~255);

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
        LcaRegionReader.setVolatileLongBE(out, writeSlab << 8, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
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
        private final byte[][] cachedResidualInputs = new byte[1024][];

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
        private final List<String> selfHealingDiagnostics = Collections.synchronizedList(new ArrayList<>());

        // ── Constructors ───────────────────────────────────────────────────────
        /**
         * Creates a new empty live archive; Mode B maps to Zstd level 1, otherwise level 0.
         *
         * @param storageKind the storage kind tag
         */
        LcaLiveArchive(int regionX, int regionZ, int minSectionY, int sectionCount,
                       int defaultDataVersion, boolean modeBZstd, int storageKind,
                       int rootDictCapacityBytes) {
            // A boolean mode becomes level 1 when true and level 0 when false, then goes through
            // the same normalization as an explicit level.
            this(regionX, regionZ, minSectionY, sectionCount, defaultDataVersion,
                    modeBZstd ? 1 : 0, storageKind,
                    rootDictCapacityBytes);
        }

        /**
         * Creates a new empty live archive for a specific region at the given coordinates.
         *
         * @param regionX the region X coordinate
         * @param regionZ the region Z coordinate
         * @param minSectionY the minimum section Y coordinate
         * @param sectionCount the number of sections
         * @param defaultDataVersion the default data version for this archive
         * @param zstdLevel the Zstd compression level (0 = no compression, >0 = compress)
         * @param storageKind the storage kind tag
         * @param rootDictCapacityBytes capacity of the root dictionary segment in bytes
         */
        LcaLiveArchive(int regionX, int regionZ, int minSectionY, int sectionCount,
                       int defaultDataVersion, int zstdLevel, int storageKind,
                       int rootDictCapacityBytes) {
            this.regionX = regionX; this.regionZ = regionZ;
            this.minSectionY = minSectionY; this.sectionCount = sectionCount;
            this.defaultDataVersion = defaultDataVersion;
            // The level is normalized before it decides the mode, and it is kept only if write
            // mode B ends up enabled.
            final int normLevel = normalizeZstdLevel(zstdLevel);
            this.modeBZstd = resolveEffectiveModeB(normLevel > 0);
            this.writeModeBZstd = this.modeBZstd;
            this.zstdLevel     = this.writeModeBZstd ? normLevel : 0;
            // Only the low 8 bits are kept, so 0x1FF is stored as 0xFF.
            this.storageKind        = storageKind & 0xFF;
            this.rootDictCapacityBytes = rootDictCapacityBytes;
            // SecDed table goes right after the root dict segment, rounded up to a slab boundary.
            // The slab pool follows the 1024-byte SecDed table, so its base is slab aligned too.
            this.secDedTableOffset    = (LcaRegionReader.DICT_ROOT_OFFSET + rootDictCapacityBytes + 255) & ~0xFF;
            // Continuing the example, 12544 + 1024 = 13568, which is slab 53.
            final int slabPoolBaseOffset   = secDedTableOffset + 1024;
            this.slabPoolBaseSlab     = slabPoolBaseOffset >>> 8;
            // A new archive has no slabs in use, so the used end starts at the pool base.
            this.activeEndSlab        = slabPoolBaseSlab;
            // Minimum capacity: header + root dict + SecDed table, 8 footer bytes and 64 KiB of room.
            final int minCapacity = slabPoolBaseOffset
                    + 8
                    + 65536;
            // For the example layout this is 13568 + 8 + 65536 = 79112 bytes.
            this.buffer = new byte[minCapacity];

            // Root dict segment header starts empty.
            final DictSegmentMeta rootSeg = new DictSegmentMeta(LcaRegionReader.DICT_ROOT_OFFSET, rootDictCapacityBytes);
            // The root segment is added before anything else, so it is always index 0 of
            // dictSegments.
            dictSegments.add(rootSeg);
            // Air and plains are registered before any other name, so they come first in their
            // dictionaries.
            registerOrGetBlockStateId("minecraft:air");
            registerOrGetBiomeId("minecraft:plains");
            writeSuperblockAndFooter();
            // A new archive exists only in memory, so it starts dirty.
            dirty = true;
        }

         LcaLiveArchive(byte[] existingBytes) throws CorruptRegionEntryException {
            // The whole array length is taken as the valid length.
            this(existingBytes, existingBytes.length);
        }

        /**
         * Reconstructs a live archive from raw bytes of a given valid length.
         *
         * @param existingBytes the raw bytes of the archive
         * @param validByteLength the valid byte length
         * @throws CorruptRegionEntryException if the data is corrupt
         */
         LcaLiveArchive(byte[] existingBytes, int validByteLength)
                throws CorruptRegionEntryException {
            // The reader validates the superblock and dictionary before any field is set; corrupt
            // input throws here and nothing is built.
            final LcaSectionCodec.ParsedHeaderAndDict parsed =
                    LcaRegionReader.INSTANCE.parseAndValidateSuperblockAndDict(existingBytes, validByteLength);
            this.regionX          = parsed.regionX;
            this.regionZ          = parsed.regionZ;
            this.minSectionY      = parsed.minSectionY;
            this.sectionCount     = parsed.sectionCount;
            this.defaultDataVersion = parsed.defaultDataVersion;
            // Mode B is the flag bit with value 8.
            this.modeBZstd        = (parsed.flags & 8) != 0;
            this.writeModeBZstd   = resolveEffectiveModeB(this.modeBZstd);
            this.zstdLevel        = this.writeModeBZstd ? 1 : 0;
            this.storageKind      = parsed.storageKind;

            // Root dict capacity and the SecDed table location are read from header bytes 32 and 40.
            final long dictOffsetAndLen = (long) LcaRegionReader.LONG_BE_VIEW.get(existingBytes, 32);
            // Each header word is a big-endian long whose high 32 bits are a length and whose low
            // 32 bits are an offset; here only the length is used, as the root capacity.
            this.rootDictCapacityBytes = (int) (dictOffsetAndLen >>> 32);
            final long lodOffsetAndLen = (long) LcaRegionReader.LONG_BE_VIEW.get(existingBytes, 40);
            final int lodLen = (int)(lodOffsetAndLen >>> 32);
            // The stored offset is used only when the stored length is at least 1024; otherwise
            // the offset is worked out with the same formula a new archive uses.
            this.secDedTableOffset = lodLen >= 1024
                ? (int)(lodOffsetAndLen & 0xFFFFFFFFL)
                : ((LcaRegionReader.DICT_ROOT_OFFSET + rootDictCapacityBytes + 255) & ~0xFF);
            // The pool base comes from the parsed header and is not derived from
            // secDedTableOffset.
            this.slabPoolBaseSlab = (int)(parsed.slabPoolBaseOffset >>> 8);
            // activeEndSlab: reconstruct from actual file size.
            // payloadBytesNoFooter = validByteLength - 8 (footer occupies last 8 bytes).
            // alignedEnd = round up to next slab boundary.
            final int payloadBytesNoFooter = validByteLength - 8;
            // Rounds up to whole slabs; validByteLength 20000 gives 19992, and (19992 + 255) >>> 8
            // = 79.
            final int alignedEnd = (payloadBytesNoFooter + 256 - 1) >>> 8;
            this.activeEndSlab = Math.max(slabPoolBaseSlab, alignedEnd);
            // Reuse the given bytes if they can hold the data and footer, otherwise grow the buffer.
            final int minRequiredCap = (activeEndSlab << 8) + 8;
            // When the array is large enough, the caller's array becomes the live buffer itself,
            // so later writes change it; otherwise copyOf zero-pads it and adds 128 KiB of room.
            if (existingBytes.length >= minRequiredCap) {
                this.buffer = existingBytes;
            } else {
                this.buffer = Arrays.copyOf(existingBytes, minRequiredCap + 131072);
            }

            // Walk the dict segment chain to reconstruct in-memory dicts,
            // while collecting allocated slab intervals for gap detection.
            final List<int[]> allocatedIntervals = new ArrayList<>(1032);
            {
                // Segments may lie only inside both the valid length and the real array.
                final int dictLimit = Math.min(validByteLength, existingBytes.length);
                // A segment offset seen twice means the chain loops, which would otherwise never
                // end.
                final Set<Integer> visitedSegments = new HashSet<>();
                int segOffset = LcaRegionReader.DICT_ROOT_OFFSET;
                int segCap = rootDictCapacityBytes;
                while (true) {
                    // A capacity under 16 cannot hold the 8-byte header and the 8-byte trailer;
                    // long arithmetic keeps a large offset plus capacity from wrapping.
                    if (segCap < 16 || (long) segOffset + segCap > dictLimit) {
                        throw new IndexOutOfBoundsException("Dictionary segment at " + segOffset
                                + " with capacity " + segCap + " exceeds archive length " + dictLimit);
                    }
                    if (!visitedSegments.add(segOffset)) {
                        throw new IllegalStateException("Dictionary segment chain revisits offset " + segOffset);
                    }
                    final int startSlab = segOffset >>> 8;
                    // Rounds capacity up to whole slabs, so 300 bytes take 2.
                    final int capSlabs = (segCap + 255) >>> 8;
                    final DictSegmentMeta segMeta = new DictSegmentMeta(segOffset, segCap);
                    // Only segments inside the slab pool count as allocated; the root lies before
                    // the pool.
                    if (segOffset >= (slabPoolBaseSlab << 8)) {
                        allocatedIntervals.add(new int[]{startSlab, startSlab + capSlabs});
                    }
                    // The segment header holds a 4-byte state count at its start and a 2-byte
                    // biome count at +4, and entries begin at +8.
                    final int segStateCount = LcaSectionCodec.readIntBE(existingBytes, segOffset);
                    final int segBiomeCount = LcaSectionCodec.readUint16BE(existingBytes, segOffset + 4);
                    // The payload stops before the 8-byte link trailer.
                    final int segPayloadLimit = segOffset + segCap - 8;
                    int pos = segOffset + 8;
                    for (int segIdx = 0; segIdx < segStateCount; segIdx++) {
                        final int entryStart = pos;
                        final int utfLen = LcaSectionCodec.readVarInt(existingBytes, pos, segPayloadLimit);
                        pos += LcaSectionCodec.varIntLen(utfLen);
                        // Each entry must fit its text and its 4 trailing bytes inside the
                        // payload, and a negative length is rejected; long arithmetic stops the
                        // sum from overflowing.
                        if (utfLen < 0 || (long) pos + utfLen + 4 > segPayloadLimit) {
                            throw new IndexOutOfBoundsException("Block state entry at " + entryStart
                                    + " exceeds dictionary segment at " + segOffset);
                        }
                        final String canonical = new String(existingBytes, pos, utfLen, StandardCharsets.UTF_8);
                        pos += utfLen + 4;
                        final byte[] rawEntry = java.util.Arrays.copyOfRange(existingBytes, entryStart, pos);
                        segMeta.stateEntries.add(rawEntry);
                        segMeta.usedPayloadBytes += rawEntry.length;
                        // Ids follow chain order across segments; a repeated name points the map
                        // to its later id while the list keeps both.
                        blockStateToId.put(canonical, idToBlockState.size());
                        idToBlockState.add(canonical);
                    }
                    for (int segIdx = 0; segIdx < segBiomeCount; segIdx++) {
                        final int entryStart = pos;
                        final int utfLen = LcaSectionCodec.readVarInt(existingBytes, pos, segPayloadLimit);
                        pos += LcaSectionCodec.varIntLen(utfLen);
                        if (utfLen < 0 || (long) pos + utfLen + 4 > segPayloadLimit) {
                            throw new IndexOutOfBoundsException("Biome entry at " + entryStart
                                    + " exceeds dictionary segment at " + segOffset);
                        }
                        final String biome = new String(existingBytes, pos, utfLen, StandardCharsets.UTF_8);
                        pos += utfLen + 4;
                        final byte[] rawEntry = java.util.Arrays.copyOfRange(existingBytes, entryStart, pos);
                        segMeta.biomeEntries.add(rawEntry);
                        segMeta.usedPayloadBytes += rawEntry.length;
                        // Biome ids follow the same rules as block state ids, numbered separately.
                        biomeToId.put(biome, idToBiome.size());
                        idToBiome.add(biome);
                    }
                    dictSegments.add(segMeta);
                    final long trailer = (long) LcaRegionReader.LONG_BE_VIEW.get(existingBytes, segPayloadLimit);
                    segMeta.linkTrailer = trailer;
                    final int nextRelSlabs32 = (int)(trailer >>> 32);
                    final int nextCapSlabs24 = (int)((trailer >>> 8) & 0xFFFFFFL);
                    if (nextRelSlabs32 == 0) break;
                    // The next segment is found from this segment's slab-aligned start: from 8256
                    // the base is 8192, and a distance of 20 slabs gives 8192 + 5120 = 13312.
                    final long nextOffset = (long) (segOffset & ~0xFF) + ((long) nextRelSlabs32 << 8);
                    final long nextCap = (long) nextCapSlabs24 << 8;
                    if (nextOffset < 0 || nextOffset + nextCap > dictLimit) {
                        throw new IndexOutOfBoundsException("Dictionary segment link at " + segPayloadLimit
                                + " points outside archive length " + dictLimit);
                    }
                    segOffset = (int) nextOffset;
                    segCap = (int) nextCap;
                }
            }
            // Read all 1024 pointer entries starting at byte 64 to complete the allocated interval list.
            // Every slab referenced by an entry must NOT be in the free list.
            for (int i = 0; i < 1024; i++) {
                final long ptr = (long) LcaRegionReader.LONG_BE_VIEW.get(existingBytes, LcaRegionReader.POINTER_DIRECTORY_OFFSET + (i << 3));
                final int slabStart = (int)(ptr >>> 29);
                final int byteLen   = (int)((ptr >>> 8) & 0xFFFFF);
                if (slabStart > 0 && byteLen > 0) {
                    final int slabs = (byteLen + 255) >>> 8;
                    allocatedIntervals.add(new int[]{slabStart, slabStart + slabs});
                }
            }
             // Sort allocated intervals by start slab, then walk from slabPoolBaseSlab
             // and return gaps to the free list.
             allocatedIntervals.sort((a, b) -> Integer.compare(a[0], b[0]));
             int cursorSlab = slabPoolBaseSlab;
             for (final int[] iv : allocatedIntervals) {
                 // From base 53 with intervals [53,55) and [57,60): the first leaves no gap and
                 // moves the cursor to 55, and the second frees the 2 slabs 55 and 56 and moves it
                 // to 60.
                 if (iv[0] > cursorSlab) {
                     returnFreeSlabs(cursorSlab, iv[0] - cursorSlab); // gap
                 }
                 if (iv[1] > cursorSlab) cursorSlab = iv[1];
             }
            // The used end becomes the furthest allocated slab and replaces the estimate made from
            // the file size.
            this.activeEndSlab = Math.max(slabPoolBaseSlab, cursorSlab);
            // dirty stays false, so a reloaded archive counts as matching its source bytes.
            writeFooterCanary();
        }

        LcaLiveArchive(Path lcaFile, FileChannel ch, int validByteLength) throws IOException {
            // Passes -1 as the fourth argument of the four-argument constructor.
            this(lcaFile, ch, validByteLength, -1);
        }

        /**
         * Performs every validation and repair step in order. Later steps rely on earlier ones:
         * the checksum before any field is trusted, the dictionary walk before pointers are
         * checked, and pointer recovery before free space is computed.
         */
        LcaLiveArchive(Path lcaFile, FileChannel ch, int fileSize, int zstdLevel) throws IOException {
            // Reads at most 32 KiB up front; all fixed superblock fields sit well inside it.
            byte[] superblock = new byte[Math.min(fileSize, 32768)];
            readChannelRangeStatic(ch, 0, superblock, 0, superblock.length, lcaFile);

            long magic = (long) LcaRegionReader.LONG_BE_VIEW.get(superblock, 0);
            if (magic != LcaRegionReader.LCA_SUPERBLOCK_MAGIC) {
                throw new CorruptRegionEntryException("CBIT T1: Bad .lca superblock magic in " + lcaFile);
            }

            byte[] footerCanary = new byte[8];
            // A small file already has its last 8 bytes in the superblock copy, which saves a
            // second channel read.
            if (fileSize <= superblock.length) {
                System.arraycopy(superblock, fileSize - 8, footerCanary, 0, 8);
            } else {
                readChannelRangeStatic(ch, fileSize - 8L, footerCanary, 0, 8, lcaFile);
            }
            long actualCanary = (long) LcaRegionReader.LONG_BE_VIEW.get(footerCanary, 0);
            // A wrong canary means the last write did not finish, so the file is opened in
            // crash-recovery mode.
            boolean crashHealedOnOpen = (actualCanary != LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);

            int version = LcaSectionCodec.readUint16BE(superblock, 8);
            if (version != 1) {
                throw new CorruptRegionEntryException("CBIT T1: Unsupported .lca formatVersion in " + lcaFile);
            }
            this.storageKind = superblock[10] & 0xff;
            int flags = superblock[11] & 0xff;
            boolean fileModeB = (flags & 8) != 0;

            // A negative requested level follows the file's own mode flag (1 if bit 3 is set, else
            // 0). Any other level is normalized; the level drops to 0 when mode B is not in effect
            // for writing.
            int preferredLevel = zstdLevel < 0 ? (fileModeB ? 1 : 0) : LcaRegionWriter.normalizeZstdLevel(zstdLevel);
            this.modeBZstd = fileModeB;
            this.writeModeBZstd = LcaRegionWriter.resolveEffectiveModeB(preferredLevel > 0);
            this.zstdLevel = writeModeBZstd ? preferredLevel : 0;
            this.regionX = LcaSectionCodec.readIntBE(superblock, 12);
            this.regionZ = LcaSectionCodec.readIntBE(superblock, 16);
            this.minSectionY = LcaSectionCodec.readIntBE(superblock, 20);
            this.sectionCount = LcaSectionCodec.readUint16BE(superblock, 24);
            int slabShift = LcaSectionCodec.readUint16BE(superblock, 26);
            // Only 256-byte slabs and 1 to 128 sections per chunk are accepted; later shifts by 8
            // depend on this.
            if (slabShift != 8 || sectionCount <= 0 || sectionCount > 128) {
                throw new CorruptRegionEntryException("CBIT T1: Invalid slabShift or sectionCount in " + lcaFile);
            }
            this.defaultDataVersion = LcaSectionCodec.readIntBE(superblock, 28);

            long dictPacked = (long) LcaRegionReader.LONG_BE_VIEW.get(superblock, 32);
            // Low 32 bits hold the root dictionary offset and high 32 bits its capacity.
            int declaredDictOffset = (int) (dictPacked & 0xFFFFFFFFL);
            this.rootDictCapacityBytes = (int) (dictPacked >>> 32);
            long lodPacked = (long) LcaRegionReader.LONG_BE_VIEW.get(superblock, 40);
            int secDedLen = (int) (lodPacked >>> 32);
            // If the stored SEC-DED table length is under 1024, the table is placed at the first
            // 256-aligned offset after the root dictionary: with capacity 4096, 8256 + 4096 =
            // 12352 rounds up to 12544.
            this.secDedTableOffset = secDedLen >= 1024 ? (int) (lodPacked & 0xFFFFFFFFL)
                    : ((LcaRegionReader.DICT_ROOT_OFFSET + rootDictCapacityBytes + 255) & ~255);
            long declaredPoolBaseOffset = (long) LcaRegionReader.LONG_BE_VIEW.get(superblock, 48);
            long superblockChecksum = (long) LcaRegionReader.LONG_BE_VIEW.get(superblock, 56);
            long expectedChecksum = LcaSectionCodec.computeSuperblockChecksum64(superblock, 0);
            if (expectedChecksum != superblockChecksum) {
                throw new CorruptRegionEntryException("CBIT T2: Superblock headerChecksum mismatch in " + lcaFile);
            }

            // Without a valid footer canary the whole file is treated as payload
            int safeLimitBytes = crashHealedOnOpen ? fileSize : (fileSize - 8);
            // The root dictionary must start at 8256, and the slab pool must begin after the
            // 1024-byte SEC-DED table and within the payload limit.
            if (declaredDictOffset != LcaRegionReader.DICT_ROOT_OFFSET || rootDictCapacityBytes < 16
                    || declaredPoolBaseOffset < secDedTableOffset + 1024L || declaredPoolBaseOffset > safeLimitBytes) {
                throw new CorruptRegionEntryException("CBIT T5: Invalid root dictionary / slabPoolBaseOffset in " + lcaFile);
            }

            this.slabPoolBaseSlab = (int) (declaredPoolBaseOffset >>> 8);
            int headerPrefixLen = (int) declaredPoolBaseOffset;
            // Copies the header prefix, reading past the first 32 KiB from the channel only when
            // the prefix is longer.
            if (headerPrefixLen <= superblock.length) {
                this.buffer = Arrays.copyOf(superblock, headerPrefixLen);
            } else {
                this.buffer = new byte[headerPrefixLen];
                System.arraycopy(superblock, 0, buffer, 0, superblock.length);
                readChannelRangeStatic(ch, superblock.length, buffer, superblock.length, headerPrefixLen - superblock.length, lcaFile);
            }

            // Half-open [startSlab, endSlab) ranges of slabs in use, collected from overflow
            // dictionary segments and chunk pointers.
            List<int[]> allocatedIntervals = new ArrayList<>(1032);
            int segOffset = LcaRegionReader.DICT_ROOT_OFFSET;
            int segCap = rootDictCapacityBytes;

            // Caps the chain at 64 segments, so a looping or corrupt link cannot spin forever.
            int walkGuard = 0;
            while (true) {
                if (++walkGuard > 64) {
                    throw new CorruptRegionEntryException("CBIT T5: Dictionary continuation chain exceeded limit in " + lcaFile);
                }
                if (segOffset < LcaRegionReader.DICT_ROOT_OFFSET || segCap < 16 || ((long) segOffset + segCap) > safeLimitBytes) {
                    throw new CorruptRegionEntryException("CBIT T5: Dictionary segment out of bounds in " + lcaFile);
                }
                int baseSlab = segOffset >>> 8;
                int capSlabs = (segCap + 255) >>> 8;
                DictSegmentMeta segMeta = new DictSegmentMeta(segOffset, segCap);
                // Segments inside the header prefix are never part of the slab pool, so only later
                // segments are recorded as allocated.
                if (segOffset >= headerPrefixLen) {
                    allocatedIntervals.add(new int[]{baseSlab, baseSlab + capSlabs});
                }

                byte[] segBuf;
                int baseOffsetInBuf;
                // Segments that fit in the buffered prefix are parsed in place; others are read
                // into a scratch array.
                if (segOffset + segCap <= this.buffer.length) {
                    segBuf = this.buffer;
                    baseOffsetInBuf = segOffset;
                } else {
                    segBuf = new byte[segCap];
                    readChannelRangeStatic(ch, segOffset, segBuf, 0, segCap, lcaFile);
                    baseOffsetInBuf = 0;
                }

                int stateCount = LcaSectionCodec.readIntBE(segBuf, baseOffsetInBuf);
                int biomeCount = LcaSectionCodec.readUint16BE(segBuf, baseOffsetInBuf + 4);
                int basePayloadLimit = baseOffsetInBuf + segCap - 8;
                if (stateCount < 0) {
                    throw new CorruptRegionEntryException("CBIT T5: Invalid dictionary entry count in " + lcaFile);
                }

                int pos = baseOffsetInBuf + 8;
                // Each entry is a varint length, that many UTF-8 bytes, then 4 more bytes. The raw
                // bytes are kept so the segment can be rewritten unchanged and its used size
                // tracked.
                for (int i = 0; i < stateCount; i++) {
                    int entryStart = pos;
                    int len = LcaSectionCodec.readVarInt(segBuf, pos, basePayloadLimit);
                    pos += LcaSectionCodec.varIntLen(len);
                    checkDictEntryBounds(pos, len, basePayloadLimit, lcaFile);
                    String state = new String(segBuf, pos, len, StandardCharsets.UTF_8);
                    // The 4 bytes after the string are skipped here and only kept in the raw copy.
                    pos += len + 4;
                    byte[] rawEntry = Arrays.copyOfRange(segBuf, entryStart, pos);
                    segMeta.stateEntries.add(rawEntry);
                    segMeta.usedPayloadBytes += rawEntry.length;
                    blockStateToId.put(state, idToBlockState.size());
                    idToBlockState.add(state);
                }
                for (int i = 0; i < biomeCount; i++) {
                    int entryStart = pos;
                    int len = LcaSectionCodec.readVarInt(segBuf, pos, basePayloadLimit);
                    pos += LcaSectionCodec.varIntLen(len);
                    checkDictEntryBounds(pos, len, basePayloadLimit, lcaFile);
                    String biome = new String(segBuf, pos, len, StandardCharsets.UTF_8);
                    pos += len + 4;
                    byte[] rawEntry = Arrays.copyOfRange(segBuf, entryStart, pos);
                    segMeta.biomeEntries.add(rawEntry);
                    segMeta.usedPayloadBytes += rawEntry.length;
                    biomeToId.put(biome, idToBiome.size());
                    idToBiome.add(biome);
                }

                dictSegments.add(segMeta);

                // Trailer: high 32 bits = relative slab offset of next segment, bits 8..31 = its capacity in slabs
                long rawLink = (long) LcaRegionReader.LONG_BE_VIEW.get(segBuf, basePayloadLimit);
                segMeta.linkTrailer = rawLink;
                int relOffsetSlabs32 = (int) (rawLink >>> 32);
                int nextCapSlabs24 = (int) ((rawLink >>> 8) & 0xFFFFFFL);
                // A zero relative offset ends the chain.
                if (relOffsetSlabs32 == 0) break;
                // Example: segment at 8256 with relative offset 40 slabs gives (8256 & -256) +
                // 10240 = 18432. A next capacity of 4 slabs gives 1024 bytes; the trailer's low 8
                // bits are ignored.
                segOffset = ((segOffset & -256) + (relOffsetSlabs32 << 8));
                segCap = (nextCapSlabs24 << 8);
            }
            this.backingFile = lcaFile;
            this.channel = ch;
            // From here the buffer holds only header data and chunk payloads are reached through
            // the channel.
            this.headerOnlyChannelMode = true;

            boolean secDedEnabled = (flags & 0x10) != 0;
            boolean[] healedChunkOnOpen = null;
            // Each slot is 8 bytes from offset 64, so chunk 3 sits at byte 88, and its syndrome
            // byte sits at secDedTableOffset + 3.
            for (int i = 0; i < 1024; i++) {
                int pointerByteOffset = 64 + (i << 3);
                long ptr = (long) LcaRegionReader.LONG_BE_VIEW.get(buffer, pointerByteOffset);
                int expectedPopcount8 = secDedEnabled ? (buffer[secDedTableOffset + i] & 0xFF) : 0;
                // Syndromes are checked only when flag bit 4 is set, and a slot that is all zero
                // with a zero syndrome is skipped.
                if (secDedEnabled && (ptr != 0L || expectedPopcount8 != 0)) {
                    int actualPopcount8 = LcaSectionCodec.computeHammingSecDed8(ptr);
                    if (actualPopcount8 != expectedPopcount8) {
                        // When the pointer still leads to a matching chunk header, the stored
                        // syndrome byte is taken as the torn part and only that one byte is
                        // rewritten.
                        if (ptr != 0L && isSlabValidForChunkOnChannel(ch, ptr, i, safeLimitBytes)) {
                            this.buffer[secDedTableOffset + i] = (byte) actualPopcount8;
                            writeChannelRange(secDedTableOffset + i, this.buffer, secDedTableOffset + i, 1);
                            this.dirty = true;
                            this.selfHealingDiagnostics.add("Reconciled torn SEC-DED syndrome byte on open for chunkIdx=" + i);
                        } else {
                            // Otherwise a single-bit correction is tried; Long.MIN_VALUE means no
                            // correction exists. A corrected pointer is kept only if it is zero or
                            // leads to a matching header.
                            long fixed = LcaSectionCodec.healSingleBitFlip64(ptr, expectedPopcount8);
                            if (fixed != Long.MIN_VALUE && (fixed == 0L || isSlabValidForChunkOnChannel(ch, fixed, i, safeLimitBytes))) {
                                ptr = fixed;
                                LcaRegionReader.setVolatileLongBE(buffer, pointerByteOffset, ptr);
                                this.buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(ptr);
                                persistPointerAndSecDed(i);
                                this.dirty = true;
                                this.liveSecDedHealedPointers++;
                                this.selfHealingDiagnostics.add("Tier-1 SEC-DED healed 1-bit pointer flip on open for chunkIdx=" + i);
                            } else {
                                // Pointers that cannot be corrected are marked for the slab scan
                                // and skipped for now.
                                if (healedChunkOnOpen == null) healedChunkOnOpen = new boolean[1024];
                                healedChunkOnOpen[i] = true;
                                continue;
                            }
                        }
                    }
                }
                if (ptr == 0L) continue;
                // Pointer layout: bits 29 and up hold the slab index, bits 8..27 the byte length,
                // and bit 28 is a header-parity flag. Slab 100 with length 1000 ends at byte 25600
                // + 1000 = 26600 and covers 4 slabs.
                long slabOffsetLong = ptr >>> 29;
                int byteLen = (int) (ptr >>> 8 & 0xfffffL);
                long endOffsetLong = (slabOffsetLong << 8) + byteLen;
                // A pointer below the pool, shorter than 24 bytes, past the payload limit or
                // without a matching chunk header is marked for the slab scan rather than
                // rejected.
                if (slabOffsetLong < slabPoolBaseSlab || slabOffsetLong > Integer.MAX_VALUE
                        || byteLen < 24 || endOffsetLong > safeLimitBytes
                        || !isSlabValidForChunkOnChannel(ch, ptr, i, safeLimitBytes)) {
                    if (healedChunkOnOpen == null) healedChunkOnOpen = new boolean[1024];
                    healedChunkOnOpen[i] = true;
                    continue;
                }
                int baseSlab = (int) slabOffsetLong;
                int slabs = (byteLen + 255) >>> 8;
                allocatedIntervals.add(new int[]{baseSlab, baseSlab + slabs});
            }

            if (healedChunkOnOpen != null) {
                reconstructCorruptPointersOnOpen(ch, healedChunkOnOpen, safeLimitBytes, allocatedIntervals);
            }

            // Gaps between allocated slab ranges go back to the free list
            allocatedIntervals.sort((a, b) -> Integer.compare(a[0], b[0]));
            int virtualEndSlab = slabPoolBaseSlab;
            for (int[] interval : allocatedIntervals) {
                if (interval[0] > virtualEndSlab) {
                    returnFreeSlabs(virtualEndSlab, interval[0] - virtualEndSlab);
                }
                if (interval[1] > virtualEndSlab) virtualEndSlab = interval[1];
            }

            // On a clean open, whole slabs between the last allocation and the footer are freed
            // too, and the footer stays at fileSize - 8.
            if (!crashHealedOnOpen) {
                int fileEndSlab = (fileSize - 8) >>> 8;
                if (fileEndSlab > virtualEndSlab) {
                    returnFreeSlabs(virtualEndSlab, fileEndSlab - virtualEndSlab);
                    virtualEndSlab = fileEndSlab;
                }
                this.activeEndSlab = Math.max(slabPoolBaseSlab, virtualEndSlab);
                this.lastSyncedFooterOffset = fileSize - 8;
                writeFooterCanary();
            } else {
                // In recovery mode the file ends at the last allocation: the canary is rewritten
                // there and the channel is truncated to match. Cached reads of the file are
                // dropped so they cannot return stale contents.
                this.activeEndSlab = Math.max(slabPoolBaseSlab, virtualEndSlab);
                this.lastSyncedFooterOffset = -1;
                this.dirty = true;
                this.crashFooterRepairs++;
                selfHealingDiagnostics.add("Recovered missing/torn LCA1_END footer canary on open in " + lcaFile);
                writeFooterCanary();
                long expectedFileSize = activeByteLength();
                if (ch.size() != expectedFileSize) ch.truncate(expectedFileSize);
                if (lcaFile != null) LcaRegionReader.invalidateFileCache(lcaFile);
            }
        }

        /**
         * Long arithmetic keeps a huge length from overflowing; the 4 bytes after the string must
         * also fit before the trailer.
         */
        private static void checkDictEntryBounds(int pos, int len, int payloadLimit, Path lcaFile) throws CorruptRegionEntryException {
            if (len < 0 || (long) pos + len + 4L > payloadLimit) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary entry out of bounds in " + lcaFile);
            }
        }

        /**
         * Reads the start of the slab a pointer names and accepts it only if the top six bits of
         * the first word carry the chunk tag and bits 16..25 equal the expected chunk index. With
         * 24 sections the header is 72 bytes plus 9 parity bytes. The fileSize argument is the
         * payload limit passed in by the caller.
         */
        private boolean isSlabValidForChunkOnChannel(FileChannel ch, long ptr, int expectedChunkIdx, int fileSize) throws IOException {
            long slabOffsetLong = ptr >>> 29;
            int byteLen = (int) (ptr >>> 8 & 0xfffffL);
            if (slabOffsetLong < slabPoolBaseSlab || byteLen < 24) return false;
            long byteOffset = slabOffsetLong << 8;
            if (byteOffset + byteLen > fileSize) return false;
            int expectedChunkHeaderBytes = 24 + (sectionCount << 1);
            int expectedHeaderParity = (expectedChunkHeaderBytes + 7) >>> 3;
            int headerBytesToRead = Math.min(byteLen, expectedChunkHeaderBytes + expectedHeaderParity);
            // Also checked against the real channel size, since the payload limit can exceed it.
            if (byteOffset + headerBytesToRead > ch.size()) return false;
            byte[] chunkHeader = new byte[headerBytesToRead];
            readChannelRangeStatic(ch, byteOffset, chunkHeader, 0, headerBytesToRead, backingFile);
            int dv0 = LcaSectionCodec.readIntBE(chunkHeader, 0);
            boolean idMatches = (dv0 & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) == LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC
                    && ((dv0 >>> 16) & 0x3FF) == expectedChunkIdx;
            // Bit 28 of the pointer marks a header protected by SEC-DED parity words
            if (!idMatches && (ptr >>> 28 & 1L) != 0L && headerBytesToRead >= expectedChunkHeaderBytes + expectedHeaderParity) {
                int slabHealed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(chunkHeader, 0, expectedChunkHeaderBytes, expectedChunkHeaderBytes);
                if (slabHealed > 0) dv0 = LcaSectionCodec.readIntBE(chunkHeader, 0);
            }
            return (dv0 & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) == LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC
                    && ((dv0 >>> 16) & 0x3FF) == expectedChunkIdx;
        }

        /**
         * Rebuilds pointers for marked chunks by treating every slab start in the pool as a
         * possible chunk header. Because the scan goes upward, a later slab with the same chunk
         * index replaces an earlier one.
         */
        private void reconstructCorruptPointersOnOpen(FileChannel ch, boolean[] healedChunk, int fileSize, List<int[]> allocatedIntervals) throws IOException {
            final int expectedChunkMetaBytes = 24 + (sectionCount << 1);
            final int expectedChunkHeaderParity = (expectedChunkMetaBytes + 7) >>> 3;

            final int readLimit = fileSize;
            final int maxSlab = readLimit >>> 8;
            
            long[] bestPtrByChunk = new long[1024];
            int[] bestGenByChunk = new int[1024];
            java.util.Arrays.fill(bestGenByChunk, -1);

            // Holds one header, its parity bytes and 4 extra bytes for the mode-B probe.
            byte[] headerScratch = new byte[expectedChunkMetaBytes + expectedChunkHeaderParity + 4];
            
            for (int slab = slabPoolBaseSlab; slab < maxSlab; slab++) {
                long bytePos = ((long) slab) << 8;
                // Stops once a full header could no longer fit before the limit.
                if (bytePos + expectedChunkMetaBytes > readLimit) break;

                int readLen = (int) Math.min(headerScratch.length, readLimit - bytePos);
                readChannelRangeStatic(ch, bytePos, headerScratch, 0, readLen, backingFile);

                boolean isModeB = LcaRegionReader.probeLooksLikeModeB(headerScratch, expectedChunkMetaBytes, expectedChunkHeaderParity, readLen);
                int localHealedCount = 0;

                int dv0 = LcaSectionCodec.readIntBE(headerScratch, 0);
                // A slab that looks like mode B gets parity healing on a copy, and the healed
                // bytes are used only if they then carry the chunk tag.
                if (isModeB && readLen >= expectedChunkMetaBytes + expectedChunkHeaderParity) {
                    byte[] candHdr = Arrays.copyOfRange(headerScratch, 0, expectedChunkMetaBytes + expectedChunkHeaderParity);
                    int slabHealed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(candHdr, 0, expectedChunkMetaBytes, expectedChunkMetaBytes);
                    if (slabHealed >= 0) {
                        int slabDv0 = LcaSectionCodec.readIntBE(candHdr, 0);
                        if ((slabDv0 & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) == LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC) {
                            System.arraycopy(candHdr, 0, headerScratch, 0, expectedChunkMetaBytes + expectedChunkHeaderParity);
                            dv0 = slabDv0;
                            localHealedCount = slabHealed;
                        }
                    }
                }

                if ((dv0 & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) == LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC) {
                    int chunkIdx = (dv0 >>> 16) & 0x3FF;
                    // Chunks whose pointers already checked out are ignored, even if an older copy
                    // of their data is found.
                    if (!healedChunk[chunkIdx]) continue; 

                    // A header healed during the scan is written back so later reads see the
                    // corrected bytes.
                    if (localHealedCount > 0) {
                        writeChannelRange(bytePos, headerScratch, 0, expectedChunkMetaBytes + expectedChunkHeaderParity);
                        liveChunkHeaderHealedWords += localHealedCount;
                    }

                    int estimatedLen = estimateSlabLengthOnChannel(ch, bytePos, readLimit, isModeB);
                    if (estimatedLen >= expectedChunkMetaBytes && (bytePos + estimatedLen) <= readLimit) {
                        // The candidate pointer is built from the slab index, mode and estimated
                        // length.
                        long candidatePtr = LcaRegionWriter.packChunkPointer64(slab, isModeB, estimatedLen, 1);
                        bestPtrByChunk[chunkIdx] = candidatePtr;
                        bestGenByChunk[chunkIdx] = slab;
                    }
                }
            }

            // Every marked chunk gets a new pointer and matching syndrome, and both are persisted.
            // A chunk with no slab found keeps the zero default, which clears it.
            for (int i = 0; i < 1024; i++) {
                if (!healedChunk[i]) continue;
                int pointerByteOffset = 64 + (i << 3);
                long recoveredPtr = bestPtrByChunk[i];
                this.buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(recoveredPtr);
                LcaRegionReader.setVolatileLongBE(buffer, pointerByteOffset, recoveredPtr);
                persistPointerAndSecDed(i);
                this.dirty = true;
                if (recoveredPtr != 0L) {
                    int slabOffset = (int) (recoveredPtr >>> 29);
                    int byteLen = (int) (recoveredPtr >>> 8 & 0xfffffL);
                    int slabs = (byteLen + 255) >>> 8;
                    // Recovered slabs are recorded as allocated so the free-space sweep does not
                    // reclaim them.
                    allocatedIntervals.add(new int[]{slabOffset, slabOffset + slabs});
                    liveSlabScanReconstructions++;
                    selfHealingDiagnostics.add("Tier-2 Slab Reverse-Scan reconstructed pointer on open for chunkIdx=" + i);
                } else {
                    selfHealingDiagnostics.add("Cleared unreferenced/dangling crash pointer on open for chunkIdx=" + i);
                }
            }
        }

        /**
         * Works out a chunk's byte length on disk from a window of at most 64 KiB read at bytePos,
         * clipped to both the payload limit and the channel size. The self-describing estimate
         * wins when it is longer than the chunk header (24 bytes plus 2 per section) and fits in
         * the window. Otherwise mode B searches 256-byte boundaries for the next marker, and mode
         * A returns the estimate as is.
         */
        private int estimateSlabLengthOnChannel(FileChannel ch, long bytePos,
                                                int effectivePayloadLimit, boolean slabModeB) throws IOException {
            long availLimit = Math.min(effectivePayloadLimit, ch.size());
            int maxRem = (int) Math.min(65_536L, availLimit - bytePos);
            // Fewer than 24 readable bytes cannot hold a chunk header, so the length is reported
            // as 0.
            if (maxRem < 24) return 0;
            byte[] buf = new byte[maxRem];
            readChannelRangeStatic(ch, bytePos, buf, 0, maxRem, backingFile);
            int exact = LcaRegionReader.estimateSelfDescribingChunkLengthStatic(buf, 0, sectionCount, slabModeB, maxRem);
            int headerLen = 24 + (sectionCount << 1);
            if (exact > headerLen && exact <= maxRem) return exact;
            if (slabModeB) {
                // With sectionCount 24, headerLen is 72, headerWords is (72 + 7) >>> 3 = 9 and
                // compStart is 81, the header plus one byte per 8-byte header word.
                int headerWords = ((headerLen + 7) >>> 3);
                int compStart = headerLen + headerWords;
                int maxSlabs = maxRem >>> 8;
                // The slab ends where a footer canary or the next chunk's header starts.
                for (int s = 1; s <= maxSlabs; s++) {
                    int candEnd = s << 8;
                    // Only boundaries strictly inside the window are inspected, so a marker is
                    // never looked for at the very end of the read.
                    if (candEnd < maxRem) {
                        long maybeCanary = (long) LcaRegionReader.LONG_BE_VIEW.get(buf, candEnd);
                        int maybeDv = LcaSectionCodec.readIntBE(buf, candEnd);
                        if (maybeCanary == LcaRegionReader.LCA_FOOTER_CANARY_MAGIC || ((maybeDv & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) == LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC)) {
                            // The chunk is taken to end at this boundary, with the zero padding
                            // before it trimmed away.
                            return trimTrailingSlabZeros(buf, compStart, candEnd);
                        }
                    }
                }
                // No marker was found in the window, so the whole window is trimmed of trailing
                // zeros instead.
                return trimTrailingSlabZeros(buf, compStart, maxRem);
            }
            return exact;
        }

        /**
         * Walks back over zero bytes from paddedEnd and never returns less than minLen. Example:
         * nonzero bytes up to index 299, paddedEnd 512 and minLen 81 give 300.
         */
        private static int trimTrailingSlabZeros(byte[] buf, int minLen, int paddedEnd) {
            int end = paddedEnd;
            while (end > minLen && buf[end - 1] == 0) end--;
            return Math.max(minLen, end);
        }
        /**
         * Fills dst[dstOffset, dstOffset + length) with positional reads starting at fileOffset,
         * which leave the channel position unchanged. Reads repeat until the range is full, and
         * end-of-file throws CorruptRegionEntryException naming the offset where the data ran out.
         */
        private static void readChannelRangeStatic(FileChannel ch, long fileOffset,
                                                   byte[] dst, int dstOffset, int length,
                                                   Path file) throws IOException {
            ByteBuffer bb = ByteBuffer.wrap(dst, dstOffset, length);
            long pos = fileOffset;
            while (bb.hasRemaining()) {
                int n = ch.read(bb, pos);
                if (n < 0) {
                    throw new CorruptRegionEntryException(
                            "Short read from .lca archive" + (file != null ? ": " + file : "")
                                    + " at offset " + pos);
                }
                pos += n;
            }
        }

        /**
         * The unlocked check of the volatile flag skips the monitor once the buffer is full, and
         * the check inside the lock stops two threads from both rebuilding it.
         */
        public byte[] liveBuffer() {
            if (headerOnlyChannelMode) {
                synchronized (this) {
                    if (headerOnlyChannelMode) materializeFullBufferFromChannel();
                }
            }
            return buffer;
        }

        /**
         * Must run while holding the instance monitor. It allocates the active length plus 64 KiB
         * of spare room, fills it from the file up to the active length, then lays the in-memory
         * prefix over it so the header and pointer table held in memory replace the disk copy.
         */
        private void materializeFullBufferFromChannel() {
            if (!headerOnlyChannelMode) return;
            int fullLen = activeByteLength();
            byte[] full = new byte[fullLen + 65536];
            if (channel != null && channel.isOpen()) {
                try {
                    int diskLen = (int) Math.min(channel.size(), fullLen);
                    if (diskLen > 0) {
                        readChannelRangeStatic(channel, 0, full, 0, diskLen, backingFile);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            int copyPrefix = Math.min(buffer.length, full.length);
            System.arraycopy(buffer, 0, full, 0, copyPrefix);
            // Footer canary after the last active slab.
            LcaRegionReader.setVolatileLongBE(full, activeEndSlab << 8, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
            // The new buffer is published before the flag is cleared, so a reader that sees the
            // flag cleared also sees the full buffer.
            buffer = full;
            headerOnlyChannelMode = false;
        }

        /** Byte length of the active archive, including the 8-byte footer canary. */
        public int activeByteLength() {
            // Example: activeEndSlab 40 gives 40 * 256 + 8 = 10248 bytes.
            return (activeEndSlab << 8) + 8;
        }

        public int regionX() { return regionX; }

        public int regionZ() { return regionZ; }
        public int storageKind() { return storageKind; }
        public Path backingFile() { return backingFile; }

        public boolean isChannelOpen() { return channel != null && channel.isOpen(); }

        public long diskChannelWriteCount() { return diskChannelWriteCount; }

        public long diskChannelBytesWritten() { return diskChannelBytesWritten; }

        /**
         * Attach an externally-owned FileChannel without creating or overwriting
         * any bytes in {@code file}.
         */
        synchronized void attachOpenChannel(Path file, FileChannel openChannel) {
            this.backingFile = file;
            this.channel = openChannel;
            this.lastSyncedFooterOffset = activeEndSlab << 8;
        }

        /**
         * Binds this archive to {@code file}. With {@code writeInitialState} the file is
         * truncated and the current state written to it; if the slab pool is still empty,
         * only the header prefix is kept in memory afterwards. Otherwise the existing file
         * is opened for reading and writing without being changed.
         */
        synchronized void bindBackingFile(Path file, boolean writeInitialState) throws IOException {
            this.backingFile = file;
            Path parent = file.getParent();
            // Missing parent directories are created first so the open cannot fail on them.
            if (parent != null) Files.createDirectories(parent);
            if (writeInitialState) {
                this.channel = FileChannel.open(file,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.READ,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                boolean written = false;
                try {
                    // The canary is written into the buffer before the copy so the file ends with it.
                    writeFooterCanary();
                    int len = activeByteLength();
                    writeChannelRange(0L, buffer, 0, len);
                    written = true;
                } finally {
                    if (!written) {
                        FileChannel failed = channel;
                        channel = null;
                        failed.close();
                    }
                }
                this.lastSyncedFooterOffset = activeEndSlab << 8;
                int prefixBytes = slabPoolBaseSlab << 8;
                // Trimming happens only for an empty slab pool; later full views rebuild the rest
                // from the file just written.
                if (activeEndSlab == slabPoolBaseSlab && buffer.length > prefixBytes) {
                    buffer = Arrays.copyOf(buffer, prefixBytes);
                    headerOnlyChannelMode = true;
                }
            } else {
                this.channel = FileChannel.open(file,
                        StandardOpenOption.READ,
                        StandardOpenOption.WRITE);
                this.lastSyncedFooterOffset = activeEndSlab << 8;
            }
        }
        /**
         * Writes src[srcOffset, srcOffset + length) at fileOffset, looping until all bytes are
         * out. A write that makes no progress throws rather than loop forever. The two counters
         * move only when something was actually written.
         */
        private void writeChannelRange(long fileOffset, byte[] src, int srcOffset, int length)
                throws IOException {
            if (channel == null || !channel.isOpen() || length <= 0) return;
            ByteBuffer bb = ByteBuffer.wrap(src, srcOffset, length);
            long pos = fileOffset;
            while (bb.hasRemaining()) {
                int written = channel.write(bb, pos);
                if (written <= 0) throw new IOException("FileChannel positional write made no progress at offset " + pos);
                pos += written;
            }
            diskChannelWriteCount++;
            diskChannelBytesWritten += length;
        }

        /**
         * Wraps IOException in UncheckedIOException for callers that cannot declare it.
         */
        private void writeChannelRangeUnchecked(long fileOffset, byte[] src, int srcOffset, int length) {
            try {
                writeChannelRange(fileOffset, src, srcOffset, length);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        /**
         * Writes the chunk's check byte and then its 8-byte pointer from the buffer to the same
         * offsets in the file; chunk index 33 puts the pointer at 0x40 + 264 = 0x148. With a known
         * file it also pushes the new pointer, active length and dictionary flag to
         * LcaRegionReader's pointer cache. Write failures surface as UncheckedIOException.
         */
        private void persistPointerAndSecDed(int chunkIdx) {
            if (channel == null || !channel.isOpen()) return;
            int secDedPos = secDedTableOffset + chunkIdx;
            writeChannelRangeUnchecked(secDedPos, buffer, secDedPos, 1);

            int ptrByteOffset = 0x40 + (chunkIdx << 3);
            writeChannelRangeUnchecked(ptrByteOffset, buffer, ptrByteOffset, 8);
            if (backingFile != null) {
                long newPtr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
                // The flag is read and cleared together so a dictionary change is reported to the
                // cache only once.
                boolean dictMod = dictModifiedSinceSync;
                dictModifiedSinceSync = false;
                LcaRegionReader.updateCachedPointer(backingFile, chunkIdx, newPtr, activeByteLength(), dictMod);
            }
        }
        /**
         * Writes the canary, then returns a fresh copy of the active bytes. In header-only mode it
         * builds that copy from the file and the in-memory prefix without switching the archive to
         * full-buffer mode.
         */
        public synchronized byte[] toByteArray() {
            writeFooterCanary();
            if (headerOnlyChannelMode) {
                int fullLen = activeByteLength();
                byte[] out = new byte[fullLen];
                if (channel != null && channel.isOpen()) {
                    try {
                        int diskLen = (int) Math.min(channel.size(), fullLen);
                        if (diskLen > 0) {
                            readChannelRangeStatic(channel, 0, out, 0, diskLen, backingFile);
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                int copyPrefix = Math.min(buffer.length, out.length);
                System.arraycopy(buffer, 0, out, 0, copyPrefix);
                LcaRegionReader.setVolatileLongBE(out, activeEndSlab << 8, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                return out;
            }
            return Arrays.copyOf(buffer, activeByteLength());
        }

        public long totalSaves() { return totalSaves; }

        public long reusedSlabSaves() { return reusedSlabSaves; }

        public long eofAppendSaves() { return eofAppendSaves; }

        public long liveSecDedHealedPointers() { return liveSecDedHealedPointers; }

        public long liveChunkHeaderHealedWords() { return liveChunkHeaderHealedWords; }
        public long liveSlabScanReconstructions() { return liveSlabScanReconstructions; }
        public long liveCoWRollbacks() { return liveCoWRollbacks; }
        public long crashFooterRepairs() { return crashFooterRepairs; }

        public List<String> selfHealingDiagnostics() {
            synchronized (selfHealingDiagnostics) {
                return List.copyOf(selfHealingDiagnostics);
            }
        }

        public double slabReuseRatio() {
            // With no saves yet the ratio is 1.0, which also avoids dividing by zero.
            return totalSaves == 0 ? 1.0d : (double) reusedSlabSaves / (double) totalSaves;
        }
        public int dictionarySegmentCount() { return dictSegments.size(); }

        public int totalDictionaryStates() {
            // Counts block states only; biome IDs are not included.
            return idToBlockState.size();
        }

        /**
         * Adds free-map runs, valid grace entries and deferred retire counts; the same slabs are
         * counted twice if they appear in more than one of these.
         */
        public synchronized int freeSlabCount() {
            int free = 0;
            for (int count : freeByStart.values()) free += count;
            for (int i = 0; i < graceSlabStarts.length; i++) {
                if (graceSlabStarts[i] > 0 && graceSlabCounts[i] > 0) free += graceSlabCounts[i];
            }
            for (long[] item : deferredRetireSlabs) free += (int) item[1];
            return free;
        }

        /**
         * Free slabs over pool slabs; 25 free out of 100 gives 0.25, and an empty pool gives 0.0.
         */
        public synchronized double fragmentationRatio() {
            int totalPoolSlabs = activeEndSlab - slabPoolBaseSlab;
            if (totalPoolSlabs <= 0) return 0.0d;
            return (double) freeSlabCount() / (double) totalPoolSlabs;
        }

        /**
         * Reports whether the chunk at region-local coordinates exists, healing a
         * single flipped pointer bit on the way.
         */
        public boolean hasChunk(int rx, int rz) {
            // The OR is negative when any term is, so rx or rz outside 0..31 fails here; rx = 32
            // makes 31 - rx = -1.
            if ((rx | rz | (31 - rx) | (31 - rz)) < 0) return false;
            if (headerOnlyChannelMode) {
                // Chunk index is rx + 32 * rz, so (3, 2) gives 67.
                int chunkIdx = (rx & 31) | ((rz & 31) << 5);
                long ptr = resolveAndHealLivePointer(chunkIdx);
                // Pointer layout: slab index above bit 29, exact byte length in bits 8..27.
                long byteOffset = (ptr >>> 29) << 8;
                int exactByteLen20 = (int) ((ptr >>> 8) & 0xF_FFFFL);
                long maxEnd = (long) activeEndSlab << 8;
                // Exists only if the payload starts at or after 0x2040, has a nonzero length and
                // ends within the active slabs; slab index 40 with length 500 gives bytes
                // 10240..10740.
                return byteOffset >= 0x2040L && exactByteLen20 > 0 && byteOffset + exactByteLen20 <= maxEnd;
            }
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            // The pointer is healed first because isChunkGenerated reads it directly from the
            // buffer.
            resolveAndHealLivePointer(chunkIdx);
            byte[] buf = buffer;
            // The length passed on covers only the active bytes and the canary, never the spare
            // room.
            int len = Math.min(buf.length, (activeEndSlab << 8) + 8);
            return LcaRegionReader.INSTANCE.isChunkGenerated(buf, len, rx, rz);
        }

        /**
         * The unlocked fast path returns the pointer as stored when its check-byte slot lies
         * outside the buffer, when both pointer and check byte are zero (an empty slot), or when
         * the check byte matches. Otherwise it re-reads under the monitor, because another thread
         * may have healed the pointer already.
         */
        private long resolveAndHealLivePointer(int chunkIdx) {
            byte[] buf = buffer;
            int ptrByteOffset = 0x40 + (chunkIdx << 3);
            long ptr = LcaRegionReader.getVolatileLongBE(buf, ptrByteOffset);
            if (secDedTableOffset + chunkIdx >= buf.length) return ptr;
            int syn8 = buf[secDedTableOffset + chunkIdx] & 0xFF;
            if (ptr == 0L && syn8 == 0) return ptr;
            if (LcaSectionCodec.computeHammingSecDed8(ptr) == syn8) return ptr;
            synchronized (this) {
                ptr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
                syn8 = buffer[secDedTableOffset + chunkIdx] & 0xFF;
                if (LcaSectionCodec.computeHammingSecDed8(ptr) == syn8) return ptr;
                long healed = LcaSectionCodec.healSingleBitFlip64(ptr, syn8);
                // Long.MIN_VALUE from the healer means the flip could not be corrected, so the
                // stored pointer is returned unchanged.
                if (healed == Long.MIN_VALUE) return ptr;
                if (healed != ptr) {
                    ptr = healed;
                    LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, ptr);
                    liveSecDedHealedPointers++;
                    selfHealingDiagnostics.add("Tier-1 SEC-DED healed 1-bit pointer flip on hot read for chunkIdx="
                            + chunkIdx);
                }
                // The check byte is rewritten even when the pointer was already right, which
                // covers a flip in the check byte itself.
                buffer[secDedTableOffset + chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(ptr);
                dirty = true;
                try {
                    persistPointerAndSecDed(chunkIdx);
                } catch (RuntimeException e) {
                    selfHealingDiagnostics.add("Deferred persisting healed pointer for chunkIdx=" + chunkIdx
                            + ": " + e.getMessage());
                }
                return ptr;
            }
        }
        /**
         * Tries three ways, in this order, to repair the pointer for one chunk, and returns true
         * on the first that succeeds. The first heals the copy on disk, used only if the file
         * reaches the check byte and the result is nonzero and passes
         * isSlabValidForChunkOnChannel. The second rolls back to the previous pointer, and the
         * third rebuilds the pointer from a slab scan.
         */
        private synchronized boolean tryRecoverLiveChunkPointer(int rx, int rz, int chunkIdx,
                                                                FileChannel ch) throws IOException {
            int ptrByteOffset = 0x40 + (chunkIdx << 3);
            if (ch != null && ch.isOpen() && ch.size() > (long) secDedTableOffset + chunkIdx) {
                byte[] diskPtrBuf = new byte[8];
                byte[] diskSynBuf = new byte[1];
                readChannelRangeStatic(ch, ptrByteOffset, diskPtrBuf, 0, 8, backingFile);
                readChannelRangeStatic(ch, (long) secDedTableOffset + chunkIdx, diskSynBuf, 0, 1, backingFile);
                long diskPtr = (long) LcaRegionReader.LONG_BE_VIEW.get(diskPtrBuf, 0);
                int diskSyn = diskSynBuf[0] & 0xFF;
                long healed = LcaSectionCodec.healSingleBitFlip64(diskPtr, diskSyn);
                int effLimit = activeEndSlab << 8;
                if (healed != Long.MIN_VALUE && healed != 0L
                        && isSlabValidForChunkOnChannel(ch, healed, chunkIdx, effLimit)) {
                    LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, healed);
                    buffer[secDedTableOffset + chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(healed);
                    persistPointerAndSecDed(chunkIdx);
                    dirty = true;
                    liveSecDedHealedPointers++;
                    selfHealingDiagnostics.add("Tier-1 SEC-DED healed on-disk pointer flip for chunk ("
                            + rx + "," + rz + ")");
                    return true;
                }
            }

            long prevPtr = prevChunkPointers[chunkIdx];
            // The previous pointer is used only if it names a nonzero slab index and a nonzero
            // length.
            if (prevPtr >>> 29 > 0L && ((prevPtr >>> 8) & 0xF_FFFFL) > 0L) {
                int effLimit = activeEndSlab << 8;
                // Without an open channel the previous slab cannot be checked, so the rollback is
                // attempted directly.
                if (ch == null || !ch.isOpen()
                        || isSlabValidForChunkOnChannel(ch, prevPtr, chunkIdx, effLimit)) {
                    if (rollbackCorruptChunkToPriorCoW(rx, rz)) {
                        liveCoWRollbacks++;
                        selfHealingDiagnostics.add("Tier-4 CoW rollback recovered chunk ("
                                + rx + "," + rz + ")");
                        return true;
                    }
                }
            }
            if (ch != null && ch.isOpen()) {
                // Only this chunk's index is set in the mask, so the scan rebuilds just this one
                // pointer; the interval list it fills is not read afterwards.
                boolean[] scanMask = new boolean[1024];
                scanMask[chunkIdx] = true;
                List<int[]> dummyIntervals = new ArrayList<>(1);
                reconstructCorruptPointersOnOpen(ch, scanMask, activeEndSlab << 8, dummyIntervals);
                long recPtr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
                // Success means the pointer after the scan names a nonzero slab and a nonzero
                // length.
                if (recPtr >>> 29 > 0L && ((recPtr >>> 8) & 0xF_FFFFL) > 0L) {
                    return true;
                }
            } else if (!headerOnlyChannelMode) {
                int len = Math.min(buffer.length, activeByteLength());
                byte[] copy = Arrays.copyOf(buffer, len);
                LcaRegionReader.RecoveryReport rep = LcaRegionReader.healRegionBitRot(copy);
                // The healed copy is written back only when at least one pointer or header word
                // was repaired, and the repair counts are added to the live counters.
                if (rep.secDedHealedPointers() + rep.slabScanReconstructedPointers()
                        + rep.chunkHeaderSecDedHealedWords() > 0) {
                    System.arraycopy(copy, 0, buffer, 0, len);
                    liveSecDedHealedPointers += rep.secDedHealedPointers();
                    liveSlabScanReconstructions += rep.slabScanReconstructedPointers();
                    liveChunkHeaderHealedWords += rep.chunkHeaderSecDedHealedWords();
                    selfHealingDiagnostics.addAll(rep.diagnostics());
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads exactly exactByteLen20 bytes of a chunk payload. With codec 1, and a slab long
         * enough to hold the header plus its check bytes, it heals the chunk header in place.
         * Healed header bytes are written back to the same file offset under the monitor, and the
         * returned array carries the repair.
         */
        private byte[] readAndHealChannelSlab(FileChannel ch, Path bf,
                                              int rx, int rz,
                                              long payloadStartOffset,
                                              int codec1, int exactByteLen20) throws IOException {
            byte[] rawSlab = new byte[exactByteLen20];
            readChannelRangeStatic(ch, payloadStartOffset, rawSlab, 0, exactByteLen20, bf);

            if (codec1 == 1) {
                int headerLen = 24 + (sectionCount << 1);
                int headerWords = ((headerLen + 7) >>> 3);
                if (rawSlab.length >= headerLen + headerWords) {
                    int healedWords = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(
                            rawSlab, 0, headerLen, headerLen);
                    if (healedWords > 0) {
                        synchronized (this) {
                            liveChunkHeaderHealedWords += healedWords;
                            dirty = true;
                            selfHealingDiagnostics.add("Tier-1 ChunkFrame header SEC-DED healed "
                                    + healedWords + " word(s) on hot read in (" + rx + "," + rz + ")");
                            // Only the header range is rewritten; the payload bytes are left as
                            // read.
                            writeChannelRange(payloadStartOffset, rawSlab, 0, headerLen);
                        }
                    }
                }
            }
            return rawSlab;
        }

        public boolean doesChunkExist(int rx, int rz) {
            // Same result as hasChunk, including its pointer healing.
            return hasChunk(rx, rz);
        }

        /** Whether this archive has changes that are not yet saved. */
        public boolean isDirty() {
            return dirty;
        }

        /**
         * Idempotent, thread-safe builder for the per-archive cached parsed
         * dictionary. First call constructs from the live interning lists; later
         * calls return the cached instance.
         * <p>
         * The dictionary lists are <b>snapshotted</b> under the instance monitor so
         * concurrent appends cannot tear the build.
         */
        private LcaSectionCodec.ParsedHeaderAndDict getOrBuildParsedHeaderAndDict() {
            LcaSectionCodec.ParsedHeaderAndDict d = cachedParsedDict;
            if (d != null) return d;
            // Snapshot live lists under monitor to avoid index drift during per-chunk appends.
            List<String> statesSnapshot;
            List<String> biomesSnapshot;
            // Checking the cache again under the lock stops a second snapshot once another thread
            // has built the dictionary.
            synchronized (this) {
                d = cachedParsedDict;
                if (d != null) return d;
                statesSnapshot = new ArrayList<>(idToBlockState);
                biomesSnapshot = new ArrayList<>(idToBiome);
            }
            // The lists are built outside the lock, so two threads may each build one; a build is
            // cached only if the live lists still match the snapshot it came from.
            List<String> canonicalStates = new ArrayList<>(statesSnapshot.size());
            List<String> baseBlockNames = new ArrayList<>(statesSnapshot.size());
            List<List<String>> singletonBasePalettes = new ArrayList<>(statesSnapshot.size());
            for (String canonical : statesSnapshot) {
                // Each state gets its base name from stripBlockProperties and a one-element
                // palette holding that name, in the same index order as the IDs.
                String baseName = LcaSectionCodec.stripBlockProperties(canonical);
                canonicalStates.add(canonical);
                baseBlockNames.add(baseName);
                singletonBasePalettes.add(List.of(baseName));
            }
            List<String> biomes = new ArrayList<>(biomesSnapshot.size());
            List<List<String>> singletonBiomePalettes = new ArrayList<>(biomesSnapshot.size());
            for (String biomeId : biomesSnapshot) {
                biomes.add(biomeId);
                singletonBiomePalettes.add(List.of(biomeId));
            }
            // Bits 1 and 0x10 are always set; bit 8 follows modeBZstd.
            int flags = 1
                    | (modeBZstd ? 8 : 0)
                    | 0x10;
            // Slab index to bytes: base slab 33 gives offset 8448.
            long slabPoolBaseOffset = ((long) slabPoolBaseSlab) << 8;
            d = new LcaSectionCodec.ParsedHeaderAndDict(
                    storageKind,
                    regionX,
                    regionZ,
                    minSectionY,
                    sectionCount,
                    defaultDataVersion,
                    flags,
                    slabPoolBaseOffset,
                    Collections.unmodifiableList(canonicalStates),
                    Collections.unmodifiableList(baseBlockNames),
                    Collections.unmodifiableList(singletonBasePalettes),
                    Collections.unmodifiableList(biomes),
                    Collections.unmodifiableList(singletonBiomePalettes));
            synchronized (this) {
                if (statesSnapshot.equals(idToBlockState) && biomesSnapshot.equals(idToBiome)) {
                    cachedParsedDict = d;
                }
            }
            return d;
        }

        /** Reads a chunk from the live archive, retrying once after pointer recovery. */
        public AnvilReader.ChunkEntry readChunkEntry(int rx, int rz) throws IOException {
            // ORing the four values sets the sign bit if any of them is negative, which rejects
            // anything outside 0..31; for example, rx = 32 makes 31 - rx = -1.
            if ((rx | rz | 31 - rx | 31 - rz) < 0) {
                throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
            }
            // Slot index is rx + 32*rz; for example, (3, 2) gives 67, whose pointer sits at 64 +
            // 67*8 = 600.
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);

            // In header-only mode, payloads are read from the channel instead of from buffer. A
            // closed or null channel falls back to reading the file at backingFile, or returns
            // null for an anonymous archive.
            if (headerOnlyChannelMode) {
                FileChannel ch = this.channel;
                if (ch == null || !ch.isOpen()) {
                    if (backingFile != null) {
                        return LcaRegionReader.readChunkFromFile(backingFile, rx, rz);
                    }
                    return null;
                }

                // Two attempts at most: a corrupt entry on the first pass may be repaired by
                // tryRecoverLiveChunkPointer and retried, and a second failure propagates.
                for (int attempt = 0; attempt < 2; attempt++) {
                    int ptrByteOffset = 64 + (chunkIdx << 3);
                    long ptr = resolveAndHealLivePointer(chunkIdx);
                    // Pointer layout: bits 63..29 hold the start slab, bit 28 the codec, bits
                    // 27..8 the exact length (at most 1048575), and bits 7..0 the generation.
                    long slabOffset35 = ptr >>> 29;
                    int codec1 = (int) ((ptr >>> 28) & 1L);
                    int exactByteLen20 = (int) ((ptr >>> 8) & 0xFFFFFL);
                    int generation8 = (int) (ptr & 0xFFL);

                    // A zero slab or zero length marks an empty slot, which is reported as a
                    // missing chunk rather than as an error.
                    if (slabOffset35 == 0L || exactByteLen20 == 0) {
                        return null;
                    }

                    long payloadStartOffset = slabOffset35 << 8;
                    long maxEnd = ((long) activeEndSlab) << 8;
                    try {
                        // 8256 = 64 + 1024*8, the end of the pointer table, so no payload may
                        // start inside the header. The payload must also end within the active
                        // slabs read from activeEndSlab.
                        if (payloadStartOffset < LcaRegionReader.DICT_ROOT_OFFSET
                                || exactByteLen20 > LcaRegionReader.MAX_CHUNK_UNCOMPRESSED_BYTES
                                || payloadStartOffset + exactByteLen20 > maxEnd) {
                            throw new CorruptRegionEntryException("CBIT T3/T4: Chunk pointer (" + rx + "," + rz + ") out of bounds");
                        }

                        // Raw bytes come from the channel starting at the pointer's slab. The
                        // parsed header and dictionary then decode them using the pointer fields
                        // read above.
                        byte[] rawSlab = readAndHealChannelSlab(ch, backingFile, rx, rz,
                                payloadStartOffset, codec1, exactByteLen20);
                        return LcaRegionReader.decodeChunkFromRawSlab(getOrBuildParsedHeaderAndDict(),
                                rx, rz, ptrByteOffset, ptr, codec1, exactByteLen20, generation8, rawSlab);
                    } catch (CorruptRegionEntryException e) {
                        // Recovery runs only on the first attempt and gets the open channel; when
                        // it returns false, the original exception is rethrown unchanged.
                        if (attempt == 0 && tryRecoverLiveChunkPointer(rx, rz, chunkIdx, ch)) {
                            continue;
                        }
                        throw e;
                    }
                }
                return null;
            }

            // In-memory path: the pointer is resolved first, then buffer and activeEndSlab are
            // read once each, so a concurrent writer that swaps the array cannot mix two
            // snapshots.
            for (int attempt = 0; attempt < 2; attempt++) {
                resolveAndHealLivePointer(chunkIdx);
                final byte[] buf = buffer;
                // The reader sees the active slabs plus the 8 bytes past them that every capacity
                // check also reserves, clamped to the array length.
                final int len = Math.min(buf.length, (activeEndSlab << 8) + 8);
                try {
                    return LcaRegionReader.INSTANCE.readChunk(buf, len, rx, rz);
                } catch (CorruptRegionEntryException e) {
                    if (attempt == 0 && tryRecoverLiveChunkPointer(rx, rz, chunkIdx, null)) {
                        continue;
                    }
                    throw e;
                }
            }
            return null;
        }

        /** Retrieves raw uncompressed NBT bytes from the live archive. */
        public byte[] readChunkNbtBytes(int rx, int rz) throws IOException {
            if ((rx | rz | 31 - rx | 31 - rz) < 0) {
                throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
            }
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            // channel and backingFile are set to null under the lock on close, so both are copied
            // together under the same lock and used from locals afterwards.
            FileChannel ch;
            Path bf;
            synchronized (this) {
                ch = this.channel;
                bf = this.backingFile;
            }

            if (headerOnlyChannelMode) {
                if (ch == null || !ch.isOpen()) {
                    if (bf != null) {
                        return LcaRegionReader.readChunkNbtBytesFromFile(bf, rx, rz);
                    }
                    return null;
                }

                // Same pointer decoding, bounds checks and single retry as readChunkEntry, but
                // returns the decoded uncompressed NBT bytes instead of a chunk entry.
                for (int attempt = 0; attempt < 2; attempt++) {
                    int ptrByteOffset = 64 + (chunkIdx << 3);
                    long ptr = resolveAndHealLivePointer(chunkIdx);
                    long slabOffset35 = ptr >>> 29;
                    int codec1 = (int) ((ptr >>> 28) & 1L);
                    int exactByteLen20 = (int) ((ptr >>> 8) & 0xFFFFFL);
                    int generation8 = (int) (ptr & 0xFFL);

                    if (slabOffset35 == 0L || exactByteLen20 == 0) {
                        return null;
                    }

                    long payloadStartOffset = slabOffset35 << 8;
                    long maxEnd = ((long) activeEndSlab) << 8;
                    try {
                        if (payloadStartOffset < LcaRegionReader.DICT_ROOT_OFFSET
                                || exactByteLen20 > LcaRegionReader.MAX_CHUNK_UNCOMPRESSED_BYTES
                                || payloadStartOffset + exactByteLen20 > maxEnd) {
                            throw new CorruptRegionEntryException("CBIT T3/T4: Chunk pointer (" + rx + "," + rz + ") out of bounds");
                        }

                        byte[] rawSlab = readAndHealChannelSlab(ch, bf, rx, rz,
                                payloadStartOffset, codec1, exactByteLen20);
                        return LcaRegionReader.decodeChunkNbtBytesFromRawSlab(getOrBuildParsedHeaderAndDict(),
                                rx, rz, ptrByteOffset, ptr, codec1, exactByteLen20, generation8, rawSlab);
                    } catch (CorruptRegionEntryException e) {
                        if (attempt == 0 && tryRecoverLiveChunkPointer(rx, rz, chunkIdx, ch)) {
                            continue;
                        }
                        throw e;
                    }
                }
                return null;
            }

            for (int attempt = 0; attempt < 2; attempt++) {
                resolveAndHealLivePointer(chunkIdx);
                final byte[] buf = buffer;
                // activeEndSlab is read once so the length and the bounds the reader sees come
                // from the same value.
                final int endSlab = activeEndSlab;
                final int len = Math.min(buf.length, (endSlab << 8) + 8);
                try {
                    return LcaRegionReader.INSTANCE.readChunkNbtBytes(buf, len, rx, rz);
                } catch (CorruptRegionEntryException e) {
                    if (attempt == 0 && tryRecoverLiveChunkPointer(rx, rz, chunkIdx, null)) {
                        continue;
                    }
                    throw e;
                }
            }
            return null;
        }

        /** Pieces together a chunk data input stream for reading NBT tags directly. */
        public DataInputStream getChunkDataInputStream(int rx, int rz) throws IOException {
            // Returns null at once for an absent slot; otherwise readChunkNbtBytes is handed over
            // as a supplier and is not called here.
            if (!hasChunk(rx, rz)) return null;
            return new DataInputStream(new LazyChunkNbtInputStream(() -> readChunkNbtBytes(rx, rz)));
        }

        /** Opens a data output stream for saving compiled chunk NBT data into the live archive. */
        public DataOutputStream getChunkDataOutputStream(int rx, int rz) {
             // Coordinates are checked up front, so a bad slot fails when the stream opens rather
             // than when it is closed.
             if ((rx | rz | 31 - rx | 31 - rz) < 0) {
                 throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
             }
            // Chunk bytes gather in memory and are committed in one saveChunkNbtBytes call when
            // the stream is closed.
            ByteArrayOutputStream commitOut = new ByteArrayOutputStream(8192) {
                private boolean closed = false;
                @Override
                public void close() throws IOException {
                    // Guards against a second close committing the same bytes twice.
                    if (closed) return;
                    closed = true;
                    super.close();
                    byte[] nbtBytes = toByteArray();
                    // An empty stream commits nothing and leaves any existing chunk in place.
                    if (nbtBytes.length > 0) {
                        try {
                            LcaLiveArchive.this.saveChunkNbtBytes(rx, rz, nbtBytes);
                        } catch (UncheckedIOException e) {
                            // Turns the wrapped failure back into the checked IOException that the
                            // close() signature declares.
                            throw e.getCause() != null ? e.getCause() : new IOException(e);
                        }
                    }
                }
            };
            return new DataOutputStream(commitOut);
        }

        /** Saves raw uncompressed NBT bytes as a chunk compressed payload inside the live archive. */
        public synchronized int saveChunkNbtBytes(int rx, int rz, byte[] uncompressedNbtBytes) throws IOException {
            // The bytes must parse as a root compound before anything is written, so malformed NBT
            // fails without touching the archive.
            LinkedHashMap<String, Object> root = Nbt.readRootCompound(uncompressedNbtBytes);
            // The returned count from saveChunkCoW is passed through unchanged.
            int written = saveChunkCoW(rx, rz, root);

            // Invalidate metadata fast-caches.
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            { cachedHeightmapRef[chunkIdx] = null;
                cachedResidualBytes[chunkIdx] = null; }
            return written;
        }

        /** Clears a chunk from the archive header. Returns true if the chunk existed. */
        public synchronized boolean removeChunk(int rx, int rz) {
            // Coordinates are only masked to 5 bits here, without the range check the read methods
            // perform.
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            int ptrByteOffset = 64 + (chunkIdx << 3);
            long oldPtr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
            // Same pointer layout as in the read path: start slab in the top bits and exact length
            // in bits 27..8.
            int oldSlabStart = (int) (oldPtr >>> 29);
            int oldByteLen = (int) ((oldPtr >>> 8) & 0xFFFFFL);

            // An already empty slot reports false and leaves dirty and all other state unchanged.
            if (oldSlabStart == 0 || oldByteLen == 0) return false;

            dirty = true;
            // The old pointer is kept in prevChunkPointers before the slot is cleared.
            prevChunkPointers[chunkIdx] = oldPtr;

            // Clear SECDED byte and 8-byte granular pointer.
            buffer[secDedTableOffset + chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(0L);
            // The check byte for a zero pointer is written first, then the pointer is zeroed, and
            // both are then persisted.
            LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, 0L);
            persistPointerAndSecDed(chunkIdx);

            // Lengths round up to whole slabs; for example, 300 bytes frees 2 slabs, because that
            // is what the payload occupied.
            int oldSlabs = (oldByteLen + 255) >>> 8;
            returnFreeSlabs(oldSlabStart, oldSlabs);

            // Evict cached entries.
            { cachedHeightmapRef[chunkIdx] = null;
                cachedResidualBytes[chunkIdx] = null; }
            return true;
        }

        /** Compacts the archive layout if it contains too many holes. */
        public synchronized boolean compactIfFragmented(double maxFreeRatio) throws IOException {
            // Compacts only at or above the threshold; a ratio below maxFreeRatio returns false
            // without changing anything.
            if (fragmentationRatio() < maxFreeRatio) return false;
            compact();
            return true;
        }

        /**
         * Compacts the archive: lays live chunks out sequentially, recalculates dictionary chain links,
         * and reclaims fragmented free slabs back to the file system via channel truncation.
         */
        public synchronized void compact() throws IOException {
            // Grace slots, deferred releases and both free-list maps are discarded, because after
            // compaction no free holes remain below activeEndSlab.
            dirty = true;
            Arrays.fill(graceSlabStarts, 0);   Arrays.fill(graceSlabCounts, 0);
            Arrays.fill(graceRetireEpochs, 0L); graceCursor = 0;
            deferredRetireSlabs.clear();
            freeByStart.clear(); freeBySize.clear();

            // 1. Copy all active chunk slab ranges out of the buffer or channel first.
            byte[][] liveChunkPayloads = new byte[1024][];
            // Generation and codec bit are saved per slot so that each repacked pointer keeps them
            // and only the start slab changes.
            int[] liveChunkGens = new int[1024];
            boolean[] liveChunkModeB = new boolean[1024];
            int totalLiveSlabCount = 0;

            // Every live payload is copied out before anything is written, because the new
            // sequential positions can overlap the old ones.
            for (int i = 0; i < 1024; i++) {
                long ptr = LcaRegionReader.getVolatileLongBE(buffer, 64 + (i << 3));
                int slabStart = (int) (ptr >>> 29);
                int byteLen = (int) ((ptr >>> 8) & 0xFFFFFL);
                if (slabStart <= 0 || byteLen <= 0) continue;
                int byteOff = slabStart << 8;
                // In header-only mode, payload bytes exist only on the channel, so they are read
                // from there rather than from buffer.
                if (headerOnlyChannelMode && channel != null && channel.isOpen()) {
                    byte[] pay = new byte[byteLen];
                    readChannelRangeStatic(channel, byteOff, pay, 0, byteLen, backingFile);
                    liveChunkPayloads[i] = pay;
                } else {
                    liveChunkPayloads[i] = Arrays.copyOfRange(buffer, byteOff, byteOff + byteLen);
                }

                liveChunkGens[i] = (int) (ptr & 0xFFL);
                liveChunkModeB[i] = ((ptr >>> 28) & 1L) != 0L;
                // Running total of whole slabs, used later to size the buffer in the in-memory
                // branch.
                totalLiveSlabCount += (byteLen + 255) >>> 8;
            }

            // 2. Plan physical addresses for every contiguous dictionary block sequentially.
            int cursorSlab = slabPoolBaseSlab;
            // Segment 0 stays where it is. Later segments are packed from slabPoolBaseSlab, each
            // taking its capacity rounded up to slabs, and the payloads follow where cursorSlab
            // ends.
            for (int s = 1; s < dictSegments.size(); s++) {
                DictSegmentMeta seg = dictSegments.get(s);
                int segSlabs = (seg.capacityBytes() + 255) >>> 8;
                seg.byteOffset = cursorSlab << 8;
                cursorSlab += segSlabs;
            }

            // 3. Rebuild relative forward trailers for the contiguous link list.
            for (int s = 0; s < dictSegments.size(); s++) {
                // Each segment except the last links to the next one. The last segment gets a zero
                // trailer, which ends the chain.
                DictSegmentMeta seg = dictSegments.get(s);
                if (s + 1 < dictSegments.size()) {
                    DictSegmentMeta nextSeg = dictSegments.get(s + 1);
                    // The trailer packs the slab distance to the next segment in the high 32 bits,
                    // its slab count in 24 bits from bit 8, and 1 in bit 0. For example, a
                    // distance of 4 slabs and a capacity of 1000 bytes (4 slabs) give (4<<32) |
                    // (4<<8) | 1.
                    int relSlabs32 = nextSeg.baseSlab() - seg.baseSlab();
                    int contSlabs = (nextSeg.capacityBytes() + 255) >>> 8;
                    seg.linkTrailer = (((long) relSlabs32 << 32)
                            | (((long) contSlabs & 0xFFFFFFL) << 8)
                            | 1L);
                } else {
                    seg.linkTrailer = 0L;
                }
            }

            // Channel branch: dictionary segments and payloads are written straight to the
            // channel, and only the header tables in buffer are updated.
            if (headerOnlyChannelMode && channel != null && channel.isOpen()) {
                // 3a. Sequentially emit dict blocks.
                for (int s = 0; s < dictSegments.size(); s++) {
                    flushDictSegment(dictSegments.get(s));
                }

                // 3b. Write live chunk payloads sequentially through the channel.
                for (int i = 0; i < 1024; i++) {
                    // A null payload means an empty slot, so its pointer and check byte are reset
                    // to zero even if they held stale values.
                    byte[] payload = liveChunkPayloads[i];
                    int ptrByteOffset = 64 + (i << 3);
                    if (payload == null) {
                        buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(0L);
                        LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, 0L);
                        continue;
                    }
                    int slabs = (payload.length + 255) >>> 8;
                    int targetSlab = cursorSlab;
                    cursorSlab += slabs;

                    // Payloads go to consecutive slab runs starting right after the last
                    // dictionary segment.
                    writeSlabBytes(targetSlab, payload);

                    // The new pointer differs from the old one only in its start slab.
                    long newPtr = packChunkPointer64(targetSlab, liveChunkModeB[i], payload.length, liveChunkGens[i]);
                    buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(newPtr);
                    LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, newPtr);
                }
                // The new active end is known only after the last payload is placed, so it must be
                // set before the footer and truncate length are derived from it.
                activeEndSlab = cursorSlab;
                lastSyncedFooterOffset = -1;
                
                // The pointer table (8192 bytes at offset 64) and the 1024-byte check table are
                // pushed to disk explicitly, because in this mode only buffer holds them.
                writeChannelRange(64L, buffer, 64, 8192);
                writeChannelRange(secDedTableOffset, buffer, secDedTableOffset, 1024);
                
                writeFooterCanary();
                // Everything beyond the active length is cut from the file, which hands the
                // reclaimed holes back to the file system.
                channel.truncate(activeByteLength());
                if (backingFile != null) LcaRegionReader.invalidateFileCache(backingFile);
                return;
            }

            // 4. Grow the memory buffer to hold the compacted layout.
            ensureBufferCapacity((cursorSlab + totalLiveSlabCount << 8) + 8 + 4096);

            // 4a. Write all dict blocks sequentially.
            for (int s = 0; s < dictSegments.size(); s++) {
                // The buffer has just grown to (cursorSlab + totalLiveSlabCount) << 8 plus 8 +
                // 4096 bytes, since + binds tighter than <<. That covers the dictionary segments
                // and every live payload slab, so the copies below stay in bounds.
                flushDictSegment(dictSegments.get(s));
            }

            // 5. Write payloads sequentially to positions.
            for (int i = 0; i < 1024; i++) {
                byte[] payload = liveChunkPayloads[i];
                int ptrByteOffset = 64 + (i << 3);
                if (payload == null) {
                    buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(0L);
                    LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, 0L);
                    continue;
                }
                int slabs = (payload.length + 255) >>> 8;
                int targetSlab = cursorSlab;
                cursorSlab += slabs;
                int dstOff = targetSlab << 8;
                int padded = slabs << 8;
                // The tail of each last slab is zeroed, so bytes left from the old layout never
                // sit past a payload's exact length.
                System.arraycopy(payload, 0, buffer, dstOff, payload.length);
                if (padded > payload.length) Arrays.fill(buffer, dstOff + payload.length, dstOff + padded, (byte) 0);

                // Each pointer is published only after its payload bytes are in place in buffer.
                long newPtr = packChunkPointer64(targetSlab, liveChunkModeB[i], payload.length, liveChunkGens[i]);
                buffer[secDedTableOffset + i] = (byte) LcaSectionCodec.computeHammingSecDed8(newPtr);
                LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, newPtr);
            }
            // Resetting lastSyncedFooterOffset forces the next footer write to re-mirror its
            // header slot instead of trusting the old offset.
            activeEndSlab = cursorSlab;
            lastSyncedFooterOffset = -1;
            writeFooterCanary();

            // 6. Commit changes and shrink disk file size to free space.
            if (channel != null && channel.isOpen()) {
                // The whole compacted image is written from offset 0, and the file is then
                // truncated to the same length.
                int newLen = activeByteLength();
                writeChannelRange(0L, buffer, 0, newLen);
                channel.truncate(newLen);
            }
            if (backingFile != null) LcaRegionReader.invalidateFileCache(backingFile);
        }

        /** Flushes all active region changes to disk. */
        public synchronized void flush() throws IOException {
            // A clean archive skips the footer write and the cache invalidation entirely.
            if(!dirty) return;
            writeFooterCanary();
            // Forcing to disk only happens when either system property is set to true;
            // force(false) asks for file content only, not metadata.
            if (channel != null && channel.isOpen()
                    && (Boolean.getBoolean("leafanvil.fsync") || Boolean.getBoolean("leafarchive.fsync"))) {
                channel.force(false);
            }
            // Cached file views are invalidated so that file-based readers see the newly written
            // state.
            if (backingFile != null) LcaRegionReader.invalidateFileCache(backingFile);
            dirty = false;
        }


        /** Writes the footer if dirty and closes the backing file channel without forcing it to disk. */
        public synchronized void closeWithoutForce() throws IOException {
            // Like close, but never forces the channel to disk; the footer is still written when
            // changes are pending.
            try {
                if (dirty) {
                    writeFooterCanary();
                    if (backingFile != null) {
                        LcaRegionReader.invalidateFileCache(backingFile);
                    }
                    dirty = false;
                }
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } finally {
                        // The channel is set to null even if close throws. Later header-only reads
                        // then see no channel and fall back to reading the file at backingFile.
                        channel = null;
                    }
                }
            }
        }

        @Override
        public synchronized void close() throws IOException {
            // Closing goes through flush, so the fsync properties apply here; the channel is
            // released even if flushing fails.
            try {
                if (dirty) {
                    flush();
                }
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } finally {
                        channel = null;
                    }
                }
            }
        }

        /**
         * Extends the active area and marks the added slabs as free, so later allocations can take
         * them. For example, an end of 100 and a headroom of 20 free slabs 100..119, and the end
         * becomes 120.
         */
        public synchronized void reserveCoWHeadroomSlabs(int headroomSlabs) {
            // Zero or negative headroom changes nothing and does not mark the archive dirty.
            if (headroomSlabs <= 0) return;
            dirty = true;
            int startSlab = activeEndSlab;
            int nextEndSlab = startSlab + headroomSlabs;
            // In header-only mode, payload slabs live on the channel, so buffer keeps only its
            // header and is not grown.
            if (!headerOnlyChannelMode) {
                ensureBufferCapacity((nextEndSlab << 8) + 8);
            }
            // The slabs are freed before activeEndSlab moves, so the range is already listed when
            // other code first sees the larger end.
            returnFreeSlabs(startSlab, headroomSlabs);
            activeEndSlab = nextEndSlab;
            writeFooterCanary();
        }

        void saveChunkInitial(int rx, int rz, Map<String, Object> chunkRoot) throws IOException {
            boolean prevDirty = dirty;
            // Dictionary sizes are recorded so that entries or segments added while encoding this
            // chunk can be removed if any later step fails.
            int stateBookmark = idToBlockState.size();
            int biomeBookmark = idToBiome.size();
            int segBookmark = dictSegments.size();
            dirty = true;
            byte[] payload;
            try {
                // Encoding can grow the dictionaries; on failure they are rolled back and dirty is
                // restored, leaving the archive as it was.
                payload = encodeChunkPayload(rx, rz, chunkRoot);
            } catch (RuntimeException | Error | IOException e) {
                rollbackDictionaryToBookmark(stateBookmark, biomeBookmark, segBookmark);
                dirty = prevDirty;
                // Unchecked I/O failures are turned back into the checked IOException this method
                // declares.
                if (e instanceof UncheckedIOException uio) {
                    throw uio.getCause() != null ? uio.getCause() : new IOException(uio);
                }
                throw e;
            }

            // The payload needs whole slabs, for example 1 byte to 256 bytes takes one slab and
            // 257 bytes takes two.
            int slabsNeeded = (payload.length + 255) >>> 8;
            int prevActiveEndSlab = activeEndSlab;
            int prevLastSyncedFooter = lastSyncedFooterOffset;
            // The previous end slab and synced footer offset are captured just before allocating,
            // so rollbackAllocatedSlabs can undo any growth the allocation caused.
            int targetSlab = allocateSlabs(slabsNeeded, false);

            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            int ptrByteOffset = 64 + (chunkIdx << 3);
            // The old pointer and check byte are saved so that a failure after this point can put
            // the slot back exactly.
            long oldPtr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
            byte oldSyn = buffer[secDedTableOffset + chunkIdx];
            try {
                // The payload and footer are written before the pointer is published, so a reader
                // never sees a pointer whose slabs are not written yet.
                writeSlabBytes(targetSlab, payload);
                writeFooterCanary();
                // Initial saves always use generation 1 and the archive's configured codec bit.
                long ptr = packChunkPointer64(targetSlab, writeModeBZstd, payload.length, 1);
                // The check byte is set before the pointer, and both are then persisted together
                // for this slot.
                buffer[secDedTableOffset + chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(ptr);
                LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, ptr);
                persistPointerAndSecDed(chunkIdx);
            } catch (RuntimeException | Error e) {
                // Rollback undoes the steps in reverse order: slot contents first, then the slab
                // allocation, then the dictionary and the dirty flag.
                buffer[secDedTableOffset + chunkIdx] = oldSyn;
                LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, oldPtr);
                rollbackAllocatedSlabs(targetSlab, slabsNeeded, prevActiveEndSlab, prevLastSyncedFooter, false);
                rollbackDictionaryToBookmark(stateBookmark, biomeBookmark, segBookmark);
                dirty = prevDirty;
                if (e instanceof UncheckedIOException uio) {
                    throw uio.getCause() != null ? uio.getCause() : new IOException(uio);
                }
                throw e;
            }
            { cachedHeightmapRef[chunkIdx] = null;
                cachedResidualBytes[chunkIdx] = null; }
        }

        /**
         * Restores the pointer saved by the last successful commit for this chunk, together with a
         * check byte recomputed from it. Returns false when that saved pointer has a zero slab
         * start or zero length, such as for a chunk never overwritten.
         */
        public synchronized boolean rollbackCorruptChunkToPriorCoW(int rx, int rz) {
            // Low five bits of each coordinate form the index, e.g. rx=33, rz=2 gives 1 | 64 = 65.
            int idx = (rx & 31) | ((rz & 31) << 5);
            long prevPtr = prevChunkPointers[idx];
            // Pointer layout as decoded here: slab start above bit 29, a 20-bit byte length in
            // bits 8..27, generation in the low byte.
            if ((prevPtr >>> 29) == 0 || ((prevPtr >>> 8) & 0xFFFFF) == 0) {
                return false;
            }
            dirty = true;
            // The check byte is written before the pointer, matching the order used by the commit
            // path.
            buffer[secDedTableOffset + idx] = (byte)LcaSectionCodec.computeHammingSecDed8(prevPtr);
            LcaRegionReader.setVolatileLongBE(buffer, 64 + (idx * 8), prevPtr);
            persistPointerAndSecDed(idx);
            return true;
        }

        /**
         * Encodes and commits in one locked call. The dictionary sizes are recorded first because
         * encoding may register new block states, biomes and segments; on any failure those lists
         * are cut back to the recorded sizes so a rejected chunk leaves no entries behind.
         */
        public synchronized int saveChunkCoW(int rx, int rz, Map<String, Object> chunkRoot) throws IOException {
            int stateBookmark = idToBlockState.size();
            int biomeBookmark = idToBiome.size();
            int segBookmark = dictSegments.size();
            try {
                byte[] payload = encodeChunkPayload(rx, rz, chunkRoot);
                return commitPreEncodedChunkCoW(rx, rz, payload);
            } catch (RuntimeException | Error | IOException e) {
                rollbackDictionaryToBookmark(stateBookmark, biomeBookmark, segBookmark);
                if (e instanceof UncheckedIOException uio) {
                    // UncheckedIOException is turned back into its IOException cause so callers
                    // see the declared checked type.
                    throw uio.getCause() != null ? uio.getCause() : new IOException(uio);
                }
                throw e;
            }
        }

        /**
         * Two-phase COW API: encodes a payload without taking the archive lock.
         * The result is committed with {@link #commitPreEncodedChunkCoW}.
         */
        public byte[] encodeChunkPayloadForSlab(int rx, int rz, Map<String, Object> chunkRoot) throws IOException {
            // Runs without the archive monitor, so several payloads can be encoded at once and
            // committed one by one later.
            try {
                return encodeChunkPayload(rx, rz, chunkRoot);
            } catch (UncheckedIOException e) {
                throw e.getCause() != null ? e.getCause() : new IOException(e);
            }
        }

        /**
         * Commit stage of the two-phase COW protocol: writes the payload to fresh slabs and
         * publishes the new chunk pointer. Returns the payload length, or 0 if it is too short.
         */
        public synchronized int commitPreEncodedChunkCoW(int rx, int rz, byte[] payload) throws IOException {
            // Frames shorter than 24 bytes cannot hold the fixed header, so nothing is written and
            // 0 is returned.
            if (payload == null || payload.length < 24) {
                return 0;
            }
            // Kept so a failed commit can put the dirty flag back as it was.
            final boolean prevDirty = dirty;
            dirty = true;
            int chunkIndex = (rx & 31) | ((rz & 31) << 5);
            // The frame is tagged with its chunk index before its bytes are copied into slabs.
            patchChunkFrameSelfTag(payload, chunkIndex);

            // Read old chunk pointer before COW
            int ptrByteOffset = 64 + (chunkIndex * 8);
            long oldPtr = LcaRegionReader.getVolatileLongBE(buffer, ptrByteOffset);
            byte oldSyn = buffer[secDedTableOffset + chunkIndex];
            int oldSlabStart = (int)(oldPtr >>> 29);
            int oldByteLen = (int)((oldPtr >>> 8) & 0xFFFFF);
            int oldGen = (int)(oldPtr & 0xFF);

            // Whole 256-byte slabs, at least one: a 600-byte payload takes (600 + 255) >>> 8 = 3
            // slabs.
            int newSlabs = Math.max(1, (payload.length + 255) >>> 8);

            // Reclaim deferred retired slabs before grace-period updates.
            if (!deferredRetireSlabs.isEmpty()) {
                // Walks backwards so remove(i) never shifts an entry that has not been visited
                // yet.
                for (int i = deferredRetireSlabs.size() - 1; i >= 0; i--) {
                    long[] item = deferredRetireSlabs.get(i);
                    int defStart = (int)item[0];
                    int defCount = (int)item[1];
                    if (!LcaRegionReader.isSlabRangePinned(defStart, defCount)) {
                        returnFreeSlabs(defStart, defCount);
                        deferredRetireSlabs.remove(i);
                    }
                }
            }

            // Grace-period: free old slabs from the ring-buffer slot that this cursor is about to overwrite
            if (oldSlabStart > 0 && oldByteLen > 0) {
                int evictedStart = graceSlabStarts[graceCursor];
                int evictedCount = graceSlabCounts[graceCursor];
                if (evictedStart > 0 && evictedCount > 0) {
                    graceSlabStarts[graceCursor] = 0;
                    graceSlabCounts[graceCursor] = 0;
                    if (!LcaRegionReader.isSlabRangePinned(evictedStart, evictedCount)) {
                        returnFreeSlabs(evictedStart, evictedCount);
                    } else {
                        deferredRetireSlabs.add(new long[]{evictedStart, evictedCount, 0L});
                    }
                }
            }
            int prevActiveEndSlab = activeEndSlab;
            int prevLastSyncedFooter = lastSyncedFooterOffset;
            // Allocation happens after any releases above, so those slabs may be reused for this
            // payload.
            int newSlabStart = allocateSlabs(newSlabs, true);

            try {
                // Payload bytes and the footer canary are written first, and the release fence
                // keeps those writes from being reordered after the pointer store. A reader that
                // sees the new pointer also sees the bytes it points to.
                writeSlabBytes(newSlabStart, payload);
                writeFooterCanary();
                VarHandle.releaseFence();

                // Generation wraps in eight bits: 255 becomes 0.
                int nextGen = (oldGen + 1) & 0xFF;
                // Mode B if configured, or if the payload has the shape of a Mode B frame.
                int headerLen = 24 + (sectionCount << 1);
                int headerWords = (headerLen + 7) >>> 3;
                boolean payloadModeB = writeModeBZstd || LcaRegionReader.probeLooksLikeModeB(payload, headerLen, headerWords, payload.length);
                // The pointer is packed and its check byte derived from it, so both describe the
                // same value.
                long newPtr = packChunkPointer64(newSlabStart, payloadModeB, payload.length, nextGen);

                // Update SecDed + pointer
                buffer[secDedTableOffset + chunkIndex] = (byte)LcaSectionCodec.computeHammingSecDed8(newPtr);
                LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, newPtr);

                persistPointerAndSecDed(chunkIndex);
            } catch (RuntimeException | Error e) {
                buffer[secDedTableOffset + chunkIndex] = oldSyn;
                LcaRegionReader.setVolatileLongBE(buffer, ptrByteOffset, oldPtr);
                rollbackAllocatedSlabs(newSlabStart, newSlabs, prevActiveEndSlab, prevLastSyncedFooter, true);
                dirty = prevDirty;
                if (e instanceof UncheckedIOException uio) {
                    throw uio.getCause() != null ? uio.getCause() : new IOException(uio);
                }
                throw e;
            }

            // Save old pointer to prevChunkPointers for this chunk and replace ring-buffer slot with old slab info
            if (oldSlabStart > 0 && oldByteLen > 0) {
                prevChunkPointers[chunkIndex] = oldPtr;
                int oldSlabs = (oldByteLen + 255) >>> 8;
                graceSlabStarts[graceCursor] = oldSlabStart;
                graceSlabCounts[graceCursor] = oldSlabs;
                graceCursor = (graceCursor + 1) & 3;
            }

            return payload.length;
        }

        /**
         * Returns the chunk frame with its header and an uncompressed body, or null for an empty
         * pointer. Plain frames are returned as stored; compressed ones are rebuilt.
         */
        synchronized byte[] readUncompressedChunkFrame(int rx, int rz) throws IOException {
            int chunkIndex = (rx & 31) | ((rz & 31) << 5);
            long ptr = LcaRegionReader.getVolatileLongBE(buffer, 64 + (chunkIndex * 8));
            int slabStart = (int)(ptr >>> 29);
            // Bit 28 selects the codec: 0 means the slab bytes are the frame as stored.
            int codec1 = (int)((ptr >>> 28) & 1L);
            int byteLen = (int)((ptr >>> 8) & 0xFFFFF);
            if (slabStart <= 0 || byteLen <= 0) return null;
            // Slab numbers are in 256-byte units, so slab 5 starts at byte 1280.
            int byteOff = slabStart << 8;
            byte[] rawSlab;
            if (headerOnlyChannelMode && channel != null && channel.isOpen()) {
                rawSlab = new byte[byteLen];
                readChannelRangeStatic(channel, byteOff, rawSlab, 0, byteLen, backingFile);
            } else {
                rawSlab = Arrays.copyOfRange(buffer, byteOff, byteOff + byteLen);
            }
            if (codec1 == 0) {
                return rawSlab;
            }
            int headerLen = 24 + (sectionCount << 1);
            int headerWords = (headerLen + 7) >>> 3;
            // The compressed body starts after the header plus headerWords further bytes. With 72
            // and 9 that is offset 81, and those 9 bytes are left out of the rebuilt frame.
            int compOff = headerLen + headerWords;
            // Decompression is given a 16 MiB (16 << 20) cap.
            byte[] body = DynamicZstdBinding.decompress(rawSlab, compOff, rawSlab.length - compOff, 16 << 20);
            byte[] full = new byte[headerLen + body.length];
            System.arraycopy(rawSlab, 0, full, 0, headerLen);
            System.arraycopy(body, 0, full, headerLen, body.length);
            return full;
        }

        /**
         * Appends block states and section patches to an existing chunk as a patch tail, then
         * commits the result as a new copy-on-write version. It throws for a chunk with no data.
         */
        synchronized int applyChunkPatchCoW(int rx, int rz, List<String> appendedStates, List<LcaSectionCodec.SectionPatch> sectionPatches) throws IOException {
            byte[] frame = readUncompressedChunkFrame(rx, rz);
            if (frame == null) {
                throw new IOException("Cannot patch ungenerated chunk (" + rx + "," + rz + ")");
            }
            int sectionDirEnd = 24 + (sectionCount << 1);
            // Flag byte 21: bit 0 residual NBT present, bit 1 slab-local palette, bit 2 offsets
            // counted in 4-byte units.
            int chunkFlags = frame[21] & 0xFF;
            boolean hasResidualNbt = (chunkFlags & 1) != 0;
            boolean hasSlabLocalPalette = (chunkFlags & 2) != 0;
            boolean scale4B = (chunkFlags & 4) != 0;
            int unitShift = scale4B ? 2 : 0;
            // Bytes 22..23 hold the residual offset past the section directory. Without residual
            // NBT the limit is the frame end.
            int residualRelStart = hasResidualNbt ? sectionDirEnd + (LcaSectionCodec.readUint16BE(frame, 22) << unitShift)
                    : frame.length;
            int[] relStarts = new int[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                int entry16 = LcaSectionCodec.readUint16BE(frame, 24 + (i << 1));
                // Directory entries store offset + 1, so 0 means absent. Entries with bit 15 set
                // are treated as absent here too. Example: entry 3 with 4-byte units maps to
                // sectionDirEnd + 8.
                relStarts[i] = (entry16 == 0 || (entry16 & 0x8000) != 0) ? -1 : sectionDirEnd + ((entry16 - 1) << unitShift);
            }
            int baseLocalStateCount = 0;
            if (hasSlabLocalPalette) {
                int paletteLimitRel = LcaSectionCodec.findFirstSectionRelStart(relStarts, sectionCount, residualRelStart);
                LcaSectionCodec.SlabLocalPalette localPal = LcaSectionCodec.decodeSlabLocalPalette(frame, 0, sectionDirEnd, paletteLimitRel, false, false, idToBlockState);
                // Appended states will be numbered after the states already in the local palette.
                baseLocalStateCount = localPal.baseBlockNames.size();
            }

            List<String> appStates = appendedStates == null ? Collections.emptyList() : appendedStates;
            int[] appGlobalIds = new int[appStates.size()];
            for (int i = 0; i < appStates.size(); i++) {
                String st = appStates.get(i);
                int bracket = st.indexOf('[');
                // Only states with a bracketed property part that STATIC_CORE_PROP_TO_ID does not
                // map get a global dictionary id. All others are marked -1.
                if (bracket >= 0 && LcaSectionCodec.STATIC_CORE_PROP_TO_ID.get(st.substring(bracket)) == null) {
                    appGlobalIds[i] = registerOrGetBlockStateId(st);
                } else {
                    appGlobalIds[i] = -1;
                }
            }
            byte[] patchTailBytes = LcaSectionCodec.encodeChunkPatchTailBytes(baseLocalStateCount, appStates, appGlobalIds, sectionPatches);

            byte[] patchedFrame = LcaSectionCodec.injectChunkPatchTailIntoUncompressedFrame(frame, sectionCount, patchTailBytes);
            // In Mode B the patched frame is recompressed with its header left uncompressed, using
            // a level of at least 1.
            byte[] finalPayload = writeModeBZstd
                    ? LcaSectionCodec.encodeModeBChunkFrameWithUncompressedHeader(patchedFrame, sectionDirEnd, Math.max(1, zstdLevel))
                    : patchedFrame;
            return commitPreEncodedChunkCoW(rx, rz, finalPayload);
        }

        /**
         * Encodes one replacement section and places it in the chunk frame instead of rewriting
         * the whole chunk. It goes either after everything else or just before the residual tail,
         * and its new offset is written into the directory directly or via a patch-tail entry.
         */
        synchronized int spliceOutOfOrderSectionCoW(
                int rx,
                int rz,
                int sectionY,
                Map<String, Object> replacementSectionNbt,
                boolean placeAfterResidualTail,
                boolean usePatchTailReplacementOffset) throws IOException {
            // Example: minSectionY -4 and sectionY 0 give index 4, which must be below
            // sectionCount.
            int secIdx = sectionY - minSectionY;
            if (secIdx < 0 || secIdx >= sectionCount) {
                throw new IllegalArgumentException("sectionY out of range: " + sectionY);
            }
            byte[] frame = readUncompressedChunkFrame(rx, rz);
            if (frame == null) {
                throw new IOException("Cannot splice section into ungenerated chunk (" + rx + "," + rz + ")");
            }

            int sectionDirEnd = 24 + (sectionCount << 1);
            int chunkFlags = frame[21] & 0xFF;
            boolean hasResidualNbt = (chunkFlags & 1) != 0;
            boolean hasSlabLocalPalette = (chunkFlags & 2) != 0;
            boolean scale4B = (chunkFlags & 4) != 0;
            int unitShift = scale4B ? 2 : 0;
            int unitAlign = 1 << unitShift;
            // Flag bits 3..7 hold the default biome id plus one, so 0 means no default.
            int defaultBiomeCode = (chunkFlags >>> 3) & 0x1F;
            int defaultBiomeDictId = defaultBiomeCode > 0 ? (defaultBiomeCode - 1) : -1;
            int residualRelStart = hasResidualNbt ? sectionDirEnd + (LcaSectionCodec.readUint16BE(frame, 22) << unitShift)
                    : frame.length;
            int[] relStarts = new int[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                int entry16 = LcaSectionCodec.readUint16BE(frame, 24 + (i << 1));
                relStarts[i] = (entry16 == 0 || (entry16 & 0x8000) != 0) ? -1 : sectionDirEnd + ((entry16 - 1) << unitShift);
            }

            Map<String, Integer> localStateMap = new LinkedHashMap<>();
            List<String> localStateList = new ArrayList<>();
            List<Integer> localStateGlobalIds = new ArrayList<>();
            Map<String, Integer> localBiomeMap = new LinkedHashMap<>();
            List<String> localBiomeList = new ArrayList<>();
            int baseLocalStateCount = 0;
            // The local maps are seeded with the palette already in the frame, global id -1, so
            // states and biomes found in the new section are appended after baseLocalStateCount.
            if (hasSlabLocalPalette) {
                int paletteLimitRel = LcaSectionCodec.findFirstSectionRelStart(relStarts, sectionCount, residualRelStart);
                LcaSectionCodec.SlabLocalPalette localPal = LcaSectionCodec.decodeSlabLocalPalette(frame, 0, sectionDirEnd, paletteLimitRel, true, true, idToBlockState);
                baseLocalStateCount = localPal.canonicalStates.size();
                for (int i = 0; i < baseLocalStateCount; i++) {
                    String s = localPal.canonicalStates.get(i);
                    localStateMap.put(s, i);
                    localStateList.add(s);
                    localStateGlobalIds.add(-1);
                }
                for (int i = 0; i < localPal.biomes.size(); i++) {
                    String b = localPal.biomes.get(i);
                    localBiomeMap.put(b, i);
                    localBiomeList.add(b);
                }
            }

            // With no slab-local palette, null maps are passed, so palette names are resolved
            // without a local table.
            int[] blockDictIds = extractBlockPaletteIds(replacementSectionNbt, hasSlabLocalPalette ? localStateMap : null, hasSlabLocalPalette ? localStateList : null, hasSlabLocalPalette ? localStateGlobalIds : null);
            long[] blockData = extractBlockDataLongs(replacementSectionNbt);
            int[] biomeDictIds = extractBiomeIds(replacementSectionNbt, hasSlabLocalPalette ? localBiomeMap : null, hasSlabLocalPalette ? localBiomeList : null);
            long[] biomeData = extractBiomeDataLongs(replacementSectionNbt);
            // Light arrays are used only when they are exactly 2048 bytes; otherwise null is
            // passed.
            byte[] skyLight = replacementSectionNbt.get("SkyLight") instanceof byte[] b && b.length == 2048 ? b : null;
            byte[] blkLight = replacementSectionNbt.get("BlockLight") instanceof byte[] b && b.length == 2048 ? b : null;

            LcaSectionCodec.EncodedSection enc = LcaSectionCodec.encodeSection(
                    blockDictIds, blockData, biomeDictIds, biomeData, skyLight, blkLight, defaultBiomeDictId, -1);
            byte[] secFrameBytes = enc.frameBytes;
            // When encoding with the frame's default biome yields no bytes, the section is encoded
            // again with -2 in that argument, so the directory entry always points at real data.
            if (secFrameBytes == null || secFrameBytes.length == 0) {
                LcaSectionCodec.EncodedSection forced = LcaSectionCodec.encodeSection(
                        blockDictIds, blockData, biomeDictIds, biomeData, skyLight, blkLight, -2, -1);
                secFrameBytes = forced.frameBytes;
            }

            // Only states added while reading the new section are carried into the patch tail.
            List<String> appendedStates = hasSlabLocalPalette && localStateList.size() > baseLocalStateCount
                    ? new ArrayList<>(localStateList.subList(baseLocalStateCount, localStateList.size()))
                    : Collections.emptyList();
            int[] appendedGlobalIds = new int[appendedStates.size()];
            for (int i = 0; i < appendedStates.size(); i++) {
                appendedGlobalIds[i] = localStateGlobalIds.get(baseLocalStateCount + i);
            }

            byte[] workingFrame = frame;
            // Appends the section at the very end of the frame, after any residual tail and patch
            // tail.
            if (placeAfterResidualTail) {
                if (!appendedStates.isEmpty() && !usePatchTailReplacementOffset) {
                    byte[] patchPayload = LcaSectionCodec.encodeChunkPatchTailBytes(baseLocalStateCount, appendedStates, appendedGlobalIds, Collections.emptyList());
                    workingFrame = LcaSectionCodec.injectChunkPatchTailIntoUncompressedFrame(workingFrame, sectionCount, patchPayload);
                } else if (usePatchTailReplacementOffset) {
                    // Ensure patch-tail exists before replacing section offset table entries.
                    List<LcaSectionCodec.SectionPatch> placeholder = List.of(new LcaSectionCodec.SectionPatch(secIdx, 2, 1, null, null, null, null));
                    // A placeholder patch for this section is injected first, so the patch tail is
                    // already present when the append position is measured.
                    byte[] placeholderBytes = LcaSectionCodec.encodeChunkPatchTailBytes(baseLocalStateCount, appendedStates, appendedGlobalIds, placeholder);
                    workingFrame = LcaSectionCodec.injectChunkPatchTailIntoUncompressedFrame(workingFrame, sectionCount, placeholderBytes);
                }
                // Rounds up to the unit size: length 1001 with 4-byte units gives 1004. With a
                // 72-byte directory end the entry is ((1004 - 72) >>> 2) + 1 = 234.
                int alignedStart = (workingFrame.length + (unitAlign - 1)) & ~(unitAlign - 1);
                int newEntry16 = ((alignedStart - sectionDirEnd) >>> unitShift) + 1;
                byte[] withAppendedSec = new byte[alignedStart + secFrameBytes.length];
                System.arraycopy(workingFrame, 0, withAppendedSec, 0, workingFrame.length);
                System.arraycopy(secFrameBytes, 0, withAppendedSec, alignedStart, secFrameBytes.length);

                if (usePatchTailReplacementOffset) {
                    List<LcaSectionCodec.SectionPatch> realPatch = List.of(new LcaSectionCodec.SectionPatch(
                            secIdx, 2, newEntry16, null, null, null, null));
                    byte[] realPatchBytes = LcaSectionCodec.encodeChunkPatchTailBytes(baseLocalStateCount, appendedStates, appendedGlobalIds, realPatch);
                    // The real patch with the computed entry is injected into the frame that
                    // already holds the section.
                    workingFrame = LcaSectionCodec.injectChunkPatchTailIntoUncompressedFrame(withAppendedSec, sectionCount, realPatchBytes);
                } else {
                    // The big-endian entry is written straight into the directory slot for secIdx.
                    withAppendedSec[24 + (secIdx << 1)] = (byte)((newEntry16 >>> 8) & 0xFF);
                    withAppendedSec[24 + (secIdx << 1) + 1] = (byte)(newEntry16 & 0xFF);
                    workingFrame = withAppendedSec;
                }
            } else {
                // Insert the section before the residual tail and move the tail behind it.
                int insertPos = (residualRelStart + (unitAlign - 1)) & ~(unitAlign - 1);
                int newEntry16 = ((insertPos - sectionDirEnd) >>> unitShift) + 1;
                int afterSecPos = (insertPos + secFrameBytes.length + (unitAlign - 1)) & ~(unitAlign - 1);
                int residualLen = frame.length - residualRelStart;
                byte[] spliced = new byte[afterSecPos + residualLen];
                System.arraycopy(frame, 0, spliced, 0, residualRelStart);
                System.arraycopy(secFrameBytes, 0, spliced, insertPos, secFrameBytes.length);
                if (residualLen > 0) {
                    System.arraycopy(frame, residualRelStart, spliced, afterSecPos, residualLen);
                }

                // Bytes 22..23 are rewritten to the tail's new position, 800 - 72 = 728 in the
                // example. This also runs when the frame has no residual NBT, in which case
                // residualLen is 0.
                int newResidualRelOffset = (afterSecPos - sectionDirEnd) >>> unitShift;
                spliced[22] = (byte)((newResidualRelOffset >>> 8) & 0xFF);
                spliced[23] = (byte)(newResidualRelOffset & 0xFF);

                // A patch tail is needed when the offset goes through a patch entry or when new
                // palette states must be recorded. Otherwise the directory alone is updated.
                if (usePatchTailReplacementOffset || !appendedStates.isEmpty()) {
                    List<LcaSectionCodec.SectionPatch> patches = usePatchTailReplacementOffset
                            ? List.of(new LcaSectionCodec.SectionPatch(secIdx, 2, newEntry16, null, null, null, null))
                            : Collections.emptyList();
                    if (!usePatchTailReplacementOffset) {
                        spliced[24 + (secIdx << 1)] = (byte)((newEntry16 >>> 8) & 0xFF);
                        spliced[24 + (secIdx << 1) + 1] = (byte)(newEntry16 & 0xFF);
                    }
                    byte[] patchPayload = LcaSectionCodec.encodeChunkPatchTailBytes(baseLocalStateCount, appendedStates, appendedGlobalIds, patches);
                    workingFrame = LcaSectionCodec.injectChunkPatchTailIntoUncompressedFrame(spliced, sectionCount, patchPayload);
                } else {
                    spliced[24 + (secIdx << 1)] = (byte)((newEntry16 >>> 8) & 0xFF);
                    spliced[24 + (secIdx << 1) + 1] = (byte)(newEntry16 & 0xFF);
                    workingFrame = spliced;
                }
            }
            // The edited frame is recompressed for Mode B before going through the same commit
            // path as a full save.
            byte[] finalPayload = writeModeBZstd
                    ? LcaSectionCodec.encodeModeBChunkFrameWithUncompressedHeader(workingFrame, sectionDirEnd, Math.max(1, zstdLevel))
                    : workingFrame;
            return commitPreEncodedChunkCoW(rx, rz, finalPayload);
        }

        // Rewrites the chunk index stored in a self-describing frame word and, for Mode B
        // frames, refreshes the check byte that follows the header.
        private void patchChunkFrameSelfTag(byte[] payload, int chunkIdx) {
            int rawDvWord = LcaSectionCodec.readIntBE(payload, 0);
            // The mask keeps the top 6 bits; any frame without the 0x58 tag there is left
            // untouched.
            if ((rawDvWord & LcaRegionReader.CHUNK_FRAME_SELF_TAG_MASK) != LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC) {
                return;
            }
            // The chunk index sits in bits 25..16 of the word.
            int currentIdx = rawDvWord >>> 16 & 0x3ff;
            // An unchanged index means no bytes are written and the check byte is not recomputed.
            if (currentIdx == (chunkIdx & 0x3ff)) {
                return;
            }
            // Keeps the tag and the low 16 DataVersion bits and swaps only the index, e.g.
            // chunkIdx 33 ORs in 0x00210000.
            int patchedDvWord = rawDvWord & 0xfc00ffff | (chunkIdx & 0x3ff) << 16;
            // Written back big-endian so that the 8-byte read below sees the patched index.
            payload[0] = (byte) (patchedDvWord >>> 24 & 0xff);
            payload[1] = (byte) (patchedDvWord >>> 16 & 0xff);
            payload[2] = (byte) (patchedDvWord >>> 8 & 0xff);
            payload[3] = (byte) (patchedDvWord & 0xff);
            int headerLen = 24 + (sectionCount << 1);
            // Header length rounded up to 8-byte words for the probe, e.g. a 72-byte header gives
            // 9.
            int headerWords = headerLen + 7 >>> 3;
            if ((writeModeBZstd || LcaRegionReader.probeLooksLikeModeB(payload, headerLen, headerWords, payload.length))
                    && payload.length > headerLen && payload.length >= 8) {
                // The check byte covers the first 8 bytes, which include the patched word, so it
                // must be recomputed after the patch and stored at the first byte past the header.
                long word0 = (long) LcaRegionReader.LONG_BE_VIEW.get(payload, 0);
                payload[headerLen] = (byte) LcaSectionCodec.computeHammingSecDed8(word0);
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private byte[] encodeChunkPayload(int rx, int rz, Map<String, Object> chunkRoot) throws IOException {
            // Low 5 bits of each coordinate, x first: rx=3, rz=2 gives 3 | 64 = 67, and rx=-1
            // masks to 31.
            int chunkIdx = rx & 0x1F | (rz & 0x1F) << 5;

            // DataVersion is encoded into the self-describing first 4 bytes of the frame.
            int chunkDataVersion = chunkRoot.get("DataVersion") instanceof Number dvNumber ? dvNumber.intValue() : defaultDataVersion;
            // Zero or negative values also fall back to the archive default.
            if (chunkDataVersion <= 0) {
                chunkDataVersion = defaultDataVersion;
            }

            // Missing or non-numeric LastUpdate and InhabitedTime become 0.
            long lastUpdate = chunkRoot.get("LastUpdate") instanceof Number lastUpdateNumber ? lastUpdateNumber.longValue() : 0L;
            long inhabitedTime = chunkRoot.get("InhabitedTime") instanceof Number inhabitedNumber ? inhabitedNumber.longValue() : 0L;
            int statusOrdinal = LcaRegionReader.encodeStatusOrdinal(chunkRoot.get("Status"));

            // The lowercase key is tried first and the capitalised key is the fallback.
            Object rawSectionsObj = chunkRoot.get("sections");
            if (rawSectionsObj == null) {
                rawSectionsObj = chunkRoot.get("Sections");
            }
            // The pattern match drops any non-NbtList value, which then counts as having no voxel
            // sections.
            Nbt.NbtList sectionsList = storageKind == 0 && rawSectionsObj instanceof Nbt.NbtList nbtList ? nbtList : null;

            boolean hasVoxelSections = sectionsList != null;
            List<Object> lowBoundarySections = null;
            List<Object> highBoundarySections = null;
            // One slot per section index, filled in the first pass and read in the encode pass.
            Map<String, Object>[] sectionByIdx = new Map[sectionCount];
            // Per-section dictionary IDs extracted from raw NBT during the first pass.
            int[][] sectionBiomeIds = new int[sectionCount][];
            // Parallel to sectionBiomeIds, holding each section's packed biome longs.
            long[][] sectionBiomeData = new long[sectionCount][];
            // Slab-local palette: used for voxel sections while the global blockstate
            // table holds fewer than 8192 entries.
            final boolean useSlabLocalPalette = hasVoxelSections
                    && idToBlockState.size() < 8192;
            // Maps a blockstate string to its local index; localStateGlobalIds holds the matching
            // global ID, with -1 for the reserved air entry.
            java.util.Map<String, Integer> localStateMap = useSlabLocalPalette ? new java.util.LinkedHashMap<>(32) : null;
            java.util.List<String> localStateList = useSlabLocalPalette ? new java.util.ArrayList<>(32) : null;
            java.util.List<Integer> localStateGlobalIds = useSlabLocalPalette ? new java.util.ArrayList<>(32) : null;
            java.util.Map<String, Integer> localBiomeMap = useSlabLocalPalette ? new java.util.LinkedHashMap<>(8) : null;
            java.util.List<String> localBiomeList = useSlabLocalPalette ? new java.util.ArrayList<>(8) : null;
            // Reserve slot 0 for air.
            if (useSlabLocalPalette) {
                localStateMap.put("minecraft:air", 0);
                localStateList.add("minecraft:air");
                localStateGlobalIds.add(-1);
                // Reserve slot 0 for plains as the canonical biome.
                localBiomeMap.put("minecraft:plains", 0);
                localBiomeList.add("minecraft:plains");
            }
            // Chunk-default biome vote: among single-value sections with biome ID < 30,
            // the most common value becomes the per-chunk default.
            int chunkDefaultBiomeDictId = -1;
            int bestBiomeCount = 0;
            // Up to 8 distinct candidate IDs are tracked; a ninth distinct value is never counted.
            int[] biomeCandidateIds = new int[8];
            int[] biomeCandidateCounts = new int[8];
            int biomeCandidatesUsed = 0;
            // Per-chunk biome templates (at most 24) with their hit counts.
            List<LcaSectionCodec.BiomeTemplate> rawTemplates = useSlabLocalPalette ? new ArrayList<>(8) : java.util.Collections.emptyList();
            // Hit counts parallel to rawTemplates, sized to the cap of 24 templates.
            int[] rawTemplateCounts = useSlabLocalPalette ? new int[24] : null;
            // Raw template index per slot, or -1 when the section has no template.
            int[] sectionRawTemplateIdx = new int[sectionCount];
            java.util.Arrays.fill(sectionRawTemplateIdx, -1);
            int chunkFlags = 0;

            if (sectionsList != null) {
                for (Object raw : sectionsList.items) {
                    // Entries that are not maps, or that lack a numeric Y, are skipped entirely.
                    if (!(raw instanceof Map<?, ?> sec0)) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> sec = (Map) sec0;
                    Object yObj = sec.get("Y");
                    if (!(yObj instanceof Number yNum)) {
                        continue;
                    }

                    int sy = yNum.intValue();
                    int idx = sy - minSectionY;
                    Object bsObj = sec.get("block_states");

                    // Only in-range sections with a block_states map take a voxel slot; every
                    // other section goes to a boundary list.
                    if (bsObj instanceof Map && idx >= 0 && idx < sectionCount) {
                        sectionByIdx[idx] = sec;
                        // Extract biomes for all sections.
                        int[] bIds = extractBiomeIds(sec, localBiomeMap, localBiomeList);
                        long[] bData = extractBiomeDataLongs(sec);
                        sectionBiomeIds[idx] = bIds;
                        sectionBiomeData[idx] = bData;
                        if (useSlabLocalPalette && bIds != null && bIds.length > 0) {
                            int foundT = -1;
                            // Linear search for an existing template matching both the IDs and the
                            // data.
                            for (int t = 0; t < rawTemplates.size(); t++) {
                                if (rawTemplates.get(t).matches(bIds, bData)) {
                                    foundT = t;
                                    break;
                                }
                            }
                            // Once 24 templates exist, an unmatched section gets no template
                            // index.
                            if (foundT < 0 && rawTemplates.size() < 24) {
                                foundT = rawTemplates.size();
                                rawTemplates.add(new LcaSectionCodec.BiomeTemplate(bIds, bData, java.util.Collections.emptyList(), null));
                            }
                            if (foundT >= 0) {
                                rawTemplateCounts[foundT]++;
                                sectionRawTemplateIdx[idx] = foundT;
                            }
                        }
                        // Chunk-level default-biome vote over single-value sections.
                        // ID < 30 so that ID + 1 fits in the 5-bit default-biome flag field.
                        if (bIds != null && bIds.length == 1 && bIds[0] < 30) {
                            int singleBId = bIds[0];
                            int foundSlot = -1;
                            for (int k = 0; k < biomeCandidatesUsed; k++) {
                                if (biomeCandidateIds[k] == singleBId) {
                                    foundSlot = k;
                                    break;
                                }
                            }
                            if (foundSlot < 0 && biomeCandidatesUsed < biomeCandidateIds.length) {
                                foundSlot = biomeCandidatesUsed++;
                                biomeCandidateIds[foundSlot] = singleBId;
                            }
                            if (foundSlot >= 0) {
                                int cnt = ++biomeCandidateCounts[foundSlot];
                                // Strict greater-than means that on a tie the value that first
                                // reached the count stays the default; e.g. single values 5, 7, 5
                                // pick 5 with count 2.
                                if (cnt > bestBiomeCount) {
                                    bestBiomeCount = cnt;
                                    chunkDefaultBiomeDictId = singleBId;
                                }
                            }
                        }
                    } else {
                        // Below minSectionY goes low; everything else goes high, including
                        // in-range sections that have no block_states map.
                        if (sy < minSectionY) {
                            if (lowBoundarySections == null) {
                                lowBoundarySections = new ArrayList<>(2);
                            }
                            lowBoundarySections.add(sec);
                        } else {
                            if (highBoundarySections == null) {
                                highBoundarySections = new ArrayList<>(2);
                            }
                            highBoundarySections.add(sec);
                        }
                    }
                }
            }

            // Sort biome templates by descending use so index 0 is the most-used one.
            List<LcaSectionCodec.BiomeTemplate> sortedBiomeTemplates = java.util.Collections.emptyList();
            int[] oldToSortedTemplate = null;
            if (useSlabLocalPalette && !rawTemplates.isEmpty()) {
                int tSize = rawTemplates.size();
                Integer[] tOrder = new Integer[tSize];
                for (int t = 0; t < tSize; t++) tOrder[t] = t;
                // Arrays.sort on objects is stable, so templates with equal counts keep their
                // first-seen order.
                java.util.Arrays.sort(tOrder, (leftIdx, rightIdx) ->
                        Integer.compare(rawTemplateCounts[rightIdx], rawTemplateCounts[leftIdx]));
                sortedBiomeTemplates = new ArrayList<>(tSize);
                oldToSortedTemplate = new int[tSize];
                for (int newIdx = 0; newIdx < tSize; newIdx++) {
                    int oldIdx = tOrder[newIdx];
                    // Maps raw template indices to sorted ones, used when each section is encoded.
                    oldToSortedTemplate[oldIdx] = newIdx;
                    sortedBiomeTemplates.add(rawTemplates.get(oldIdx));
                }
            }

            // Encode each section; inline sections add no payload bytes.
            LcaSectionCodec.EncodedSection[] encodedSections = new LcaSectionCodec.EncodedSection[sectionCount];
            int totalSectionPayloadBytes = 0;
            for (int i = 0; i < sectionCount; i++) {
                Map<String, Object> sec = sectionByIdx[i];
                // Slots left null here stay absent and get offset entry 0 below.
                if (sec == null) continue;
                int[] blockDictIds = extractBlockPaletteIds(sec, localStateMap, localStateList, localStateGlobalIds);
                if (blockDictIds == null || blockDictIds.length == 0) continue;
                long[] blockData = extractBlockDataLongs(sec);
                int[] biomeDictIds = sectionBiomeIds[i];
                long[] biomeData = sectionBiomeData[i];
                // Light arrays are used only when they hold exactly 2048 bytes.
                byte[] skyLight = sec.get("SkyLight") instanceof byte[] skyLightArr && skyLightArr.length == 2048 ? skyLightArr : null;
                byte[] blkLight = sec.get("BlockLight") instanceof byte[] blkLightArr && blkLightArr.length == 2048 ? blkLightArr : null;
                // Translates the raw template index into its position in the sorted list.
                int secTmplIdx = (oldToSortedTemplate != null && sectionRawTemplateIdx[i] >= 0) ? oldToSortedTemplate[sectionRawTemplateIdx[i]] : -1;
                LcaSectionCodec.EncodedSection enc = LcaSectionCodec.encodeSection(
                        blockDictIds, blockData, biomeDictIds, biomeData, skyLight, blkLight,
                        chunkDefaultBiomeDictId, secTmplIdx);
                encodedSections[i] = enc;
                // Only non-inline frames add bytes; this total picks the offset unit before any
                // layout is done.
                if (enc.inlineEntry16 == 0 && enc.frameBytes.length > 0) {
                    totalSectionPayloadBytes += enc.frameBytes.length;
                }
            }

            // Slab-local palette serialized first; its size counts toward the payload total.
            int[] localStateGlobalIdArr = null;
            if (useSlabLocalPalette && localStateGlobalIds != null) {
                localStateGlobalIdArr = new int[localStateGlobalIds.size()];
                for (int k = 0; k < localStateGlobalIdArr.length; k++) localStateGlobalIdArr[k] = localStateGlobalIds.get(k);
            }
            // The palette is encoded after every section, so it includes all states and biomes
            // added during section encoding.
            byte[] slabLocalPaletteBytes = useSlabLocalPalette
                    ? LcaSectionCodec.encodeSlabLocalPalette(localStateList, localStateGlobalIdArr, localBiomeList, sortedBiomeTemplates)
                    : new byte[0];
            totalSectionPayloadBytes += slabLocalPaletteBytes.length;

            // Offsets switch to 4-byte units only if totalSectionPayloadBytes > 32767.
            final boolean scale4B = totalSectionPayloadBytes > 32767;
            final int unitShift = scale4B ? 2 : 0;
            final int unitAlign = 1 << unitShift;
            ByteArrayOutputStream sectionsBody = new ByteArrayOutputStream(totalSectionPayloadBytes + 16);
            // Slab palette goes first in the sections body.
            if (useSlabLocalPalette) {
                sectionsBody.writeBytes(slabLocalPaletteBytes);
            }
            int[] sectionOffsetEntries = new int[sectionCount]; // 0 = absent, otherwise (rel >>> unitShift) + 1 or an inline entry
            for (int i = 0; i < sectionCount; i++) {
                LcaSectionCodec.EncodedSection enc = encodedSections[i];
                if (enc == null) {
                    sectionOffsetEntries[i] = 0;
                    continue;
                }
                if (enc.inlineEntry16 != 0) {
                    sectionOffsetEntries[i] = enc.inlineEntry16;
                    continue;
                }
                // Align to unit boundary, then write the section body.
                while ((sectionsBody.size() & (unitAlign - 1)) != 0) sectionsBody.write(0);
                int startRel = sectionsBody.size();
                // The +1 keeps 0 free to mean absent; e.g. with 4-byte units, a start of 40000
                // gives entry 10001.
                int entry16 = ((startRel >>> unitShift) + 1);
                if (entry16 > 0x7FFF) {
                    throw new IOException("Section offset exceeded 15-bit range even with scale4B=" + scale4B);
                }
                sectionOffsetEntries[i] = entry16;
                sectionsBody.writeBytes(enc.frameBytes);
            }
            // With 4-byte units, pad so the residual offset is exact in those units.
            if (scale4B) {
                while ((sectionsBody.size() & 3) != 0) sectionsBody.write(0);
            }
            // Residual offset in the active unit; must fit in a U16.
            int residualNbtRelOffset = sectionsBody.size() >>> unitShift;
            if (residualNbtRelOffset > 0xFFFF) {
                throw new IOException("Residual offset exceeded 16-bit range: " + residualNbtRelOffset);
            }

            Object hmObj = chunkRoot.get("Heightmaps");
            // Two-tier heightmap fast path: if there are no block entities / ticks,
            // Heightmaps is the SAME object as last time and the other residual fields serialize
            // identically, reuse the previously-serialised bytes.
            boolean canCacheResidual = hasVoxelSections
                    && isEmptyNbtList(chunkRoot.get("block_entities"))
                    && isEmptyNbtList(chunkRoot.get("block_ticks"))
                    && isEmptyNbtList(chunkRoot.get("fluid_ticks"));
            byte[] residualNbtBytes;

            final boolean effectiveModeB = writeModeBZstd;
            byte[] residualKey = canCacheResidual
                    ? residualCacheKey(chunkRoot, lowBoundarySections, highBoundarySections, minSectionY, sectionCount) : null;
            // A reference comparison, so an equal but distinct Heightmaps object forces a fresh
            // serialization.
            if (canCacheResidual && hmObj != null
                    && hmObj == cachedHeightmapRef[chunkIdx]
                    && cachedResidualBytes[chunkIdx] != null
                    && Arrays.equals(residualKey, cachedResidualInputs[chunkIdx])) {
                residualNbtBytes = cachedResidualBytes[chunkIdx];
            } else {
                residualNbtBytes = serializeCompactResidualNbt(
                        chunkRoot, lowBoundarySections, highBoundarySections,
                        minSectionY, sectionCount, hasVoxelSections,
                        !effectiveModeB);
                // The entry is cleared when caching does not apply, so stale bytes are never
                // reused once the chunk gains entities or ticks.
                if (canCacheResidual) {
                    cachedHeightmapRef[chunkIdx] = hmObj;
                    cachedResidualBytes[chunkIdx] = residualNbtBytes;
                    cachedResidualInputs[chunkIdx] = residualKey;
                } else {
                    cachedHeightmapRef[chunkIdx] = null;
                    cachedResidualBytes[chunkIdx] = null;
                    cachedResidualInputs[chunkIdx] = null;
                }
            }
            boolean hasResidualNbt = residualNbtBytes.length > 0;
            // Chunk-default biome code (5 bits at flags[7:3]):
            //  * chunkDefaultBiomeDictId in [0..29] → store chunkDefaultBiomeDictId + 1
            //  * otherwise → store 0 (no default)
            int defaultBiomeCode = (chunkDefaultBiomeDictId >= 0 && chunkDefaultBiomeDictId < 30)
                    ? chunkDefaultBiomeDictId + 1 : 0;
            // Flag layout: bit 0 residual present, bit 1 slab-local palette, bit 2 4-byte units,
            // bits 3..7 default biome; residual plus palette with biome ID 2 gives 1 | 2 | 3 << 3
            // = 27.
            chunkFlags |= hasResidualNbt ? 0x0001 : 0x0000;
            chunkFlags |= useSlabLocalPalette ? 0x0002 : 0x0000;
            chunkFlags |= scale4B ? 0x0004 : 0x0000;
            chunkFlags |= (defaultBiomeCode & 0x1F) << 3;

            final int headerLen = 24 + (sectionCount << 1);
            byte[] secBytes = sectionsBody.toByteArray();
            byte[] chunkFrame = new byte[headerLen + secBytes.length + residualNbtBytes.length];
            ByteBuffer bb = ByteBuffer.wrap(chunkFrame);
            // 4-byte self-describing word: tag 0x58 in the top bits, chunk index (10 bits)
            // at bits [25:16], DataVersion low 16 bits at [15:0].
            int selfDescribingDvWord = LcaRegionReader.CHUNK_FRAME_SELF_TAG_MAGIC
                    | ((chunkIdx & 0x3FF) << 16)
                    | (chunkDataVersion & 0xFFFF);
            bb.putInt(0, selfDescribingDvWord);
            // Header layout: word at 0, LastUpdate at 4, InhabitedTime at 12, status at 20, flags
            // at 21, residual offset at 22.
            bb.putLong(4, lastUpdate);
            bb.putLong(12, inhabitedTime);
            chunkFrame[20] = (byte) statusOrdinal;
            // All flag bits sit in bits 0..7, so the byte cast loses nothing.
            chunkFrame[21] = (byte) chunkFlags;
            // [22:24] residual offset U16 in active units.
            bb.putShort(22, (short) residualNbtRelOffset);
            for (int i = 0; i < sectionCount; i++) {
                // The offset table starts at byte 24, so slot i is written at 24 + 2i.
                bb.putShort(headerLen - (sectionCount << 1) + (i << 1), (short) sectionOffsetEntries[i]);
            }
            // Residual bytes follow the sections body directly; its offset counts from the body
            // start, which is why the body was padded in 4-byte mode.
            System.arraycopy(secBytes, 0, chunkFrame, headerLen, secBytes.length);
            if (hasResidualNbt) {
                System.arraycopy(residualNbtBytes, 0, chunkFrame, headerLen + secBytes.length, residualNbtBytes.length);
            }
            // Mode B: compress the frame body while keeping the header uncompressed.
            if (effectiveModeB) {
                // Returns the Mode B frame, with the header left uncompressed and the level raised
                // to at least 1.
                return LcaSectionCodec.encodeModeBChunkFrameWithUncompressedHeader(chunkFrame, headerLen, Math.max(1, zstdLevel));
            }
            // Without Mode B the raw frame is returned as built.
            return chunkFrame;
        }

		private static byte[] serializeCompactResidualNbt(Map<String, Object> chunkRoot,
		                                                    List<Object> lowBoundarySections, List<Object> highBoundarySections,
		                                                    int minSectionY, int sectionCount,
		                                                    boolean hasVoxelSections, boolean allowDeflateResidual) throws IOException {
			// A non-null prefix means MOTION_BLOCKING_NO_LEAVES was encoded on its own and is left
			// out of the per-key heightmap list.
			byte[] mbnlPrefix = null;
			List<String> secHmKeys = new ArrayList<>(6);
			List<byte[]> secHmPayloads = new ArrayList<>(6);
			// bpFlags is a 14-bit presence mask written as two big-endian bytes. Bit 11 marks a
			// chunk with no voxel sections, so that case never yields an empty tail.
			int bpFlags = hasVoxelSections ? 0 : 1 << 11;
			int ppEmptyCount = 0; // number of empty lists in PostProcessing
			int starlightVer = 0;
			int lowBoundaryFlags = -1;
			int highBoundaryFlags = -1;

			LinkedHashMap<String, Object> residualMap = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : chunkRoot.entrySet()) {
				String k = e.getKey();
				// With no voxel sections every key except DataVersion is kept verbatim in the
				// residual NBT.
				if (!hasVoxelSections) {
					if ("DataVersion".equals(k))
						continue;
					residualMap.put(k, e.getValue());
					continue;
				}
				// These keys are dropped from the tail when voxel sections exist; nothing here
				// records them.
				if ("sections".equals(k) || "Sections".equals(k) || "DataVersion".equals(k) ||
					    "LastUpdate".equals(k) || "InhabitedTime".equals(k) ||
					    "xPos".equals(k) || "zPos".equals(k)) {
					continue;
				}
				if ("yPos".equals(k)) {
					continue;
				}
				if ("Status".equals(k)) {
					continue;
				} else {
					Object val = e.getValue();

					// Each recognised default value is reduced to one flag bit and kept out of
					// residualMap; any non-default value falls through to the residual NBT at the
					// final else.
					if ("block_entities".equals(k) && val instanceof Nbt.NbtList nl && nl.items.isEmpty()) {
						bpFlags |= 1;
					} else if ("block_ticks".equals(k) && val instanceof Nbt.NbtList blockTicks && blockTicks.items.isEmpty()) {
						bpFlags |= 2;
					} else if ("fluid_ticks".equals(k) && val instanceof Nbt.NbtList fluidTicks && fluidTicks.items.isEmpty()) {
						bpFlags |= 4;
					} else if ("isLightOn".equals(k) && val instanceof Byte b && b == 1) {
						bpFlags |= 8;
					} else if ("structures".equals(k) && isEmptyVanillaStructures(val)) {
						bpFlags |= 16;
					} else if ("PostProcessing".equals(k) && val instanceof Nbt.NbtList ppList && isAllEmptyShortLists(ppList)) {
						bpFlags |= 32;
						// The list size fits in the single byte written later, because
						// isAllEmptyShortLists rejects lists of more than 127 items.
						ppEmptyCount = ppList.items.size();
					} else if ("starlight.light_version".equals(k) && val instanceof Integer iv && iv >= 0 && iv <= 1024) {
						bpFlags |= 64;
						starlightVer = iv;
					} else if ("Heightmaps".equals(k) && val instanceof Map<?, ?> hmMap) {
						// seenLongs fixes the indices that later duplicate and cross-delta
						// references use. MOTION_BLOCKING_NO_LEAVES, when present, is always index
						// 0.
						List<long[]> seenLongs = new ArrayList<>(hmMap.size());
						Object mbnlFirst = hmMap.get("MOTION_BLOCKING_NO_LEAVES");
						if (mbnlFirst instanceof long[] mbnlLongs) {
							seenLongs.add(mbnlLongs);
							mbnlPrefix = encodeDeltaHeightmapLongs(mbnlLongs);
						}

						for (Map.Entry<?, ?> hmEntry : hmMap.entrySet()) {
							if (!(hmEntry.getKey() instanceof String hmKey) || !(hmEntry.getValue() instanceof long[] longs))
								continue;
							if ("MOTION_BLOCKING_NO_LEAVES".equals(hmKey) && mbnlPrefix != null)
								continue;

							int dupIdx = -1;
							for (int prevIdx = 0; prevIdx < seenLongs.size(); prevIdx++) {
								if (Arrays.equals(seenLongs.get(prevIdx), longs)) {
									dupIdx = prevIdx;
									break;
								}
							}
							byte[] hmPayload;
							if (dupIdx >= 0) {
								// Exact duplicate: marker 0xFE followed by the index in seenLongs
								// of the earlier equal heightmap.
								hmPayload = new byte[]{(byte) 0xFE, (byte) dupIdx};
							} else if (!seenLongs.isEmpty()) {
								// No exact duplicate: try a cross-delta (target minus reference)
								// against every earlier heightmap of equal length and keep the
								// shortest encoding.
								byte[] bestCross = null;
								for (int refIdx = 0; refIdx < seenLongs.size(); refIdx++) {
									long[] candBase = seenLongs.get(refIdx);
									if (candBase.length != longs.length)
										continue;
									byte[] cross = encodeCrossDeltaHeightmapLongs(candBase, refIdx, longs);
									if (bestCross == null || cross.length < bestCross.length)
										bestCross = cross;
								}
								// Cross-deltas are tried only against earlier arrays of the same
								// length. If none matches, the plain delta encoding is used.
								hmPayload = (bestCross != null) ? bestCross : encodeDeltaHeightmapLongs(longs);
							} else {
								hmPayload = encodeDeltaHeightmapLongs(longs);
							}
							// Every heightmap is added, duplicates included, so reference indices
							// follow the order of the payloads written out.
							seenLongs.add(longs);
							secHmKeys.add(hmKey);
							secHmPayloads.add(hmPayload);
						}
						if (!secHmKeys.isEmpty())
							bpFlags |= 1 << 9;

					} else {
						residualMap.put(k, val);
					}
				}
			}

			if (lowBoundarySections != null && !lowBoundarySections.isEmpty()) {
				// The low boundary section is expected just below the range (minSectionY - 1) and
				// the high one just above it (minSectionY + sectionCount). If compact encoding
				// fails, the raw list goes into the residual NBT under a private key.
				lowBoundaryFlags = tryEncodeCompactBoundarySection(lowBoundarySections, minSectionY - 1);
				if (lowBoundaryFlags >= 0) {
					bpFlags |= 1 << 7;
				} else {
					residualMap.put("_lca_boundary_low", new Nbt.NbtList((byte) 10, lowBoundarySections));
				}
			}
			if (highBoundarySections != null && !highBoundarySections.isEmpty()) {
				highBoundaryFlags = tryEncodeCompactBoundarySection(highBoundarySections, minSectionY + sectionCount);
				if (highBoundaryFlags >= 0) {
					bpFlags |= 1 << 8;
				} else {
					residualMap.put("_lca_boundary_high", new Nbt.NbtList((byte) 10, highBoundarySections));
				}
			}

			// An empty residual map produces no NBT at all, and bit 10 is then left clear.
			byte[] nbtBytes = residualMap.isEmpty() ? new byte[0] : Nbt.writeNamedRoot("", residualMap);
			// Deflate is tried only for residuals of 256 bytes or more and is kept only if it
			// shrinks them; bit 12 tells the reader to inflate.
			if (allowDeflateResidual && nbtBytes.length >= 256) {
				ByteArrayOutputStream defOut = new ByteArrayOutputStream(Math.max(128, nbtBytes.length >>> 2));
				Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				try (DeflaterOutputStream dos = new DeflaterOutputStream(defOut, deflater)) {
					dos.write(nbtBytes);
				} finally {
					// end() frees the native zlib state; closing the stream alone does not,
					// because the Deflater was passed in by the caller.
					deflater.end();
				}
				byte[] compressedNbt = defOut.toByteArray();
				if (compressedNbt.length < nbtBytes.length) {
					nbtBytes = compressedNbt;
					bpFlags |= 1 << 12;
				}
			}

			if (nbtBytes.length > 0)
				bpFlags |= (1 << 10);
			int mbnlLen = (mbnlPrefix == null) ? 0 : mbnlPrefix.length;
			if (mbnlLen > 0)
				bpFlags |= (1 << 13);

			// No flags means nothing to record, so the tail is empty.
			if (bpFlags == 0)
				return new byte[0];

			ByteArrayOutputStream tailOut = new ByteArrayOutputStream(64 + mbnlLen + nbtBytes.length);
			// The write order below must match the bit order: MBNL prefix, PostProcessing count,
			// light version, low and high boundary bytes, heightmaps, then the residual NBT. The
			// residual has no length prefix and runs to the end of the buffer.
			tailOut.write((bpFlags >>> 8) & 0xFF);
			tailOut.write(bpFlags & 0xFF);

			if ((bpFlags & (1 << 13)) != 0) {
				byte[] vBuf = new byte[5];
				int mLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, mbnlLen);
				tailOut.write(vBuf, 0, mLen);
				tailOut.write(mbnlPrefix, 0, mbnlLen);
			}
			// Write the PostProcessing empty-list count if that flag is set
			if ((bpFlags & (1 << 5)) != 0)
				tailOut.write(ppEmptyCount & 0xFF);
			if ((bpFlags & (1 << 6)) != 0) {
				byte[] vBuf = new byte[5];
				int vLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, starlightVer);
				tailOut.write(vBuf, 0, vLen);
			}
			if ((bpFlags & (1 << 7)) != 0) {
				tailOut.write(lowBoundaryFlags & 0xFF);
			}
			if ((bpFlags & (1 << 8)) != 0) {
				tailOut.write(highBoundaryFlags & 0xFF);
			}

			if ((bpFlags & (1 << 9)) != 0) {
				tailOut.write(secHmKeys.size() & 0xFF);
				byte[] vBuf = new byte[5];
				for (int h = 0; h < secHmKeys.size(); h++) {
					String hmKey = secHmKeys.get(h);
					byte[] pay = secHmPayloads.get(h);
					int code = LcaSectionCodec.encodeStandardHeightmapCode(hmKey);
					tailOut.write(code & 0xFF);
					// Code 0xFF means the key is not a standard one, so its UTF-8 name follows as
					// a varint-prefixed string.
					if (code == 0xFF) {
						byte[] kUtf = hmKey.getBytes(StandardCharsets.UTF_8);
						int kLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, kUtf.length);
						tailOut.write(vBuf, 0, kLen);
						tailOut.writeBytes(kUtf);
					}
					int pLen = LcaSectionCodec.writeVarIntToBuf(vBuf, 0, pay.length);
					tailOut.write(vBuf, 0, pLen);
					tailOut.writeBytes(pay);
				}
			}
			if (nbtBytes.length > 0) {
				tailOut.writeBytes(nbtBytes);
			}
			return tailOut.toByteArray();
		}

		private static byte[] residualCacheKey(Map<String, Object> chunkRoot, List<Object> low, List<Object> high,
		                                       int minSectionY, int sectionCount) throws IOException {
			LinkedHashMap<String, Object> rest = new LinkedHashMap<>(chunkRoot);
			for (String k : new String[]{"Heightmaps", "sections", "Sections", "DataVersion", "LastUpdate",
					"InhabitedTime", "xPos", "zPos", "yPos", "Status"}) {
				rest.remove(k);
			}
			// A boundary list that encodes compactly is keyed by its flag byte, as the residual stores it.
			if (low != null) rest.put("_lca_boundary_low", boundaryCacheKey(low, minSectionY - 1));
			if (high != null) rest.put("_lca_boundary_high", boundaryCacheKey(high, minSectionY + sectionCount));
			return rest.isEmpty() ? new byte[0] : Nbt.writeNamedRoot("", rest);
		}

		private static Object boundaryCacheKey(List<Object> list, int expectedY) {
			int flags = tryEncodeCompactBoundarySection(list, expectedY);
			return flags >= 0 ? (Object) (byte) flags : new Nbt.NbtList((byte) 10, list);
		}

		private static boolean isEmptyNbtList(Object val) {
			return val == null || (val instanceof Nbt.NbtList nl && nl.items.isEmpty());
		}

		/**
		 * Matches only a map holding exactly two entries, References and Starts, where both are
		 * empty maps.
		 */
		private static boolean isEmptyVanillaStructures(Object val) {
			if (val instanceof Map<?, ?> m && m.size() == 2) {
				Object refs = m.get("References");
				Object starts = m.get("Starts");
				return refs instanceof Map<?, ?> rm && rm.isEmpty() && starts instanceof Map<?, ?> sm && sm.isEmpty();
			}
			return false;
		}

		/**
		 * Returns a 4-bit mode byte, or -1 when the list is not a single lighting-only section at
		 * expectedY. Sky mode uses bits 0-1 and block mode bits 2-3. Example: SkyLight all 0xFF
		 * (2) and BlockLight absent (0) gives 2 | (0 << 2) = 2.
		 */
		private static int tryEncodeCompactBoundarySection(List<Object> list, int expectedY) {
			if (list.size() != 1 || !(list.get(0) instanceof Map<?, ?> sec))
				return -1;
			Object yObj = sec.get("Y");
			if (!(yObj instanceof Number yn) || yn.intValue() != expectedY || sec.containsKey("block_states"))
				return -1;
			int skyMode = checkUniformLight0Or15(sec.get("SkyLight"));
			int blkMode = checkUniformLight0Or15(sec.get("BlockLight"));
			if (skyMode < 0 || blkMode < 0)
				return -1;
			return skyMode | (blkMode << 2);
		}

		/**
		 * Returns 0 for an absent array, 1 for 2048 zero bytes, 2 for 2048 0xFF bytes, and -1 for
		 * anything else. The check reads eight bytes at a time through a big-endian long view.
		 */
		private static int checkUniformLight0Or15(Object obj) {
			if (obj == null)
				return 0;
			if (obj instanceof byte[] bytes2048 && bytes2048.length == 2048) {
				byte first = bytes2048[0];
				if (first != 0 && first != (byte) 0xFF)
					return -1;
				long expectedWord = (first == 0) ? 0L : 0xFFFFFFFFFFFFFFFFL;
				for (int off = 0; off < 2048; off += 8) {
					if ((long) LcaRegionReader.LONG_BE_VIEW.get(bytes2048, off) != expectedWord)
						return -1;
				}
				return (first == 0) ? 1 : 2;
			}
			return -1;
		}

		/**
		 * Heightmaps hold 9-bit entries, 7 per long, with the leftover high bit unused. The buffer
		 * size of 513 covers the length byte plus at most two bytes for each of 256 entries.
		 */
		static byte[] encodeDeltaHeightmapLongs(long[] longs) {
			if (longs == null || longs.length == 0)
				return new byte[0];
			byte[] buf = new byte[513];
			buf[0] = (byte) longs.length;
			int pos = 1;
			int prev = 0;
			int bits = 9;
			int entriesPerLong = 64 / bits;
			long mask = (1L << bits) - 1L;
			// Caps the column count at 256 and at what the array holds; e.g. 37 longs hold 259
			// entries, which is capped to 256.
			int maxCols = Math.min(256, longs.length * entriesPerLong);

			for (int c = 0; c < maxCols; ) {
				int w = c / entriesPerLong;
				int s = c % entriesPerLong;
				int val = (int) ((longs[w] >>> (s * bits)) & mask);
				int delta = val - prev;
				prev = val;

				// A zero delta starts a run of equal values, at most 128 long, stored as 0x80 |
				// (run - 1). Example: values 64,64,64,65 encode as 0x40,0x02 (delta 64), then 0x81
				// (two repeats), then 0x02 (delta 1).
				if (delta == 0) {
					int zeroRun = 1;
					c++;
					// prev is not updated inside the run, which is correct because every value in
					// the run equals prev.
					while (c < maxCols && zeroRun < 128) {
						int nw = c / entriesPerLong, ns = c % entriesPerLong;
						int nval = (int) ((longs[nw] >>> (ns * bits)) & mask);
						if (nval != prev)
							break;
						zeroRun++;
						c++;
					}
					buf[pos++] = (byte) (0x80 | (zeroRun - 1));
				} else {
					// Zigzag encoding maps signed deltas to unsigned: -3 becomes 5. Values under
					// 64 take one byte. Larger values put their low 6 bits under tag 0x40 and a
					// varint of the rest; e.g. 80 becomes 0x50 then 0x01.
					int zz = (delta << 1) ^ (delta >> 31);
					if (zz < 64)
						buf[pos++] = (byte) zz;
					else {
						buf[pos++] = (byte) (0x40 | (zz & 63));
						pos = LcaSectionCodec.writeVarIntToBuf(buf, pos, zz >>> 6);
					}
					c++;
				}
			}
			return Arrays.copyOf(buf, pos);
		}

		/**
		 * Encode a target heightmap as per-entry differences (target minus base) against a
		 * reference heightmap. Header: marker {@code (byte) 0xFD}, refIdx, number of target
		 * longs; then zero runs and zigzag-encoded differences for 256 entries.
		 */
		static byte[] encodeCrossDeltaHeightmapLongs(long[] baseLongs, int refIdx,
		                                              long[] targetLongs) {
			byte[] buf = new byte[515];
			buf[0] = (byte) 0xFD;
			buf[1] = (byte) refIdx;
			buf[2] = (byte) targetLongs.length;
			int pos = 3;
			int bits = 9;
			int entriesPerLong = 64 / bits;
			long mask = (1L << bits) - 1L;
			// Always walks 256 entries, so both arrays must hold at least 37 longs. The caller
			// only guarantees that the two lengths are equal.
			for (int c = 0; c < 256; ) {
				int w = c / entriesPerLong;
				int s = c % entriesPerLong;
				int baseVal = (int) ((baseLongs[w] >>> (s * bits)) & mask);
				int targVal = (int) ((targetLongs[w] >>> (s * bits)) & mask);
				int delta = targVal - baseVal;
				if (delta == 0) {
					int zeroRun = 1;
					c++;
					while (c < 256 && zeroRun < 128) {
						int nw = c / entriesPerLong, ns = c % entriesPerLong;
						int nb = (int) ((baseLongs[nw] >>> (ns * bits)) & mask);
						int nt = (int) ((targetLongs[nw] >>> (ns * bits)) & mask);
						if (nt != nb)
							break;
						zeroRun++;
						c++;
					}
					buf[pos++] = (byte) (0x80 | (zeroRun - 1));
				} else {
					int zz = (delta << 1) ^ (delta >> 31);
					if (zz < 64)
						buf[pos++] = (byte) zz;
					else {
						buf[pos++] = (byte) (0x40 | (zz & 63));
						pos = LcaSectionCodec.writeVarIntToBuf(buf, pos, zz >>> 6);
					}
					c++;
				}
			}
			return Arrays.copyOf(buf, pos);
		}

		/**
		 * Accepts 1 to 127 items, all of them empty lists, so that the count fits the single byte
		 * written for bit 5.
		 */
		private static boolean isAllEmptyShortLists(Nbt.NbtList ppList) {
			if (ppList.items.isEmpty() || ppList.items.size() > 127)
				return false;
			for (Object item : ppList.items) {
				if (item instanceof Nbt.NbtList sub && sub.items.isEmpty())
					continue;
				return false;
			}
			return true;
		}

		/**
		 * With a local map, palette entries get dense per-call local indices. A global id is
		 * registered only for states whose bracketed property suffix is not in
		 * STATIC_CORE_PROP_TO_ID; all others record -1. Without a local map, entries map straight
		 * to global ids. Returns null for a missing or empty palette.
		 */
		private int[] extractBlockPaletteIds(Map<String, Object> sec, Map<String, Integer> localStateMap, List<String> localStateList, List<Integer> localStateGlobalIds) {
			Object bsObj = sec.get("block_states");
			if (!(bsObj instanceof Map<?, ?> bs)) return null;

			Object palObj = bs.get("palette");
			if (!(palObj instanceof Nbt.NbtList palList))
				return null;
			if (palList.items.isEmpty()) return null;

			int[] out = new int[palList.items.size()];
			for (int i = 0; i < palList.items.size(); i++) {
				String canonical = formatCanonicalStateString(palList.items.get(i));
				if (localStateMap != null) {
					Integer locId = localStateMap.get(canonical);
					if (locId == null) {
						locId = localStateList.size();
						localStateMap.put(canonical, locId);
						localStateList.add(canonical);
						int bracket = canonical.indexOf('[');
						int globalId = (bracket >= 0 && !LcaSectionCodec.STATIC_CORE_PROP_TO_ID.containsKey(canonical.substring(bracket)))
							               ? registerOrGetBlockStateId(canonical) : -1;
						localStateGlobalIds.add(globalId);
					}
					out[i] = locId;
				} else {
					out[i] = registerOrGetBlockStateId(canonical);
				}
			}
			return out;
		}

		private static long[] extractBlockDataLongs(Map<String, Object> sec) {
			Object bsObj = sec.get("block_states");
			if (!(bsObj instanceof Map<?, ?> bs)) return null;
			Object dataObj = bs.get("data");
			return dataObj instanceof long[] longs ? longs : null;
		}

		private int[] extractBiomeIds(Map<String, Object> sec, Map<String, Integer> localBiomeMap, List<String> localBiomeList) {
			Object bObj = sec.get("biomes");
			if (!(bObj instanceof Map<?, ?> biomes)) return null;

			Object palObj = biomes.get("palette");
			if (!(palObj instanceof Nbt.NbtList palList))
				return null;
			if (palList.items.isEmpty()) return null;

			int[] out = new int[palList.items.size()];
			for (int i = 0; i < palList.items.size(); i++) {
				Object item = palList.items.get(i);
				// A palette entry that is not a String falls back to minecraft:plains.
				String biomeId = item instanceof String s ? s : "minecraft:plains";
				if (localBiomeMap != null) {
					// A new biome gets the next local index, equal to the list size before it is
					// appended.
					out[i] = localBiomeMap.computeIfAbsent(biomeId, k -> {
						int id = localBiomeList.size();
						localBiomeList.add(k);
						return id;
					});
				} else {
					out[i] = registerOrGetBiomeId(biomeId);
				}
			}
			return out;
		}

		private static long[] extractBiomeDataLongs(Map<String, Object> sec) {
			Object bObj = sec.get("biomes");
			if (!(bObj instanceof Map<?, ?> biomes)) return null;
			Object dataObj = biomes.get("data");
			return dataObj instanceof long[] longs ? longs : null;
		}

		@SuppressWarnings("unchecked")
		static String formatCanonicalStateString(Object entry) {
			if (entry instanceof String) return (String) entry;
			if (entry instanceof Map<?, ?> m) {
				Object nameObj = m.get("Name");
				if (nameObj == null)
					nameObj = m.get("id");
				if (nameObj == null)
					nameObj = m.get("");
				String name = nameObj instanceof String s ? s : "minecraft:air";
				Object propsObj = m.get("Properties");
				if (propsObj == null) propsObj = m.get("properties");
				if (propsObj instanceof Map<?, ?> props && !props.isEmpty()) {
					StringBuilder sb = new StringBuilder(name.length() + 32);
					sb.append(name).append('[');
					boolean first = true;
					for (Map.Entry<String, Object> e : ((Map<String, Object>) props).entrySet()) {
						if (!first) sb.append(',');
						first = false;
						sb.append(e.getKey()).append('=').append(e.getValue());
					}
					sb.append(']');
					return sb.toString();
				}
				return name;
			}
			return "minecraft:air";
		}

		/**
		 * Lock-free fast path on the concurrent map. Only a miss takes the synchronized slow path,
		 * which checks the map again.
		 */
		public int registerOrGetBlockStateId(String canonicalState) {
			Integer existing = blockStateToId.get(canonicalState);
			if (existing != null) return existing;
			return registerNewBlockStateId(canonicalState);
		}

		private synchronized int registerNewBlockStateId(String canonicalState) {
			Integer existing = blockStateToId.get(canonicalState);
			if (existing != null) return existing;
			byte[] utfBytes = canonicalState.getBytes(StandardCharsets.UTF_8);
			// Entry layout: varint UTF-8 length, the UTF-8 bytes, then a 4-byte big-endian packed
			// material value.
			byte[] rawEntry = new byte[LcaSectionCodec.varIntLen(utfBytes.length) + utfBytes.length + 4];
			int pos = LcaSectionCodec.writeVarIntToBuf(rawEntry, 0, utfBytes.length);
			System.arraycopy(utfBytes, 0, rawEntry, pos, utfBytes.length);
			pos += utfBytes.length;
			// Append the packed material (4 bytes, big-endian)
			int materialPacked = computeLeafMapMaterialPacked(canonicalState);
			rawEntry[pos] = (byte) ((materialPacked >>> 24) & 0xFF);
			rawEntry[pos + 1] = (byte) ((materialPacked >>> 16) & 0xFF);
			rawEntry[pos + 2] = (byte) ((materialPacked >>> 8) & 0xFF);
			rawEntry[pos + 3] = (byte) (materialPacked & 0xFF);

			// ── Allocate or reuse a writer segment, then roll back if the flush fails ──
			DictSegmentMeta activeSeg = ensureDictSegmentCapacity(rawEntry.length);
			activeSeg.stateEntries.add(rawEntry);
			activeSeg.usedPayloadBytes += rawEntry.length;
			// If the flush throws, the entry and its byte count are taken back out, so the segment
			// matches what was last flushed and no id is used up.
			try {
				flushDictSegment(activeSeg);
			} catch (RuntimeException | Error re) {
				activeSeg.stateEntries.remove(activeSeg.stateEntries.size() - 1);
				activeSeg.usedPayloadBytes -= rawEntry.length;
				throw re;
			}

			// The id is assigned only after a successful flush. It goes into the list before the
			// map, so a lock-free reader that finds the map entry also finds the list entry.
			int newId = idToBlockState.size();
			idToBlockState.add(canonicalState);
			blockStateToId.put(canonicalState, newId);
			return newId;
		}

        /**
         * Lock-free fast path: a known name is answered from the concurrent map, and only unseen
         * names take the synchronized slow path.
         */
        public int registerOrGetBiomeId(String biomeId) {
            Integer existing = biomeToId.get(biomeId);
            if (existing != null) return existing;
            return registerNewBiomeId(biomeId);
        }

        /**
         * Rechecks under the lock because another thread may have registered the same name after
         * the fast-path miss; without it one name could get two ids.
         */
        private synchronized int registerNewBiomeId(String biomeId) {
            Integer existing = biomeToId.get(biomeId);
            if (existing != null) return existing;
            byte[] utfBytes = biomeId.getBytes(StandardCharsets.UTF_8);
            // Biome format: varint(byte_len) + utf8_bytes + u32(tint)
            byte[] rawEntry = new byte[LcaSectionCodec.varIntLen(utfBytes.length) + utfBytes.length + 4];
            // Example: a 16-byte name whose varint length takes one byte gives an entry of 1 + 16
            // + 4 = 21 bytes.
            int pos = LcaSectionCodec.writeVarIntToBuf(rawEntry, 0, utfBytes.length);
            System.arraycopy(utfBytes, 0, rawEntry, pos, utfBytes.length);
            pos += utfBytes.length;
            // The fixed tint is stored big-endian, high byte first, in the last four bytes of the
            // entry.
            int tint = 0x5E9D34FF;
            rawEntry[pos]   = (byte)((tint >>> 24) & 0xFF);
            rawEntry[pos+1] = (byte)((tint >>> 16) & 0xFF);
            rawEntry[pos+2] = (byte)((tint >>> 8)  & 0xFF);
            rawEntry[pos+3] = (byte)(tint & 0xFF);

            // This may allocate and link a continuation segment, and that segment stays in the
            // chain even if the flush below throws.
            DictSegmentMeta activeSeg = ensureDictSegmentCapacity(rawEntry.length);
            activeSeg.biomeEntries.add(rawEntry);
            activeSeg.usedPayloadBytes += rawEntry.length;
            // On a throw, the staged entry and its byte count are taken back off the segment and
            // no id is assigned.
            try {
                flushDictSegment(activeSeg);
            } catch (RuntimeException | Error e) {
                activeSeg.biomeEntries.remove(activeSeg.biomeEntries.size() - 1);
                activeSeg.usedPayloadBytes -= rawEntry.length;
                throw e;
            }

            // An id is assigned only after the bytes are flushed; it equals the previous list
            // size, so the first biome gets 0.
            int newId = idToBiome.size();
            // The list is appended before the map entry is published, so a thread that finds the
            // id through biomeToId also finds the name at that index.
            idToBiome.add(biomeId);
            biomeToId.put(biomeId, newId);
            return newId;
        }

        /**
         * Ensures the current dict segment has space for entryBytes.
         * If not, allocates a continuation segment and links the current segment to it.
         */
        private DictSegmentMeta ensureDictSegmentCapacity(int entryBytes) {
            // The tail is the only segment that accepts entries; earlier ones already carry a
            // link.
            DictSegmentMeta current = dictSegments.get(dictSegments.size() - 1);
            if (current.availableSlackBytes() >= entryBytes) {
                return current;
            }

            // Grow continuation segments geometrically (at least 1 KiB, capped at 16 KiB),
            // rounded up to whole slabs when the entry needs more.
            int growthBase = Math.max(1024, current.capacityBytes() * 2);
            // Example: a 1024-byte tail gives growthBase 2048 and grownCap 2048; a tail of 8192
            // bytes or more gives the 16384 cap.
            int grownCap = Math.min(16384, growthBase);
            // Entry plus 64 bytes, rounded up to 256: for 3000 bytes, 3319 masks to 3072, which
            // beats a 2048 grown cap and yields 12 slabs.
            int neededCap = ((entryBytes + 64 + 0xFF) & ~0xFF); // 64 B trailing slack
            int contBytes = Math.max(grownCap, neededCap);
            int contSlabs = contBytes >>> 8;

            // Rollback metadata — must be captured before any mutation
            int prevActiveEndSlab = activeEndSlab;
            // These three values are all the catch block needs to undo both the allocation and the
            // link.
            int prevLastSyncedFooter = lastSyncedFooterOffset;
            long prevTrailer = current.linkTrailer;

            // Allocate continuation slab range
            int nextSlabStart = allocateSlabs(contSlabs, false);
            // Telemetry is off here, so dictionary growth never counts as a save. In header-only
            // mode the buffer is not grown and the segment reaches only the channel.
            if (!headerOnlyChannelMode) {
                ensureBufferCapacity((nextSlabStart + contSlabs) << 8);
            }

            // Slab indices shift by 8 into bytes: start slab 100 with 8 slabs gives offset 25600
            // and capacity 2048.
            DictSegmentMeta nextSeg = new DictSegmentMeta(nextSlabStart << 8, contSlabs << 8);
            try {
                // Write the continuation segment before linking to it.
                flushDictSegment(nextSeg);

                // Link current segment to the continuation: update linkTrailer before flush.
                // High 32 bits: slab delta to the continuation; bits 8..31: its slab count; bit 0: link flag.
                int relSlabs32 = nextSlabStart - current.baseSlab();
                // Example: current at slab 40 and a 4-slab continuation at slab 100 give delta 60
                // and trailer 0x0000003C00000401. The delta is negative when a reused free run
                // lies before the current segment.
                long linkTrailer = ((long) relSlabs32 << 32)
                                | ((contSlabs & 0xFFFFFFL) << 8)
                                | (1L);
                // Set before the flush so the rewritten segment carries the link, and written only
                // after its target segment.
                current.linkTrailer = linkTrailer;
                flushDictSegment(current);

                // The continuation becomes the tail only once both writes have succeeded.
                dictSegments.add(nextSeg);
                return nextSeg;
            } catch (RuntimeException | Error e) {
                // Rollback in-memory speculative mutations to preserve pre-call state.
                current.linkTrailer = prevTrailer;
                // An append rewinds activeEndSlab and the footer marker, while a reused run goes
                // back to the free maps.
                rollbackAllocatedSlabs(nextSlabStart, contSlabs,
                        prevActiveEndSlab, prevLastSyncedFooter, false);
                throw e;
            }
        }

        /**
         * Undoes registrations made after a bookmark of list sizes and segment count. Each removed
         * id pops the last entry of its kind from the latest segment still holding one, which
         * relies on entries being appended in id order. Write failures during this cleanup are
         * swallowed.
         */
        private void rollbackDictionaryToBookmark(int stateBookmark, int biomeBookmark, int segBookmark) {
            boolean modified = false;

            // Remove states registered after the bookmark
            while (idToBlockState.size() > stateBookmark) {
                String removed = idToBlockState.remove(idToBlockState.size() - 1);
                blockStateToId.remove(removed);
                for (int s = dictSegments.size() - 1; s >= 0; s--) {
                    DictSegmentMeta seg = dictSegments.get(s);
                    if (!seg.stateEntries.isEmpty()) {
                        byte[] entry = seg.stateEntries.remove(seg.stateEntries.size() - 1);
                        seg.usedPayloadBytes -= entry.length;
                        modified = true;
                        break;
                    }
                }
            }

            // Remove biomes registered after the bookmark
            while (idToBiome.size() > biomeBookmark) {
                String removed = idToBiome.remove(idToBiome.size() - 1);
                biomeToId.remove(removed);
                for (int s = dictSegments.size() - 1; s >= 0; s--) {
                    DictSegmentMeta seg = dictSegments.get(s);
                    if (!seg.biomeEntries.isEmpty()) {
                        byte[] entry = seg.biomeEntries.remove(seg.biomeEntries.size() - 1);
                        seg.usedPayloadBytes -= entry.length;
                        modified = true;
                        break;
                    }
                }
            }

            // Truncate segments allocated after the bookmark
            while (dictSegments.size() > segBookmark) {
                dictSegments.remove(dictSegments.size() - 1);
                modified = true;
            }

            // The remaining tail segment becomes the end of the chain, so its link trailer is cleared.
            if (modified && !dictSegments.isEmpty()) {
                // Rewriting the tail with a zero trailer ends the written chain here, dropping any
                // link to a removed continuation.
                DictSegmentMeta tail = dictSegments.get(dictSegments.size() - 1);
                tail.linkTrailer = 0L;
                try {
                    flushDictSegment(tail);
                } catch (RuntimeException ignored) {
                    // Cleanup path only.
                }
            }
        }

        /**
         * Writes the dictionary segment bytes to the in-memory buffer (when held) and
         * through to the channel.
         *
         * <p>Wire format for each segment (at seg.byteOffset, big-endian):
         * <pre>
         *   offset 0x00: u32  stateEntryCount
         *   offset 0x04: u16  biomeEntryCount
         *   offset 0x06: u16  usedPayloadBytes
         *   offset 0x08: [state entries...]
         *   ...         [biome entries...]
         *   ...         [reserved zeroed region]
         *   last 8 bytes: u64  linkTrailer
         * </pre>
         */
        private void flushDictSegment(DictSegmentMeta seg) {
            int offset = seg.byteOffset();
            int capBytes = seg.capacityBytes();

            // Cache invalidation and the dirty flag happen before any bytes are written, so a
            // failure part-way still leaves the dictionary marked dirty.
            cachedParsedDict = null;
            dictModifiedSinceSync = true; // mark dirty

            // Staging the whole capacity zero-filled clears the reserved region between payload
            // and trailer on every write. ensureDictSegmentCapacity keeps new entries within
            // capacity minus 16, so payload and trailer do not overlap.
            byte[] staged = new byte[capBytes];
            ByteBuffer bb = ByteBuffer.wrap(staged);

            // ByteBuffer is big-endian by default, which matches the documented layout.
            bb.putInt(0, seg.stateEntries.size());
            bb.putShort(4, (short) seg.biomeEntries.size());
            bb.putShort(6, (short) seg.usedPayloadBytes);

            int pos = 8;
            for (byte[] sEntry : seg.stateEntries) {
                System.arraycopy(sEntry, 0, staged, pos, sEntry.length);
                pos += sEntry.length;
            }
            for (byte[] bEntry : seg.biomeEntries) {
                System.arraycopy(bEntry, 0, staged, pos, bEntry.length);
                pos += bEntry.length;
            }

            // Last 8 bytes: link trailer, 0 = final dict segment.
            bb.putLong(capBytes - 8, seg.linkTrailer);

            // Write into in-memory buffer
            if (!headerOnlyChannelMode) {
                // Also reserves 8 bytes past the segment, the same room allocateSlabs keeps for a
                // footer marker after the last slab.
                ensureBufferCapacity(offset + capBytes + 8);
                System.arraycopy(staged, 0, buffer, offset, capBytes);
            } else if (offset + capBytes <= buffer.length) {
                // A segment beyond the current array in header-only mode is written only to the
                // channel.
                System.arraycopy(staged, 0, buffer, offset, capBytes);
            }

            // Write to channel
            VarHandle.releaseFence();

            // The fence keeps the buffer stores ahead of later stores. The channel then receives
            // the same staged bytes, so buffer and file hold identical segment images.
            writeChannelRangeUnchecked(offset, staged, 0, capBytes);
        }

        /**
         * Best fit: tailMap(needed, inclusive) gives runs at least that large, firstEntry the
         * smallest and pollFirst its lowest start. Example: with free runs 10/5 and 50/3, a 3-slab
         * request takes 50 exactly; with only 10/5 it returns 10 and reinserts 13/2. With no fit,
         * it appends at activeEndSlab.
         */
        private int allocateSlabs(int neededSlabs, boolean trackTelemetry) {
            NavigableMap<Integer, TreeSet<Integer>> tail = freeBySize.tailMap(neededSlabs, true);
            if (!tail.isEmpty()) {
                Map.Entry<Integer, TreeSet<Integer>> bestFitEntry = tail.firstEntry();
                int availSlabs = bestFitEntry.getKey();
                TreeSet<Integer> starts = bestFitEntry.getValue();
                int chosenStart = starts.pollFirst();

                // Empty size buckets are removed, so a later tailMap hit always has a start to
                // poll.
                if (starts.isEmpty()) {
                    freeBySize.remove(availSlabs);
                }
                freeByStart.remove(chosenStart);

                int remainder = availSlabs - neededSlabs;
                if (remainder > 0) {
                    insertFreeInterval(chosenStart + neededSlabs, remainder);
                }
                if (trackTelemetry) {
                    totalSaves++;
                    reusedSlabSaves++;
                }
                return chosenStart;
            }

            // Append path: the range starts at the current end, and a fresh footer marker is
            // placed at the new end.
            int chosenStart = activeEndSlab;
            int nextEndSlab = chosenStart + neededSlabs;
            // The buffer grows to 8 bytes past the new end so the marker fits right after the last
            // slab.
            if (!headerOnlyChannelMode) {
                ensureBufferCapacity((nextEndSlab << 8) + 8);
                LcaRegionReader.setVolatileLongBE(buffer, nextEndSlab << 8, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
            }
            // Keeps the marker store ahead of the activeEndSlab update, so a reader that sees the
            // new end also sees the marker.
            VarHandle.releaseFence();
            activeEndSlab = nextEndSlab;
            if (trackTelemetry) {
                totalSaves++;
                eofAppendSaves++;
            }
            return chosenStart;
        }

        /**
         * Reverses one allocateSlabs call. It is taken as an append when the range began at the
         * old end and the end moved by exactly its count, e.g. old end 40, range 40 to 43, end now
         * 44. Anything else is merged back into the free maps as a reused run.
         */
        private void rollbackAllocatedSlabs(
                int allocatedStart,
                int allocatedCount,
                int prevActiveEndSlab,
                int prevLastSyncedFooter,
                boolean trackTelemetry) {
            boolean wasEofAppend = (allocatedStart == prevActiveEndSlab)
                    && (activeEndSlab == prevActiveEndSlab + allocatedCount);
            if (trackTelemetry) {
                // Counters are clamped so they never go below zero.
                totalSaves = Math.max(0L, totalSaves - 1L);
                if (wasEofAppend) {
                    eofAppendSaves = Math.max(0L, eofAppendSaves - 1L);
                } else {
                    reusedSlabSaves = Math.max(0L, reusedSlabSaves - 1L);
                }
            }

            if (wasEofAppend) {
                activeEndSlab = prevActiveEndSlab;
                lastSyncedFooterOffset = prevLastSyncedFooter;
                // The marker is restored at the old end, where the appended slabs may have
                // overwritten it.
                int prevFooterOffset = prevActiveEndSlab << 8;
                if (!headerOnlyChannelMode && prevFooterOffset + 8 <= buffer.length) {
                    LcaRegionReader.setVolatileLongBE(buffer, prevFooterOffset, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                }
                if (channel != null && channel.isOpen()) {
                    try {
                        // The file is cut back to activeByteLength() when it is longer, then the
                        // marker is rewritten at the old end; IO failures are ignored and leave
                        // the file as it is.
                        long targetSize = activeByteLength();
                        if (channel.size() > targetSize) channel.truncate(targetSize);
                        byte[] canary = new byte[8];
                        LcaRegionReader.setVolatileLongBE(canary, 0, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                        writeChannelRange(prevFooterOffset, canary, 0, 8);
                        lastSyncedFooterOffset = prevFooterOffset;
                    } catch (IOException ignored) {
                        // Best-effort cleanup.
                    }
                }
            } else {
                returnFreeSlabs(allocatedStart, allocatedCount);
            }
        }

        /**
         * Returns a run and coalesces it with a free run ending at its start and one starting at
         * its end. Example: with free runs 10/2 and 16/4, returning 12/4 merges first to 10/6,
         * then to 10/10. Counts of zero or less are ignored.
         */
        private void returnFreeSlabs(int slabStart, int slabCount) {
            if (slabCount <= 0) return;
            int mergedStart = slabStart;
            int mergedCount = slabCount;

            Map.Entry<Integer, Integer> prev = freeByStart.floorEntry(slabStart);
            if (prev != null && prev.getKey() + prev.getValue() == slabStart) {
                removeFreeInterval(prev.getKey(), prev.getValue());
                mergedStart = prev.getKey();
                mergedCount += prev.getValue();
            }

            Map.Entry<Integer, Integer> next = freeByStart.ceilingEntry(slabStart + slabCount);
            if (next != null && mergedStart + mergedCount == next.getKey()) {
                removeFreeInterval(next.getKey(), next.getValue());
                mergedCount += next.getValue();
            }
            insertFreeInterval(mergedStart, mergedCount);
        }

        /**
         * The run must not overlap or share a start with an existing free run.
         */
        private void insertFreeInterval(int start, int count) {
            freeByStart.put(start, count);
            freeBySize.computeIfAbsent(count, k -> new TreeSet<>()).add(start);
        }

        /**
         * The count must be the run's recorded size, or the size bucket lookup misses its start.
         */
        private void removeFreeInterval(int start, int count) {
            freeByStart.remove(start);
            TreeSet<Integer> set = freeBySize.get(count);
            if (set != null) {
                set.remove(start);
                if (set.isEmpty()) freeBySize.remove(count);
            }
        }

        /**
         * Writes a payload at a slab start, padded with zeros to whole slabs. When the range ends
         * exactly at the footer and the marker there is not yet on disk, payload and marker go out
         * in one channel write.
         */
        private void writeSlabBytes(int startSlab, byte[] payload) {
            int byteOffset = startSlab << 8;
            // (300 + 255) >>> 8 << 8 = 512, while a 512-byte payload stays 512 and needs no padded
            // copy.
            int paddedBytes = (payload.length + 255) >>> 8 << 8;
            int footerOffset = activeEndSlab << 8;

            // Header-only mode never touches the buffer; it builds a padded copy only when the
            // payload is not slab-aligned.
            if (headerOnlyChannelMode) {
                if (channel != null && channel.isOpen() && byteOffset + paddedBytes == footerOffset
                        && footerOffset != lastSyncedFooterOffset) {
                    byte[] paddedWithFooter = Arrays.copyOf(payload, paddedBytes + 8);
                    LcaRegionReader.setVolatileLongBE(paddedWithFooter, paddedBytes, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                    writeChannelRangeUnchecked(byteOffset, paddedWithFooter, 0, paddedBytes + 8);
                    lastSyncedFooterOffset = footerOffset;
                    return;
                }
                if (paddedBytes == payload.length) {
                    writeChannelRangeUnchecked(byteOffset, payload, 0, payload.length);
                    return;
                }
                byte[] padded = Arrays.copyOf(payload, paddedBytes);
                writeChannelRangeUnchecked(byteOffset, padded, 0, paddedBytes);
                return;
            }

            // The 8 extra bytes keep room for the footer marker right after the range.
            ensureBufferCapacity(byteOffset + paddedBytes + 8);
            System.arraycopy(payload, 0, buffer, byteOffset, payload.length);
            if (paddedBytes > payload.length) {
                // Clears the padding, which may still hold bytes from a reused run.
                Arrays.fill(buffer, byteOffset + payload.length, byteOffset + paddedBytes, (byte) 0);
            }

            if (channel != null && channel.isOpen() && byteOffset + paddedBytes == footerOffset
                    && footerOffset != lastSyncedFooterOffset) {
                // After the marker goes out with the payload, lastSyncedFooterOffset stops
                // writeFooterCanary from sending it again.
                LcaRegionReader.setVolatileLongBE(buffer, footerOffset, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                writeChannelRangeUnchecked(byteOffset, buffer, byteOffset, paddedBytes + 8);
                lastSyncedFooterOffset = footerOffset;
                return;
            }
            writeChannelRangeUnchecked(byteOffset, buffer, byteOffset, paddedBytes);
        }

        /**
         * Example: a 40000-byte buffer steps by max(10000, 16384) = 16384 to at least 56384; from
         * 2 MiB the step is capped at 256 KiB. A request beyond one step is met exactly.
         */
        private void ensureBufferCapacity(int minCapacity) {
            if (minCapacity <= buffer.length) return;
            // Grow by a quarter of the current size, clamped to 16 KiB..256 KiB.
            int step = Math.min(Math.max(buffer.length >>> 2, 16 * 1024), 256 * 1024);
            int newCap = Math.max(minCapacity, buffer.length + step);
            // copyOf keeps the contents and zero-fills the tail; the volatile field publishes the
            // new array.
            buffer = Arrays.copyOf(buffer, newCap);
        }

        /**
         * Builds the 64-byte superblock at the buffer start, then places the footer marker. Fields
         * are big-endian at fixed offsets, and the checksum is computed after all other fields are
         * set and stored last at 0x38.
         */
        private void writeSuperblockAndFooter() {
            int slabPoolBaseOffset = slabPoolBaseSlab << 8;
            ensureBufferCapacity(slabPoolBaseOffset + 8);

            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 0x40);
            bb.putLong(0x00, LcaRegionReader.LCA_SUPERBLOCK_MAGIC);
            bb.putShort(0x08, (short) 0x0001);
            buffer[0x0A] = (byte) storageKind;
            // Bits 0 and 4 are always set and bit 3 only with modeBZstd: 0x19 with it, 0x11
            // without.
            int sflags = 0x01 | (modeBZstd ? 0x08 : 0x00) | 0x10;
            buffer[0x0B] = (byte) sflags;
            bb.putInt(0x0C, regionX);
            bb.putInt(0x10, regionZ);
            bb.putInt(0x14, minSectionY);
            bb.putShort(0x18, (short) sectionCount);
            bb.putShort(0x1A, (short) 8); // slabPower2
            bb.putInt(0x1C, defaultDataVersion);

            // High 32 bits: root dictionary capacity; low 32 bits: 0x2040.
            long dictOffsetAndLen = ((long) rootDictCapacityBytes << 32) | 0x2040L;
            bb.putLong(0x20, dictOffsetAndLen);

            // High 32 bits: lodOffset=0x400; low 32 bits: secDedTableOffset.
            long lodAndSecDed = 0x40000000000L | ((long) secDedTableOffset & 0xFFFFFFFFL);
            // 0x40000000000L is 0x400 in the high 32 bits; the mask stops a negative
            // secDedTableOffset from sign-extending over them.
            bb.putLong(0x28, lodAndSecDed);

            // Stored as a byte offset, e.g. slab 32 gives 8192.
            bb.putLong(0x30, slabPoolBaseOffset);

            long checksum = LcaSectionCodec.computeSuperblockChecksum64(buffer, 0);
            bb.putLong(0x38, checksum);

            writeFooterCanary();
        }

        /**
         * Places the marker at the current end. The channel write is skipped when that offset was
         * already synced, so repeated calls write nothing until the end moves.
         */
        private void writeFooterCanary() {
            int footerOffset = activeEndSlab << 8;

            if (headerOnlyChannelMode) {
                if (channel != null && channel.isOpen() && footerOffset != lastSyncedFooterOffset) {
                    byte[] canary = new byte[8];
                    LcaRegionReader.setVolatileLongBE(canary, 0, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);
                    writeChannelRangeUnchecked(footerOffset, canary, 0, 8);
                    lastSyncedFooterOffset = footerOffset;
                }
                return;
            }

            ensureBufferCapacity(footerOffset + 8);
            LcaRegionReader.setVolatileLongBE(buffer, footerOffset, LcaRegionReader.LCA_FOOTER_CANARY_MAGIC);

            if (channel != null && channel.isOpen() && footerOffset != lastSyncedFooterOffset) {
                writeChannelRangeUnchecked(footerOffset, buffer, footerOffset, 8);
                lastSyncedFooterOffset = footerOffset;
            }
        }
    }

    /**
     * Source of chunk bytes that may fail with IOException; LazyChunkNbtInputStream calls it until
     * a call succeeds and treats a null result as empty.
     */
    @FunctionalInterface
    interface ChunkBytesSupplier {
        byte[] get() throws IOException;
    }

    /** Chunk pointer packing: 35-bit slab offset, 1-bit compression flag, 20-bit size, 8-bit generation. */
    static long packChunkPointer64(long slabOffset35, boolean modeBZstd, int exactByteLen20, int generation8) {
        // Bits 63 to 29 hold the slab offset, bit 28 the flag, bits 27 to 8 the length and bits 7
        // to 0 the generation. Example: offset 3, zstd, 1000 bytes, generation 5 gives 1879304197.
        // Length and generation are masked, while offset bits above 35 shift out.
        return (slabOffset35 << 29)
                | (((modeBZstd ? 1L : 0L) & 0x1L) << 28)
                | ((exactByteLen20 & 0xFFFFFL) << 8)
                | (generation8 & 0xFFL);
    }

    /**
     * Packed leaf-level map color for a canonical block state, chosen by name.
     */
    private static int computeLeafMapMaterialPacked(String canonicalState) {
        // Checks run in order and the first match wins: "minecraft:cave_air" gives 0, and a name
        // containing both "water" and "grass" gets the water value.
        if (canonicalState.startsWith("minecraft:air") || canonicalState.endsWith("_air")) {
            return 0;
        } else if (canonicalState.contains("water")) {
            return 0x2B65_EC01;
        } else if (canonicalState.contains("lava") || canonicalState.contains("glowstone")) {
            return 0xF57C_0004;
        } else if (canonicalState.contains("leaves") || canonicalState.contains("grass")) {
            return 0x5E9D_3402;
        } else if (canonicalState.contains("deepslate")) {
            return 0x4B4B_5208;
        } else {
            return 0x7D7D_7D08;
        }
    }

    /**
     * Input stream that fetches the chunk NBT bytes from the supplier on first use.
     */
    static final class LazyChunkNbtInputStream extends InputStream {
        private final ChunkBytesSupplier supplier;
        /**
         * Stays null until the supplier first returns; pos then indexes the next unread byte.
         */
        private byte[] buf;
        private int pos;

        LazyChunkNbtInputStream(ChunkBytesSupplier supplier) {
            this.supplier = supplier;
        }

        /**
         * A null result becomes an empty array, so every read then reports end of stream. If the
         * supplier throws, buf stays null and the next call tries again.
         */
        private byte[] ensureDecoded() throws IOException {
            byte[] b = buf;
            if (b == null) {
                b = supplier.get();
                if (b == null) b = new byte[0];
                buf = b;
            }
            return b;
        }

        @Override
        public int read() throws IOException {
            byte[] b = ensureDecoded();
            return pos >= b.length ? -1 : (b[pos++] & 0xFF);
        }

        @Override
        public int read(byte[] dst, int off, int len) throws IOException {
            Objects.requireNonNull(dst, "dst");
            // A zero-length read returns 0 without calling the supplier.
            if (off < 0 || len < 0 || len > dst.length - off) throw new IndexOutOfBoundsException();
            if (len == 0) return 0;
            byte[] b = ensureDecoded();
            // -1 appears only once every byte is consumed; otherwise up to len bytes are copied,
            // fewer near the end.
            if (pos >= b.length) return -1;
            int avail = Math.min(len, b.length - pos);
            System.arraycopy(b, pos, dst, off, avail);
            pos += avail;
            return avail;
        }

        @Override
        public int available() throws IOException {
            // Forces the fetch, so available() alone triggers the supplier, and it reports the
            // exact remaining count.
            byte[] b = ensureDecoded();
            return Math.max(0, b.length - pos);
        }
    }
}
