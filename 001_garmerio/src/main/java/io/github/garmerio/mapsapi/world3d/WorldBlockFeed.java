/*
 * Defines the contract for a provider that feeds world block data to a map client: a drawing
 * kernel (module source plus palette colours), per-world descriptors, marker sets, live players
 * and packet batches made of sub-chunk section frames. Each nested record checks its inputs in a
 * compact constructor and copies lists and arrays, so a record never shares mutable state with its
 * caller. Array accessors hand out clones, so equals, hashCode and toString are overridden to use
 * array contents instead of references. Only providerId, displayName, clientDrawingKernel and the
 * three query methods are abstract; worlds, markerSets and livePlayers have fixed defaults.
 */
package io.github.garmerio.mapsapi.world3d;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public interface WorldBlockFeed {
    /**
     * Interface field, so implicitly public static final; no method in this interface reads it, so
     * it limits nothing unless passed as maxPacketBytes.
     */
    int DEFAULT_MAX_PACKET_BYTES = 30_000;

    record ClientDrawingKernel(
            String providerId,
            String version,
            String clientDrawingModuleJs,
            Map<String, Integer> blockPaletteColors
    ) {
        public ClientDrawingKernel {
            Objects.requireNonNull(providerId, "providerId");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(clientDrawingModuleJs, "clientDrawingModuleJs");
            Objects.requireNonNull(blockPaletteColors, "blockPaletteColors");
            if (providerId.isBlank()) {
                throw new IllegalArgumentException("providerId must not be blank");
            }
            // The copy detaches the kernel from later changes to the caller's map and keeps its
            // iteration order; the unmodifiable wrapper makes put or remove on the accessor's
            // result throw.
            blockPaletteColors = Collections.unmodifiableMap(new LinkedHashMap<>(blockPaletteColors));
        }
    }

    record SubChunkSectionFrame(
            String world,
            int chunkX,
            int sectionY,
            int chunkZ,
            int curveId,
            long octreeOccupancyMask64,
            List<String> paletteBlockIds,
            byte[] deltaGapRuns,
            byte skyLightConstant,
            byte blockLightConstant,
            byte[] skyLightGrayPlanes,
            byte[] blockLightGrayPlanes
    ) {
        public SubChunkSectionFrame {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(paletteBlockIds, "paletteBlockIds");
            Objects.requireNonNull(deltaGapRuns, "deltaGapRuns");
            Objects.requireNonNull(skyLightGrayPlanes, "skyLightGrayPlanes");
            Objects.requireNonNull(blockLightGrayPlanes, "blockLightGrayPlanes");
            // A palette entry must always exist, so a single-entry palette is the smallest legal
            // frame.
            if (paletteBlockIds.isEmpty()) {
                throw new IllegalArgumentException("paletteBlockIds must contain at least palette[0]");
            }
            // Only the four values 0 to 3 are accepted; for example 4 or -1 throws.
            if (curveId < 0 || curveId > 3) {
                throw new IllegalArgumentException("curveId must be in [0, 3]");
            }
            // The copies run after validation, so later edits to the caller's list or arrays never
            // reach the frame; List.copyOf also throws on a null palette entry.
            paletteBlockIds = List.copyOf(paletteBlockIds);
            deltaGapRuns = deltaGapRuns.clone();
            skyLightGrayPlanes = skyLightGrayPlanes.clone();
            blockLightGrayPlanes = blockLightGrayPlanes.clone();
        }

        /**
         * Returns a fresh clone on every call so callers cannot change the frame's bytes; each
         * call allocates a new array.
         */
        @Override
        public byte[] deltaGapRuns() {
            return deltaGapRuns.clone();
        }

        @Override
        public byte[] skyLightGrayPlanes() {
            return skyLightGrayPlanes.clone();
        }

        @Override
        public byte[] blockLightGrayPlanes() {
            return blockLightGrayPlanes.clone();
        }

        /**
         * Size estimate in bytes with two cases. A one-entry palette with no delta runs and
         * non-negative light constants counts as 2 bytes, whatever the plane arrays hold.
         * Otherwise it is 16 plus 2 per palette id plus the three array lengths; for example 3
         * ids, 10 run bytes, 4 sky bytes and 4 block bytes give 16 + 6 + 10 + 4 + 4 = 40. The
         * light constants are signed bytes, so a value stored as 128 to 255 reads as negative and
         * forces the long form.
         */
        public int wireByteSize() {
            if (paletteBlockIds.size() == 1
                    && deltaGapRuns.length == 0
                    && skyLightConstant >= 0
                    && blockLightConstant >= 0) {
                return 2;
            }
            return 16
                    + (paletteBlockIds.size() * 2)
                    + deltaGapRuns.length
                    + skyLightGrayPlanes.length
                    + blockLightGrayPlanes.length;
        }

        /**
         * The generated record equals would compare the arrays by reference, so two frames built
         * from equal bytes would differ; Arrays.equals compares their contents.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof SubChunkSectionFrame that) {
                return chunkX == that.chunkX
                        && sectionY == that.sectionY
                        && chunkZ == that.chunkZ
                        && curveId == that.curveId
                        && octreeOccupancyMask64 == that.octreeOccupancyMask64
                        && skyLightConstant == that.skyLightConstant
                        && blockLightConstant == that.blockLightConstant
                        && world.equals(that.world)
                        && paletteBlockIds.equals(that.paletteBlockIds)
                        && Arrays.equals(deltaGapRuns, that.deltaGapRuns)
                        && Arrays.equals(skyLightGrayPlanes, that.skyLightGrayPlanes)
                        && Arrays.equals(blockLightGrayPlanes, that.blockLightGrayPlanes);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the scalar fields and palette list, then folds in each array's content hash,
            // so frames that are equal under equals always get the same hash.
            int result = Objects.hash(world, chunkX, sectionY, chunkZ, curveId, octreeOccupancyMask64,
                    paletteBlockIds, skyLightConstant, blockLightConstant);
            result = 31 * result + Arrays.hashCode(deltaGapRuns);
            result = 31 * result + Arrays.hashCode(skyLightGrayPlanes);
            result = 31 * result + Arrays.hashCode(blockLightGrayPlanes);
            return result;
        }

        @Override
        public String toString() {
            return "SubChunkSectionFrame[world=" + world
                    + ", chunkX=" + chunkX
                    + ", sectionY=" + sectionY
                    + ", chunkZ=" + chunkZ
                    + ", curveId=" + curveId
                    + ", octreeOccupancyMask64=" + octreeOccupancyMask64
                    + ", paletteBlockIds=" + paletteBlockIds
                    + ", deltaGapRuns=" + Arrays.toString(deltaGapRuns)
                    + ", skyLightConstant=" + skyLightConstant
                    + ", blockLightConstant=" + blockLightConstant
                    + ", skyLightGrayPlanes=" + Arrays.toString(skyLightGrayPlanes)
                    + ", blockLightGrayPlanes=" + Arrays.toString(blockLightGrayPlanes)
                    + "]";
        }
    }

    record PacketDataBatch(
            String world,
            int packetIndex,
            int totalPackets,
            int lodLevel,
            int centerChunkX,
            int centerChunkZ,
            int minSectionY,
            int maxSectionY,
            byte[] surfaceHorizonHeader,
            List<SubChunkSectionFrame> subChunks,
            boolean fitsInSinglePacket,
            int wireByteCount,
            String localFallbackArchivePath,
            double coldChunkLoadMicros,
            double compressionRatioVsBlueMap
    ) {
        public PacketDataBatch {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(surfaceHorizonHeader, "surfaceHorizonHeader");
            Objects.requireNonNull(subChunks, "subChunks");
            Objects.requireNonNull(localFallbackArchivePath, "localFallbackArchivePath");
            // packetIndex must lie in 0 to totalPackets - 1 and totalPackets must be at least 1;
            // 0/1 passes, while 2/2 and 0/0 throw. wireByteCount and fitsInSinglePacket are not
            // checked against the frames.
            if (packetIndex < 0 || totalPackets < 1 || packetIndex >= totalPackets) {
                throw new IllegalArgumentException("Invalid packetIndex/totalPackets: "
                        + packetIndex + "/" + totalPackets);
            }
            surfaceHorizonHeader = surfaceHorizonHeader.clone();
            // A shallow copy is enough because each frame already copies its own arrays;
            // List.copyOf also throws on a null frame.
            subChunks = List.copyOf(subChunks);
        }

        @Override
        public byte[] surfaceHorizonHeader() {
            return surfaceHorizonHeader.clone();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Double.compare treats two NaN values as equal and 0.0 and -0.0 as different, which
            // matches how Objects.hash hashes the boxed doubles.
            if (o instanceof PacketDataBatch that) {
                return packetIndex == that.packetIndex
                        && totalPackets == that.totalPackets
                        && lodLevel == that.lodLevel
                        && centerChunkX == that.centerChunkX
                        && centerChunkZ == that.centerChunkZ
                        && minSectionY == that.minSectionY
                        && maxSectionY == that.maxSectionY
                        && fitsInSinglePacket == that.fitsInSinglePacket
                        && wireByteCount == that.wireByteCount
                        && Double.compare(that.coldChunkLoadMicros, coldChunkLoadMicros) == 0
                        && Double.compare(that.compressionRatioVsBlueMap, compressionRatioVsBlueMap) == 0
                        && world.equals(that.world)
                        && Arrays.equals(surfaceHorizonHeader, that.surfaceHorizonHeader)
                        && subChunks.equals(that.subChunks)
                        && localFallbackArchivePath.equals(that.localFallbackArchivePath);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(world, packetIndex, totalPackets, lodLevel, centerChunkX, centerChunkZ,
                    minSectionY, maxSectionY, subChunks, fitsInSinglePacket, wireByteCount,
                    localFallbackArchivePath, coldChunkLoadMicros, compressionRatioVsBlueMap);
            // The header array is hashed by content, so it agrees with Arrays.equals in equals.
            return 31 * result + Arrays.hashCode(surfaceHorizonHeader);
        }

        @Override
        public String toString() {
            return "PacketDataBatch[world=" + world
                    + ", packetIndex=" + packetIndex
                    + ", totalPackets=" + totalPackets
                    + ", lodLevel=" + lodLevel
                    + ", centerChunkX=" + centerChunkX
                    + ", centerChunkZ=" + centerChunkZ
                    + ", minSectionY=" + minSectionY
                    + ", maxSectionY=" + maxSectionY
                    + ", surfaceHorizonHeader=" + Arrays.toString(surfaceHorizonHeader)
                    + ", subChunks=" + subChunks
                    + ", fitsInSinglePacket=" + fitsInSinglePacket
                    + ", wireByteCount=" + wireByteCount
                    + ", localFallbackArchivePath=" + localFallbackArchivePath
                    + ", coldChunkLoadMicros=" + coldChunkLoadMicros
                    + ", compressionRatioVsBlueMap=" + compressionRatioVsBlueMap
                    + "]";
        }
    }

    record WorldMapDescriptor(
            String world,
            String displayName,
            String dimension,
            int minY,
            int maxY,
            int spawnX,
            int spawnY,
            int spawnZ,
            double borderCenterX,
            double borderCenterZ,
            double borderSize,
            long timeOfDayTicks,
            boolean storming,
            int indexedRegions,
            int indexedChunks
    ) {
        /**
         * Only world must be non-blank; displayName and dimension may be empty, and minY, maxY and
         * the border values are not range-checked.
         */
        public WorldMapDescriptor {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(dimension, "dimension");
            if (world.isBlank()) {
                throw new IllegalArgumentException("world must not be blank");
            }
        }
    }

    String providerId();

    String displayName();

    /**
     * Default returns one fixed descriptor with hard-coded values; a feed serving other worlds
     * must override it.
     */
    default List<WorldMapDescriptor> worlds() {
        return List.of(new WorldMapDescriptor(
                "world",
                "Overworld",
                "overworld",
                -64,
                319,
                144,
                68,
                -96,
                0.0,
                0.0,
                16384.0,
                6000L,
                false,
                1,
                1024
        ));
    }

    /**
     * Defaults ignore the world argument and return an immutable empty list.
     */
    default List<WorldMapMarkerSet> markerSets(String world) {
        return List.of();
    }

    default List<WorldMapMarker.LivePlayerMarker> livePlayers(String world) {
        return List.of();
    }

    ClientDrawingKernel clientDrawingKernel();

    /**
     * Any non-null result has passed the PacketDataBatch constructor, so its packet index and
     * count are always consistent.
     */
    PacketDataBatch queryPacketBudgetedVolume(
            String world,
            int centerChunkX,
            int centerChunkZ,
            int lodLevel,
            int minSectionY,
            int maxSectionY,
            int maxPacketBytes
    );

    /**
     * Each returned batch carries its own packetIndex and totalPackets, which a receiver can use
     * to order the list.
     */
    List<PacketDataBatch> streamProgressiveRegionPackets(
            String world,
            int centerChunkX,
            int centerChunkZ,
            int lodLevel
    );

    String toWebPanelFeedJson(String world, int centerChunkX, int centerChunkZ, int lodLevel);
}
