/*
 * Encodes one chunk's map of NBT-style values into a binary chunk frame for a region archive, and
 * can re-tag an existing frame with a new chunk index. encodeChunkPayload runs in passes: it sorts
 * sections into per-Y slots or boundary lists, builds a slab-local block and biome palette plus
 * ranked biome templates, encodes each slot through LcaSectionCodec, and lays the results out
 * behind 16-bit offset entries. Residual NBT follows the sections and is cached per chunk index. A
 * fixed header then completes the frame, and Mode B optionally compresses everything after that
 * header.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes LCA binary region files (.lca).
 */
public final class LcaRegionWriter {

    public static final class LcaLiveArchive implements Closeable, AutoCloseable {
        /**
         * Lowest section Y held in a voxel slot; a section with Y sy goes to slot sy -
         * minSectionY.
         */
        private final int minSectionY;
        /**
         * Number of voxel slots; it also sets the header length 24 + 2 * sectionCount, so 24
         * sections give a 72-byte header.
         */
        private final int sectionCount;
        /**
         * DataVersion used when the chunk has no numeric DataVersion, or a value of zero or less.
         */
        private final int defaultDataVersion;
        /**
         * When true, frames are Mode B compressed after the header, and the residual NBT is
         * serialized with its last argument false.
         */
        private final boolean writeModeBZstd;
        /**
         * Compression level passed to Mode B, raised to at least 1 at the call site.
         */
        private final int zstdLevel;
        /**
         * Only the value 0 lets the sections list be voxel-encoded; any other value leaves
         * hasVoxelSections false, so no section slots are filled.
         */
        private final int storageKind;

        // Global blockstate ID mapping for the archive
        private final java.util.List<String> idToBlockState = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // ── Two-tier heightmap fast path ──────────────────────────────────────────────
        // cachedHeightmapRef[chunkIdx] = last Heightmaps value object written for this chunk.
        // cachedResidualBytes[chunkIdx] = last serialised compact-NBT residual for this chunk.
        // On chunk re-save: if block_entities / block_ticks / fluid_ticks are all empty
        // AND Heightmaps is the SAME object as last time, skip NBT serialisation entirely
        // and reuse the cached bytes.
        private final Object[] cachedHeightmapRef = new Object[1024];
        /**
         * Indexed by chunk index 0..1023 in step with cachedHeightmapRef; encodeChunkPayload
         * always sets or clears both entries together.
         */
        private final byte[][] cachedResidualBytes = new byte[1024][];

        // Rewrites the chunk index stored in a self-describing frame word and, for Mode B
        // frames, refreshes the check byte that follows the header.
        private void patchChunkFrameSelfTag(byte[] payload, int chunkIdx) {
            int rawDvWord = LcaSectionCodec.readIntBE(payload, 0);
            // The mask keeps the top 6 bits; any frame without the 0x58 tag there is left
            // untouched.
            if ((rawDvWord & 0xfc000000) != 0x58000000) {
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
            // Two-tier heightmap fast path: if there are no block entities / ticks and
            // Heightmaps is the SAME object as last time, reuse the previously-serialised bytes.
            boolean canCacheResidual = hasVoxelSections
                    && isEmptyNbtList(chunkRoot.get("block_entities"))
                    && isEmptyNbtList(chunkRoot.get("block_ticks"))
                    && isEmptyNbtList(chunkRoot.get("fluid_ticks"));
            byte[] residualNbtBytes;

            final boolean effectiveModeB = writeModeBZstd;
            // A reference comparison, so an equal but distinct Heightmaps object forces a fresh
            // serialization.
            if (canCacheResidual && hmObj != null
                    && hmObj == cachedHeightmapRef[chunkIdx]
                    && cachedResidualBytes[chunkIdx] != null) {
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
                } else {
                    cachedHeightmapRef[chunkIdx] = null;
                    cachedResidualBytes[chunkIdx] = null;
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
            int selfDescribingDvWord = 0x58000000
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

    }
}
