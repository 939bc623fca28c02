/*
 * Reads chunks out of .lca region images, held either as a byte array in memory or as a file
 * reached through a FileChannel with a cached header. Each read checks the superblock, looks up
 * the chunk's 64-bit pointer in the 1024-slot directory and turns it into a slab view. That view
 * is a direct slice for Mode A, or a copy whose compressed Mode B body may be inflated lazily. The
 * ChunkFrame is then decoded into an NBT-style map, raw NBT bytes or a palette window. In-memory
 * reads re-check the pointer after decoding and retry once if it moved, while the hazard slots
 * show which slabs are being read. Recovery paths use SEC-DED check bytes and a reverse slab scan
 * to repair pointers in place.
 */
package io.github.garmerio.anvil;

import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.PbitResult;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Reader for unified .lca region files, from in-memory buffers or file channels.
 * Supports tear-free snapshot reads against concurrent pointer updates,
 * SEC-DED single-bit pointer correction, slab reverse-scan recovery,
 * cached block/biome dictionaries and deferred Mode B Zstandard body decompression.
 */
public final class LcaRegionReader implements RegionFileReader, BuiltInTestable {

    /**
     * Shared singleton; the constructor is private, and the static read paths call the instance
     * methods resolveChunkSlab and parseAndValidateSuperblockAndDict through it.
     */
    public static final LcaRegionReader INSTANCE = new LcaRegionReader();

    /**
     * Both magics are compared as whole big-endian longs, the first at byte 0 and the second at
     * the last eight bytes of the region, and every reader rejects a region that fails either
     * check.
     */
    public static final long LCA_SUPERBLOCK_MAGIC = 5495307848045834289L;
    public static final long LCA_FOOTER_CANARY_MAGIC = 5495307650629717572L;
    /**
     * Readers compare the uint16 at byte 8 against the literal 1, which equals this constant.
     */
    public static final int LCA_FORMAT_VERSION = 1;

    /**
     * The storage kind byte at offset 10 is only copied into the parsed metadata; nothing in this
     * class branches on these values.
     */
    public static final int STORAGE_KIND_REGION_VOXEL = 0;
    public static final int STORAGE_KIND_ENTITIES = 1;
    public static final int STORAGE_KIND_POI = 2;
    public static final int STORAGE_KIND_LEAFMAP_TILE = 3;

    /**
     * Fixed layout: a 64-byte superblock, then 1024 pointers of 8 bytes each (8192 bytes) starting
     * at 64, so the root dictionary begins at 64 + 8192 = 8256. The SEC-DED table holds one check
     * byte per chunk slot, and the footer is the 8-byte canary.
     */
    public static final int SUPERBLOCK_SIZE = 64;
    public static final int POINTER_DIRECTORY_OFFSET = 64;
    public static final int POINTER_DIRECTORY_SIZE = 8192;
    public static final int DICT_ROOT_OFFSET = 8256;
    public static final int SECDED_TABLE_SIZE = 1024;
    public static final int FOOTER_SIZE = 8;

    /**
     * Pointers store payload offsets in 256-byte slab units, so a slab offset s maps to byte s <<
     * 8; slab 40, for example, starts at byte 10240.
     */
    public static final int SLAB_SHIFT = 8;
    public static final int SLAB_BYTES = 256;

    /**
     * When the top six bits of a frame's first word match the magic, bits 16-25 carry the owning
     * chunk index and the low 16 bits carry the DataVersion.
     */
    public static final int CHUNK_FRAME_SELF_TAG_MASK = 0xFC000000;
    public static final int CHUNK_FRAME_SELF_TAG_MAGIC = 0x58000000;

    /**
     * Used both as the output limit passed to Zstandard decompression and as an upper bound on a
     * pointer's payload length.
     */
    public static final int MAX_CHUNK_UNCOMPRESSED_BYTES = 16 * 1024 * 1024;
    /**
     * Caps the number of dictionary segments followed, so a continuation chain that loops back on
     * itself ends in an exception instead of spinning.
     */
    public static final int MAX_DICT_CHAIN_SEGMENTS = 64;

    /**
     * Reads and writes a long as eight big-endian bytes at any byte offset of a byte[]; on its own
     * this is plain access, so the two helpers below add fences.
     */
    static final VarHandle LONG_BE_VIEW = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

    /**
     * Reads a 64-bit big-endian long from the byte array with load/acquire fences
     * so it behaves as a volatile read.
     */
    static long getVolatileLongBE(byte[] array, int byteOffset) {
        // The load-load fence keeps earlier loads ahead of the pointer read, and the acquire fence
        // keeps later slab reads from moving before it, so a reader sees slab bytes at least as
        // new as the pointer.
        VarHandle.loadLoadFence();
        long val = (long) LONG_BE_VIEW.get(array, byteOffset);
        VarHandle.acquireFence();
        return val;
    }

    /**
     * Writes a 64-bit big-endian long to the byte array with release/full fences
     * so it behaves as a volatile write.
     */
    static void setVolatileLongBE(byte[] array, int byteOffset, long value) {
        // The release fence publishes every earlier write (such as slab bytes) before the pointer
        // store, and the full fence stops later accesses from moving ahead of it.
        VarHandle.releaseFence();
        LONG_BE_VIEW.set(array, byteOffset, value);
        VarHandle.fullFence();
    }

    // ==========================================
    // Hazard slots for slabs being read
    // ==========================================
    private static final int HAZARD_SLOTS = 64;
    /**
     * Each entry holds the slab offset, in slab units, that a reader is copying or decoding, and 0
     * marks the entry free. 0 never collides with a real pin because valid payloads start at or
     * after byte 8256, which is slab 33 or later.
     */
    private static final AtomicIntegerArray PINNED_SLAB_STARTS = new AtomicIntegerArray(HAZARD_SLOTS);

    static int pinHazardSlab(int slabOffset35) {
        // The search starts at the thread id's low six bits, so thread id 70 tries slot 6 first,
        // and claims the first free slot; the slot index is returned so the caller can unpin it in
        // a finally block.
        int start = (int) Thread.currentThread().getId() & (HAZARD_SLOTS - 1);
        for (int i = 0; ; i++) {
            int slot = (start + i) & (HAZARD_SLOTS - 1);
            if (PINNED_SLAB_STARTS.compareAndSet(slot, 0, slabOffset35)) {
                return slot;
            }
            if ((i & (HAZARD_SLOTS - 1)) == HAZARD_SLOTS - 1) {
                Thread.onSpinWait();
            }
        }
    }

    static void unpinHazardSlab(int slot) {
        // A negative slot is ignored, so callers may pass -1 when nothing was pinned. lazySet is
        // an ordered store without a full fence, so a scanner may still briefly see the old pin.
        if (slot >= 0) {
            PINNED_SLAB_STARTS.lazySet(slot, 0);
        }
    }

    /**
     * Tests the half-open range [slabStart, slabStart + slabCount) against all 64 slots; for start
     * 40 and count 3, pins 40, 41 and 42 match. Only a payload's start slab is ever pinned, so
     * only a range that contains that start is reported.
     */
    static boolean isSlabRangePinned(int slabStart, int slabCount) {
        int slabEnd = slabStart + slabCount;
        for (int i = 0; i < HAZARD_SLOTS; i++) {
            int pinned = PINNED_SLAB_STARTS.get(i);
            if (pinned >= slabStart && pinned < slabEnd) {
                return true;
            }
        }
        return false;
    }

    private LcaRegionReader() {
    }

    /**
     * Counters are plain ints raised by the recovery paths without synchronization, while
     * diagnostics is a copy-on-write list. Note that a restored footer canary is also counted
     * under secDedHealedPointers.
     */
    public static final class RecoveryReport {
        private int secDedHealedPointers;
        private int slabScanReconstructedPointers;
        private int chunkHeaderSecDedHealedWords;
        private int quarantinedSections;
        private final List<String> diagnostics = new CopyOnWriteArrayList<>();

        public int secDedHealedPointers() {
            return secDedHealedPointers;
        }

        public int slabScanReconstructedPointers() {
            return slabScanReconstructedPointers;
        }

        public int chunkHeaderSecDedHealedWords() {
            return chunkHeaderSecDedHealedWords;
        }

        public int quarantinedSections() {
            return quarantinedSections;
        }

        public List<String> diagnostics() {
            return Collections.unmodifiableList(diagnostics);
        }
    }

    /**
     * One immutable cache entry; final fields mean any thread that reads a slot reference sees it
     * fully built. A hit requires the same array identity, checksum, and first and last
     * root-dictionary words.
     */
    private static final class FastDictCacheSlot {
        final byte[] regionBytesRef;
        final long headerChecksum;
        final long rootHeaderWord;
        final long rootTrailerWord;
        final LcaSectionCodec.ParsedHeaderAndDict parsed;

        FastDictCacheSlot(byte[] regionBytesRef, long headerChecksum, long rootHeaderWord, long rootTrailerWord, LcaSectionCodec.ParsedHeaderAndDict parsed) {
            this.regionBytesRef = regionBytesRef;
            this.headerChecksum = headerChecksum;
            this.rootHeaderWord = rootHeaderWord;
            this.rootTrailerWord = rootTrailerWord;
            this.parsed = parsed;
        }
    }

    /**
     * Sixteen slots indexed by a 4-bit mask; a colliding region simply overwrites the slot.
     */
    private static final int FAST_DICT_RING_MASK = 15;
    private static final FastDictCacheSlot[] FAST_DICT_RING = new FastDictCacheSlot[16];

    /**
     * Forces the next parse of any region array to walk its dictionary chain again.
     */
    void invalidateFastDictCache() {
        Arrays.fill(FAST_DICT_RING, null);
    }

    public static void register() {
        // Binds the ".lca" extension to the singleton so the registry routes such files here.
        RegionFormatRegistry.register(".lca", INSTANCE);
    }

    @Override
    public PbitResult executePbit() {
        // Power-on self test: builds a two-section chunk, writes it with LcaRegionWriter, reads it
        // back through readChunkView and checks three block lookups.
        long start = System.nanoTime();
        try {
            LinkedHashMap<String, Object> root = new LinkedHashMap<>();
            root.put("DataVersion", 4671);
            root.put("xPos", 0);
            root.put("zPos", 0);
            root.put("Status", "minecraft:full");

            // Section Y=-4 has a one-entry palette and no data array, so all of its blocks are
            // deepslate.
            LinkedHashMap<String, Object> secUniform = new LinkedHashMap<>();
            secUniform.put("Y", (byte) -4);
            LinkedHashMap<String, Object> bsUniform = new LinkedHashMap<>();
            LinkedHashMap<String, Object> deepslateEntry = new LinkedHashMap<>();
            deepslateEntry.put("Name", "minecraft:deepslate");
            bsUniform.put("palette", new Nbt.NbtList((byte) 10, List.of(deepslateEntry)));
            secUniform.put("block_states", bsUniform);

            LinkedHashMap<String, Object> secMixed = new LinkedHashMap<>();
            secMixed.put("Y", (byte) -3);
            LinkedHashMap<String, Object> bsMixed = new LinkedHashMap<>();
            LinkedHashMap<String, Object> stoneEntry = new LinkedHashMap<>();
            stoneEntry.put("Name", "minecraft:stone");
            LinkedHashMap<String, Object> oreEntry = new LinkedHashMap<>();
            oreEntry.put("Name", "minecraft:diamond_ore");
            bsMixed.put("palette", new Nbt.NbtList((byte) 10, List.of(stoneEntry, oreEntry)));
            // The index is y*256 + z*16 + x, so 5*256 + 8*16 + 8 = 1416 marks local (x=8, y=5,
            // z=8) as palette entry 1 (diamond ore); every other cell stays 0 (stone).
            int[] yzx = new int[4096];
            yzx[5 * 256 + 8 * 16 + 8] = 1;
            bsMixed.put("data", LcaSectionCodec.packBlockLongs(yzx, 2));
            secMixed.put("block_states", bsMixed);

            byte[] sky = new byte[2048];
            for (int i = 0; i < 2048; i++) {
                // The low nibble is i & 15 and the high nibble is its complement; for i = 3 the
                // byte is 3 | (12 << 4) = 0xC3.
                sky[i] = (byte) ((i & 0x0F) | ((15 - (i & 0x0F)) << 4));
            }
            secMixed.put("SkyLight", sky);

            root.put("sections", new Nbt.NbtList((byte) 10, List.of(secUniform, secMixed)));

            byte[] lcaBytes;
            // The archive is closed by try-with-resources only after its bytes have been copied
            // out, so lcaBytes stays valid.
            try (LcaRegionWriter.LcaLiveArchive archive = LcaRegionWriter.createEmptyLiveArchive(0, 0, -4, 24, 4671, false)) {
                archive.saveChunkCoW(0, 0, root);
                lcaBytes = archive.toByteArray();
            }

            AnvilChunkView view = readChunkView(lcaBytes, 0, 0);
            // Section -4 covers Y -64..-49, so (0,-64,0) is deepslate. Section -3 starts at -48,
            // so (8,-43,8) is local y 5, the ore cell, and (0,-48,0) is local index 0, which is
            // stone.
            if (view == null ||
                    !"minecraft:deepslate".equals(view.blockIdAt(0, -64, 0)) ||
                    !"minecraft:diamond_ore".equals(view.blockIdAt(8, -43, 8)) ||
                    !"minecraft:stone".equals(view.blockIdAt(0, -48, 0))) {
                return PbitResult.failed("LcaRegionReader", System.nanoTime() - start, "PBIT micro-canary voxel mismatch", null);
            }

            return PbitResult.ok("LcaRegionReader", System.nanoTime() - start, ".lca PBIT 2-section micro-canary verified");
        } catch (Throwable t) {
            // Any Throwable, errors included, becomes a failed result with its cause rather than
            // escaping the self test.
            return PbitResult.failed("LcaRegionReader", System.nanoTime() - start, "PBIT exception: " + t.getMessage(), t);
        }
    }

    @Override
    public BitHealth getHealthStatus() {
        // Reports healthy unconditionally; the self-test outcome is not fed back here.
        return BitHealth.HEALTHY;
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int rx, int rz) {
        return isChunkGenerated(regionBytes, regionBytes.length, rx, rz);
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int regionLength, int rx, int rz) {
        // The OR of rx, rz, 31-rx and 31-rz goes negative exactly when a coordinate falls outside
        // 0..31, as rx = 32 gives 31-32 = -1. The length floor guarantees the superblock,
        // directory and footer fit.
        if (((rx | rz | (31 - rx) | (31 - rz)) < 0) || regionBytes == null || regionLength < DICT_ROOT_OFFSET + FOOTER_SIZE) {
            return false;
        }
        long magic = (long) LONG_BE_VIEW.get(regionBytes, 0);
        long footer = (long) LONG_BE_VIEW.get(regionBytes, regionLength - FOOTER_SIZE);
        // Only the two magics are checked here; the checksum is not, so this is a cheap presence
        // test.
        if (magic != LCA_SUPERBLOCK_MAGIC || footer != LCA_FOOTER_CANARY_MAGIC) {
            return false;
        }
        // rx fills bits 0-4 and rz bits 5-9, so (3, 2) gives index 3 + 64 = 67 and the pointer
        // sits at 64 + 67*8 = 600.
        int chunkIdx = (rx & 31) | ((rz & 31) << 5);
        long ptr = getVolatileLongBE(regionBytes, POINTER_DIRECTORY_OFFSET + (chunkIdx << 3));
        // Pointer layout: bits 63-29 hold the slab offset, bit 28 the codec, bits 27-8 the exact
        // byte length and bits 7-0 the generation.
        long byteOffset = (ptr >>> 29) << SLAB_SHIFT;
        int exactByteLen20 = (int) ((ptr >>> 8) & 0xFFFFFL);
        // An all-zero pointer yields offset 0, which is below 8256, so empty slots read as not
        // generated.
        return byteOffset >= DICT_ROOT_OFFSET && byteOffset + exactByteLen20 <= regionLength - FOOTER_SIZE;
    }

    /**
     * Reads the per-slab generation token (8-bit in pointer LSB), or -1 if the chunk has no slab.
     */
    public static int readGenerationToken(byte[] regionBytes, int rx, int rz) {
        // Neither the buffer length nor the magic is checked here, so the caller must pass a
        // region already known to be valid.
        validateCoordinates(rx, rz);
        int chunkIdx = (rx & 31) | ((rz & 31) << 5);
        long ptr = getVolatileLongBE(regionBytes, POINTER_DIRECTORY_OFFSET + (chunkIdx << 3));
        // A zero slab offset marks an empty slot; the generation byte is returned whether or not
        // the length is zero.
        if ((ptr >>> 29) == 0L) {
            return -1;
        }
        return (int) (ptr & 0xFFL);
    }

    @Override
    public AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int rx, int rz) throws IOException {
        return readChunk(regionBytes, regionBytes.length, rx, rz);
    }

    @Override
    public AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int regionLength, int rx, int rz) throws IOException {
        validateCoordinates(rx, rz);
        // Parses and caches the dictionary up front, because the map decoder needs the global
        // block-state and biome lists.
        LcaSectionCodec.ParsedHeaderAndDict meta = parseAndValidateSuperblockAndDict(regionBytes, regionLength);

        // forceCopyForModeA sends Mode A through the pinned copy and the before/after pointer
        // comparison, because this path does no tear check after decoding.
        ChunkSlabView snap = resolveChunkSlab(regionBytes, regionLength, meta.sectionCount, rx, rz, true, null);
        if (snap == null) return null;

        return decodeChunkFromFrame(meta, snap, rx, rz);
    }

    /**
     * Entry point for a caller that has already copied the slab bytes and holds the matching
     * pointer fields; no recovery report is passed, so no healing is counted.
     */
    static AnvilReader.ChunkEntry decodeChunkFromRawSlab(LcaSectionCodec.ParsedHeaderAndDict meta, int rx, int rz,
                                                          int ptrByteOffset, long ptrBefore, int codec1,
                                                          int exactByteLen20, int generation8,
                                                          byte[] rawSlab) throws IOException {
        ChunkSlabView snap = buildSlabViewFromCopy(rx, rz, ptrByteOffset, ptrBefore, codec1,
                exactByteLen20, generation8, rawSlab, meta.sectionCount, null);
        return decodeChunkFromFrame(meta, snap, rx, rz);
    }

    /**
     * Decodes a raw Mode A/Mode B chunk slab payload into uncompressed chunk NBT bytes,
     * encoding directly from the frame when possible and otherwise through the map decoder.
     */
    static byte[] decodeChunkNbtBytesFromRawSlab(LcaSectionCodec.ParsedHeaderAndDict meta, int rx, int rz,
                                                 int ptrByteOffset, long ptrBefore, int codec1,
                                                 int exactByteLen20, int generation8,
                                                 byte[] rawSlab) throws IOException {
        ChunkSlabView snap = buildSlabViewFromCopy(rx, rz, ptrByteOffset, ptrBefore, codec1,
                exactByteLen20, generation8, rawSlab, meta.sectionCount, null);
        return encodeChunkNbtBytesFromFrame(meta, snap, rx, rz);
    }

    private static byte[] encodeChunkNbtBytesFromFrame(LcaSectionCodec.ParsedHeaderAndDict meta,
                                                       ChunkSlabView snap, int rx, int rz) throws IOException {
        // The direct encoder needs the whole body, so a deferred Mode B body is inflated first.
        snap.ensureBodyDecompressed(meta.sectionCount);

        byte[] frame = snap.frameBytes;
        int fOff = snap.frameOffset;
        int frameLen = snap.frameLength;
        // 24 bytes is the fixed frame header: a 4-byte DataVersion word, two 8-byte ticks, status,
        // flags and a 2-byte residual offset.
        if (frameLen < 24) throw new CorruptRegionEntryException("CBIT T5: ChunkFrame too short (" + frameLen + " < 24)");

        int rawDvWord = LcaSectionCodec.readIntBE(frame, fOff);
        int chunkDataVersion = decodeAndVerifySelfDescribingChunkHeader(rawDvWord, rx, rz);

        long lastUpdateTick = LcaSectionCodec.readLongBE(frame, fOff + 4);
        long inhabitedTimeTicks = LcaSectionCodec.readLongBE(frame, fOff + 12);
        int statusOrdinal = frame[fOff + 20] & 0xFF;
        int chunkFlags = frame[fOff + 21] & 0xFF;
        int residualNbtRelOffset = LcaSectionCodec.readUint16BE(frame, fOff + 22);
        boolean hasResidualNbt = (chunkFlags & 0x01) != 0;
        boolean scale4B = (chunkFlags & 0x04) != 0;
        // Directory and residual offsets count bytes, or 4-byte units when flag bit 2 is set; an
        // offset of 10 then means 40 bytes.
        int unitShift = scale4B ? 2 : 0;
        int sectionCount = meta.sectionCount;
        // The section directory holds two bytes per section after the fixed header, so 24 sections
        // end it at 24 + 48 = 72.
        int sectionDirEnd = 24 + (sectionCount << 1);

        // Without residual NBT the frame length serves as the residual start, which makes it the
        // upper bound for the last section body.
        int residualRelStart = hasResidualNbt ? (sectionDirEnd + (residualNbtRelOffset << unitShift)) : frameLen;

        // The thread-local arena's arrays are reused, so their contents are valid only until the
        // next decode on this thread.
        LcaSectionCodec.ScratchArena arena = LcaSectionCodec.scratch();
        int[] sectionEntries = arena.sectionEntries;
        int[] sectionRelStarts = computeSectionRelStarts(frame, fOff, frameLen, sectionCount, sectionDirEnd, residualRelStart, scale4B, sectionEntries, arena.sectionRelStarts);

        byte[] directBytes = LcaSectionCodec.encodeChunkFrameToNbtBytes(meta, frame, fOff, frameLen,
                chunkDataVersion, lastUpdateTick, inhabitedTimeTicks, statusOrdinal, chunkFlags,
                residualRelStart, rx, rz, sectionEntries, sectionRelStarts);
        // A null result means the direct encoder could not handle this frame, and the slower map
        // decoder below takes over.
        if (directBytes != null) {
            return directBytes;
        }

        AnvilReader.ChunkEntry fallback = decodeChunkFromFrame(meta, snap, rx, rz);
        // The map root is serialized with an empty root name; a null entry or root gives null.
        return fallback != null && fallback.root != null ? Nbt.writeNamedRoot("", fallback.root) : null;
    }

    /**
     * Decodes an isolated chunk payload within a stabilized slab copy buffer or Mode A direct reference.
     */
    private static AnvilReader.ChunkEntry decodeChunkFromFrame(LcaSectionCodec.ParsedHeaderAndDict meta,
                                                               ChunkSlabView snap, int rx, int rz) throws IOException {
        // A deferred Mode B body must be present before any section offsets are followed.
        snap.ensureBodyDecompressed(meta.sectionCount);

        byte[] frame = snap.frameBytes;
        int fOff = snap.frameOffset;
        int frameLen = snap.frameLength;
        if (frameLen < 24) throw new CorruptRegionEntryException("CBIT T5: ChunkFrame too short (" + frameLen + " < 24)");

        int rawDvWord = LcaSectionCodec.readIntBE(frame, fOff);
        // A tagged word must name this chunk's index and yields its low 16 bits; an untagged word
        // is used as the DataVersion unchanged.
        int chunkDataVersion = decodeAndVerifySelfDescribingChunkHeader(rawDvWord, rx, rz);

        long lastUpdateTick = LcaSectionCodec.readLongBE(frame, fOff + 4);
        long inhabitedTimeTicks = LcaSectionCodec.readLongBE(frame, fOff + 12);
        int statusOrdinal = frame[fOff + 20] & 0xFF;
        int chunkFlags = frame[fOff + 21] & 0xFF;
        int residualNbtRelOffset = LcaSectionCodec.readUint16BE(frame, fOff + 22);
        boolean hasResidualNbt = (chunkFlags & 0x01) != 0;
        boolean hasSlabLocalPalette = (chunkFlags & 0x02) != 0;
        boolean scale4B = (chunkFlags & 0x04) != 0;
        int unitShift = scale4B ? 2 : 0;
        // Flag bits 3-7 hold a default biome code where 0 means none, so flags 0x18 give code 3
        // and dictionary id 2.
        int defaultBiomeCode = (chunkFlags >>> 3) & 0x1F;
        int defaultBiomeDictId = defaultBiomeCode > 0 ? defaultBiomeCode - 1 : -1;

        int sectionCount = meta.sectionCount;
        int sectionDirEnd = 24 + (sectionCount << 1);

        int residualRelStart = hasResidualNbt ? (sectionDirEnd + (residualNbtRelOffset << unitShift)) : frameLen;

        // Fresh arrays are used here instead of the thread-local arena, so a decode nested inside
        // the arena-based encoder does not overwrite its arrays.
        int[] sectionEntries = new int[sectionCount];
        int[] sectionRelStarts = computeSectionRelStarts(frame, fOff, frameLen, sectionCount, sectionDirEnd, residualRelStart, scale4B, sectionEntries);

        List<String> activeCanonicalStates = meta.canonicalStates;
        List<String> activeBaseBlockNames = meta.baseBlockNames;
        List<String> activeBiomes = meta.biomes;
        List<LcaSectionCodec.BiomeTemplate> activeBiomeTemplates = Collections.emptyList();
        LcaSectionCodec.SlabLocalPalette localPal = null;

        if (hasSlabLocalPalette) {
            // The slab-local palette lies between the directory and the first section body, so
            // that first body start bounds its decode.
            int paletteLimitRel = LcaSectionCodec.findFirstSectionRelStart(sectionRelStarts, sectionCount, residualRelStart);
            localPal = LcaSectionCodec.decodeSlabLocalPalette(frame, fOff, sectionDirEnd, paletteLimitRel, true, true, meta.canonicalStates);
            activeCanonicalStates = localPal.canonicalStates;
            activeBaseBlockNames = localPal.baseBlockNames;
            activeBiomes = localPal.biomes;
            activeBiomeTemplates = localPal.biomeTemplates;
        }

        // The residual region runs from residualRelStart to the next section body after it, or to
        // the frame end.
        int residualRelEnd = LcaSectionCodec.findResidualRelEnd(sectionRelStarts, sectionCount, residualRelStart, frameLen);

        LcaSectionCodec.ChunkPatchTail patchTail = hasResidualNbt
                ? LcaSectionCodec.locateAndDecodeChunkPatchTail(frame, fOff, frameLen, residualRelStart, residualRelEnd, sectionCount, sectionDirEnd, scale4B, hasSlabLocalPalette, localPal, meta.canonicalStates, true, false, sectionEntries, sectionRelStarts)
                : null;
        if (patchTail != null) {
            // Recomputed after the patch tail is located, because that call receives
            // sectionRelStarts and the residual end is derived from them.
            residualRelEnd = LcaSectionCodec.findResidualRelEnd(sectionRelStarts, sectionCount, residualRelStart, frameLen);
        }

        LcaSectionCodec.ResidualTailDecoded tail = hasResidualNbt
                ? LcaSectionCodec.unpackResidualSectionAndNbt(frame, fOff, residualRelStart, residualRelEnd, meta.minSectionY, sectionCount)
                : new LcaSectionCodec.ResidualTailDecoded(new LinkedHashMap<>(), Collections.emptyList(), Collections.emptyList(), false);

        LinkedHashMap<String, Object> root = tail.rootMap();
        // putIfAbsent lets a DataVersion stored in the residual NBT override the value from the
        // frame header.
        root.putIfAbsent("DataVersion", chunkDataVersion);

        // A non-voxel root gets only DataVersion and Status and no sections; the entry is tagged 3
        // for Mode A and 5 for Mode B.
        if (tail.nonVoxelRoot()) {
            // Ordinal 0xFE leaves Status out, and an explicit Status from the residual NBT is
            // never overwritten.
            if (statusOrdinal != 0xFE && !root.containsKey("Status")) {
                root.put("Status", LcaSectionCodec.decodeStatusOrdinal(statusOrdinal));
            }
            return new AnvilReader.ChunkEntry(snap.codec1 == 0 ? 3 : 5, snap.exactByteLen20, root);
        }

        // Absolute chunk coordinates are region * 32 + local, so regionX -2 with rx 5 gives xPos
        // -59.
        root.putIfAbsent("xPos", (meta.regionX << 5) + rx);
        root.putIfAbsent("zPos", (meta.regionZ << 5) + rz);
        root.putIfAbsent("yPos", meta.minSectionY);
        if (statusOrdinal != 0xFE && !root.containsKey("Status")) {
            root.put("Status", LcaSectionCodec.decodeStatusOrdinal(statusOrdinal));
        }
        root.putIfAbsent("LastUpdate", lastUpdateTick);
        root.putIfAbsent("InhabitedTime", inhabitedTimeTicks);

        // Two extra slots leave room for the boundary sections that the residual tail may place
        // below and above the directory range.
        List<Object> sectionCompounds = new ArrayList<>(sectionCount + 2);
        if (!tail.lowBoundarySections().isEmpty()) sectionCompounds.addAll(tail.lowBoundarySections());

        for (int i = 0; i < sectionCount; i++) {
            int entry16 = sectionEntries[i];
            LcaSectionCodec.SectionPatch secPatch = (patchTail != null) ? patchTail.patchForSection(i) : null;

            // A zero entry with no patch is an absent section and emits nothing.
            if (entry16 == 0 && secPatch == null) {
                continue;
            }

            int sectionY = meta.minSectionY + i;

            // Uniform section stored inline in its directory entry: single-state palette, no data array.
            if ((entry16 & 0x8000) != 0 && secPatch == null) {
                // Sky-light code: 0 emits no light arrays, 1 a full SkyLight array, 2 full
                // SkyLight and BlockLight, and 3 a full BlockLight array only.
                int skyLight2 = (entry16 >>> 13) & 0x3;
                // With a slab-local palette, bits 11-12 hold a biome template index, leaving 11 id
                // bits; otherwise 13 bits are used, so entry 0x8123 gives id 0x123 = 291.
                int globalDictId = hasSlabLocalPalette ? entry16 & 0x7FF : entry16 & 0x1FFF;
                if (globalDictId >= activeCanonicalStates.size()) {
                    throw new CorruptRegionEntryException("CBIT T7: Inline globalDictId " + globalDictId + " >= stateCount " + activeCanonicalStates.size());
                }

                LinkedHashMap<String, Object> secMap = new LinkedHashMap<>();
                secMap.put("Y", (byte) sectionY);
                LinkedHashMap<String, Object> bsMap = new LinkedHashMap<>();
                bsMap.put("palette", new Nbt.NbtList((byte) 10, List.of(parseCanonicalStateToNbtCompound(activeCanonicalStates.get(globalDictId)))));
                secMap.put("block_states", bsMap);

                if (hasSlabLocalPalette && !activeBiomeTemplates.isEmpty()) {
                    // The two-bit template index is ignored when it exceeds the decoded templates,
                    // and the section then has no biomes.
                    int biomeTmplIdx = (entry16 >>> 11) & 0x3;
                    if (biomeTmplIdx < activeBiomeTemplates.size()) {
                        LcaSectionCodec.BiomeTemplate tmpl = activeBiomeTemplates.get(biomeTmplIdx);
                        LinkedHashMap<String, Object> biomeMap = new LinkedHashMap<>();
                        biomeMap.put("palette", new Nbt.NbtList((byte) 8, new ArrayList<>(tmpl.palette)));
                        if (tmpl.packedBiomeLongs != null) {
                            biomeMap.put("data", tmpl.packedBiomeLongs);
                        }
                        secMap.put("biomes", biomeMap);
                    }
                } else if (defaultBiomeDictId >= 0 && defaultBiomeDictId < activeBiomes.size()) {
                    LinkedHashMap<String, Object> biomeMap = new LinkedHashMap<>();
                    biomeMap.put("palette", new Nbt.NbtList((byte) 8, List.of(activeBiomes.get(defaultBiomeDictId))));
                    secMap.put("biomes", biomeMap);
                }

                if (skyLight2 == 1 || skyLight2 == 2) {
                    // 2048 bytes hold 4096 nibbles, and 0xFF sets each of them to 15.
                    byte[] sky = new byte[2048];
                    Arrays.fill(sky, (byte) 0xFF);
                    secMap.put("SkyLight", sky);
                }
                if (skyLight2 == 2 || skyLight2 == 3) {
                    byte[] blk = new byte[2048];
                    Arrays.fill(blk, (byte) 0xFF);
                    secMap.put("BlockLight", blk);
                }
                sectionCompounds.add(secMap);
                continue;
            }

            LcaSectionCodec.DecodedSection dec;
            // Only a non-zero entry with bit 15 clear has a body in the frame. The other branch
            // covers patched empty or uniform sections, which start from a uniform decoded
            // section.
            if (entry16 != 0 && (entry16 & 0x8000) == 0) {
                int relStart = sectionRelStarts[i];
                int relEnd = findSectionRelEnd(sectionRelStarts, i, sectionCount, residualRelStart, frameLen);
                dec = LcaSectionCodec.decodeSectionFrame(frame, fOff + relStart, fOff + relEnd, sectionY,
                        activeCanonicalStates, activeBaseBlockNames, activeBiomes, activeBiomeTemplates, false, false);
            } else {
                dec = LcaSectionCodec.createUniformDecodedSection(sectionY, entry16, hasSlabLocalPalette, activeCanonicalStates, activeBaseBlockNames, activeBiomes, activeBiomeTemplates, defaultBiomeDictId, false, false);
            }

            if (secPatch != null) {
                // Patches from the residual tail are applied on top of the section as stored.
                dec = LcaSectionCodec.applySectionPatch(dec, secPatch, activeCanonicalStates, activeBaseBlockNames, false);
            }

            LinkedHashMap<String, Object> secMap = new LinkedHashMap<>();
            secMap.put("Y", (byte) sectionY);
            LinkedHashMap<String, Object> bsMap = new LinkedHashMap<>();

            // Each canonical state string is expanded into a Name/Properties compound for the
            // palette list.
            List<Object> palCompounds = new ArrayList<>(dec.blockStateCanonicalPalette.size());
            for (String canonical : dec.blockStateCanonicalPalette) {
                palCompounds.add(parseCanonicalStateToNbtCompound(canonical));
            }
            bsMap.put("palette", new Nbt.NbtList((byte) 10, palCompounds));
            if (dec.packedBlockLongs != null) {
                bsMap.put("data", dec.packedBlockLongs);
            }
            secMap.put("block_states", bsMap);

            // A decoded biome palette wins; otherwise the chunk-wide default biome is used if its
            // id is in range.
            if (!dec.biomePalette.isEmpty()) {
                LinkedHashMap<String, Object> biomeMap = new LinkedHashMap<>();
                biomeMap.put("palette", new Nbt.NbtList((byte) 8, new ArrayList<>(dec.biomePalette)));
                if (dec.packedBiomeLongs != null) {
                    biomeMap.put("data", dec.packedBiomeLongs);
                }
                secMap.put("biomes", biomeMap);
            } else if (defaultBiomeDictId >= 0 && defaultBiomeDictId < activeBiomes.size()) {
                LinkedHashMap<String, Object> biomeMap = new LinkedHashMap<>();
                biomeMap.put("palette", new Nbt.NbtList((byte) 8, List.of(activeBiomes.get(defaultBiomeDictId))));
                secMap.put("biomes", biomeMap);
            }

            if (dec.skyLight2048 != null) secMap.put("SkyLight", dec.skyLight2048);
            if (dec.blockLight2048 != null) secMap.put("BlockLight", dec.blockLight2048);

            sectionCompounds.add(secMap);
        }

        // High boundary sections are added after the directory sections, so the list runs low
        // boundary, directory order, then high boundary.
        if (!tail.highBoundarySections().isEmpty()) sectionCompounds.addAll(tail.highBoundarySections());
        root.put("sections", new Nbt.NbtList((byte) 10, sectionCompounds));

        return new AnvilReader.ChunkEntry(snap.codec1 == 0 ? 3 : 5, snap.exactByteLen20, root);
    }

    /**
     * Decodes a chunk into uncompressed NBT bytes, retrying once if the pointer changed during the read.
     */
    public byte[] readChunkNbtBytes(byte[] regionBytes, int rx, int rz) throws IOException {
        // Uses the whole array length as the region length.
        return readChunkNbtBytes(regionBytes, regionBytes.length, rx, rz);
    }

    public byte[] readChunkNbtBytes(byte[] regionBytes, int regionLength, int rx, int rz) throws IOException {
        validateCoordinates(rx, rz);
        LcaSectionCodec.ParsedHeaderAndDict meta = parseAndValidateSuperblockAndDict(regionBytes, regionLength);

        // Up to two passes: the pointer read before decoding is compared afterwards, and a change
        // on the first pass triggers one retry.
        for (int attempt = 0; attempt < 2; attempt++) {
            ChunkSlabView snap = resolveChunkSlab(regionBytes, regionLength, meta.sectionCount, rx, rz, false, null);
            if (snap == null) return null;

            // The payload's start slab is pinned while the frame is decoded, since Mode A frames
            // are read straight from regionBytes.
            int hazardSlot = pinHazardSlab((int) (snap.ptrBefore >>> 29));
            try {
                byte[] res = encodeChunkNbtBytesFromFrame(meta, snap, rx, rz);
                // The result is returned when the pointer did not move; on the second pass it is
                // returned even if it moved.
                if (snap.verifyTearFree(regionBytes) || attempt == 1) {
                    return res;
                }
            } catch (CorruptRegionEntryException ex) {
                // A corrupt-frame error thrown while the pointer moved is taken as a torn read and
                // retried once; otherwise it is rethrown.
                if (attempt == 0 && !snap.verifyTearFree(regionBytes)) {
                    continue;
                }
                throw ex;
            } finally {
                // Unpinning in finally releases the slot on success, retry and exception alike.
                unpinHazardSlab(hazardSlot);
            }
        }
        return null;
    }

    public static AnvilChunkView readChunkView(byte[] regionBytes, int rx, int rz) throws IOException {
        return readChunkView(regionBytes, regionBytes.length, rx, rz);
    }

    public static AnvilChunkView readChunkView(byte[] regionBytes, int regionLength, int rx, int rz)
            throws IOException {
        // The full Y range is requested, with biomes and heightmap, so the view covers every
        // stored section.
        WindowDecodeResult res = decodeWindowWithRetry(
                regionBytes, regionLength, rx, rz,
                Integer.MIN_VALUE, Integer.MAX_VALUE,
                true, true
        );
        return res == null ? null : res.toChunkView();
    }

    public static ColumnProbe readColumnProbe(byte[] regionBytes, int rx, int rz,
                                               int minY, int maxY) throws IOException {
        return readColumnProbe(regionBytes, regionBytes.length, rx, rz, minY, maxY);
    }

    public static ColumnProbe readColumnProbe(byte[] regionBytes, int regionLength, int rx, int rz,
                                               int minY, int maxY) throws IOException {
        // An inverted range fails fast before any region bytes are touched.
        if (minY > maxY) {
            throw new IllegalArgumentException("minY=" + minY + " must be <= maxY=" + maxY);
        }
        WindowDecodeResult res = decodeWindowWithRetry(
                regionBytes, regionLength, rx, rz,
                minY, maxY,
                true, true
        );
        return res == null ? null : res.toColumnProbe(minY, maxY);
    }

    public static ColumnProbe readTerrainProbe(byte[] regionBytes, int regionLength, int rx, int rz,
                                                int minY, int maxY) throws IOException {
        if (minY > maxY) {
            throw new IllegalArgumentException("minY=" + minY + " must be <= maxY=" + maxY);
        }
        // Terrain probes skip biome and heightmap decoding, so the probe's top Y is always
        // Integer.MIN_VALUE and an empty window yields null.
        WindowDecodeResult res = decodeWindowWithRetry(
                regionBytes, regionLength, rx, rz,
                minY, maxY,
                false, false
        );
        if (res == null || res.sections.isEmpty()) {
            return null;
        }
        return new ColumnProbe(minY, maxY, Integer.MIN_VALUE, res.sections, Collections.emptyList());
    }

    public static PaletteSection readSection(byte[] regionBytes, int regionLength, int rx, int rz, int sectionY)
            throws IOException {
        validateCoordinates(rx, rz);
        SuperblockFastMeta sb = validateSuperblockFast(regionBytes, regionLength);
        // Converts the absolute section Y to a directory index; with minSectionY -4, section 2 is
        // index 6, and anything outside 0..sectionCount-1 returns null.
        int idx = sectionY - sb.minSectionY;
        if (idx < 0 || idx >= sb.sectionCount) return null;

        // The window is one section tall: sectionY -3 gives Y -48 to -33.
        WindowDecodeResult res = decodeWindowWithRetry(regionBytes, regionLength, rx, rz, sectionY << 4, (sectionY << 4) + 15, false, false);
        // Only the first decoded section is returned, and an empty or absent section yields null.
        return (res != null && !res.sections.isEmpty()) ? res.sections.get(0) : null;
    }

    private static final class SuperblockFastMeta {
        final int minSectionY;
        final int sectionCount;

        SuperblockFastMeta(int minSectionY, int sectionCount) {
            this.minSectionY = minSectionY;
            this.sectionCount = sectionCount;
        }
    }

    /**
     * Decodes a superblock to extract minSectionY and sectionCount for region-to-chunk window bounds calculations.
     */
    private static SuperblockFastMeta validateSuperblockFast(byte[] regionBytes, int regionLength) throws CorruptRegionEntryException {
        // The region length may be shorter than the array, but never longer, and must hold at
        // least the superblock, directory and footer.
        if (regionBytes == null || regionLength < DICT_ROOT_OFFSET + FOOTER_SIZE || regionLength > regionBytes.length) {
            throw new CorruptRegionEntryException("CBIT T1: Region buffer too short for .lca");
        }

        long magic = (long) LONG_BE_VIEW.get(regionBytes, 0);
        if (magic != LCA_SUPERBLOCK_MAGIC) {
            throw new CorruptRegionEntryException("CBIT T1: Bad .lca superblock magic");
        }

        long footerCanary = (long) LONG_BE_VIEW.get(regionBytes, regionLength - FOOTER_SIZE);
        if (footerCanary != LCA_FOOTER_CANARY_MAGIC) {
            throw new CorruptRegionEntryException("CBIT T1: Bad .lca footer canary");
        }

        // The superblock fields are big-endian: version at 8, flags at 11, minSectionY at 20,
        // sectionCount at 24, slabShift at 26 and the checksum at 56.
        int formatVersion = LcaSectionCodec.readUint16BE(regionBytes, 8);
        if (formatVersion != 1) {
            throw new CorruptRegionEntryException("CBIT T1: Unsupported .lca formatVersion");
        }

        int minSectionY = LcaSectionCodec.readIntBE(regionBytes, 20);
        int sectionCount = LcaSectionCodec.readUint16BE(regionBytes, 24);
        int slabShift = LcaSectionCodec.readUint16BE(regionBytes, 26);
        // Only 256-byte slabs and 1 to 128 sections are accepted.
        if (slabShift != SLAB_SHIFT || sectionCount <= 0 || sectionCount > 128) {
            throw new CorruptRegionEntryException("CBIT T1: Invalid slabShift or sectionCount");
        }

        long actualChecksum = (long) LONG_BE_VIEW.get(regionBytes, 56);
        // The checksum is recomputed over the superblock starting at byte 0 and compared with the
        // stored value at offset 56.
        long expectedChecksum = LcaSectionCodec.computeSuperblockChecksum64(regionBytes, 0);
        if (expectedChecksum != actualChecksum) {
            throw new CorruptRegionEntryException("CBIT T2: Superblock headerChecksum mismatch");
        }

        return new SuperblockFastMeta(minSectionY, sectionCount);
    }

    private static WindowDecodeResult decodeWindowWithRetry(byte[] regionBytes, int regionLength, int rx, int rz,
                                                            int minY, int maxY,
                                                            boolean decodeBiomes, boolean decodeHeightmap)
            throws IOException {
        return decodeWindowWithRetry(regionBytes, regionLength, rx, rz, minY, maxY, decodeBiomes, decodeHeightmap, null);
    }

    private static WindowDecodeResult decodeWindowWithRetry(byte[] regionBytes, int regionLength, int rx, int rz,
                                                            int minY, int maxY,
                                                            boolean decodeBiomes, boolean decodeHeightmap,
                                                            RecoveryReport recoveryReport)
            throws IOException {
        validateCoordinates(rx, rz);
        // Only the superblock is checked here; the dictionary is parsed later, and only when a
        // frame has no slab-local palette.
        SuperblockFastMeta sb = validateSuperblockFast(regionBytes, regionLength);

        // Up to two attempts when the tear-free check fails
        for (int attempt = 0; attempt < 2; attempt++) {
            // The recovery report is forwarded so that pointer healing during resolution is
            // counted in it.
            ChunkSlabView snap = INSTANCE.resolveChunkSlab(regionBytes, regionLength, sb.sectionCount, rx, rz, false, recoveryReport);
            if (snap == null) return null;

            // The pointer's slab offset is pinned while the window is decoded.
            int hazardSlot = pinHazardSlab((int) (snap.ptrBefore >>> 29));
            try {
                // No pre-parsed dictionary is passed, so the decoder parses regionBytes'
                // dictionary only when it needs the global lists.
                WindowDecodeResult res = decodeWindowToViewOrProbe(regionBytes, regionLength, sb, null, snap, minY, maxY, decodeBiomes, decodeHeightmap, recoveryReport);
                if (snap.verifyTearFree(regionBytes) || attempt == 1) {
                    return res;
                }
            } catch (CorruptRegionEntryException ex) {
                if (attempt == 0 && !snap.verifyTearFree(regionBytes)) {
                    continue;
                }
                throw ex;
            } finally {
                unpinHazardSlab(hazardSlot);
            }
        }
        return null;
    }

    /**
     * Reads the section directory of a ChunkFrame and computes the relative start of every
     * non-uniform section body, rejecting out-of-bounds and duplicate offsets.
     */
    private static int[] computeSectionRelStarts(byte[] frame, int fOff, int frameLen, int sectionCount,
                                                  int sectionDirEnd, int residualRelStart, boolean scale4B,
                                                  int[] entriesOut) throws CorruptRegionEntryException {
        return computeSectionRelStarts(frame, fOff, frameLen, sectionCount, sectionDirEnd, residualRelStart, scale4B, entriesOut, new int[sectionCount]);
    }

    private static int[] computeSectionRelStarts(byte[] frame, int fOff, int frameLen, int sectionCount,
                                                  int sectionDirEnd, int residualRelStart, boolean scale4B,
                                                  int[] entriesOut, int[] relStarts) throws CorruptRegionEntryException {
        // The residual start must lie between the directory end and the frame end, since it bounds
        // every section body.
        if (sectionDirEnd > residualRelStart || residualRelStart > frameLen) {
            throw new CorruptRegionEntryException("CBIT T5: sectionOffsets/residualNbtRelOffset out of bounds");
        }

        // Reads the residual flag from the frame itself to decide whether a body may not start
        // exactly at the residual start.
        boolean hasResidualNbt = (frame[fOff + 21] & 0x01) != 0;
        int unitShift = scale4B ? 2 : 0;
        int maxRelPos = -1;

        for (int i = 0; i < sectionCount; i++) {
            int entry16 = LcaSectionCodec.readUint16BE(frame, fOff + 24 + (i << 1));
            entriesOut[i] = entry16;

            if (entry16 == 0 || (entry16 & 0x8000) != 0) {
                relStarts[i] = -1; // Empty or uniform section: no body in the frame
            } else {
                // A stored value v points to (v - 1) units past the directory, so v = 0 can mean
                // empty; with 24 sections and 4-byte units, v = 5 gives 72 + 16 = 88.
                int relPos = sectionDirEnd + ((entry16 - 1) << unitShift);
                if (relPos < sectionDirEnd || relPos >= frameLen || (hasResidualNbt && relPos == residualRelStart)) {
                    throw new CorruptRegionEntryException("CBIT T5: sectionOffsets[" + i + "] out of bounds: " + relPos);
                }

                // Offsets normally ascend, which needs one comparison each; only a start not above
                // the previous maximum triggers the scan of earlier entries for an exact
                // duplicate.
                if (relPos > maxRelPos) {
                    maxRelPos = relPos;
                } else {
                    // Fallback to check duplications if out of order
                    for (int k = 0; k < i; k++) {
                        if (relStarts[k] == relPos) {
                            throw new CorruptRegionEntryException("CBIT T5: Duplicate non-uniform sectionOffsets[] at " + i);
                        }
                    }
                }
                relStarts[i] = relPos;
            }
        }
        return relStarts;
    }

    private static int findSectionRelEnd(int[] relStarts, int idx, int sectionCount, int residualRelStart, int frameLen) {
        return LcaSectionCodec.findSectionRelEnd(relStarts, idx, sectionCount, residualRelStart, frameLen);
    }

    /**
     * Result of a window decode, converted into either a full chunk view or a column probe.
     */
    private static final class WindowDecodeResult {
        final int dataVersion;
        final List<PaletteSection> sections;
        final List<BiomePaletteSection> biomeSections;
        final long[] motionBlockingNoLeaves;
        final int minEmittedSectionY;

        WindowDecodeResult(int dataVersion, List<PaletteSection> sections,
                           List<BiomePaletteSection> biomeSections,
                           long[] motionBlockingNoLeaves,
                           int minEmittedSectionY) {
            this.dataVersion = dataVersion;
            this.sections = sections;
            this.biomeSections = biomeSections;
            this.motionBlockingNoLeaves = motionBlockingNoLeaves;
            this.minEmittedSectionY = minEmittedSectionY;
        }

        AnvilChunkView toChunkView() {
            return new AnvilChunkView(dataVersion, sections, motionBlockingNoLeaves, biomeSections);
        }

        ColumnProbe toColumnProbe(int minY, int maxY) {
            // Without a heightmap or any emitted section, the top Y stays Integer.MIN_VALUE.
            int topY = Integer.MIN_VALUE;
            if (motionBlockingNoLeaves != null
                    && motionBlockingNoLeaves.length > 0
                    && minEmittedSectionY != Integer.MAX_VALUE) {
                // Reads the heightmap at column (8, 8) with the lowest emitted section's block Y
                // as base, so minEmittedSectionY -4 gives base -64.
                topY = AnvilReader.readHeightmapEntry(motionBlockingNoLeaves, 8, 8, minEmittedSectionY * 16);
            }
            return new ColumnProbe(minY, maxY, topY, sections, biomeSections);
        }
    }

    /**
     * Decodes a ChunkFrame slice window directly.
     *
     * @return The WindowDecodeResult, or null if the chunk is missing or excluded by the status filter.
     */
    private static WindowDecodeResult decodeWindowToViewOrProbe(byte[] regionBytes, int regionLength,
                                                                 SuperblockFastMeta sb, LcaSectionCodec.ParsedHeaderAndDict preParsedMeta,
                                                                 ChunkSlabView snap,
                                                                 int minY, int maxY,
                                                                 boolean decodeBiomes, boolean decodeHeightmap,
                                                                 RecoveryReport recoveryReport) throws IOException {
        // regionBytes may be null here when the caller supplies a pre-parsed dictionary; only the
        // frame fields of snap are read.
        byte[] frame = snap.frameBytes;
        int fOff = snap.frameOffset;
        int frameLen = snap.frameLength;
        if (frameLen < 24) throw new CorruptRegionEntryException("CBIT T5: ChunkFrame too short (" + frameLen + ")");

        int rawDvWord = LcaSectionCodec.readIntBE(frame, fOff);
        int chunkDataVersion = decodeAndVerifySelfDescribingChunkHeader(rawDvWord, snap.rx, snap.rz);

        int statusOrdinal = frame[fOff + 20] & 0xFF;
        // Only frames with status ordinal 0xFF, 0xFE or 0xEF are decoded into a view
        if (statusOrdinal != 0xFF && statusOrdinal != 0xFE && statusOrdinal != 0xEF) {
            return null;
        }

        int chunkFlags = frame[fOff + 21] & 0xFF;
        boolean hasResidualNbt = (chunkFlags & 0x01) != 0;
        boolean hasSlabLocalPalette = (chunkFlags & 0x02) != 0;
        boolean scale4B = (chunkFlags & 0x04) != 0;
        int unitShift = scale4B ? 2 : 0;
        int defaultBiomeCode = (chunkFlags >>> 3) & 0x1F;
        int defaultBiomeDictId = defaultBiomeCode > 0 ? defaultBiomeCode - 1 : -1;

        int residualNbtRelOffset = LcaSectionCodec.readUint16BE(frame, fOff + 22);
        int sectionCount = sb.sectionCount;
        int sectionDirEnd = 24 + (sectionCount << 1);

        int syMin;
        // The sentinels mean unbounded and skip the division; otherwise floorDiv rounds toward
        // negative infinity, so minY -17 gives section -2 and maxY 31 gives 1.
        if (minY == Integer.MIN_VALUE) {
            syMin = Integer.MIN_VALUE;
        } else {
            syMin = Math.floorDiv(minY, 16);
        }

        int syMax;
        if (maxY == Integer.MAX_VALUE) {
            syMax = Integer.MAX_VALUE;
        } else {
            syMax = Math.floorDiv(maxY, 16);
        }

        // Decompress a deferred Mode B body only if the requested window needs it
        if (snap.modeBBodyDeferred) {
            // The compressed body is needed for a slab-local palette, for a heightmap in the
            // residual tail, or for any in-window section stored out of line.
            boolean needsBody = hasSlabLocalPalette || (decodeHeightmap && hasResidualNbt);
            if (!needsBody) {
                // A deferred frame still carries its uncompressed header and directory, which must
                // be present before the entries are read.
                if (frameLen < sectionDirEnd) {
                    throw new CorruptRegionEntryException("CBIT T5: ChunkFrame header too short (" + frameLen + ")");
                }
                for (int i = 0; i < sectionCount; i++) {
                    int sectionY = sb.minSectionY + i;
                    if (sectionY < syMin || sectionY > syMax) {
                        continue;
                    }
                    int entry16 = LcaSectionCodec.readUint16BE(frame, fOff + 24 + (i << 1));
                    // A non-zero entry with bit 15 clear is stored out of line, so it forces
                    // decompression.
                    if (entry16 != 0 && (entry16 & 0x8000) == 0) {
                        needsBody = true;
                        break;
                    }
                }
            }
            if (needsBody) {
                snap.ensureBodyDecompressed(sectionCount);
                // Inflating replaces the frame with header + body at offset 0, so the local copies
                // must be refreshed.
                frame = snap.frameBytes;
                fOff = snap.frameOffset;
                frameLen = snap.frameLength;
            }
        }

        // Computed after any inflation, because frameLen may have changed.
        int residualRelStart = hasResidualNbt ? (sectionDirEnd + (residualNbtRelOffset << unitShift)) : frameLen;

        LcaSectionCodec.ScratchArena arena = LcaSectionCodec.scratch();
        // The arena arrays are reused when large enough; otherwise fresh arrays are allocated.
        int[] entries = arena.sectionEntries.length >= sectionCount ? arena.sectionEntries : new int[sectionCount];
        int[] relStarts = arena.sectionRelStarts.length >= sectionCount ? arena.sectionRelStarts : new int[sectionCount];
        if (snap.modeBBodyDeferred) {
            // A still-deferred frame has no body, so every body start is -1; this is reached only
            // when no in-window section needs one.
            for (int i = 0; i < sectionCount; i++) {
                entries[i] = LcaSectionCodec.readUint16BE(frame, fOff + 24 + (i << 1));
                relStarts[i] = -1;
            }
        } else {
            relStarts = computeSectionRelStarts(frame, fOff, frameLen, sectionCount, sectionDirEnd, residualRelStart, scale4B, entries, relStarts);
        }

        List<LcaSectionCodec.BiomeTemplate> biomeTemplates = Collections.emptyList();
        List<String> canonicalStates;
        List<String> baseBlockNames;
        List<List<String>> singletonBasePalettes;
        List<String> biomes;
        List<List<String>> singletonBiomePalettes;
        LcaSectionCodec.SlabLocalPalette localPal = null;

        if (hasSlabLocalPalette) {
            int paletteLimitRel = LcaSectionCodec.findFirstSectionRelStart(relStarts, sectionCount, residualRelStart);
            // Reads the palette from the frame itself, so the global dictionary is never parsed
            // for such frames.
            localPal = LcaSectionCodec.decodeSlabLocalPalette(frame, fOff, sectionDirEnd, paletteLimitRel, false, decodeBiomes, Collections.emptyList());
            canonicalStates = localPal.canonicalStates;
            baseBlockNames = localPal.baseBlockNames;
            singletonBasePalettes = localPal.singletonBasePalettes;
            biomes = localPal.biomes;
            singletonBiomePalettes = localPal.singletonBiomePalettes;
            biomeTemplates = localPal.biomeTemplates;
        } else {
            // FileSession passes its dictionary and a null regionBytes, so this parse runs only
            // for in-memory reads.
            LcaSectionCodec.ParsedHeaderAndDict regionMeta = (preParsedMeta != null)
                    ? preParsedMeta
                    : INSTANCE.parseAndValidateSuperblockAndDict(regionBytes, regionLength);
            canonicalStates = regionMeta.canonicalStates;
            baseBlockNames = regionMeta.baseBlockNames;
            singletonBasePalettes = regionMeta.singletonBasePalettes;
            biomes = regionMeta.biomes;
            singletonBiomePalettes = regionMeta.singletonBiomePalettes;
        }

        int residualRelEnd = LcaSectionCodec.findResidualRelEnd(relStarts, sectionCount, residualRelStart, frameLen);

        // The patch tail lives in the body, so it is skipped while the body is still deferred.
        LcaSectionCodec.ChunkPatchTail patchTail = (!snap.modeBBodyDeferred && hasResidualNbt)
                ? LcaSectionCodec.locateAndDecodeChunkPatchTail(frame, fOff, frameLen, residualRelStart, residualRelEnd, sectionCount, sectionDirEnd, scale4B, hasSlabLocalPalette, localPal, Collections.emptyList(), false, true, entries, relStarts)
                : null;
        if (patchTail != null) {
            residualRelEnd = LcaSectionCodec.findResidualRelEnd(relStarts, sectionCount, residualRelStart, frameLen);
        }

        // Finds the lowest section that has an entry or patch across the whole column, ignoring
        // the window, to serve as the heightmap base.
        int minEmittedSectionY = Integer.MAX_VALUE;
        for (int i = 0; i < sectionCount; i++) {
            if (entries[i] != 0 || (patchTail != null && patchTail.hasPatchForSection(i))) {
                minEmittedSectionY = sb.minSectionY + i;
                break;
            }
        }

        List<PaletteSection> sectionsOut = new ArrayList<>(sectionCount);
        List<BiomePaletteSection> biomesOut = decodeBiomes ? new ArrayList<>(sectionCount) : Collections.emptyList();

        for (int i = 0; i < sectionCount; i++) {
            int entry16 = entries[i];
            LcaSectionCodec.SectionPatch secPatch = (patchTail != null) ? patchTail.patchForSection(i) : null;

            if (entry16 == 0 && secPatch == null) {
                continue;
            }

            int sectionY = sb.minSectionY + i;
            // Sections outside the requested window are skipped after the empty check, so neither
            // sections nor biomes are emitted for them.
            if (sectionY < syMin || sectionY > syMax) {
                continue;
            }

            // Uniform section stored inline in its directory entry: reuse the shared singleton palette.
            if ((entry16 & 0x8000) != 0 && secPatch == null) {
                // Uses the same 11/13-bit id split as the map decoder, but bounds it by the shared
                // singleton palettes, which are reused without allocating.
                int globalDictId = hasSlabLocalPalette ? entry16 & 0x7FF : entry16 & 0x1FFF;
                if (globalDictId >= singletonBasePalettes.size()) {
                    throw new CorruptRegionEntryException("CBIT T7: Inline globalDictId out of bounds: " + globalDictId);
                }
                sectionsOut.add(new PaletteSection(sectionY, singletonBasePalettes.get(globalDictId), null));
                if (decodeBiomes) {
                    if (hasSlabLocalPalette && !biomeTemplates.isEmpty()) {
                        int biomeTmplIdx = (entry16 >>> 11) & 0x3;
                        if (biomeTmplIdx < biomeTemplates.size()) {
                            LcaSectionCodec.BiomeTemplate tmpl = biomeTemplates.get(biomeTmplIdx);
                            // The template's palette list and packed longs are passed by
                            // reference, not copied.
                            biomesOut.add(new BiomePaletteSection(sectionY, tmpl.palette, tmpl.packedBiomeLongs));
                        }
                    } else if (defaultBiomeDictId >= 0 && defaultBiomeDictId < singletonBiomePalettes.size()) {
                        biomesOut.add(new BiomePaletteSection(sectionY, singletonBiomePalettes.get(defaultBiomeDictId), null));
                    }
                }
            } else {
                LcaSectionCodec.DecodedSection dec;
                if (entry16 != 0 && (entry16 & 0x8000) == 0) {
                    int relStart = relStarts[i];
                    int relEnd = findSectionRelEnd(relStarts, i, sectionCount, residualRelStart, frameLen);
                    // Tier-3 Section Quarantine: on a corrupt section with a recovery report, substitute palette[0] and record it
                    try {
                        dec = LcaSectionCodec.decodeSectionFrame(frame, fOff + relStart, fOff + relEnd, sectionY,
                                canonicalStates, baseBlockNames, biomes, biomeTemplates, true, !decodeBiomes);
                        if (secPatch != null) {
                            dec = LcaSectionCodec.applySectionPatch(dec, secPatch, canonicalStates, baseBlockNames, true);
                        }
                        sectionsOut.add(dec.toPaletteSection());
                        if (decodeBiomes) {
                            BiomePaletteSection bps = dec.toBiomePaletteSection();
                            if (bps != null) {
                                biomesOut.add(bps);
                            } else if (defaultBiomeDictId >= 0 && defaultBiomeDictId < singletonBiomePalettes.size()) {
                                biomesOut.add(new BiomePaletteSection(sectionY, singletonBiomePalettes.get(defaultBiomeDictId), null));
                            }
                        }
                    } catch (CorruptRegionEntryException ex) {
                        // Without a recovery report, quarantine is off and corruption propagates.
                        if (recoveryReport == null) {
                            throw ex;
                        }
                        // Substitutes a one-entry palette naming the section's first palette
                        // entry, or air when even that cannot be read.
                        String fallbackDominantBlock = recoverDominantPaletteZeroState(frame, fOff + relStart, fOff + relEnd, baseBlockNames);
                        sectionsOut.add(new PaletteSection(sectionY, List.of(fallbackDominantBlock), null));
                        if (decodeBiomes && defaultBiomeDictId >= 0 && defaultBiomeDictId < singletonBiomePalettes.size()) {
                            biomesOut.add(new BiomePaletteSection(sectionY, singletonBiomePalettes.get(defaultBiomeDictId), null));
                        }
                        recoveryReport.quarantinedSections++;
                        recoveryReport.diagnostics.add("Tier-3 healed section Y=" + sectionY + " via dominant palette[0]='" + fallbackDominantBlock + "' (" + ex.getMessage() + ")");
                    }
                } else {
                    // Reached only with a patch, either on an empty entry or on a uniform one, so
                    // the patch is applied unconditionally.
                    dec = LcaSectionCodec.createUniformDecodedSection(sectionY, entry16, hasSlabLocalPalette, canonicalStates, baseBlockNames, biomes, biomeTemplates, defaultBiomeDictId, true, !decodeBiomes);
                    dec = LcaSectionCodec.applySectionPatch(dec, secPatch, canonicalStates, baseBlockNames, true);
                    sectionsOut.add(dec.toPaletteSection());
                    if (decodeBiomes) {
                        BiomePaletteSection bps = dec.toBiomePaletteSection();
                        if (bps != null) {
                            biomesOut.add(bps);
                        } else if (defaultBiomeDictId >= 0 && defaultBiomeDictId < singletonBiomePalettes.size()) {
                            biomesOut.add(new BiomePaletteSection(sectionY, singletonBiomePalettes.get(defaultBiomeDictId), null));
                        }
                    }
                }
            }
        }

        long[] heightmap = null;
        if (decodeHeightmap && hasResidualNbt) {
            // The residual tail starts with a 16-bit flag word, and bit 0x2000 marks a
            // varint-length-prefixed delta heightmap.
            int rPos = fOff + residualRelStart;
            int rLim = fOff + residualRelEnd;
            if (rPos + 2 <= rLim) {
                int bpFlags = LcaSectionCodec.readUint16BE(frame, rPos);
                rPos += 2;
                if ((bpFlags & 0x2000) != 0) {
                    int mbnlLen = LcaSectionCodec.readVarInt(frame, rPos, rLim);
                    rPos += LcaSectionCodec.varIntLen(mbnlLen);
                    // A heightmap that would run past the residual end is skipped, and the
                    // result's heightmap stays null.
                    if (mbnlLen > 0 && rPos + mbnlLen <= rLim) {
                        heightmap = LcaSectionCodec.decodeDeltaHeightmapLongs(frame, rPos, mbnlLen);
                    }
                }
            }
        }

        // Lists are wrapped unmodifiable; when biomes are off, a shared empty list is returned.
        return new WindowDecodeResult(
                chunkDataVersion,
                Collections.unmodifiableList(sectionsOut),
                decodeBiomes ? Collections.unmodifiableList(biomesOut) : Collections.emptyList(),
                heightmap,
                minEmittedSectionY);
    }

    // ==========================================
    // Multi-Stage Integrity Recovery
    // ==========================================

    private static final class ChunkSlabView {
        /**
         * The pointer fields are fixed at creation; the frame fields change once, when
         * ensureBodyDecompressed replaces a deferred Mode B frame with header + body.
         */
        final int rx;
        final int rz;
        final int ptrByteOffset;
        final long ptrBefore;
        final int codec1;
        final int exactByteLen20;
        final int generation8;
        byte[] frameBytes;
        int frameOffset;
        int frameLength;
        boolean modeBBodyDeferred;

        ChunkSlabView(int rx, int rz, int ptrByteOffset, long ptrBefore, int codec1,
                      int exactByteLen20, int generation8, byte[] frameBytes,
                      int frameOffset, int frameLength) {
            this(rx, rz, ptrByteOffset, ptrBefore, codec1, exactByteLen20, generation8, frameBytes, frameOffset,
                    frameLength, false);
        }

        ChunkSlabView(int rx, int rz, int ptrByteOffset, long ptrBefore, int codec1,
                      int exactByteLen20, int generation8, byte[] frameBytes,
                      int frameOffset, int frameLength, boolean modeBBodyDeferred) {
            this.rx = rx;
            this.rz = rz;
            this.ptrByteOffset = ptrByteOffset;
            this.ptrBefore = ptrBefore;
            this.codec1 = codec1;
            this.exactByteLen20 = exactByteLen20;
            this.generation8 = generation8;
            this.frameBytes = frameBytes;
            this.frameOffset = frameOffset;
            this.frameLength = frameLength;
            this.modeBBodyDeferred = modeBBodyDeferred;
        }

        /**
         * Mode B layout: header, one check byte per 8-byte header word, then the compressed body.
         * With 24 sections the header is 72 bytes, so 9 check bytes follow and the body starts at
         * 81.
         */
        void ensureBodyDecompressed(int sectionCount) throws IOException {
            if (!modeBBodyDeferred) {
                return;
            }
            int headerLen = 24 + (sectionCount << 1);
            int headerWords = (headerLen + 7) >>> 3;
            int compStart = frameOffset + headerLen + headerWords;
            int compLen = frameLength - (headerLen + headerWords);
            // No compressed bytes means a header-only frame; the check bytes are dropped so that
            // offsets stay relative to the header.
            if (compLen <= 0) {
                byte[] headerOnly = Arrays.copyOfRange(frameBytes, frameOffset, frameOffset + headerLen);
                frameBytes = headerOnly;
                frameOffset = 0;
                frameLength = headerOnly.length;
                modeBBodyDeferred = false;
                return;
            }
            // The rebuilt frame is header followed directly by body, without the check bytes, so
            // directory offsets measured from the header end land in the body.
            byte[] decompressedBody = DynamicZstdBinding.decompress(frameBytes, compStart, compLen, MAX_CHUNK_UNCOMPRESSED_BYTES);
            byte[] fullFrame = new byte[headerLen + decompressedBody.length];
            System.arraycopy(frameBytes, frameOffset, fullFrame, 0, headerLen);
            System.arraycopy(decompressedBody, 0, fullFrame, headerLen, decompressedBody.length);
            frameBytes = fullFrame;
            frameOffset = 0;
            frameLength = fullFrame.length;
            modeBBodyDeferred = false;
        }

        boolean verifyTearFree(byte[] regionBytes) {
            // Compares the current pointer with the one read before decoding; any change, even in
            // the generation byte alone, counts as a tear.
            VarHandle.loadLoadFence();
            return getVolatileLongBE(regionBytes, ptrByteOffset) == ptrBefore;
        }
    }

    private static ChunkSlabView buildSlabViewFromCopy(int rx, int rz, int ptrByteOffset, long ptrBefore,
                                                       int codec1, int exactByteLen20, int generation8,
                                                       byte[] slabCopy, int sectionCount,
                                                       RecoveryReport recoveryReport) throws IOException {
        // Codec 1 is Mode B; anything else is returned as an uncompressed Mode A view over the
        // copy.
        if (codec1 == 1) {
            int headerLen = 24 + (sectionCount << 1);
            int headerWords = (headerLen + 7) >>> 3;
            if (slabCopy.length >= headerLen + headerWords) {
                int rawFirst = LcaSectionCodec.readIntBE(slabCopy, 0);
                boolean looksLikeUncompHeader = (rawFirst & CHUNK_FRAME_SELF_TAG_MASK) == CHUNK_FRAME_SELF_TAG_MAGIC;
                // Heals the copy in place; a negative result is treated as unrecoverable, and the
                // tag is re-read after healing.
                int healed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(slabCopy, 0, headerLen, headerLen);
                if (healed >= 0 && (LcaSectionCodec.readIntBE(slabCopy, 0) & CHUNK_FRAME_SELF_TAG_MASK) == CHUNK_FRAME_SELF_TAG_MAGIC) {
                    if (healed > 0 && recoveryReport != null) {
                        recoveryReport.chunkHeaderSecDedHealedWords += healed;
                        recoveryReport.diagnostics.add("ChunkFrame header SEC-DED healed " + healed
                                + " word(s) in (" + rx + "," + rz + ")");
                    }
                    // A tagged header means the body can stay compressed until a caller needs it.
                    return new ChunkSlabView(rx, rz, ptrByteOffset, ptrBefore, codec1, exactByteLen20,
                            generation8, slabCopy, 0, slabCopy.length, true);
                }
                // A header that was tagged before healing and could not be healed is rejected
                // instead of being fed to the decompressor.
                if (looksLikeUncompHeader && healed < 0) {
                    throw new CorruptRegionEntryException("CBIT T3c: Unrecoverable double-bit corruption in Mode B ChunkFrame header at (" + rx + "," + rz + ")");
                }
            }
            // Otherwise the whole slab is decompressed as one stream, with the size limit applied.
            byte[] decompressed = DynamicZstdBinding.decompress(slabCopy, 0, slabCopy.length, MAX_CHUNK_UNCOMPRESSED_BYTES);
            return new ChunkSlabView(rx, rz, ptrByteOffset, ptrBefore, codec1, exactByteLen20,
                    generation8, decompressed, 0, decompressed.length, false);
        }
        return new ChunkSlabView(rx, rz, ptrByteOffset, ptrBefore, codec1, exactByteLen20,
                generation8, slabCopy, 0, slabCopy.length, false);
    }

    /**
     * Returns a direct reference for Mode A, and a stabilized slab copy buffer for Mode B.
     */
    private ChunkSlabView resolveChunkSlab(byte[] regionBytes, int regionLength, int sectionCount,
                                           int rx, int rz, boolean forceCopyForModeA,
                                           RecoveryReport recoveryReport) throws IOException {
        int chunkIdx = (rx & 31) | ((rz & 31) << 5);
        int ptrByteOffset = POINTER_DIRECTORY_OFFSET + (chunkIdx << 3);

        // Two passes allow for one pointer change during the copy.
        for (int attempt = 0; attempt < 2; attempt++) {
            long ptrBefore = getVolatileLongBE(regionBytes, ptrByteOffset);

            // Tier-1 SEC-DED correction: verify the pointer syndrome and fix single-bit flips
            if (recoveryReport != null && regionLength >= DICT_ROOT_OFFSET) {
                int flags = regionBytes[11] & 0xFF;
                if ((flags & 0x10) != 0) {
                    long lodOffsetAndLen = (long) LONG_BE_VIEW.get(regionBytes, 40);
                    int secDedOff = (int) (lodOffsetAndLen & 0xFFFFFFFFL);
                    if (secDedOff >= DICT_ROOT_OFFSET && secDedOff + SECDED_TABLE_SIZE <= regionLength) {
                        int syn8 = regionBytes[secDedOff + chunkIdx] & 0xFF;
                        // An all-zero pointer with a zero check byte is an empty slot and is not
                        // tested.
                        if (ptrBefore != 0L || syn8 != 0) {
                            if (LcaSectionCodec.computeHammingSecDed8(ptrBefore) != syn8) {
                                long healed = LcaSectionCodec.healSingleBitFlip64(ptrBefore, syn8);
                                // Long.MIN_VALUE is the sentinel for an unhealable pointer, which
                                // is then used unchanged.
                                if (healed != Long.MIN_VALUE && healed != ptrBefore) {
                                    // The healed pointer is written back into the caller's array,
                                    // so a recovery read repairs the region in memory.
                                    setVolatileLongBE(regionBytes, ptrByteOffset, healed);
                                    ptrBefore = healed;
                                    recoveryReport.secDedHealedPointers++;
                                    recoveryReport.diagnostics.add("Tier-1 SEC-DED healed 1-bit pointer flip in (" + rx + "," + rz + ")");
                                }
                            }
                        }
                    }
                }
            }

            // Example: a pointer built as (40 << 29) | (1 << 28) | (300 << 8) | 5 decodes to slab
            // 40 (byte 10240), Mode B, 300 bytes, generation 5.
            long slabOffset35 = ptrBefore >>> 29;
            int codec1 = (int) ((ptrBefore >>> 28) & 0x1L);
            int exactByteLen20 = (int) ((ptrBefore >>> 8) & 0xFFFFFL);
            int generation8 = (int) (ptrBefore & 0xFFL);
            // Either field being zero means the chunk is absent.
            if (slabOffset35 == 0L || exactByteLen20 == 0) return null;

            long payloadStartOffset = slabOffset35 << SLAB_SHIFT;
            long actualPayloadLen = exactByteLen20;
            // The payload must start at or after the root dictionary offset and end before the
            // footer canary.
            if (payloadStartOffset < DICT_ROOT_OFFSET ||
                    actualPayloadLen > MAX_CHUNK_UNCOMPRESSED_BYTES ||
                    payloadStartOffset + actualPayloadLen > regionLength - FOOTER_SIZE) {
                throw new CorruptRegionEntryException("CBIT T3/T4: Chunk pointer (" + rx + "," + rz + ") out of bounds: offset=" + payloadStartOffset + " len=" + actualPayloadLen + " fileLen=" + regionLength);
            }

            // Mode A frames are decoded straight from regionBytes with no copy; callers must
            // re-check the pointer themselves.
            if (codec1 == 0 && !forceCopyForModeA) {
                // Mode A in-place direct reference reuse
                return new ChunkSlabView(rx, rz, ptrByteOffset, ptrBefore, codec1, (int) actualPayloadLen, generation8,
                        regionBytes, (int) payloadStartOffset, (int) actualPayloadLen);
            }

            byte[] slabCopy;
            // Pinned only for the copy, since the copy is all that reads the shared bytes on this
            // path.
            int hazardSlot = pinHazardSlab((int) slabOffset35);
            try {
                slabCopy = Arrays.copyOfRange(regionBytes, (int) payloadStartOffset, (int) (payloadStartOffset + actualPayloadLen));
            } finally {
                unpinHazardSlab(hazardSlot);
            }
            // The pointer is read again after the copy; if it is unchanged, the copy matches the
            // pointer taken before it.
            VarHandle.loadLoadFence();
            long ptrAfter = getVolatileLongBE(regionBytes, ptrByteOffset);
            if (ptrBefore == ptrAfter) {
                return buildSlabViewFromCopy(rx, rz, ptrByteOffset, ptrBefore, codec1, (int) actualPayloadLen, generation8, slabCopy, sectionCount, recoveryReport);
            }
            // On the second pass the copy is accepted even if the pointer moved, along with the
            // first pointer's fields.
            if (attempt == 1) {
                return buildSlabViewFromCopy(rx, rz, ptrByteOffset, ptrBefore, codec1, (int) actualPayloadLen, generation8, slabCopy, sectionCount, recoveryReport);
            }
        }
        throw new CorruptRegionEntryException("CBIT T8: Concurrent chunk pointer mutation did not stabilize after retry");
    }

    private static int decodeAndVerifySelfDescribingChunkHeader(int rawDvWord, int rx, int rz) throws CorruptRegionEntryException {
        if ((rawDvWord & CHUNK_FRAME_SELF_TAG_MASK) != CHUNK_FRAME_SELF_TAG_MAGIC) {
            return rawDvWord; // Untagged frame: the word is the plain DataVersion
        }
        int expectedChunkIdx = (rx & 31) | ((rz & 31) << 5);
        // Bits 16-25 must equal this chunk's index; a mismatch means the pointer leads to another
        // chunk's frame.
        int actualChunkIdx = (rawDvWord >>> 16) & 0x03FF;
        if (actualChunkIdx != expectedChunkIdx) {
            throw new CorruptRegionEntryException("CBIT T3b: Offset variation detected! Chunk pointer (" + rx + "," + rz + ") [idx=" + expectedChunkIdx + "] points to slab belonging to chunkIdx=" + actualChunkIdx);
        }
        return rawDvWord & 0xFFFF;
    }

    /**
     * Scrubs bit rot from a mutable region buffer: restores a missing footer canary when the
     * superblock checksum is intact, corrects pointer directory entries using SEC-DED,
     * heals Mode B chunk headers, and runs a Tier-2 slab reverse-scan to rebuild pointers
     * whose frames no longer match their slot.
     */
    public static RecoveryReport healRegionBitRot(byte[] regionBytes) throws CorruptRegionEntryException {
        // Works on the whole array in place and returns what it changed.
        RecoveryReport report = new RecoveryReport();

        if (regionBytes != null && regionBytes.length >= DICT_ROOT_OFFSET + FOOTER_SIZE) {
            long magic = (long) LONG_BE_VIEW.get(regionBytes, 0);
            long footer = (long) LONG_BE_VIEW.get(regionBytes, regionBytes.length - FOOTER_SIZE);
            // A missing canary is restored only when the magic and superblock checksum both hold,
            // so a truncated or foreign buffer is not rewritten.
            if (magic == LCA_SUPERBLOCK_MAGIC && footer != LCA_FOOTER_CANARY_MAGIC) {
                long actualChecksum = (long) LONG_BE_VIEW.get(regionBytes, 56);
                long expectedChecksum = LcaSectionCodec.computeSuperblockChecksum64(regionBytes, 0);
                if (actualChecksum == expectedChecksum) {
                    setVolatileLongBE(regionBytes, regionBytes.length - FOOTER_SIZE, LCA_FOOTER_CANARY_MAGIC);
                    report.secDedHealedPointers++;
                    report.diagnostics.add("Healed corrupted/missing LCA1_END footer canary");
                }
            }
        }

        // Throws for a damaged superblock or dictionary, which these stages cannot repair.
        LcaSectionCodec.ParsedHeaderAndDict meta = INSTANCE.parseAndValidateSuperblockAndDict(regionBytes, regionBytes.length);
        long lodOffsetAndLen = (long) LONG_BE_VIEW.get(regionBytes, 40);
        int secDedOff = (int) (lodOffsetAndLen & 0xFFFFFFFFL);
        boolean hasSecDed = (meta.flags & 0x10) != 0;

        // Same header size as for Mode B frames: 24 + 2 bytes per section, plus one check byte per
        // 8-byte word.
        int headerLen = 24 + (meta.sectionCount << 1);
        int headerWords = (headerLen + 7) >>> 3;

        // One flag per directory slot, set when its pointer cannot be trusted and must be rebuilt
        // by the scan.
        boolean[] needsSlabScan = new boolean[1024];
        boolean anyNeedsScan = false;

        // Stage 1: Verify SEC-DED syndromes, heal pointers, verify chunk headers, and flag broken pointers
        for (int chunkIdx = 0; chunkIdx < 1024; chunkIdx++) {
            int ptrPos = POINTER_DIRECTORY_OFFSET + (chunkIdx << 3);
            long ptr = (long) LONG_BE_VIEW.get(regionBytes, ptrPos);
            int syn8 = hasSecDed ? (regionBytes[secDedOff + chunkIdx] & 0xFF) : 0;

            // Heal SEC-DED codes
            if (hasSecDed && (ptr != 0L || syn8 != 0)) {
                int expectedSyn = LcaSectionCodec.computeHammingSecDed8(ptr);
                if (expectedSyn != syn8) {
                    long healed = LcaSectionCodec.healSingleBitFlip64(ptr, syn8);
                    // An unhealable pointer is left as is and flagged for the scan.
                    if (healed == Long.MIN_VALUE) {
                        needsSlabScan[chunkIdx] = true;
                        anyNeedsScan = true;
                        continue;
                    }
                    // When healing changes the pointer it is rewritten; when healing returns the
                    // same pointer, the mismatch lay in the check byte, which is recomputed
                    // instead.
                    if (healed != ptr) {
                        setVolatileLongBE(regionBytes, ptrPos, healed);
                        ptr = healed;
                        report.secDedHealedPointers++;
                        report.diagnostics.add("Tier-1 SEC-DED healed 1-bit flip in chunkIdx=" + chunkIdx);
                    } else {
                        regionBytes[secDedOff + chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(ptr);
                    }
                }
            }

            if (ptr != 0L) {
                long slabOff = (ptr >>> 29) << SLAB_SHIFT;
                int byteLen = (int) ((ptr >>> 8) & 0xFFFFFL);
                int codec1 = (int) ((ptr >>> 28) & 1L);

                // Validate slab bounds
                if (slabOff < meta.slabPoolBaseOffset || slabOff + byteLen > regionBytes.length - FOOTER_SIZE) {
                    needsSlabScan[chunkIdx] = true;
                    anyNeedsScan = true;
                    continue;
                }

                // Heal the SEC-DED protected header of a Mode B ChunkFrame
                if (codec1 == 1) {
                    // The header is healed in the region only if header and check bytes fit before
                    // the footer.
                    if (slabOff + headerLen + headerWords <= regionBytes.length - FOOTER_SIZE) {
                        int hdrHealed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(regionBytes, (int) slabOff, headerLen, (int) slabOff + headerLen);
                        if (hdrHealed > 0) {
                            report.chunkHeaderSecDedHealedWords += hdrHealed;
                            report.diagnostics.add("Tier-1 ChunkFrame header SEC-DED healed " + hdrHealed + " word(s) in chunkIdx=" + chunkIdx);
                        }
                    }
                }

                // ChunkFrame self-tag must name this slot, otherwise the pointer is misplaced
                int dvWord = LcaSectionCodec.readIntBE(regionBytes, (int) slabOff);
                // Untagged frames are flagged as well; the scan can rebuild such a slot only if
                // some tagged frame names its index.
                if ((dvWord & CHUNK_FRAME_SELF_TAG_MASK) != CHUNK_FRAME_SELF_TAG_MAGIC || ((dvWord >>> 16) & 0x03FF) != chunkIdx) {
                    needsSlabScan[chunkIdx] = true;
                    anyNeedsScan = true;
                }
            }
        }

        // Stage 2: Sequential reverse-scan over slab blocks to match orphaned tagged frames back to slots
        if (anyNeedsScan) {
            int limitBytes = regionBytes.length - FOOTER_SIZE;
            // The scan covers every slab from the pool start up to the footer.
            int startSlab = (int) (meta.slabPoolBaseOffset >>> SLAB_SHIFT);
            int endSlab = limitBytes >>> SLAB_SHIFT;

            // Scanning from the last slab down, the first tagged frame found for a flagged index
            // wins, and the flag is cleared so frames lower in the file cannot replace it.
            for (int slab = endSlab - 1; slab >= startSlab; slab--) {
                int bytePos = slab << SLAB_SHIFT;
                if (bytePos + headerLen <= limitBytes) {
                    int avail = limitBytes - bytePos;
                    // The Mode B guess decides both the header check and the length estimate.
                    boolean slabModeB = probeLooksLikeModeB(regionBytes, bytePos, headerLen, headerWords, avail);

                    int hdrHealed = 0;
                    byte[] healedHeaderScratch = null;
                    int dvWord = LcaSectionCodec.readIntBE(regionBytes, bytePos);
                    if (slabModeB && avail >= headerLen + headerWords) {
                        // Healing happens on a copy, and the region is written only once the frame
                        // is used for a flagged slot.
                        healedHeaderScratch = Arrays.copyOfRange(regionBytes, bytePos, bytePos + headerLen + headerWords);
                        int candHealed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(healedHeaderScratch, 0, headerLen, headerLen);
                        if (candHealed >= 0) {
                            int candDv = LcaSectionCodec.readIntBE(healedHeaderScratch, 0);
                            if ((candDv & CHUNK_FRAME_SELF_TAG_MASK) == CHUNK_FRAME_SELF_TAG_MAGIC) {
                                dvWord = candDv;
                                hdrHealed = candHealed;
                            }
                        }
                    }

                    if ((dvWord & CHUNK_FRAME_SELF_TAG_MASK) == CHUNK_FRAME_SELF_TAG_MAGIC) {
                        int slabChunkIdx = (dvWord >>> 16) & 0x03FF;
                        int ptrPos = POINTER_DIRECTORY_OFFSET + (slabChunkIdx << 3);

                        // Frames whose index is not flagged are left alone, even if tagged.
                        if (needsSlabScan[slabChunkIdx]) {
                            if (hdrHealed > 0 && healedHeaderScratch != null) {
                                System.arraycopy(healedHeaderScratch, 0, regionBytes, bytePos, headerLen + headerWords);
                                report.chunkHeaderSecDedHealedWords += hdrHealed;
                            }

                            // The exact frame length is not stored in the frame, so it is
                            // estimated by walking the frame's own structure.
                            int exactLen = estimateSelfDescribingChunkLengthStatic(regionBytes, bytePos, meta.sectionCount, slabModeB, limitBytes);
                            if (exactLen >= headerLen && bytePos + exactLen <= limitBytes) {
                                // The rebuilt pointer takes this slab, the guessed mode, the
                                // estimated length and a final argument of 1.
                                long reconstructedPtr = LcaRegionWriter.packChunkPointer64(slab, slabModeB, exactLen, 1);
                                setVolatileLongBE(regionBytes, ptrPos, reconstructedPtr);
                                // The check byte is rewritten so that later SEC-DED reads accept
                                // the rebuilt pointer.
                                if (hasSecDed) {
                                    regionBytes[secDedOff + slabChunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(reconstructedPtr);
                                }
                                needsSlabScan[slabChunkIdx] = false;
                                report.slabScanReconstructedPointers++;
                                report.diagnostics.add("Tier-2 Slab Reverse-Scan reconstructed pointer for chunkIdx=" + slabChunkIdx + " at slab=" + slab + " len=" + exactLen);
                            }
                        }
                    }
                }
            }
        }

        return report;
    }

    /**
     * Same probe for a buffer that starts with the frame.
     */
    static boolean probeLooksLikeModeB(byte[] probe, int headerLen, int headerWords, int avail) {
        return probeLooksLikeModeB(probe, 0, headerLen, headerWords, avail);
    }

    static boolean probeLooksLikeModeB(byte[] buf, int offset, int headerLen, int headerWords, int avail) {
        // Too short for header and check bytes, or a bad offset, means not Mode B.
        if (buf == null || avail < headerLen + headerWords || offset < 0 || offset + headerLen + headerWords > buf.length) {
            return false;
        }

        int compOff = offset + headerLen + headerWords;
        if (avail >= headerLen + headerWords + 4 && compOff + 4 <= buf.length) {
            // These four bytes are the Zstandard frame magic right after the check bytes, which is
            // the quickest positive sign.
            if ((buf[compOff] & 0xFF) == 0x28 && (buf[compOff + 1] & 0xFF) == 0xB5
                    && (buf[compOff + 2] & 0xFF) == 0x2F && (buf[compOff + 3] & 0xFF) == 0xFD) {
                return true;
            }
        }

        // Healing a copy leaves the source untouched; at most two healed words are tolerated.
        byte[] scratch = Arrays.copyOfRange(buf, offset, compOff);
        int healed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(scratch, 0, headerLen, headerLen);
        if (healed < 0 || healed > 2) {
            return false;
        }

        int dvWord = LcaSectionCodec.readIntBE(scratch, 0);
        if ((dvWord & CHUNK_FRAME_SELF_TAG_MASK) != CHUNK_FRAME_SELF_TAG_MAGIC) {
            return false;
        }

        int chunkFlags = scratch[21] & 0xFF;
        int residualRel = LcaSectionCodec.readUint16BE(scratch, 22);
        // A Mode B header must also have no residual flag and a zero residual offset.
        return (chunkFlags & 0x01) == 0 && residualRel == 0;
    }

    /**
     * Defaults to the Mode A walk.
     */
    static int estimateSelfDescribingChunkLengthStatic(byte[] buf, int frameStart, int sectionCount, int limitBytes) {
        return estimateSelfDescribingChunkLengthStatic(buf, frameStart, sectionCount, false, limitBytes);
    }

    static int estimateSelfDescribingChunkLengthStatic(byte[] buf, int frameStart, int sectionCount, boolean modeBZstd, int limitBytes) {
        int sectionDirEnd = 24 + (sectionCount << 1);
        if (modeBZstd) {
            int headerWords = (sectionDirEnd + 7) >>> 3;
            int compStart = frameStart + sectionDirEnd + headerWords;
            // Walks the Zstandard frame after the header and check bytes to find where it ends.
            if (compStart + 5 <= limitBytes && (buf[compStart] & 0xFF) == 0x28
                    && (buf[compStart + 1] & 0xFF) == 0xB5 && (buf[compStart + 2] & 0xFF) == 0x2F
                    && (buf[compStart + 3] & 0xFF) == 0xFD) {
                int pos = compStart + 4;
                // Frame header descriptor: bits 6-7 select the content-size field, bit 5 single
                // segment, bit 2 a trailing checksum, and bits 0-1 the dictionary id size.
                int fhd = buf[pos++] & 0xFF;
                int fcsCode = fhd >>> 6;
                boolean singleSegment = (fhd & 0x20) != 0;
                boolean hasChecksum = (fhd & 0x04) != 0;
                int dictIdCode = fhd & 0x03;
                // Skips the window descriptor unless single-segment, then the dictionary id (0, 1,
                // 2 or 4 bytes), then the content size (2, 4 or 8 bytes, or 1 when single-segment
                // with code 0).
                if (!singleSegment) pos++;
                pos += (dictIdCode == 3) ? 4 : dictIdCode;
                if (fcsCode > 0) {
                    pos += 1 << fcsCode;
                } else if (singleSegment) {
                    pos++;
                }
                boolean lastBlock;
                do {
                    if (pos + 3 > limitBytes) {
                        return Math.min(sectionDirEnd + headerWords, limitBytes - frameStart);
                    }
                    // Block headers are 3 bytes little-endian: bit 0 last block, bits 1-2 type,
                    // and the rest the size.
                    int blockHeader = (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16);
                    pos += 3;
                    lastBlock = (blockHeader & 0x01) != 0;
                    int blockType = (blockHeader >>> 1) & 0x03;
                    // Type 3 is reserved in Zstandard, so the walk gives up and falls back to the
                    // header length.
                    if (blockType == 3) {
                        return Math.min(sectionDirEnd + headerWords, limitBytes - frameStart);
                    }
                    int blockSize = blockHeader >>> 3;
                    // An RLE block (type 1) stores a single byte whatever its size; raw and
                    // compressed blocks store blockSize bytes.
                    pos += (blockType == 1) ? 1 : blockSize;
                } while (!lastBlock);
                if (hasChecksum) pos += 4;
                if (pos <= limitBytes) {
                    return pos - frameStart;
                }
            }
            // Without the magic, or when the walk runs past the limit, only header and check bytes
            // are counted, capped at the bytes available.
            return Math.min(sectionDirEnd + headerWords, limitBytes - frameStart);
        }

        int chunkFlags = buf[frameStart + 21] & 0xFF;
        boolean hasResidualNbt = (chunkFlags & 0x01) != 0;
        boolean scale4B = (chunkFlags & 0x04) != 0;
        int unitShift = scale4B ? 2 : 0;
        int residualRel = LcaSectionCodec.readUint16BE(buf, frameStart + 22);
        // The residual start uses the same unit scaling as the directory offsets.
        int residualStart = frameStart + sectionDirEnd + (residualRel << unitShift);

        if (hasResidualNbt && residualStart + 2 <= limitBytes) {
            try {
                int pos = residualStart;
                int bpFlags = LcaSectionCodec.readUint16BE(buf, pos);
                pos += 2;
                // Each flag bit in the residual tail's first word adds a field; the walk skips
                // each present field by its stored or fixed size to reach the tail's end.
                if ((bpFlags & 0x2000) != 0) {
                    int mbnlLen = LcaSectionCodec.readVarInt(buf, pos, limitBytes);
                    pos += LcaSectionCodec.varIntLen(mbnlLen) + mbnlLen;
                }
                if ((bpFlags & 0x0020) != 0) {
                    pos += 1;
                }
                if ((bpFlags & 0x0040) != 0 && pos < limitBytes) {
                    int slVer = LcaSectionCodec.readVarInt(buf, pos, limitBytes);
                    pos += LcaSectionCodec.varIntLen(slVer);
                }
                if ((bpFlags & 0x0080) != 0) {
                    pos += 1;
                }
                if ((bpFlags & 0x0100) != 0) {
                    pos += 1;
                }
                if ((bpFlags & 0x0200) != 0 && pos < limitBytes) {
                    int secHmCount = buf[pos++] & 0xFF;
                    for (int h = 0; h < secHmCount && pos < limitBytes; h++) {
                        int code = buf[pos++] & 0xFF;
                        if (code >= LcaSectionCodec.STANDARD_HEIGHTMAP_NAMES.length) {
                            // Codes beyond the standard heightmap name table carry an explicit
                            // varint-length name first.
                            int kLen = LcaSectionCodec.readVarInt(buf, pos, limitBytes);
                            pos += LcaSectionCodec.varIntLen(kLen) + kLen;
                        }
                        int payLen = LcaSectionCodec.readVarInt(buf, pos, limitBytes);
                        pos += LcaSectionCodec.varIntLen(payLen) + payLen;
                    }
                }

                int patchPayloadStart = -1;
                int patchPayloadLen = 0;
                if ((bpFlags & 0x4000) != 0 && pos < limitBytes) {
                    patchPayloadLen = LcaSectionCodec.readVarInt(buf, pos, limitBytes);
                    pos += LcaSectionCodec.varIntLen(patchPayloadLen);
                    patchPayloadStart = pos;
                    pos += patchPayloadLen;
                }

                // If any section body lies after the residual start, the frame ends where the last
                // such body ends.
                int maxPostSecStart = LcaSectionCodec.findMaxPostResidualSectionStart(buf, frameStart, sectionCount, sectionDirEnd, unitShift, residualStart, patchPayloadStart, patchPayloadLen, limitBytes);
                if (maxPostSecStart >= 0) {
                    int secEnd = LcaSectionCodec.skipSectionFrame(buf, maxPostSecStart, limitBytes);
                    if (secEnd > pos && secEnd <= limitBytes) {
                        pos = secEnd;
                    }
                } else if ((bpFlags & 0x0400) != 0 && pos < limitBytes) {
                    // s starts at the slab that holds pos, rounded up: 300 bytes into the frame
                    // gives s = 2, a candidate end 512 bytes in.
                    int s = (pos - frameStart + 255) >>> 8;
                    while (true) {
                        int candEnd = frameStart + (s << 8);
                        if (candEnd >= limitBytes) {
                            int trimmed = candEnd;
                            while (trimmed > pos && buf[trimmed - 1] == 0) trimmed--;
                            pos = trimmed;
                            break;
                        }
                        long maybeCanary = (long) LONG_BE_VIEW.get(buf, candEnd);
                        int maybeDv = LcaSectionCodec.readIntBE(buf, candEnd);
                        if (maybeCanary == LCA_FOOTER_CANARY_MAGIC || (maybeDv & CHUNK_FRAME_SELF_TAG_MASK) == CHUNK_FRAME_SELF_TAG_MAGIC) {
                            int trimmed = candEnd;
                            while (trimmed > pos && buf[trimmed - 1] == 0) trimmed--;
                            pos = trimmed;
                            break;
                        }
                        s++;
                    }
                }
                if (pos <= limitBytes) {
                    return pos - frameStart;
                }
            } catch (Exception ignored) {
            }
            // The fallback length ends at the residual start, after the directory and any section
            // bodies before it.
            return sectionDirEnd + (residualRel << unitShift);
        }
        return sectionDirEnd + (residualRel << unitShift);
    }

    /**
     * Recovers a chunk view from a potentially bit-rotted region file in a single call.
     */
    public static AnvilChunkView readChunkViewWithRecovery(byte[] regionBytes, int rx, int rz, RecoveryReport report) throws IOException {
        // With no caller report, a fresh one is used so that section quarantine stays active.
        WindowDecodeResult res = decodeWindowWithRetry(
                regionBytes, regionBytes.length, rx, rz,
                Integer.MIN_VALUE, Integer.MAX_VALUE,
                true, true,
                report != null ? report : new RecoveryReport()
        );
        return res == null ? null : res.toChunkView();
    }

    /**
     * Best-effort read of a damaged section's first palette id; any failure yields
     * "minecraft:air".
     */
    private static String recoverDominantPaletteZeroState(byte[] buf, int offset, int limit, List<String> dictBaseNames) {
        try {
            if (offset + 3 > limit) return "minecraft:air";
            int sectionHeader = buf[offset] & 0xFF;
            int blockMode = (sectionHeader >>> 4) & 3;
            // Block modes 1 and 2 carry eight bytes before the palette, which are skipped.
            int pos = offset + 1 + ((blockMode == 1 || blockMode == 2) ? 8 : 0);
            if (pos >= limit) return "minecraft:air";

            int paletteLen = LcaSectionCodec.readVarInt(buf, pos, limit);
            pos += LcaSectionCodec.varIntLen(paletteLen);
            if (paletteLen < 1 || pos >= limit) return "minecraft:air";

            int dominantDictId = LcaSectionCodec.readVarInt(buf, pos, limit);
            if (dominantDictId < 0 || dominantDictId >= dictBaseNames.size()) {
                return "minecraft:air";
            }
            return dictBaseNames.get(dominantDictId);
        } catch (Exception e) {
            return "minecraft:air";
        }
    }

    // ==========================================
    // Dictionary Parsing & Reference Inflation
    // ==========================================

    LcaSectionCodec.ParsedHeaderAndDict parseAndValidateSuperblockAndDict(byte[] regionBytes, int regionLength)
            throws CorruptRegionEntryException {
        // Validates the superblock, then reuses its checksum as part of the cache key.
        SuperblockFastMeta sb = validateSuperblockFast(regionBytes, regionLength);
        long actualChecksum = (long) LONG_BE_VIEW.get(regionBytes, 56);

        long dictOffsetAndLen = (long) LONG_BE_VIEW.get(regionBytes, 32);
        int rootDictOffset = (int) (dictOffsetAndLen & 0xFFFFFFFFL);
        // The low 32 bits hold the offset and the high 32 the capacity; the root must sit exactly
        // at 8256.
        int rootDictCapacity = (int) (dictOffsetAndLen >>> 32);
        if (rootDictOffset != DICT_ROOT_OFFSET || rootDictCapacity < 16 ||
                (long) rootDictOffset + rootDictCapacity > regionLength - FOOTER_SIZE) {
            throw new CorruptRegionEntryException("CBIT T5: Invalid root dictionary bounds: offset=" + rootDictOffset + " capacity=" + rootDictCapacity);
        }

        int rootStateCount = LcaSectionCodec.readIntBE(regionBytes, rootDictOffset);
        long rootHeaderWord = (long) LONG_BE_VIEW.get(regionBytes, rootDictOffset);
        long rootTrailerWord = (long) LONG_BE_VIEW.get(regionBytes, rootDictOffset + rootDictCapacity - 8);
        // The index mixes array identity with the checksum; for example, a combined value of 37
        // uses slot 37 & 15 = 5.
        int ringIdx = (System.identityHashCode(regionBytes) ^ (int) actualChecksum) & FAST_DICT_RING_MASK;
        FastDictCacheSlot cachedSlot = FAST_DICT_RING[ringIdx];
        // A hit needs the same array object, checksum and first and last root words; changes
        // elsewhere in the chain are not checked.
        if (cachedSlot != null
                && cachedSlot.regionBytesRef == regionBytes
                && cachedSlot.headerChecksum == actualChecksum
                && cachedSlot.rootHeaderWord == rootHeaderWord
                && cachedSlot.rootTrailerWord == rootTrailerWord) {
            return cachedSlot.parsed;
        }

        int storageKind = regionBytes[10] & 0xFF;
        int flags = regionBytes[11] & 0xFF;
        int regionX = LcaSectionCodec.readIntBE(regionBytes, 12);
        int regionZ = LcaSectionCodec.readIntBE(regionBytes, 16);
        int minSectionY = sb.minSectionY;
        int sectionCount = sb.sectionCount;
        int defaultDataVersion = LcaSectionCodec.readIntBE(regionBytes, 28);
        long slabPoolBaseOffset = (long) LONG_BE_VIEW.get(regionBytes, 48);

        // Initial capacity follows the root state count, clamped to 16..1024.
        List<String> canonicalStates = new ArrayList<>(Math.min(1024, Math.max(16, rootStateCount)));
        List<String> baseBlockNames = new ArrayList<>(Math.min(1024, Math.max(16, rootStateCount)));
        List<List<String>> singletonBasePalettes = new ArrayList<>(Math.min(1024, Math.max(16, rootStateCount)));
        List<String> biomes = new ArrayList<>(16);
        List<List<String>> singletonBiomePalettes = new ArrayList<>(16);

        // Walk dictionary segment chain
        int segOffset = rootDictOffset;
        int segCap = rootDictCapacity;
        int segmentHops = 0;
        while (true) {
            if (++segmentHops > MAX_DICT_CHAIN_SEGMENTS) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary continuation chain exceeded 64 segments (cycle detected)");
            }
            // Every segment must start at or after the root and end before the footer.
            if (segOffset < DICT_ROOT_OFFSET || segCap < 16 || (long) segOffset + segCap > regionLength - FOOTER_SIZE) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary segment out of file bounds: offset=" + segOffset + " cap=" + segCap);
            }

            int segStateCount = LcaSectionCodec.readIntBE(regionBytes, segOffset);
            int segBiomeCount = LcaSectionCodec.readUint16BE(regionBytes, segOffset + 4);
            // Segment header: state count (int), biome count (uint16), then the used payload
            // length (uint16), followed by entries.
            int usedPayloadBytes = LcaSectionCodec.readUint16BE(regionBytes, segOffset + 6);

            int segPayloadLimit = segOffset + segCap - FOOTER_SIZE;
            // Counts above 65536 states or 16384 biomes, or a payload overrunning the trailer,
            // mark the segment as corrupt.
            if (segStateCount < 0 || segStateCount > 65_536 || segBiomeCount < 0 || segBiomeCount > 16_384 ||
                    segOffset + 8 + usedPayloadBytes > segPayloadLimit) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary segment header corrupt at " + segOffset);
            }

            int pos = segOffset + 8;
            for (int i = 0; i < segStateCount; i++) {
                int utfLen = LcaSectionCodec.readVarInt(regionBytes, pos, segPayloadLimit);
                pos += LcaSectionCodec.varIntLen(utfLen);
                if (utfLen < 0 || pos + utfLen + 4 > segPayloadLimit) {
                    throw new CorruptRegionEntryException("CBIT T5: Truncated dictionary BlockState entry");
                }
                String canonical = new String(regionBytes, pos, utfLen, StandardCharsets.UTF_8);
                // Each entry is a varint length, the UTF-8 text, then four more bytes that are
                // skipped.
                pos += utfLen + 4;
                // A base name without properties and a one-element palette are kept alongside each
                // state, so uniform sections can share them.
                String baseName = LcaSectionCodec.stripBlockProperties(canonical);
                canonicalStates.add(canonical);
                baseBlockNames.add(baseName);
                singletonBasePalettes.add(List.of(baseName));
            }

            for (int i = 0; i < segBiomeCount; i++) {
                int utfLen = LcaSectionCodec.readVarInt(regionBytes, pos, segPayloadLimit);
                pos += LcaSectionCodec.varIntLen(utfLen);
                if (utfLen < 0 || pos + utfLen + 4 > segPayloadLimit) {
                    throw new CorruptRegionEntryException("CBIT T5: Truncated dictionary Biome entry");
                }
                String biomeId = new String(regionBytes, pos, utfLen, StandardCharsets.UTF_8);
                pos += utfLen + 4;
                biomes.add(biomeId);
                singletonBiomePalettes.add(List.of(biomeId));
            }

            // The last eight bytes of a segment link to the next: high 32 bits hold the relative
            // slab count and bits 8-31 the capacity in slabs, with 0 ending the chain.
            long trailer = (long) LONG_BE_VIEW.get(regionBytes, segPayloadLimit);
            int nextRelSlabs32 = (int) (trailer >>> 32);
            int nextCapSlabs24 = (int) ((trailer >>> 8) & 0xFFFFFFL);
            if (nextRelSlabs32 == 0) {
                break;
            }

            // The next offset counts from this segment's slab start: 8256 rounds down to 8192, and
            // rel 3 gives 8960; capacity 2 gives 512 bytes.
            segOffset = (segOffset & ~(SLAB_BYTES - 1)) + (nextRelSlabs32 << SLAB_SHIFT);
            segCap = nextCapSlabs24 << SLAB_SHIFT;
        }

        LcaSectionCodec.ParsedHeaderAndDict parsed = new LcaSectionCodec.ParsedHeaderAndDict(storageKind, regionX, regionZ, minSectionY, sectionCount,
                defaultDataVersion, flags, slabPoolBaseOffset, Collections.unmodifiableList(canonicalStates), Collections.unmodifiableList(baseBlockNames),
                Collections.unmodifiableList(singletonBasePalettes), Collections.unmodifiableList(biomes), Collections.unmodifiableList(singletonBiomePalettes));
        // The result replaces whatever occupied the slot.
        FAST_DICT_RING[ringIdx] = new FastDictCacheSlot(regionBytes, actualChecksum, rootHeaderWord, rootTrailerWord, parsed);
        return parsed;
    }

    /**
     * Thin delegates to LcaSectionCodec, kept so other classes can reach them through this reader.
     */
    static String stripBlockProperties(String canonicalState) {
        return LcaSectionCodec.stripBlockProperties(canonicalState);
    }

    static LinkedHashMap<String, Object> parseCanonicalStateToNbtCompound(String canonicalState) {
        return LcaSectionCodec.parseCanonicalStateToNbtCompound(canonicalState);
    }

    static String decodeStatusOrdinal(int ordinal) {
        return LcaSectionCodec.decodeStatusOrdinal(ordinal);
    }

    static int encodeStatusOrdinal(Object statusObj) {
        return LcaSectionCodec.encodeStatusOrdinal(statusObj);
    }

    private static void validateCoordinates(int rx, int rz) {
        // Same sign-bit test as isChunkGenerated, but it throws.
        if ((rx | rz | (31 - rx) | (31 - rz)) < 0) {
            throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
        }
    }

    // ==========================================
    // File-Backed Runtime Service Accessors
    // ==========================================

    private static final int INITIAL_FILE_SCRATCH_BYTES = 65536;

    /**
     * Per-thread read buffer for Mode A payloads; it grows on demand and is shared by every read
     * on the thread.
     */
    private static final ThreadLocal<byte[]> FILE_SCRATCH = ThreadLocal.withInitial(() -> new byte[INITIAL_FILE_SCRATCH_BYTES]);

    /**
     * Clears this thread's reusable LCA file/frame/section scratch buffers.
     */
    public static void clearThreadLocalScratch() {
        // Also drops the codec's thread-local buffers.
        FILE_SCRATCH.remove();
        LcaSectionCodec.clearThreadLocalScratch();
    }

    private static final int FILE_HEADER_CACHE_CAPACITY = 1024;

    /**
     * Headers keyed by Path; beyond the capacity, loadFileHeader evicts one entry before adding.
     */
    private static final ConcurrentHashMap<Path, CachedFileHeader> FILE_HEADER_CACHE = new ConcurrentHashMap<>(FILE_HEADER_CACHE_CAPACITY);

    /**
     * Holds the superblock and pointer directory bytes (8256) plus the check table, with the
     * file's mtime and size; the size and check time are updated by later callers.
     */
    static final class CachedFileHeader {
        final byte[] headerBytes;
        final byte[] secDedBytes;
        final SuperblockFastMeta sb;
        final long mtime;
        volatile long fileSize;
        volatile long checkedNanos;
        volatile LcaSectionCodec.ParsedHeaderAndDict parsedDict;

        CachedFileHeader(byte[] headerBytes, byte[] secDedBytes, SuperblockFastMeta sb,
                         long mtime, long fileSize, long checkedNanos) {
            this.headerBytes = headerBytes;
            this.secDedBytes = secDedBytes;
            this.sb = sb;
            this.mtime = mtime;
            this.fileSize = fileSize;
            this.checkedNanos = checkedNanos;
        }

        /**
         * A pointer whose check byte disagrees is healed in this cached copy only; the file is not
         * written.
         */
        long pointer(int rx, int rz) {
            int chunkIdx = (rx & 31) | ((rz & 31) << 5);
            int ptrByteOffset = POINTER_DIRECTORY_OFFSET + (chunkIdx << 3);
            long ptr = getVolatileLongBE(headerBytes, ptrByteOffset);
            if (secDedBytes != null && chunkIdx < secDedBytes.length) {
                int syn8 = secDedBytes[chunkIdx] & 0xFF;
                if ((ptr != 0L || syn8 != 0) && LcaSectionCodec.computeHammingSecDed8(ptr) != syn8) {
                    long healed = LcaSectionCodec.healSingleBitFlip64(ptr, syn8);
                    if (healed != Long.MIN_VALUE && healed != ptr) {
                        setVolatileLongBE(headerBytes, ptrByteOffset, healed);
                        ptr = healed;
                    }
                }
            }
            return ptr;
        }

        /**
         * Occupied means the payload starts at or after the dictionary root, is non-empty and ends
         * before the footer at the cached file size.
         */
        boolean isOccupied(int rx, int rz) {
            long ptr = pointer(rx, rz);
            long byteOffset = (ptr >>> 29) << SLAB_SHIFT;
            int exactByteLen20 = (int) ((ptr >>> 8) & 0xFFFFFL);
            return byteOffset >= DICT_ROOT_OFFSET
                    && exactByteLen20 > 0
                    && byteOffset + exactByteLen20 <= fileSize - FOOTER_SIZE;
        }

        /**
         * Loaded lazily on first use; concurrent callers may each load it, and whichever stores
         * last is kept.
         */
        LcaSectionCodec.ParsedHeaderAndDict ensureParsedDict(FileChannel ch) throws IOException {
            LcaSectionCodec.ParsedHeaderAndDict d = parsedDict;
            if (d != null) return d;
            d = loadDictionaryFromChannel(ch, headerBytes, sb, fileSize);
            parsedDict = d;
            return d;
        }
    }

    /**
     * Writer-side hook: stores the new pointer and check byte in the cached header so readers see
     * the new slab without reloading.
     */
    static void updateCachedPointer(Path regionFile, int chunkIdx, long newPtr, long newFileSize, boolean dictModified) {
        if (regionFile == null) {
            return;
        }
        CachedFileHeader h = FILE_HEADER_CACHE.get(regionFile);
        if (h != null) {
            int ptrByteOffset = POINTER_DIRECTORY_OFFSET + (chunkIdx << 3);
            setVolatileLongBE(h.headerBytes, ptrByteOffset, newPtr);
            if (h.secDedBytes != null && chunkIdx < h.secDedBytes.length) {
                h.secDedBytes[chunkIdx] = (byte) LcaSectionCodec.computeHammingSecDed8(newPtr);
            }
            // The cached size only grows, so a concurrent update with a smaller size cannot shrink
            // it.
            if (newFileSize > h.fileSize) {
                h.fileSize = newFileSize;
            }
            h.checkedNanos = System.nanoTime();
            // A changed dictionary drops the parsed copy, which is reloaded on next use.
            if (dictModified) {
                h.parsedDict = null;
            }
        }
        // The Anvil header cache is cleared for this path in every case, even when no .lca header
        // was cached.
        AnvilRegionHeaderCache.invalidate(regionFile);
    }

    public static void invalidateFileCache(Path regionFile) {
        if (regionFile == null) {
            return;
        }
        FILE_HEADER_CACHE.remove(regionFile);
        AnvilRegionHeaderCache.invalidate(regionFile);
    }

    /** Drops every file-backed .lca header cached for this JVM. */
    public static void invalidateAllFileCaches() {
        // Clears only the .lca header map; the Anvil header cache is left as is.
        FILE_HEADER_CACHE.clear();
    }

    public static boolean hasValidFileHeader(Path regionFile) {
        try {
            // Unreadable files count as not valid; a corrupt header still throws its
            // CorruptRegionEntryException through.
            return getOrLoadFileHeader(regionFile) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isChunkGeneratedInFile(Path regionFile, int rx, int rz) throws IOException {
        // Out-of-range coordinates or a null path answer false instead of throwing.
        if (((rx | rz | (31 - rx) | (31 - rz)) < 0) || regionFile == null) return false;
        CachedFileHeader h = getOrLoadFileHeader(regionFile);
        return h != null && h.isOccupied(rx, rz);
    }

    public static AnvilReader.ChunkEntry readChunkFromFile(Path regionFile, int rx, int rz) throws IOException {
        if (regionFile == null) return null;
        // A one-shot session that opens and closes its own channel.
        try (FileSession s = openFileSession(regionFile)) {
            return s.readChunkEntry(rx, rz);
        }
    }

    public static AnvilReader.ChunkEntry readChunkFromChannel(Path regionFile, FileChannel channel, int rx, int rz) throws IOException {
        validateCoordinates(rx, rz);
        if (regionFile == null) {
            return null;
        }
        // A closed or missing channel falls back to opening the file directly.
        if (channel == null || !channel.isOpen()) {
            return readChunkFromFile(regionFile, rx, rz);
        }

        // Header lookup order: a cache entry checked within the revalidate window, then a cache
        // entry whose mtime still matches, then a fresh load.
        CachedFileHeader header = freshFileHeader(regionFile);
        boolean cachedHeader = header != null;
        if (header == null) {
            long mtime = fileMtimeOrMinusOne(regionFile);
            if (mtime < 0L) {
                invalidateFileCache(regionFile);
                return null;
            }
            header = revalidateFileHeader(regionFile, mtime);
            if (header != null) {
                cachedHeader = true;
            } else {
                header = loadFileHeader(regionFile, channel, mtime);
                if (header == null) {
                    return null;
                }
            }
        }

        // A corrupt frame read through a cached header triggers one reload from disk; an error
        // with a freshly loaded header is rethrown.
        while (true) {
            try {
                if (!header.isOccupied(rx, rz)) {
                    return null;
                }
                ChunkSlabView snap = readSlabFromChannel(channel, header, rx, rz);
                if (snap == null) {
                    return null;
                }
                LcaSectionCodec.ParsedHeaderAndDict dict = header.ensureParsedDict(channel);
                return decodeChunkFromFrame(dict, snap, rx, rz);
            } catch (CorruptRegionEntryException e) {
                if (!cachedHeader) {
                    throw e;
                }
                cachedHeader = false;
                long mtime = fileMtimeOrMinusOne(regionFile);
                if (mtime < 0L) {
                    invalidateFileCache(regionFile);
                    return null;
                }
                header = loadFileHeader(regionFile, channel, mtime);
                if (header == null) {
                    return null;
                }
            }
        }
    }

    public static byte[] readChunkNbtBytesFromFile(Path regionFile, int rx, int rz) throws IOException {
        if (regionFile == null) return null;
        try (FileChannel ch = FileChannel.open(regionFile, StandardOpenOption.READ)) {
            return readChunkNbtBytesFromChannel(regionFile, ch, rx, rz);
        } catch (NoSuchFileException e) {
            invalidateFileCache(regionFile);
            return null;
        }
    }

    public static byte[] readChunkNbtBytesFromChannel(Path regionFile, FileChannel channel, int rx, int rz) throws IOException {
        validateCoordinates(rx, rz);
        if (regionFile == null) {
            return null;
        }
        if (channel == null || !channel.isOpen()) {
            return readChunkNbtBytesFromFile(regionFile, rx, rz);
        }

        // Same header lookup and single-reload rule as readChunkFromChannel, but it returns
        // encoded NBT bytes.
        CachedFileHeader header = freshFileHeader(regionFile);
        boolean cachedHeader = header != null;
        if (header == null) {
            long mtime = fileMtimeOrMinusOne(regionFile);
            if (mtime < 0L) {
                invalidateFileCache(regionFile);
                return null;
            }
            header = revalidateFileHeader(regionFile, mtime);
            if (header != null) {
                cachedHeader = true;
            } else {
                header = loadFileHeader(regionFile, channel, mtime);
                if (header == null) {
                    return null;
                }
            }
        }

        while (true) {
            try {
                if (!header.isOccupied(rx, rz)) {
                    return null;
                }
                ChunkSlabView snap = readSlabFromChannel(channel, header, rx, rz);
                if (snap == null) {
                    return null;
                }
                LcaSectionCodec.ParsedHeaderAndDict dict = header.ensureParsedDict(channel);
                return encodeChunkNbtBytesFromFrame(dict, snap, rx, rz);
            } catch (CorruptRegionEntryException e) {
                if (!cachedHeader) {
                    throw e;
                }
                cachedHeader = false;
                long mtime = fileMtimeOrMinusOne(regionFile);
                if (mtime < 0L) {
                    invalidateFileCache(regionFile);
                    return null;
                }
                header = loadFileHeader(regionFile, channel, mtime);
                if (header == null) {
                    return null;
                }
            }
        }
    }

    public static AnvilChunkView readChunkViewFromFile(Path regionFile, int rx, int rz) throws IOException {
        if (regionFile == null) return null;
        try (FileSession s = openFileSession(regionFile)) {
            return s.readChunkView(rx, rz);
        }
    }

    public static ColumnProbe readColumnProbeFromFile(
            Path regionFile, int chunkX, int chunkZ, int minY, int maxY) throws IOException {
        if (regionFile == null) return null;
        try (FileSession s = openFileSession(regionFile)) {
            return s.readColumnProbe(chunkX, chunkZ, minY, maxY);
        }
    }

    public static FileSession openFileSession(Path regionFile) {
        return new FileSession(regionFile);
    }

    /**
     * Keeps one channel and one header across calls; reloaded limits each session to one header
     * reload after a corrupt read, and missing remembers a vanished file.
     */
    public static final class FileSession implements AutoCloseable {
        private final Path regionFile;
        private FileChannel ch;
        private CachedFileHeader header;
        private boolean cachedHeader;
        private boolean reloaded;
        private boolean missing;

        FileSession(Path regionFile) {
            this.regionFile = regionFile;
        }

        public boolean isChunkGenerated(int rx, int rz) throws IOException {
            if (missing || regionFile == null) return false;
            if (!ensureHeader()) return false;
            return header.isOccupied(rx, rz);
        }

        public AnvilChunkView readChunkView(int rx, int rz) throws IOException {
            // Reads the full column with biomes and heightmap.
            WindowDecodeResult res = readWindow(rx, rz, Integer.MIN_VALUE, Integer.MAX_VALUE, true, true);
            return res == null ? null : res.toChunkView();
        }

        public ColumnProbe readColumnProbe(int chunkX, int chunkZ, int minY, int maxY) throws IOException {
            if (minY > maxY) {
                throw new IllegalArgumentException("minY=" + minY + " must be <= maxY=" + maxY);
            }
            // World chunk coordinates wrap into the region: chunkX -1 gives 31, and chunkX 33
            // gives 1.
            int rx = Math.floorMod(chunkX, 32);
            int rz = Math.floorMod(chunkZ, 32);
            WindowDecodeResult res = readWindow(rx, rz, minY, maxY, true, true);
            return res == null ? null : res.toColumnProbe(minY, maxY);
        }

        public ColumnProbe readTerrainProbe(int chunkX, int chunkZ, int minY, int maxY) throws IOException {
            if (minY > maxY) {
                throw new IllegalArgumentException("minY=" + minY + " must be <= maxY=" + maxY);
            }
            int rx = Math.floorMod(chunkX, 32);
            int rz = Math.floorMod(chunkZ, 32);
            WindowDecodeResult res = readWindow(rx, rz, minY, maxY, false, false);
            if (res == null || res.sections.isEmpty()) {
                return null;
            }
            return new ColumnProbe(
                    minY,
                    maxY,
                    Integer.MIN_VALUE,
                    res.sections,
                    Collections.emptyList()
            );
        }

        /**
         * The channel is opened only after the header shows the chunk is present.
         */
        public AnvilReader.ChunkEntry readChunkEntry(int rx, int rz) throws IOException {
            validateCoordinates(rx, rz);
            if (missing || regionFile == null) return null;
            if (!ensureHeader()) return null;

            while (true) {
                try {
                    if (!header.isOccupied(rx, rz)) {
                        return null;
                    }
                    FileChannel channel = ensureChannel();
                    if (channel == null) return null;
                    ChunkSlabView snap = readSlabFromChannel(channel, header, rx, rz);
                    if (snap == null) {
                        return null;
                    }
                    LcaSectionCodec.ParsedHeaderAndDict dict = header.ensureParsedDict(channel);
                    return decodeChunkFromFrame(dict, snap, rx, rz);
                } catch (CorruptRegionEntryException e) {
                    // Rethrows when the header was freshly loaded or has already been reloaded
                    // once.
                    if (!cachedHeader || reloaded) {
                        throw e;
                    }
                    if (!reloadHeader()) {
                        return null;
                    }
                }
            }
        }

        private WindowDecodeResult readWindow(int rx, int rz, int minY, int maxY,
                                              boolean decodeBiomes, boolean decodeHeightmap) throws IOException {
            validateCoordinates(rx, rz);
            if (missing || regionFile == null) return null;
            if (!ensureHeader()) return null;

            while (true) {
                try {
                    if (!header.isOccupied(rx, rz)) {
                        return null;
                    }
                    FileChannel channel = ensureChannel();
                    if (channel == null) return null;
                    ChunkSlabView snap = readSlabFromChannel(channel, header, rx, rz);
                    if (snap == null) {
                        return null;
                    }
                    // The flags byte at offset 21 is read below, so a frame shorter than the
                    // header is rejected first.
                    if (snap.frameLength < 24) {
                        throw new CorruptRegionEntryException("CBIT T5: ChunkFrame too short (" + snap.frameLength + ")");
                    }
                    boolean hasSlabLocalPalette = (snap.frameBytes[snap.frameOffset + 21] & 0x02) != 0;
                    // A frame with its own palette needs no global dictionary, so none is loaded.
                    LcaSectionCodec.ParsedHeaderAndDict dict = hasSlabLocalPalette ? null : header.ensureParsedDict(channel);
                    // regionBytes is null and the dictionary comes from the file;
                    // decodeWindowToViewOrProbe then never touches the array.
                    return decodeWindowToViewOrProbe(
                            null,
                            0,
                            header.sb,
                            dict,
                            snap,
                            minY,
                            maxY,
                            decodeBiomes,
                            decodeHeightmap,
                            null
                    );
                } catch (CorruptRegionEntryException e) {
                    if (!cachedHeader || reloaded) {
                        throw e;
                    }
                    if (!reloadHeader()) {
                        return null;
                    }
                }
            }
        }

        /**
         * Tries the fresh cache, then a cached header with the same mtime, then loads through the
         * session's channel; only the last path marks the header as uncached.
         */
        private boolean ensureHeader() throws IOException {
            if (header != null) return true;
            CachedFileHeader h = freshFileHeader(regionFile);
            if (h != null) {
                header = h;
                cachedHeader = true;
                return true;
            }
            long mtime = fileMtimeOrMinusOne(regionFile);
            if (mtime < 0L) {
                invalidateFileCache(regionFile);
                missing = true;
                return false;
            }
            h = revalidateFileHeader(regionFile, mtime);
            if (h != null) {
                header = h;
                cachedHeader = true;
                return true;
            }
            FileChannel channel = ensureChannel();
            if (channel == null) return false;
            header = loadFileHeader(regionFile, channel, mtime);
            cachedHeader = false;
            return header != null;
        }

        /**
         * Marks the session reloaded before doing any work, so a second corruption is rethrown.
         */
        private boolean reloadHeader() throws IOException {
            reloaded = true;
            cachedHeader = false;
            FileChannel channel = ensureChannel();
            if (channel == null) {
                header = null;
                return false;
            }
            long mtime = fileMtimeOrMinusOne(regionFile);
            if (mtime < 0L) {
                invalidateFileCache(regionFile);
                missing = true;
                header = null;
                return false;
            }
            header = loadFileHeader(regionFile, channel, mtime);
            return header != null;
        }

        /**
         * Opens the channel once and reuses it; a missing file invalidates caches and sets
         * missing.
         */
        private FileChannel ensureChannel() throws IOException {
            if (ch != null) return ch;
            try {
                ch = FileChannel.open(regionFile, StandardOpenOption.READ);
                return ch;
            } catch (NoSuchFileException e) {
                invalidateFileCache(regionFile);
                missing = true;
                return null;
            }
        }

        @Override
        public void close() throws IOException {
            // Closing is idempotent, and the channel field is cleared so a closed session would
            // reopen on next use.
            if (ch != null) {
                ch.close();
                ch = null;
            }
        }
    }

    /**
     * Same lookup order as FileSession, with a short-lived channel.
     */
    private static CachedFileHeader getOrLoadFileHeader(Path regionFile) throws IOException {
        if (regionFile == null) return null;
        CachedFileHeader h = freshFileHeader(regionFile);
        if (h != null) return h;
        long mtime = fileMtimeOrMinusOne(regionFile);
        if (mtime < 0L) {
            invalidateFileCache(regionFile);
            return null;
        }
        h = revalidateFileHeader(regionFile, mtime);
        if (h != null) return h;
        try (FileChannel ch = FileChannel.open(regionFile, StandardOpenOption.READ)) {
            return loadFileHeader(regionFile, ch, mtime);
        } catch (NoSuchFileException e) {
            invalidateFileCache(regionFile);
            return null;
        }
    }

    private static CachedFileHeader freshFileHeader(Path regionFile) {
        // A non-positive window disables trust without a stat, so every call checks the mtime.
        long window = AnvilRegionByteCache.revalidateIntervalNanos();
        if (window <= 0L) return null;
        CachedFileHeader h = FILE_HEADER_CACHE.get(regionFile);
        return h != null && System.nanoTime() - h.checkedNanos < window ? h : null;
    }

    private static CachedFileHeader revalidateFileHeader(Path regionFile, long mtime) {
        CachedFileHeader h = FILE_HEADER_CACHE.get(regionFile);
        // A matching mtime refreshes the check time, so the header is trusted for another window.
        if (h == null || h.mtime != mtime) return null;
        h.checkedNanos = System.nanoTime();
        return h;
    }

    private static long fileMtimeOrMinusOne(Path regionFile) {
        try {
            // Millisecond mtime; -1 signals a missing or unreadable file.
            return Files.getLastModifiedTime(regionFile).toMillis();
        } catch (IOException | SecurityException e) {
            return -1L;
        }
    }

    private static CachedFileHeader loadFileHeader(Path regionFile, FileChannel ch, long mtime) throws IOException {
        long fileSize = ch.size();
        // 64 + 8192 = 8256 bytes: the superblock and the whole pointer directory, and nothing of
        // the dictionary.
        int prefixLen = POINTER_DIRECTORY_OFFSET + POINTER_DIRECTORY_SIZE;
        // Files too short to hold that prefix plus a footer are treated as absent, not corrupt.
        if (fileSize < prefixLen + FOOTER_SIZE) return null;

        byte[] headerBytes = new byte[prefixLen];
        readChannelFully(ch, headerBytes, 0, prefixLen, 0L, regionFile);
        byte[] footerBytes = new byte[FOOTER_SIZE];
        readChannelFully(ch, footerBytes, 0, FOOTER_SIZE, fileSize - FOOTER_SIZE, regionFile);

        long magic = (long) LONG_BE_VIEW.get(headerBytes, 0);
        long footerCanary = (long) LONG_BE_VIEW.get(footerBytes, 0);
        if (magic != LCA_SUPERBLOCK_MAGIC || footerCanary != LCA_FOOTER_CANARY_MAGIC) {
            throw new CorruptRegionEntryException("CBIT T1: Bad .lca superblock/footer magic in " + regionFile);
        }

        int formatVersion = LcaSectionCodec.readUint16BE(headerBytes, 8);
        if (formatVersion != 1) {
            throw new CorruptRegionEntryException("CBIT T1: Unsupported .lca formatVersion in " + regionFile);
        }

        int minSectionY = LcaSectionCodec.readIntBE(headerBytes, 20);
        int sectionCount = LcaSectionCodec.readUint16BE(headerBytes, 24);
        int slabShift = LcaSectionCodec.readUint16BE(headerBytes, 26);
        if (slabShift != SLAB_SHIFT || sectionCount <= 0 || sectionCount > 128) {
            throw new CorruptRegionEntryException("CBIT T1: Invalid slabShift or sectionCount in " + regionFile);
        }

        long actualChecksum = (long) LONG_BE_VIEW.get(headerBytes, 56);
        long expectedChecksum = LcaSectionCodec.computeSuperblockChecksum64(headerBytes, 0);
        if (expectedChecksum != actualChecksum) {
            throw new CorruptRegionEntryException("CBIT T2: Superblock headerChecksum mismatch in " + regionFile);
        }

        byte[] secDedBytes = null;
        int flags = headerBytes[11] & 0xFF;
        // The check table is loaded only when flag bit 0x10 is set and its declared length and
        // position fit the file.
        if ((flags & 0x10) != 0) {
            long lodOffsetAndLen = (long) LONG_BE_VIEW.get(headerBytes, 40);
            int secDedOff = (int) (lodOffsetAndLen & 0xFFFFFFFFL);
            int secDedLen = (int) (lodOffsetAndLen >>> 32);
            if (secDedLen >= SECDED_TABLE_SIZE && secDedOff >= DICT_ROOT_OFFSET
                    && secDedOff + (long) SECDED_TABLE_SIZE <= fileSize - FOOTER_SIZE) {
                secDedBytes = new byte[SECDED_TABLE_SIZE];
                readChannelFully(ch, secDedBytes, 0, SECDED_TABLE_SIZE, secDedOff, regionFile);
            }
        }

        CachedFileHeader h = new CachedFileHeader(headerBytes, secDedBytes,
                new SuperblockFastMeta(minSectionY, sectionCount), mtime, fileSize, System.nanoTime());
        // Evicts whatever key the iterator yields first, not the oldest entry.
        if (FILE_HEADER_CACHE.size() >= FILE_HEADER_CACHE_CAPACITY) {
            Iterator<Path> it = FILE_HEADER_CACHE.keySet().iterator();
            if (it.hasNext()) FILE_HEADER_CACHE.remove(it.next());
        }
        FILE_HEADER_CACHE.put(regionFile, h);
        return h;
    }

    /**
     * Same chain walk as parseAndValidateSuperblockAndDict, but each segment is read from the
     * channel into its own buffer, so offsets within it are relative to the segment start.
     */
    private static LcaSectionCodec.ParsedHeaderAndDict loadDictionaryFromChannel(
            FileChannel ch, byte[] headerBytes, SuperblockFastMeta sb, long fileSize) throws IOException {
        long dictOffsetAndLen = (long) LONG_BE_VIEW.get(headerBytes, 32);
        int rootDictOffset = (int) (dictOffsetAndLen & 0xFFFFFFFFL);
        int rootDictCapacity = (int) (dictOffsetAndLen >>> 32);
        if (rootDictOffset != DICT_ROOT_OFFSET || rootDictCapacity < 16
                || (long) rootDictOffset + rootDictCapacity > fileSize - FOOTER_SIZE) {
            throw new CorruptRegionEntryException("CBIT T5: Invalid root dictionary bounds");
        }

        int storageKind = headerBytes[10] & 0xFF;
        int flags = headerBytes[11] & 0xFF;
        int regionX = LcaSectionCodec.readIntBE(headerBytes, 12);
        int regionZ = LcaSectionCodec.readIntBE(headerBytes, 16);
        int defaultDataVersion = LcaSectionCodec.readIntBE(headerBytes, 28);
        long slabPoolBaseOffset = (long) LONG_BE_VIEW.get(headerBytes, 48);

        List<String> canonicalStates = new ArrayList<>(256);
        List<String> baseBlockNames = new ArrayList<>(256);
        List<List<String>> singletonBasePalettes = new ArrayList<>(256);
        List<String> biomes = new ArrayList<>(16);
        List<List<String>> singletonBiomePalettes = new ArrayList<>(16);

        int segOffset = rootDictOffset;
        int segCap = rootDictCapacity;
        int segmentHops = 0;
        while (true) {
            if (++segmentHops > MAX_DICT_CHAIN_SEGMENTS) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary continuation chain exceeded limit");
            }
            if (segOffset < DICT_ROOT_OFFSET || segCap < 16 || (long) segOffset + segCap > fileSize - FOOTER_SIZE) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary segment out of file bounds");
            }

            byte[] segBuf = new byte[segCap];
            readChannelFully(ch, segBuf, 0, segCap, segOffset, null);

            int segStateCount = LcaSectionCodec.readIntBE(segBuf, 0);
            int segBiomeCount = LcaSectionCodec.readUint16BE(segBuf, 4);
            int usedPayloadBytes = LcaSectionCodec.readUint16BE(segBuf, 6);

            int segPayloadLimit = segCap - FOOTER_SIZE;
            if (segStateCount < 0 || segStateCount > 65_536 || segBiomeCount < 0 || segBiomeCount > 16_384 ||
                    8 + usedPayloadBytes > segPayloadLimit) {
                throw new CorruptRegionEntryException("CBIT T5: Dictionary segment header corrupt");
            }

            int pos = 8;
            for (int i = 0; i < segStateCount; i++) {
                int utfLen = LcaSectionCodec.readVarInt(segBuf, pos, segPayloadLimit);
                pos += LcaSectionCodec.varIntLen(utfLen);
                if (utfLen < 0 || pos + utfLen + 4 > segPayloadLimit) {
                    throw new CorruptRegionEntryException("CBIT T5: Truncated dictionary BlockState entry");
                }
                String canonical = new String(segBuf, pos, utfLen, StandardCharsets.UTF_8);
                pos += utfLen + 4;
                String baseName = LcaSectionCodec.stripBlockProperties(canonical);
                canonicalStates.add(canonical);
                baseBlockNames.add(baseName);
                singletonBasePalettes.add(List.of(baseName));
            }

            for (int i = 0; i < segBiomeCount; i++) {
                int utfLen = LcaSectionCodec.readVarInt(segBuf, pos, segPayloadLimit);
                pos += LcaSectionCodec.varIntLen(utfLen);
                if (utfLen < 0 || pos + utfLen + 4 > segPayloadLimit) {
                    throw new CorruptRegionEntryException("CBIT T5: Truncated dictionary Biome entry");
                }
                String biomeId = new String(segBuf, pos, utfLen, StandardCharsets.UTF_8);
                pos += utfLen + 4;
                biomes.add(biomeId);
                singletonBiomePalettes.add(List.of(biomeId));
            }

            long trailer = (long) LONG_BE_VIEW.get(segBuf, segPayloadLimit);
            int nextRelSlabs32 = (int) (trailer >>> 32);
            int nextCapSlabs24 = (int) ((trailer >>> 8) & 0xFFFFFFL);
            if (nextRelSlabs32 == 0) {
                break;
            }
            // Segment offsets stay absolute in the file, so the next read lands at the right
            // position.
            segOffset = (segOffset & ~(SLAB_BYTES - 1)) + (nextRelSlabs32 << SLAB_SHIFT);
            segCap = nextCapSlabs24 << SLAB_SHIFT;
        }

        return new LcaSectionCodec.ParsedHeaderAndDict(storageKind, regionX, regionZ, sb.minSectionY, sb.sectionCount,
                defaultDataVersion, flags, slabPoolBaseOffset, Collections.unmodifiableList(canonicalStates),
                Collections.unmodifiableList(baseBlockNames), Collections.unmodifiableList(singletonBasePalettes),
                Collections.unmodifiableList(biomes), Collections.unmodifiableList(singletonBiomePalettes));
    }

    private static ChunkSlabView readSlabFromChannel(FileChannel ch, CachedFileHeader header, int rx, int rz) throws IOException {
        int chunkIdx = (rx & 31) | ((rz & 31) << 5);
        int ptrByteOffset = POINTER_DIRECTORY_OFFSET + (chunkIdx << 3);
        // Goes through the cached header, so SEC-DED healing applies here too.
        long ptr = header.pointer(rx, rz);
        long slabOffset35 = ptr >>> 29;
        int codec1 = (int) ((ptr >>> 28) & 0x1L);
        int exactByteLen20 = (int) ((ptr >>> 8) & 0xFFFFFL);
        int generation8 = (int) (ptr & 0xFFL);
        if (slabOffset35 == 0L || exactByteLen20 == 0) return null;

        long payloadStartOffset = slabOffset35 << SLAB_SHIFT;
        // Bounds are checked against the cached file size, since the file itself is not consulted
        // until the read.
        if (payloadStartOffset < DICT_ROOT_OFFSET
                || exactByteLen20 > MAX_CHUNK_UNCOMPRESSED_BYTES
                || payloadStartOffset + exactByteLen20 > header.fileSize - FOOTER_SIZE) {
            throw new CorruptRegionEntryException("CBIT T3/T4: Chunk pointer (" + rx + "," + rz + ") out of bounds");
        }

        byte[] scratch = FILE_SCRATCH.get();
        if (scratch.length < exactByteLen20) {
            // The buffer at least doubles, so a chunk of 70000 bytes on a fresh 65536-byte buffer
            // grows it to 131072.
            scratch = new byte[Math.max(exactByteLen20, scratch.length * 2)];
            FILE_SCRATCH.set(scratch);
        }
        readChannelFully(ch, scratch, 0, exactByteLen20, payloadStartOffset, null);

        if (codec1 == 1) {
            // Mode B copies out of the scratch, because the view may keep the array as its
            // deferred frame beyond this call.
            byte[] slabCopy = Arrays.copyOf(scratch, exactByteLen20);
            return buildSlabViewFromCopy(rx, rz, ptrByteOffset, ptr, codec1, exactByteLen20, generation8,
                    slabCopy, header.sb.sectionCount, null);
        }
        // The Mode A view points into the thread's scratch buffer, so it must be decoded before
        // the next channel read on this thread.
        return new ChunkSlabView(rx, rz, ptrByteOffset, ptr, codec1, exactByteLen20, generation8, scratch, 0,
                exactByteLen20);
    }

    private static void readChannelFully(FileChannel ch, byte[] dst, int offset, int length, long filePosition, Path regionFile)
            throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(dst, offset, length);
        long pos = filePosition;
        // Positional reads leave the channel's position unchanged; a read may return fewer bytes,
        // so the loop advances until the buffer is full.
        while (bb.hasRemaining()) {
            int n = ch.read(bb, pos);
            // -1 means end of file before the expected bytes were read, which is reported as a
            // short read.
            if (n < 0) {
                throw new CorruptRegionEntryException("Short read from .lca region file"
                        + (regionFile != null ? ": " + regionFile : ""));
            }
            pos += n;
        }
    }
}
