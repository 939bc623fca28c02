/*
 * Writes an LCA region archive into a growable in-memory byte buffer and, optionally, through to a
 * FileChannel. Space is handed out in 256-byte slabs. allocateSlabs either reuses the best-fitting
 * free run from two mirrored free maps or appends at activeEndSlab, and an 8-byte footer marker
 * sits just past the last slab. Biome names are registered into chained dictionary segments: each
 * registration stages an entry, grows the chain through ensureDictSegmentCapacity when the tail is
 * full, rewrites the whole segment with flushDictSegment, and undoes its in-memory changes when a
 * write throws. Static helpers pack chunk pointers, pick a map color by block-state name and feed
 * chunk bytes to an InputStream lazily.
 */
package io.github.garmerio.anvil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only nested types and static helpers; the outer class has no instance state of its own.
 */
public final class LcaRegionWriter {
    /**
     * Live archive writer.
     *
     * <p>Dictionary segments are chained: a segment with a non-zero link trailer points to a
     * continuation segment allocated from the slab pool (capacity a multiple of 256, at least 1 KiB).
     */
    public static final class LcaLiveArchive implements Closeable {
        /**
         * Region coordinates, section range, data version, storage kind and the zstd flag are read
         * only by writeSuperblockAndFooter, which copies them into the superblock; they are fixed
         * at construction.
         */
        private final int regionX;
        private final int regionZ;
        private final int minSectionY;
        private final int sectionCount;
        private final int defaultDataVersion;
        private final boolean modeBZstd;
        private final int storageKind;
        /**
         * These become superblock fields: the root dictionary capacity fills the high half of
         * 0x20, secDedTableOffset the low half of 0x28, and slabPoolBaseSlab << 8 is stored at
         * 0x30.
         */
        private final int rootDictCapacityBytes;
        private final int secDedTableOffset;
        private final int slabPoolBaseSlab;
        /**
         * ensureBufferCapacity replaces this with a larger copy, so code must reread the field
         * after any call that may grow it rather than keep the old array.
         */
        private volatile byte[] buffer;
        /**
         * First slab past every allocated range; the footer marker lives at byte offset
         * activeEndSlab << 8, e.g. slab 40 gives 10240. Appends move it forward and rolling back
         * an append moves it back.
         */
        private volatile int activeEndSlab;

        // Optional write-through channel support.
        private FileChannel channel;
        /**
         * When true the buffer is not grown: slab and dictionary bytes go to the channel, and
         * flushDictSegment copies into the buffer only ranges that already fit.
         */
        private volatile boolean headerOnlyChannelMode = false;
        private volatile boolean dictModifiedSinceSync = false;
        /**
         * Cleared on every dictionary flush, so any later use has to parse the header and
         * dictionary again.
         */
        private volatile LcaSectionCodec.ParsedHeaderAndDict cachedParsedDict;
        /**
         * Byte offset where the footer marker was last written to the channel, -1 before the first
         * write; equal offsets skip a rewrite, and rollback of an append restores the prior value.
         */
        private int lastSyncedFooterOffset = -1;

        /**
         * Map gives id by name and list index gives name by id; ids are the list size at
         * registration, so rollback shrinks the list and removes the map entry together.
         */
        private final Map<String, Integer> blockStateToId = new ConcurrentHashMap<>();
        private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, Integer> biomeToId = new ConcurrentHashMap<>();
        private final List<String> idToBiome = Collections.synchronizedList(new ArrayList<>());

        /**
         * In-memory image of one dictionary segment; entries are kept as raw encoded arrays so
         * flushDictSegment can rebuild the whole segment each time.
         */
        private static final class DictSegmentMeta {
            /** Start byte offset of this segment in the buffer. Must be 256-aligned. */
            int byteOffset;
            /** Segment capacity in bytes. Continuation: multiple of 256, >= 1024. */
            final int capacityBytes;
            /**
             * Entries in registration order; flushDictSegment lays out all state entries before
             * all biome entries.
             */
            final List<byte[]> stateEntries = new ArrayList<>();
            final List<byte[]> biomeEntries = new ArrayList<>();
            /**
             * Total length of both entry lists, excluding the 16 header and trailer bytes.
             * Example: a 1024-byte segment holding 1000 payload bytes has 8 bytes of slack, so a
             * 21-byte entry forces a continuation.
             */
            int usedPayloadBytes = 0;
            /** Link to the continuation segment (0 = final). */
            long linkTrailer = 0L;

            DictSegmentMeta(int byteOffset, int capacityBytes) {
                this.byteOffset = byteOffset;
                this.capacityBytes = capacityBytes;
            }

            /**
             * Slab index of the segment start, e.g. byte offset 0x3000 gives slab 48.
             */
            int baseSlab() { return byteOffset >>> 8; }
            int byteOffset() { return byteOffset; }
            int capacityBytes() { return capacityBytes; }

            /** Available payload slack, reserving the 8-byte header and the 8-byte link trailer. */
            int availableSlackBytes() { return capacityBytes - 16 - usedPayloadBytes; }
        }

        /**
         * Chain in link order; only the last element receives new entries, and it must hold at
         * least the root segment before any registration because ensureDictSegmentCapacity reads
         * the last element.
         */
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();
        /**
         * Free slab runs indexed by start (start to count) and by size (count to starts);
         * insertFreeInterval and removeFreeInterval keep both maps describing the same runs.
         */
        private final TreeMap<Integer, Integer> freeByStart = new TreeMap<>();
        private final TreeMap<Integer, TreeSet<Integer>> freeBySize = new TreeMap<>();
        /**
         * Changed only when allocateSlabs or rollbackAllocatedSlabs get trackTelemetry true: each
         * allocation counts once in totalSaves and once in either the reuse or the append counter.
         */
        private long totalSaves = 0L;
        private long reusedSlabSaves = 0L;
        private long eofAppendSaves = 0L;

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
                LcaRegionReader.setVolatileLongBE(buffer, nextEndSlab << 8, 5495307650629717572L);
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
                    LcaRegionReader.setVolatileLongBE(buffer, prevFooterOffset, 5495307650629717572L);
                }
                if (channel != null && channel.isOpen()) {
                    try {
                        // The file is cut back to activeByteLength() when it is longer, then the
                        // marker is rewritten at the old end; IO failures are ignored and leave
                        // the file as it is.
                        long targetSize = activeByteLength();
                        if (channel.size() > targetSize) channel.truncate(targetSize);
                        byte[] canary = new byte[8];
                        LcaRegionReader.setVolatileLongBE(canary, 0, 5495307650629717572L);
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
                    LcaRegionReader.setVolatileLongBE(paddedWithFooter, paddedBytes, 5495307650629717572L);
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
                LcaRegionReader.setVolatileLongBE(buffer, footerOffset, 5495307650629717572L);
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
            bb.putLong(0x00, 5495307848045834289L);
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
                    LcaRegionReader.setVolatileLongBE(canary, 0, 5495307650629717572L);
                    writeChannelRangeUnchecked(footerOffset, canary, 0, 8);
                    lastSyncedFooterOffset = footerOffset;
                }
                return;
            }

            ensureBufferCapacity(footerOffset + 8);
            LcaRegionReader.setVolatileLongBE(buffer, footerOffset, 5495307650629717572L);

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
