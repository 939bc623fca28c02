/*
 * Reads single chunks out of Linear-family region files held in memory as byte arrays, for three
 * layouts: the classic Linear format (versions 1 and 2), a bucketed Linear variant (version 3) and
 * BufferedLinear (versions 2 and 3). Every layout is turned into one common shape: a payload array
 * whose first 8192 bytes are zero, followed by the chunk NBT bodies, plus per-chunk size and
 * offset tables. readChunk and isChunkGenerated both go through getOrDecompress, which checks the
 * header signature and hands off to the matching decoder. Decoded regions are kept in a small
 * shared access-ordered cache, so repeated lookups in the same buffer decompress only once.
 */
package io.github.garmerio.anvil;

import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.PbitResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single shared instance is used, so the region cache is shared by every caller of INSTANCE; the
 * class also reports its own health through the BuiltInTestable methods at the end.
 */
public final class LinearRegionReader implements RegionFileReader, BuiltInTestable {
    public static final LinearRegionReader INSTANCE = new LinearRegionReader();
    /**
     * Magic values compared with the big-endian long at offset 0; LINEAR_SIGNATURE is also the
     * required footer value.
     */
    public static final long LINEAR_SIGNATURE = -4323716122432332390L;
    public static final long BLINEAR_SIGNATURE = -35219036242537L;
    /**
     * The header is 32 bytes and the footer 8, so the minimum accepted buffer is 40 bytes.
     */
    public static final int SUPERBLOCK_SIZE = 32;
    public static final int FOOTER_SIZE = 8;
    /**
     * The index table is 1024 entries of 8 bytes each (int size, int timestamp), giving 8192; in
     * every decoded payload, chunk bodies begin at or after this offset.
     */
    public static final int INDEX_TABLE_SIZE = 8192;
    /**
     * Decompression ceilings: 64 MiB for a whole region or bucket, 32 MiB for one chunk; larger
     * declared sizes are rejected as corrupt.
     */
    public static final int MAX_DECOMPRESSED_REGION_BYTES = 67_108_864;
    public static final int MAX_DECOMPRESSED_CHUNK_BYTES = 33_554_432;
    /**
     * Once a fifth region is cached, the least recently used one is evicted.
     */
    private static final int CACHE_CAPACITY = 4;

    /**
     * Result of decoding one region: chunkSizes and chunkOffsets are indexed by x + z * 32, a size
     * of 0 means absent, and offsets point into decompressed.
     */
    private static final class DecompressedRegion {
        final byte[] decompressed;
        final int[] chunkSizes;
        final long[] chunkOffsets;

        DecompressedRegion(byte[] decompressed, int[] chunkSizes, long[] chunkOffsets) {
            this.decompressed = decompressed;
            this.chunkSizes = chunkSizes;
            this.chunkOffsets = chunkOffsets;
        }
    }

    /**
     * Identifies a cached region by the buffer object plus length and header fields; the
     * BufferedLinear path puts the version byte in the timestamp slot and regionLength in
     * completeRegionLength.
     */
    private static final class CacheKey {
        final byte[] bufferRef;
        final int length;
        final long timestamp;
        final int completeRegionLength;

        CacheKey(byte[] bufferRef, int length, long timestamp, int completeRegionLength) {
            this.bufferRef = bufferRef;
            this.length = length;
            this.timestamp = timestamp;
            this.completeRegionLength = completeRegionLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            // bufferRef is compared by reference, so a hit requires the very same array object,
            // not just equal contents.
            return this.bufferRef == other.bufferRef &&
                   this.length == other.length &&
                   this.timestamp == other.timestamp &&
                   this.completeRegionLength == other.completeRegionLength;
        }

        @Override
        public int hashCode() {
            // Built from the array's identity hash and the length, which keeps it consistent with
            // equals since equal keys share both.
            return System.identityHashCode(bufferRef) * 31 + length;
        }
    }

    /**
     * Access order (third argument true) together with removeEldestEntry makes this an LRU map;
     * callers lock on the map itself for every get and put.
     */
    private final Map<CacheKey, DecompressedRegion> regionCache = new LinkedHashMap<CacheKey, DecompressedRegion>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, DecompressedRegion> eldest) {
            return size() > CACHE_CAPACITY;
        }
    };

    private LinearRegionReader() {
    }

    @Override
    public AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int rx, int rz) throws IOException {
        // A null buffer is passed through with length 0, so the overload below raises its
        // corrupt-region error instead of throwing a NullPointerException here.
        return readChunk(regionBytes, regionBytes == null ? 0 : regionBytes.length, rx, rz);
    }

    @Override
    public AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int regionLength, int rx, int rz) throws IOException {
        // Coordinates are checked first, so bad coordinates throw IllegalArgumentException even
        // when the buffer itself is also invalid.
        validateCoordinates(rx, rz);
        // At least header plus footer must be present, because getOrDecompress reads a fixed
        // 32-byte header without any further length check.
        if (regionBytes == null || regionLength < SUPERBLOCK_SIZE + FOOTER_SIZE) {
            throw new CorruptRegionEntryException("Region buffer too short for Linear format: " +
                    (regionBytes == null ? 0 : regionLength));
        }

        DecompressedRegion region = getOrDecompress(regionBytes, regionLength);
        // Row-major slot within the 32x32 region; for example rx=3, rz=2 gives 3 + (2 << 5) = 67.
        int index = (rx & 31) + ((rz & 31) << 5);
        int chunkSize = region.chunkSizes[index];
        // Every decoder leaves sizes at zero for missing chunks, so zero means not present and
        // null is returned rather than an error.
        if (chunkSize <= 0) {
            // Explicitly not present
            return null;
        }

        long offset = region.chunkOffsets[index];
        // Offsets below 8192 would fall inside the zero-filled index area, and the end check stops
        // the copy below from running past the payload.
        if (offset < INDEX_TABLE_SIZE || offset + chunkSize > region.decompressed.length) {
            throw new CorruptRegionEntryException("Chunk entry (" + rx + "," + rz + ") spans past decompressed stream: " +
                    "offset=" + offset + " size=" + chunkSize + " streamLen=" + region.decompressed.length);
        }

        // A valid chunk body is an NBT root compound, so its first byte must be the compound tag;
        // this catches misaligned offsets before parsing.
        byte firstByte = region.decompressed[(int) offset];
        if (firstByte != 0x0A) {
            throw new CorruptRegionEntryException("Chunk entry (" + rx + "," + rz + ") does not start with TAG_Compound (0x0A), " +
                    "found: 0x" + Integer.toHexString(firstByte & 0xFF));
        }

        // The body is copied out so Nbt.readRootCompound gets an array holding exactly one chunk
        // and cannot read into the next chunk's bytes.
        byte[] nbtBytes = new byte[chunkSize];
        System.arraycopy(region.decompressed, (int) offset, nbtBytes, 0, chunkSize);
        LinkedHashMap<String, Object> root = Nbt.readRootCompound(nbtBytes);
        return new AnvilReader.ChunkEntry(2, chunkSize, root);
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int rx, int rz) {
        return isChunkGenerated(regionBytes, regionBytes == null ? 0 : regionBytes.length, rx, rz);
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int regionLength, int rx, int rz) {
        // Unlike readChunk, every bad input here yields false instead of an exception.
        if (regionBytes == null || regionLength < SUPERBLOCK_SIZE + FOOTER_SIZE) return false;
        if (rx < 0 || rx > 31 || rz < 0 || rz > 31) return false;
        try {
            ByteBuffer bb = ByteBuffer.wrap(regionBytes, 0, SUPERBLOCK_SIZE);
            long sig = bb.getLong(0);
            // Unknown signatures are rejected cheaply, before any decompression is attempted.
            if (sig != LINEAR_SIGNATURE && sig != BLINEAR_SIGNATURE) return false;

            byte version = bb.get(8);
            // For classic Linear, the unsigned short at offset 18 is read as a chunk count; a
            // count of zero answers false without decompressing anything.
            if (sig == LINEAR_SIGNATURE && (version == 1 || version == 2)) {
                int chunkCount = Short.toUnsignedInt(bb.getShort(18));
                if (chunkCount == 0) return false;
            }

            // Otherwise the full region is decoded (or fetched from the cache), and a positive
            // size decides the answer.
            DecompressedRegion region = getOrDecompress(regionBytes, regionLength);
            int index = (rx & 31) + ((rz & 31) << 5);
            return region.chunkSizes[index] > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private DecompressedRegion getOrDecompress(byte[] regionBytes, int regionLength) throws IOException {
        // Only the first 32 bytes are wrapped, which callers have already ensured exist.
        ByteBuffer header = ByteBuffer.wrap(regionBytes, 0, SUPERBLOCK_SIZE);
        long headerSig = header.getLong(0);

        // BufferedLinear is told apart by its signature alone; the byte at offset 8 is passed on
        // as its version.
        if (headerSig == BLINEAR_SIGNATURE) {
            return getOrDecompressBLinear(regionBytes, regionLength, header.get(8));
        }

        if (headerSig != LINEAR_SIGNATURE) {
            throw new CorruptRegionEntryException("Bad Linear header signature: 0x" + Long.toHexString(headerSig));
        }

        byte version = header.get(8);
        // Version 3 of the Linear signature uses the bucketed layout, keyed by the long at offset
        // 9.
        if (version == 3) {
            return getOrDecompressV2Bucketed(regionBytes, regionLength, header.getLong(9));
        }
        if (version != 1 && version != 2) {
            throw new CorruptRegionEntryException("Unsupported Linear version: " + version);
        }

        // Classic header layout: version at 8, newest timestamp at 9, compressed payload length at
        // 20, all big-endian.
        long newestTimestamp = header.getLong(9);
        int completeRegionLength = header.getInt(20);

        // The payload must fit between header and footer, computed in long to avoid int overflow;
        // for example a length of 1000 needs a buffer of at least 1040 bytes.
        if (completeRegionLength <= 0 || SUPERBLOCK_SIZE + (long)completeRegionLength + FOOTER_SIZE > regionLength) {
            throw new CorruptRegionEntryException("Linear completeRegionLength " + completeRegionLength +
                    " out of bounds for region buffer length " + regionLength);
        }

        // The footer sits right after the payload; with a length of 1000 it is read from offset
        // 1032.
        int footerOffset = SUPERBLOCK_SIZE + completeRegionLength;
        long footerSig = ByteBuffer.wrap(regionBytes).getLong(footerOffset);
        if (footerSig != LINEAR_SIGNATURE) {
            throw new CorruptRegionEntryException("Bad Linear footer signature: 0x" + Long.toHexString(footerSig));
        }

        // Cache lookup happens only after header and footer checks, so a corrupt buffer is never
        // found or stored in the cache.
        CacheKey key = new CacheKey(regionBytes, regionLength, newestTimestamp, completeRegionLength);
        // The lock is held only for the lookup; decompression runs unlocked, so two threads may
        // decode the same region at once and the later put replaces the earlier one.
        synchronized (regionCache) {
            DecompressedRegion cached = regionCache.get(key);
            if (cached != null) return cached;
        }

        // Decompress compressed region payload block
        byte[] decompressed = DynamicZstdBinding.decompress(
                regionBytes, SUPERBLOCK_SIZE, completeRegionLength, MAX_DECOMPRESSED_REGION_BYTES);

        // The index table sits at the start of the decompressed stream, so anything shorter cannot
        // describe all 1024 slots.
        if (decompressed.length < INDEX_TABLE_SIZE) {
            throw new CorruptRegionEntryException("Decompressed Linear stream too short for index table: " +
                    decompressed.length + " < " + INDEX_TABLE_SIZE);
        }

        ByteBuffer indexBuf = ByteBuffer.wrap(decompressed, 0, INDEX_TABLE_SIZE);
        int[] chunkSizes = new int[1024];
        long[] chunkOffsets = new long[1024];

        // Chunk bodies are stored back to back after the table in slot order, so each offset is
        // the running total of the sizes before it: sizes 100, 0, 50 give offsets 8192, none, 8292
        // and a final total of 8342.
        long currentOffset = INDEX_TABLE_SIZE;
        for (int i = 0; i < 1024; i++) {
            int size = indexBuf.getInt();
            indexBuf.getInt(); // ignore timestamp
            // Negative or oversized entries abort the whole region, not just that chunk.
            if (size < 0) {
                throw new CorruptRegionEntryException("Negative Linear chunk size for index " + i + ": " + size);
            }
            
            if (size > MAX_DECOMPRESSED_CHUNK_BYTES) {
                throw new CorruptRegionEntryException("Linear chunk size " + size + " exceeds maximum ceiling " +
                        MAX_DECOMPRESSED_CHUNK_BYTES);
            }
            
            chunkSizes[i] = size;
            // Absent chunks keep offset 0, which readChunk never reaches because it returns on
            // size 0 first.
            if (size > 0) {
                chunkOffsets[i] = currentOffset;
                currentOffset += size;
            }
        }

        // The summed sizes must fit in the stream, so every offset plus size checked later in
        // readChunk is already within bounds.
        if (currentOffset > decompressed.length) {
            throw new CorruptRegionEntryException("Cumulative Linear chunk payloads (" + currentOffset +
                    ") exceed decompressed stream length (" + decompressed.length + ")");
        }

        DecompressedRegion result = new DecompressedRegion(decompressed, chunkSizes, chunkOffsets);
        // Only fully validated regions are cached.
        synchronized (regionCache) {
            regionCache.put(key, result);
        }
        return result;
    }

    private DecompressedRegion getOrDecompressV2Bucketed(byte[] regionBytes, int regionLength, long newestTimestamp) throws IOException {
        // This layout has no payload length field, so regionLength fills that slot in the key.
        CacheKey key = new CacheKey(regionBytes, regionLength, newestTimestamp, regionLength);
        synchronized (regionCache) {
            DecompressedRegion cached = regionCache.get(key);
            if (cached != null) {
                return cached;
            }
        }

        ByteBuffer buf = ByteBuffer.wrap(regionBytes, 0, regionLength);
        // Byte 17 holds the grid size, the number of buckets along each axis.
        buf.position(17);
        int gridSize = buf.get() & 0xFF;
        if (gridSize != 1 && gridSize != 2 && gridSize != 4 && gridSize != 8 && gridSize != 16 && gridSize != 32) {
            throw new CorruptRegionEntryException("Invalid Linear v2 gridSize: " + gridSize);
        }
        // Each bucket covers bucketSpan x bucketSpan chunks; for example gridSize 4 gives 8x8
        // chunks per bucket and 16 buckets.
        int bucketSpan = 32 / gridSize;

        // Two ints after the grid size are skipped without being used.
        buf.getInt();
        buf.getInt();
        // 128 bytes (1024 bits) are skipped, and at least one more byte must remain for the
        // feature list that follows.
        if (buf.remaining() < 128 + 1) {
            throw new CorruptRegionEntryException("Linear v2 buffer truncated before existence bitmap");
        }
        buf.position(buf.position() + 128);

        // Feature entries are a length byte, that many name bytes and 4 more bytes, all skipped; a
        // zero length byte ends the list.
        while (true) {
            if (!buf.hasRemaining()) {
                throw new CorruptRegionEntryException("Linear v2 truncated in NBT features");
            }
            int nameLen = buf.get() & 0xFF;
            if (nameLen == 0) {
                break;
            }
            if (buf.remaining() < nameLen + 4) {
                throw new CorruptRegionEntryException("Linear v2 truncated feature entry");
            }
            buf.position(buf.position() + nameLen + 4);
        }

        int bucketCount = gridSize * gridSize;
        // Each directory entry is 13 bytes (int size, one byte, one long); the extra 8 make sure
        // room for the footer is checked up front as well.
        if (buf.remaining() < bucketCount * 13 + 8) {
            throw new CorruptRegionEntryException("Linear v2 truncated in bucket directory");
        }

        int[] bucketSizes = new int[bucketCount];
        for (int bucketIndex = 0; bucketIndex < bucketCount; bucketIndex++) {
            int bSize = buf.getInt();
            buf.get();
            buf.getLong();
            // A bucket cannot be larger than the whole buffer; zero marks an empty bucket.
            if (bSize < 0 || bSize > regionLength) {
                throw new CorruptRegionEntryException("Invalid Linear v2 bucket size: " + bSize);
            }
            bucketSizes[bucketIndex] = bSize;
        }

        int[] chunkSizes = new int[1024];
        long[] chunkOffsets = new long[1024];
        java.io.ByteArrayOutputStream payloadOut = new java.io.ByteArrayOutputStream(Math.max(16384, 16384));
        // The 8192 zero bytes at the front make offsets follow the classic convention, so
        // readChunk's check that offsets are at least INDEX_TABLE_SIZE holds here too.
        payloadOut.write(new byte[INDEX_TABLE_SIZE]);
        long currentOffset = INDEX_TABLE_SIZE;

        // Bucket data follows the directory in the same bx-major order used to fill bucketSizes,
        // which is why buf is read sequentially here.
        for (int bx = 0; bx < gridSize; bx++) {
            for (int bz = 0; bz < gridSize; bz++) {
                int idx = bx * gridSize + bz;
                int bSize = bucketSizes[idx];
                if (bSize == 0) {
                    continue;
                }
                // Besides the bucket itself, 8 bytes must remain for the footer after it.
                if (buf.remaining() < bSize + 8) {
                    throw new CorruptRegionEntryException("Linear v2 bucket " + idx + " overflows buffer");
                }
                int bOffset = buf.position();
                buf.position(bOffset + bSize);

                // Each bucket is a separate zstd frame; buf has already moved past it, so the next
                // bucket starts where this one ends.
                byte[] bucketRaw = DynamicZstdBinding.decompress(regionBytes, bOffset, bSize, MAX_DECOMPRESSED_REGION_BYTES);
                ByteBuffer bucketBuf = ByteBuffer.wrap(bucketRaw);
                // Inside a bucket, chunk records are cx-major; each is an int size and a long,
                // followed by size - 8 body bytes when size is positive.
                for (int cx = 0; cx < bucketSpan; cx++) {
                    for (int cz = 0; cz < bucketSpan; cz++) {
                        if (bucketBuf.remaining() < 12) {
                            throw new CorruptRegionEntryException("Linear v2 bucket " + idx + " truncated header");
                        }
                        // Maps bucket-local coordinates to the region slot; with span 8, bx=1,
                        // cx=2, bz=3, cz=0 gives 10 + 24 * 32 = 778.
                        int chunkIndex = (bx * bucketSpan + cx) + ((bz * bucketSpan + cz) * 32);
                        int entrySize = bucketBuf.getInt();
                        bucketBuf.getLong();
                        if (entrySize <= 0) {
                            continue;
                        }
                        int chunkLen = entrySize - 8;
                        if (chunkLen < 0 || chunkLen > MAX_DECOMPRESSED_CHUNK_BYTES || chunkLen > bucketBuf.remaining()) {
                            throw new CorruptRegionEntryException("Invalid Linear v2 chunk length: " + chunkLen);
                        }
                        // The running total of extracted bodies is capped so the rebuilt payload
                        // cannot exceed the region ceiling.
                        if (currentOffset + chunkLen > MAX_DECOMPRESSED_REGION_BYTES) {
                            throw new CorruptRegionEntryException("Linear v2 region exceeds max decompressed bytes");
                        }
                        chunkSizes[chunkIndex] = chunkLen;
                        chunkOffsets[chunkIndex] = currentOffset;
                        payloadOut.write(bucketRaw, bucketBuf.position(), chunkLen);
                        bucketBuf.position(bucketBuf.position() + chunkLen);
                        currentOffset += chunkLen;
                    }
                }
            }
        }

        // The footer must come right after the last bucket; trailing space before it is not
        // allowed.
        if (buf.remaining() < FOOTER_SIZE) {
            throw new CorruptRegionEntryException("Missing Linear v2 footer");
        }
        long footerSig = buf.getLong();
        if (footerSig != LINEAR_SIGNATURE) {
            throw new CorruptRegionEntryException("Bad Linear v2 footer signature: 0x" + Long.toHexString(footerSig));
        }

        // The assembled array follows the same layout as the classic path, so readChunk works the
        // same on both.
        DecompressedRegion result = new DecompressedRegion(payloadOut.toByteArray(), chunkSizes, chunkOffsets);
        synchronized (regionCache) {
            regionCache.put(key, result);
        }
        return result;
    }

    private DecompressedRegion getOrDecompressBLinear(byte[] regionBytes, int regionLength, byte version) throws IOException {
        // No timestamp is read for BufferedLinear, so the version byte takes that key field and
        // regionLength the length field.
        CacheKey key = new CacheKey(regionBytes, regionLength, version, regionLength);
        synchronized (regionCache) {
            DecompressedRegion cached = regionCache.get(key);
            if (cached != null) {
                return cached;
            }
        }

        int[] chunkSizes = new int[1024];
        long[] chunkOffsets = new long[1024];
        java.io.ByteArrayOutputStream payloadOut = new java.io.ByteArrayOutputStream(Math.max(16384, 16384));
        // The same 8192 zero-byte prefix keeps offsets at or above INDEX_TABLE_SIZE, as readChunk
        // requires.
        payloadOut.write(new byte[INDEX_TABLE_SIZE]);
        long currentOffset = INDEX_TABLE_SIZE;

        if (version == 3) {
            // BufferedLinear v3: 14-byte header followed by 16 bucket positions (128 bytes total)
            if (regionLength < 14 + 128) {
                throw new CorruptRegionEntryException("BufferedLinear v3 buffer too short: " + regionLength);
            }
            // Sixteen big-endian longs after the 14-byte header give absolute bucket positions; 0
            // means the bucket is absent.
            ByteBuffer posBuf = ByteBuffer.wrap(regionBytes, 14, 128);
            for (int bucketIdx = 0; bucketIdx < 16; bucketIdx++) {
                long bucketOffset = posBuf.getLong();
                if (bucketOffset == 0) {
                    continue;
                }
                // A bucket may not start inside the header and must leave room for its two
                // 8-byte-total length ints.
                if (bucketOffset < 14 + 128 || bucketOffset + 8 > regionLength) {
                    throw new CorruptRegionEntryException("BufferedLinear v3 bucket offset out of bounds: " + bucketOffset);
                }
                // Each bucket starts with its uncompressed length and its compressed length,
                // followed by the zstd data.
                ByteBuffer lensBuf = ByteBuffer.wrap(regionBytes, (int) bucketOffset, 8);
                int originalLen = lensBuf.getInt();
                int compressedLen = lensBuf.getInt();
                if (originalLen < 0 || originalLen > MAX_DECOMPRESSED_REGION_BYTES || compressedLen <= 0 || bucketOffset + 8 + compressedLen > regionLength) {
                    throw new CorruptRegionEntryException("BufferedLinear v3 invalid bucket lengths: orig=" + originalLen + " comp=" + compressedLen);
                }
                // The declared original length is the decompression limit, raised to at least 256
                // bytes.
                byte[] bucketRaw = DynamicZstdBinding.decompress(regionBytes, (int) bucketOffset + 8, compressedLen, Math.max(originalLen, 256));
                
                // Parse bucket's 64 chunks
                ByteBuffer bucketBuf = ByteBuffer.wrap(bucketRaw);
                // Bucket i owns 64 consecutive slots; bucket 5, for example, fills slots 320 to
                // 383.
                int beginChunkIndex = bucketIdx << 6;
                for (int chunkIndex = beginChunkIndex; chunkIndex < beginChunkIndex + 64; chunkIndex++) {
                    if (bucketBuf.remaining() < 4) {
                        throw new CorruptRegionEntryException("BufferedLinear v3 bucket truncated at chunk " + chunkIndex);
                    }
                    // Each slot begins with a section size; zero or negative marks an empty slot
                    // that takes up only those 4 bytes.
                    int sectionSize = bucketBuf.getInt();
                    
                    if (sectionSize > 0) {
                        int minSectionHeaderBytes = 8;
                        if (sectionSize < minSectionHeaderBytes || sectionSize > bucketBuf.remaining()) {
                            throw new CorruptRegionEntryException("BufferedLinear v3 invalid chunk section size: " + sectionSize);
                        }
                        int sectionStart = bucketBuf.position();
                        int firstWord = bucketBuf.getInt();
                        
                        int chunkLen;
                        // A section is taken as uncompressed when its first int equals the section
                        // size minus the 16-byte header; for example sectionSize 116 with first
                        // word 100 means a raw 100-byte chunk.
                        if (sectionSize >= 16 && firstWord == sectionSize - 16) {
                            // Uncompressed section layout:
                            chunkLen = firstWord;
                            bucketBuf.getLong(); // timestamp
                            bucketBuf.getInt();  // reserved
                            if (chunkLen < 0 || chunkLen > MAX_DECOMPRESSED_CHUNK_BYTES) {
                                throw new CorruptRegionEntryException("BufferedLinear v3 chunk length out of bounds: " + chunkLen);
                            }
                            chunkSizes[chunkIndex] = chunkLen;
                            chunkOffsets[chunkIndex] = currentOffset;
                            payloadOut.write(bucketRaw, bucketBuf.position(), chunkLen);
                            // Skipping from sectionStart by sectionSize lands on the next slot
                            // whatever was read inside the section.
                            bucketBuf.position(sectionStart + sectionSize);
                            currentOffset += chunkLen;
                        } else {
                            // LZ4-compressed section; the decoded frame carries a 16-byte header
                            int uncompressedFrameLen = firstWord;
                            // Otherwise the first int is the decoded frame length and the
                            // remaining sectionSize - 4 bytes are LZ4 input.
                            int lz4CompLen = sectionSize - 4;
                            if (uncompressedFrameLen < 16 || uncompressedFrameLen > 16 + MAX_DECOMPRESSED_CHUNK_BYTES) {
                                throw new CorruptRegionEntryException("BufferedLinear v3 invalid inner LZ4 frame length: " + uncompressedFrameLen + " (sectionSize=" + sectionSize + ")");
                            }
                            if (currentOffset + uncompressedFrameLen - 16 > MAX_DECOMPRESSED_REGION_BYTES) {
                                throw new CorruptRegionEntryException("BufferedLinear v3 region exceeds max decompressed bytes");
                            }
                            
                            byte[] frameBytes = new byte[uncompressedFrameLen];
                            // Decodes into a buffer of exactly the declared frame length, which
                            // already passed the bounds check above.
                            Lz4BlockDecoder.decodeBlock(bucketRaw, bucketBuf.position(), lz4CompLen, frameBytes, 0, uncompressedFrameLen);
                            bucketBuf.position(sectionStart + sectionSize);
                            
                            ByteBuffer frameBuf = ByteBuffer.wrap(frameBytes);
                            int rawLenField = frameBuf.getInt();
                            frameBuf.getLong();
                            frameBuf.getInt();
                            
                            int bodyBytes = uncompressedFrameLen - 16;
                            // The frame's own length field may hold either the full frame length
                            // or the body length; with a 116-byte frame, 116 or 100 both give 100,
                            // and any other value fails the check below.
                            chunkLen = rawLenField == uncompressedFrameLen ? bodyBytes : rawLenField;
                            if (chunkLen < 0 || chunkLen != bodyBytes || chunkLen > MAX_DECOMPRESSED_CHUNK_BYTES) {
                                throw new CorruptRegionEntryException("BufferedLinear v3 inner LZ4 chunk length mismatch: " + rawLenField + " vs " + bodyBytes);
                            }
                            
                            chunkSizes[chunkIndex] = chunkLen;
                            chunkOffsets[chunkIndex] = currentOffset;
                            // The 16-byte frame header is dropped and only the NBT body goes into
                            // the payload.
                            payloadOut.write(frameBytes, 16, chunkLen);
                            currentOffset += chunkLen;
                        }
                    }
                }
            }
        } else if (version == 2) {
            // BufferedLinear v2: the Zstd-compressed stream starts at byte 18
            if (regionLength < 14 + 4) {
                throw new CorruptRegionEntryException("BufferedLinear v2 buffer too short: " + regionLength);
            }
            // Everything from byte 18 to the end is one zstd stream holding 1024 sections in slot
            // order.
            byte[] streamRaw = DynamicZstdBinding.decompress(regionBytes, 18, regionLength - 18, MAX_DECOMPRESSED_REGION_BYTES);
            ByteBuffer streamBuf = ByteBuffer.wrap(streamRaw);
            
            // Sections use the same size-prefixed, uncompressed-or-LZ4 layout as the version 3
            // buckets, just without bucketing.
            for (int chunkIndex = 0; chunkIndex < 1024; chunkIndex++) {
                if (streamBuf.remaining() < 4) {
                    throw new CorruptRegionEntryException("BufferedLinear v2 stream truncated at chunk " + chunkIndex);
                }
                int sectionSize = streamBuf.getInt();
                if (sectionSize > 0) {
                    if (sectionSize < 8 || sectionSize > streamBuf.remaining()) {
                        throw new CorruptRegionEntryException("BufferedLinear v2 invalid section size: " + sectionSize);
                    }
                    int sectionStart = streamBuf.position();
                    int firstWord = streamBuf.getInt();
                    
                    int chunkLen;
                    // The same test as in version 3 tells raw sections from LZ4 sections.
                    if (sectionSize >= 16 && firstWord == sectionSize - 16) {
                        // Uncompressed section layout:
                        chunkLen = firstWord;
                        streamBuf.getLong(); // timestamp
                        streamBuf.getInt();  // reserved
                        if (chunkLen < 0 || chunkLen > MAX_DECOMPRESSED_CHUNK_BYTES) {
                            throw new CorruptRegionEntryException("BufferedLinear v2 chunk length out of bounds: " + chunkLen);
                        }
                        chunkSizes[chunkIndex] = chunkLen;
                        chunkOffsets[chunkIndex] = currentOffset;
                        payloadOut.write(streamRaw, streamBuf.position(), chunkLen);
                        streamBuf.position(sectionStart + sectionSize);
                        currentOffset += chunkLen;
                    } else {
                        // LZ4-compressed section; the decoded frame carries a 16-byte header
                        int uncompressedFrameLen = firstWord;
                        int lz4CompLen = sectionSize - 4;
                        if (uncompressedFrameLen < 16 || uncompressedFrameLen > 16 + MAX_DECOMPRESSED_CHUNK_BYTES) {
                            throw new CorruptRegionEntryException("BufferedLinear v2 invalid inner LZ4 frame length: " + uncompressedFrameLen + " (sectionSize=" + sectionSize + ")");
                        }
                        if (currentOffset + uncompressedFrameLen - 16 > MAX_DECOMPRESSED_REGION_BYTES) {
                            throw new CorruptRegionEntryException("BufferedLinear v2 region exceeds max decompressed bytes");
                        }
                        
                        byte[] frameBytes = new byte[uncompressedFrameLen];
                        Lz4BlockDecoder.decodeBlock(streamRaw, streamBuf.position(), lz4CompLen, frameBytes, 0, uncompressedFrameLen);
                        streamBuf.position(sectionStart + sectionSize);
                        
                        ByteBuffer frameBuf = ByteBuffer.wrap(frameBytes);
                        int rawLenField = frameBuf.getInt();
                        frameBuf.getLong();
                        frameBuf.getInt();
                        
                        int bodyBytes = uncompressedFrameLen - 16;
                        // Same rule as version 3: the length field may be the full frame length or
                        // the body length.
                        chunkLen = rawLenField == uncompressedFrameLen ? bodyBytes : rawLenField;
                        if (chunkLen < 0 || chunkLen != bodyBytes || chunkLen > MAX_DECOMPRESSED_CHUNK_BYTES) {
                            throw new CorruptRegionEntryException("BufferedLinear v2 inner LZ4 chunk length mismatch: " + rawLenField + " vs " + bodyBytes);
                        }
                        
                        chunkSizes[chunkIndex] = chunkLen;
                        chunkOffsets[chunkIndex] = currentOffset;
                        payloadOut.write(frameBytes, 16, chunkLen);
                        currentOffset += chunkLen;
                    }
                }
            }
        } else {
            // Unknown BufferedLinear versions fail before anything is cached.
            throw new CorruptRegionEntryException("Unsupported BufferedLinear version: " + version);
        }

        DecompressedRegion result = new DecompressedRegion(payloadOut.toByteArray(), chunkSizes, chunkOffsets);
        synchronized (regionCache) {
            regionCache.put(key, result);
        }
        return result;
    }

    /**
     * Unlike isChunkGenerated, readChunk treats out-of-range coordinates as a caller error, not as
     * an absent chunk.
     */
    private static void validateCoordinates(int rx, int rz) {
        if (rx < 0 || rx > 31 || rz < 0 || rz > 31) {
            throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
        }
    }

    @Override
    public PbitResult executePbit() {
        // The check only asks whether the zstd binding is available; the time measured covers that
        // check alone.
        long start = System.nanoTime();
        if (!DynamicZstdBinding.isAvailable()) {
            long duration = System.nanoTime() - start;
            return PbitResult.failed("LinearRegionReader", duration,
                    "DynamicZstdBinding unavailable: " + DynamicZstdBinding.pbitResult().diagnosticMessage(), null);
        }
        long duration = System.nanoTime() - start;
        return PbitResult.ok("LinearRegionReader", duration, "Linear reader operational");
    }

    @Override
    public BitHealth getHealthStatus() {
        // Without the zstd binding no Linear layout can be decoded, so health is reported as
        // degraded rather than healthy.
        return DynamicZstdBinding.isAvailable() ? BitHealth.HEALTHY : BitHealth.DEGRADED;
    }

    /**
     * Both file extensions are mapped to the shared instance only when zstd decoding is available;
     * the return value tells whether registration took place.
     */
    public static boolean registerIfAvailable() {
        if (DynamicZstdBinding.isAvailable()) {
            RegionFormatRegistry.register(".linear", INSTANCE);
            RegionFormatRegistry.register(".b_linear", INSTANCE);
            return true;
        }
        return false;
    }
}
