/*
 * Writes Minecraft-style region chunks into an in-memory archive by copy-on-write. Each chunk
 * index owns one 64-bit pointer at byte 64 plus eight per index, and one check byte in the table
 * at secDedTableOffset. A new payload is written into freshly allocated 256-byte slabs before the
 * pointer is switched to it. The slabs it replaces pass through a four-slot grace ring, and then a
 * deferred list if still pinned, before they are returned. The patch and splice methods read the
 * current frame uncompressed, edit it, and send it back through the same commit path, all under
 * the archive monitor.
 */
package io.github.garmerio.anvil;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.VarHandle;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LcaRegionWriter {

    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        private final int minSectionY;
        private final int sectionCount;
        private final boolean writeModeBZstd;
        private final int zstdLevel;
        private final int secDedTableOffset;

        // In-memory buffer (the entire archive)
        private volatile byte[] buffer;

        /**
         * Slab end and footer offset are captured before each allocation so a failed commit can
         * pass them to rollbackAllocatedSlabs.
         */
        private volatile int activeEndSlab;
        private Path backingFile;
        private FileChannel channel;
        /**
         * When set, chunk frames are read from the channel at the slab's byte offset instead of
         * from the buffer.
         */
        private volatile boolean headerOnlyChannelMode = false;
        private int lastSyncedFooterOffset = -1;
        private volatile boolean dirty = false;
        private final List<String> idToBlockState = Collections.synchronizedList(new ArrayList<>());
        private final List<String> idToBiome = Collections.synchronizedList(new ArrayList<>());
        /**
         * Last replaced pointer for each of the 1024 indices of a 32x32 region, kept so
         * rollbackCorruptChunkToPriorCoW can republish it.
         */
        private final long[] prevChunkPointers = new long[1024];

        // Tracks per-segment counts so rollback can exactly undo incremental dictionary growth.
        private final List<DictSegmentMeta> dictSegments = new ArrayList<>();
        // Ring of the last four retired slab ranges; a range is freed when its slot is reused.
        private final int[] graceSlabStarts = new int[4];
        /**
         * Slots are parallel to graceSlabStarts; a start or count of 0 marks an empty slot.
         */
        private final int[] graceSlabCounts = new int[4];
        /**
         * Cycles 0..3 through (cursor + 1) & 3, and only advances when a commit replaces an
         * existing chunk.
         */
        private int graceCursor = 0;
        // Slab ranges evicted from the ring while still pinned; freed once they are no longer pinned.
        private final List<long[]> deferredRetireSlabs = new ArrayList<>();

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
    }
}
