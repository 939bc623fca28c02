/*
 * Opens an existing .lca region archive for in-place writing and rebuilds its in-memory state from
 * disk. The constructor validates the superblock, copies the header prefix up to the slab pool
 * into a buffer, and walks the chained dictionary segments to rebuild the block-state and biome id
 * tables. It then checks all 1024 chunk pointers against their SEC-DED syndrome bytes and chunk
 * headers, and recovers damaged pointers by scanning slabs. Finally it turns unused slab ranges
 * into free space, and rewrites the footer canary, truncating the file when the canary was
 * missing.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LcaRegionWriter {
    /**
     * Live, writable view of one region archive. The header prefix is held in buffer, and later
     * reads and writes go through channel. The dictionary maps, pointer slots and activeEndSlab
     * together describe which 256-byte slabs are in use.
     */
    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        private final int regionX;
        private final int regionZ;
        private final int minSectionY;
        private final int sectionCount;
        private final int defaultDataVersion;
        private final boolean modeBZstd;
        private final boolean writeModeBZstd;
        private final int zstdLevel;
        private final int storageKind;

        private final int rootDictCapacityBytes;
        private final int secDedTableOffset;
        private final int slabPoolBaseSlab;

        /**
         * Header prefix from offset 0 up to the slab pool base: superblock, the 1024 chunk
         * pointers at byte 64 and the SEC-DED table.
         */
        private volatile byte[] buffer;
        /**
         * First slab past the highest allocated range; the constructor never sets it below
         * slabPoolBaseSlab.
         */
        private volatile int activeEndSlab;

        private Path backingFile;
        private FileChannel channel;
        private volatile boolean headerOnlyChannelMode = false;
        /**
         * Byte offset of the footer canary last written to disk, or -1 when the file was opened
         * without a valid canary.
         */
        private int lastSyncedFooterOffset = -1;
        private volatile boolean dirty = false;

        /**
         * Ids are positions in the parallel list, assigned in the order entries appear across the
         * dictionary chain; a repeated string keeps both list slots but the map holds the later
         * id.
         */
        private final Map<String, Integer> blockStateToId = new ConcurrentHashMap<>();
        private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, Integer> biomeToId = new ConcurrentHashMap<>();
        private final List<String> idToBiome = Collections.synchronizedList(new ArrayList<>());

        /**
         * One segment of the dictionary chain. The first 8 bytes are a header (4-byte state count,
         * 2-byte biome count), then the entries, then an 8-byte link trailer in the last 8 bytes.
         */
        private static final class DictSegmentMeta {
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
                // 256-byte slab index of the segment start; the root segment at 8256 gives slab
                // 32.
                return byteOffset >>> 8;
            }

            int byteOffset() {
                return byteOffset;
            }

            int capacityBytes() {
                return capacityBytes;
            }

            int availableSlackBytes() {
                // Subtracts the 8-byte header and 8-byte trailer, e.g. a 256-byte segment with 100
                // used payload bytes has 140 bytes of slack.
                return capacityBytes - 16 - usedPayloadBytes;
            }
        }

        /**
         * Segments in chain order, root first.
         */
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();

        /**
         * Counters of repairs made while opening, reported together with the diagnostics list.
         */
        private long liveSecDedHealedPointers = 0L;
        private long liveChunkHeaderHealedWords = 0L;
        private long liveSlabScanReconstructions = 0L;
        private long crashFooterRepairs = 0L;
        private final List<String> selfHealingDiagnostics = Collections.synchronizedList(new ArrayList<>());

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
            if (magic != 5495307848045834289L) {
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
            boolean crashHealedOnOpen = (actualCanary != 5495307650629717572L);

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
                    : ((8256 + rootDictCapacityBytes + 255) & ~255);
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
            if (declaredDictOffset != 8256 || rootDictCapacityBytes < 16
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
            int segOffset = 8256;
            int segCap = rootDictCapacityBytes;

            // Caps the chain at 64 segments, so a looping or corrupt link cannot spin forever.
            int walkGuard = 0;
            while (true) {
                if (++walkGuard > 64) {
                    throw new CorruptRegionEntryException("CBIT T5: Dictionary continuation chain exceeded limit in " + lcaFile);
                }
                if (segOffset < 8256 || segCap < 16 || ((long) segOffset + segCap) > safeLimitBytes) {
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
        private static void checkDictEntryBounds(int pos, int len, int payloadLimit, Path lcaFile) {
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
            boolean idMatches = (dv0 & 0xfc000000) == 1476395008
                    && ((dv0 >>> 16) & 0x3FF) == expectedChunkIdx;
            // Bit 28 of the pointer marks a header protected by SEC-DED parity words
            if (!idMatches && (ptr >>> 28 & 1L) != 0L && headerBytesToRead >= expectedChunkHeaderBytes + expectedHeaderParity) {
                int slabHealed = LcaSectionCodec.verifyAndHealChunkHeaderSecDed(chunkHeader, 0, expectedChunkHeaderBytes, expectedChunkHeaderBytes);
                if (slabHealed > 0) dv0 = LcaSectionCodec.readIntBE(chunkHeader, 0);
            }
            return (dv0 & 0xfc000000) == 1476395008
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
                        if ((slabDv0 & 0xfc000000) == 1476395008) {
                            System.arraycopy(candHdr, 0, headerScratch, 0, expectedChunkMetaBytes + expectedChunkHeaderParity);
                            dv0 = slabDv0;
                            localHealedCount = slabHealed;
                        }
                    }
                }

                if ((dv0 & 0xfc000000) == 1476395008) {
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
    }
}
