/*
 * Keeps a region archive in memory as a byte buffer laid out in 256-byte slabs, with an 8-byte
 * pointer per chunk starting at byte 0x40, one SEC-DED check byte per pointer in a separate table,
 * and a footer canary right after the last active slab. When bound to a FileChannel, single
 * pointer and check-byte changes are written in place, and an archive whose slab pool is empty
 * keeps only its header prefix in memory until liveBuffer or toByteArray fills the rest from the
 * file. Pointer reads verify the check byte and heal single-bit flips, writing the repair back to
 * disk and to the reader's pointer cache. Deeper recovery tries the on-disk pointer, the previous
 * pointer, then a slab scan, and every repair bumps a counter and adds a diagnostic line.
 */
package io.github.garmerio.anvil;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Final holder for the nested LcaLiveArchive type.
 */
public final class LcaRegionWriter {

    // =====================================================================
    // LcaLiveArchive — in-memory representation used by the hot path
    // =====================================================================

    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        private final int regionX;
        private final int regionZ;
        /**
         * Lowest section Y, copied into the parsed header built by getOrBuildParsedHeaderAndDict.
         */
        private final int minSectionY;
        private final int sectionCount;
        private final int defaultDataVersion;
        /**
         * Selects the slab-length heuristics (mode B) and sets bit 8 in the parsed header flags.
         */
        private final boolean modeBZstd;
        private final int storageKind;
        /**
         * Byte offset of the check-byte table; the byte for chunk index i sits at
         * secDedTableOffset + i.
         */
        private final int secDedTableOffset;
        /**
         * First slab of the slab pool; when activeEndSlab equals it the pool holds no chunk data.
         */
        private final int slabPoolBaseSlab;
        /**
         * Full archive bytes, or only the first slabPoolBaseSlab * 256 bytes while
         * headerOnlyChannelMode is set.
         */
        private volatile byte[] buffer;
        /** Logical end of the archive body, in slabs of 256 bytes; the footer canary sits right after it. */
        private volatile int activeEndSlab;
        /**
         * When bound to a file-backed channel via {@link #bindBackingFile}, partial updates (pointer + SEC-DED)
         * are written here without rewriting the entire {@code .lca}.
         */
        private Path backingFile;
        /**
         * Channel used for positional reads and writes; when it is null or closed, every disk
         * write becomes a no-op.
         */
        private FileChannel channel;
        /**
         * Set by bindBackingFile when it trims the buffer to the header prefix; cleared once the
         * full buffer is rebuilt from the channel.
         */
        private volatile boolean headerOnlyChannelMode = false;
        /**
         * Handed once to LcaRegionReader.updateCachedPointer by persistPointerAndSecDed and then
         * cleared.
         */
        private volatile boolean dictModifiedSinceSync = false;
        /**
         * Cached parsed Header substructure + the dictionary lists, built lazily
         * on first use and reused while the cache field stays set.
         */
        private volatile LcaSectionCodec.ParsedHeaderAndDict cachedParsedDict;
        /**
         * Footer byte offset recorded when a channel is attached or bound.
         */
        private int lastSyncedFooterOffset = -1;
        /**
         * Number of completed writeChannelRange calls, not of individual FileChannel.write calls.
         */
        private long diskChannelWriteCount = 0L;
        private long diskChannelBytesWritten = 0L;
        private volatile boolean dirty = false;
        /**
         * Interned block states; the list index is the state ID, and getOrBuildParsedHeaderAndDict
         * snapshots the list in this order.
         */
        private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());
        private final List<String> idToBiome = Collections.synchronizedList(new ArrayList<>());
        /** Previous pointer of each chunk, checked before a copy-on-write rollback. */
        private final long[] prevChunkPointers = new long[1024];
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();
        /**
         * Free runs of slabs keyed by start slab, with the run length as value; freeSlabCount sums
         * the values.
         */
        private final TreeMap<Integer, Integer> freeByStart = new TreeMap<>();
        /**
         * Four parallel grace entries with graceSlabCounts; freeSlabCount counts an entry only
         * when both start and count are positive.
         */
        private final int[] graceSlabStarts = new int[4];
        private final int[] graceSlabCounts = new int[4];
        /**
         * Each element carries a slab count at index 1, which freeSlabCount adds to the free
         * total.
         */
        private final List<long[]> deferredRetireSlabs = new ArrayList<>();
        /**
         * Save counters feeding slabReuseRatio.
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
                        if (maybeCanary == 5495307650629717572L || ((maybeDv & 0xFC00_0000) == 0x5800_0000)) {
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
            LcaRegionReader.setVolatileLongBE(full, activeEndSlab << 8, 5495307650629717572L);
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
                // The canary is written into the buffer before the copy so the file ends with it.
                writeFooterCanary();
                int len = activeByteLength();
                writeChannelRange(0L, buffer, 0, len);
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
                LcaRegionReader.setVolatileLongBE(out, activeEndSlab << 8, 5495307650629717572L);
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
            // The lists are built outside the lock, so two threads may each build one; the last to
            // assign wins, and both come from snapshots of the same lists.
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
            cachedParsedDict = d;
            return d;
        }
    }
}
