/*
 * Builds or reloads one region archive as a single in-memory byte buffer. The buffer holds a
 * header with a pointer table, a root dictionary segment at byte 8256, a 1024-byte SecDed table, a
 * slab pool of 256-byte slabs, and an 8-byte footer after the used slabs. A new archive works out
 * this layout from the root dictionary capacity, seeds both dictionaries and writes its header and
 * footer. A reloaded archive takes the header fields from the reader, follows the chain of
 * dictionary segments to rebuild the name-to-id maps, and rebuilds slab use from those segments
 * and the pointer entries so that unused gaps go back to the free list. Every step shares the
 * buffer, activeEndSlab, the dictionaries and the segment list.
 */
package io.github.garmerio.anvil;
import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LcaRegionWriter {

    /**
     * In-memory live archive representation.
     *
     * <p>Layout:
     * <ul>
     *   <li>Root dictionary segment at byte {@code 8256}.</li>
     *   <li>SecDed table after the root dictionary segment, slab aligned.</li>
     *   <li>Slab pool after the SecDed table.</li>
     *   <li>Dictionary segments are chained through an 8-byte link trailer at the end of each segment.</li>
     * </ul>
     */
    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        /**
         * Region coordinates, section range and data version are fixed for the archive's lifetime;
         * a reloaded archive copies them from the parsed header.
         */
        private final int regionX, regionZ, minSectionY, sectionCount, defaultDataVersion;
        /**
         * In a new archive this is the mode resolved from the level; in a reloaded one it is the
         * stored flag bit as found, before resolveEffectiveModeB is applied.
         */
        private final boolean modeBZstd;
        /**
         * Mode used for writing; a new archive sets it equal to modeBZstd, but a reloaded archive
         * runs the stored flag through resolveEffectiveModeB, so the two can differ.
         */
        private final boolean writeModeBZstd;
        /**
         * Always 0 when writeModeBZstd is false; a reloaded archive in write mode B gets level 1
         * whatever level produced the file.
         */
        private final int zstdLevel;
        private final int storageKind;
        private final int rootDictCapacityBytes;
        private final int secDedTableOffset;
        /**
         * Slab index, not a byte offset: the byte offset divided by 256.
         */
        private final int slabPoolBaseSlab;
        /**
         * Live archive bytes; volatile so readers can take a consistent local reference.
         */
        private volatile byte[] buffer;
        /**
         * Exclusive end slab of the used data; the footer follows it.
         */
        private volatile int activeEndSlab;
        /** Set when the in-memory archive has changes not yet written out. */
        private volatile boolean dirty = false;

        // ── Global dictionaries ───────────────────────────────────────────────────
        private final Map<String, Integer> blockStateToId = new ConcurrentHashMap<>();
        /**
         * The list index is the id, and the map points back to it; each entry is put in the map
         * with size() before the list add, so the two must be updated together to keep ids in
         * step.
         */
        private final List<String>         idToBlockState  =
                Collections.synchronizedList(new ArrayList<>());
        private final Map<String, Integer> biomeToId       = new ConcurrentHashMap<>();
        private final List<String>         idToBiome       =
                Collections.synchronizedList(new ArrayList<>());

        // Dictionary segment metadata — tracks every segment (root + overflow).
        /**
         * Metadata for a dictionary segment in the file layout.
         */
        private static final class DictSegmentMeta {
            int byteOffset;          // current absolute byte offset in the live buffer
            final int capacityBytes;
            /**
             * Each raw entry is a varint length, that many UTF-8 bytes and 4 more bytes, copied
             * exactly as stored.
             */
            final List<byte[]> stateEntries = new ArrayList<>();
            final List<byte[]> biomeEntries = new ArrayList<>();
            /**
             * Sum of the raw entry lengths in both lists; it does not count the 8-byte header or
             * the trailer.
             */
            int usedPayloadBytes = 0;
            /**
             * Read from the last 8 bytes of the segment: the high 32 bits give the distance to the
             * next segment in slabs from this segment's slab-aligned start, bits 8 to 31 give its
             * capacity in slabs, and a zero high half ends the chain.
             */
            long linkTrailer       = 0L;
            DictSegmentMeta(int off, int cap) { this.byteOffset=off; this.capacityBytes=cap; }
            /**
             * Rounds down to the slab; the root at 8256 gives 8256 >>> 8 = 32.
             */
            int baseSlab()  { return byteOffset >>> 8; }
            /**
             * Returns the byte offset in the live buffer where this segment starts.
             *
             * @return byte offset of the segment
             */
            int byteOffset() { return byteOffset; }
            /**
             * Returns the capacity in bytes of this dictionary segment.
             *
             * @return the capacity in bytes
             */
            int capacityBytes() { return capacityBytes; }
            /**
             * 16 bytes are reserved for the 8-byte count header and the 8-byte link trailer;
             * capacity 4096 with 100 bytes used leaves 3980.
             */
            int availableSlackBytes() { return capacityBytes - 16 - usedPayloadBytes; }
        }
        /**
         * Root segment first, then overflow segments in chain order.
         */
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();

        private final List<String> selfHealingDiagnostics =
                Collections.synchronizedList(new ArrayList<>());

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
            this.secDedTableOffset    = (8256 + rootDictCapacityBytes + 255) & ~0xFF;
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
            final DictSegmentMeta rootSeg = new DictSegmentMeta(8256, rootDictCapacityBytes);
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
                : ((8256 + rootDictCapacityBytes + 255) & ~0xFF);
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
                int segOffset = 8256;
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
                final long ptr = (long) LcaRegionReader.LONG_BE_VIEW.get(existingBytes, (int) (64 + (i << 3)));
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

    }
}
