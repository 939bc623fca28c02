/*
 * Keeps one region archive live in memory or on an open file channel and serves chunk reads and
 * writes against it. Each of the 1024 chunk slots has an 8-byte pointer at offset 64 + index*8 and
 * a matching check byte in a separate table. A pointer packs the payload's start slab (a slab is
 * 256 bytes), a codec bit, the exact byte length and a generation. Readers decode pointers and
 * payloads without taking the lock. Writers place payload slabs and a footer before they publish
 * the new pointer and check byte. Compaction rewrites dictionary segments and live payloads back
 * to back, then shrinks the file.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class LcaRegionWriter {

    /**
     * Primary in-memory representation of a single {@code .lca} region file during gameplay.
     *
     * <p>Writers call {@link #saveChunkCoW} or {@link #saveChunkNbtBytes} to commit chunk data under
     * {@code synchronized(this)}.
     *
     * <p>Readers call {@link #readChunkEntry}: they snapshot {@code activeEndSlab} and the
     * {@code buffer} reference with volatile reads, then decode the indicated range.
     */
    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        /**
         * Codec bit stamped into every pointer that saveChunkInitial publishes.
         */
        private final boolean writeModeBZstd;
        /**
         * Start of a 1024-byte table holding one check byte per chunk slot, which is always
         * updated together with that slot's pointer.
         */
        private final int    secDedTableOffset;
        /**
         * First slab where compaction lays out dictionary segments after the first one, followed
         * by the live payloads.
         */
        private final int    slabPoolBaseSlab;

        /**
         * Live archive bytes. Volatile for visibility across threads.
         * Writers mutate {@code buffer[offset..]} under {@code synchronized(this)}.
         */
        private volatile byte[] buffer;

        /** One-past-last active slab index = {@code activeByteLength >>> 8}. */
        private volatile int activeEndSlab;

        /** Backing path (null = anonymous in-memory archive, no disk sync). */
        private Path backingFile;

        /** Open channel for partial-slab disk writes; null for anonymous archives. */
        private FileChannel channel;

        /** True when we must avoid clone-loading the full region into memory. */
        private volatile boolean headerOnlyChannelMode = false;

        /** Last footer offset whose CBIT header slot has been mirrored onto the disk channel. */
        private int lastSyncedFooterOffset = -1;

        /** True while there are changes that have not been flushed. */
        private volatile boolean dirty = false;

        /** Dictionary id-to-name tables for block states and biomes. */
        private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());
        /**
         * Both lists are synchronized wrappers, so single calls are atomic, but the bookmark and
         * rollback sequences rely on the writer's own locking.
         */
        private final List<String> idToBiome      = Collections.synchronizedList(new ArrayList<>());

        /** Per-chunk caches, cleared whenever a chunk is rewritten or removed. */
        private final Object[] cachedHeightmapRef  = new Object[1024];
        /**
         * 1024 entries, one per chunk slot (32 x 32), indexed the same way as the pointer table.
         */
        private final byte[][] cachedResidualBytes = new byte[1024][];

        /** Previous pointer of each chunk slot. */
        private final long[] prevChunkPointers = new long[1024];

        /**
         * Metadata for one dictionary segment; byteOffset is the only field that changes after
         * construction, and compaction moves it.
         */
        private static final class DictSegmentMeta {
            int byteOffset;        // 256-byte aligned
            final int capacityBytes;
            final List<byte[]> stateEntries = new ArrayList<>();
            final List<byte[]> biomeEntries = new ArrayList<>();
            int usedPayloadBytes = 0;
            long linkTrailer = 0L;    // link to the next segment; zero for the last one

            DictSegmentMeta(int byteOffset, int capacityBytes) {
                this.byteOffset = byteOffset;
                this.capacityBytes = capacityBytes;
            }

            /**
             * The offset is kept 256-aligned, so shifting by 8 gives an exact slab index.
             */
            int baseSlab() { return byteOffset >>> 8; }
            int byteOffset() { return byteOffset; }
            int capacityBytes() { return capacityBytes; }
            /**
             * 16 bytes of each segment are held back from payload; for example, capacity 512 with
             * 100 bytes used leaves 396 bytes of slack.
             */
            int availableSlackBytes() {
                return capacityBytes - 16 - usedPayloadBytes;
            }
        }

        // Dictionary segment metadata and allocation free-lists.
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();
        /**
         * Free slab ranges are kept in two maps, one keyed by start and one by size. compact
         * clears both at once, so they must never be changed separately.
         */
        private final TreeMap<Integer, Integer> freeByStart = new TreeMap<>();
        private final TreeMap<Integer, TreeSet<Integer>> freeBySize = new TreeMap<>();

        // Grace buffer and deferred free queue containers.
        private final int[]  graceSlabStarts   = new int[4];
        /**
         * Parallel four-entry arrays sharing graceCursor; compact zeroes all of them and the
         * cursor together.
         */
        private final int[]  graceSlabCounts   = new int[4];
        private final long[] graceRetireEpochs = new long[4];
        private int graceCursor = 0;
        /**
         * Pending releases; compact drops them because the layout it builds accounts for every
         * live slab itself.
         */
        private final List<long[]> deferredRetireSlabs = new ArrayList<>();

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
                        if (payloadStartOffset < 8256L
                                || exactByteLen20 > 16777216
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
                        if (payloadStartOffset < 8256L
                                || exactByteLen20 > 16777216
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
    }
}
