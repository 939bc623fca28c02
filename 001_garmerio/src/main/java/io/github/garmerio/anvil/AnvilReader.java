/*
 * Reads chunks out of vanilla Anvil (.mca) region images. The first 4 KiB hold one location word
 * per chunk slot (3-byte sector offset, 1-byte sector count), the second 4 KiB the timestamps.
 * A chunk starts at its sector with a 4-byte length (counting the compression byte), a compression
 * byte (1 gzip, 2 zlib, 3 none, 4 LZ4 block stream; bit 0x80 means the payload sits in an external
 * .mcc file) and the compressed NBT. The static helpers read the fields of a decoded chunk root
 * that the other region formats and the checks share.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stateless .mca reader; use {@link #INSTANCE}.
 */
public final class AnvilReader implements RegionFileReader {
    public static final AnvilReader INSTANCE = new AnvilReader();

    /** Largest chunk payload accepted after decompression. */
    private static final int MAX_CHUNK_BYTES = 32 * 1024 * 1024;

    private AnvilReader() {
    }

    /**
     * One decoded chunk: how it was stored (for .mca the compression byte; other readers use their
     * own codes), the stored payload length and the root compound.
     */
    public static final class ChunkEntry {
        public final int compressionType;
        public final int length;
        public final LinkedHashMap<String, Object> root;

        public ChunkEntry(int compressionType, int length, LinkedHashMap<String, Object> root) {
            this.compressionType = compressionType;
            this.length = length;
            this.root = root;
        }
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int rx, int rz) {
        return isChunkGenerated(regionBytes, regionBytes == null ? 0 : regionBytes.length, rx, rz);
    }

    @Override
    public boolean isChunkGenerated(byte[] regionBytes, int regionLength, int rx, int rz) {
        if (regionBytes == null || rx < 0 || rx > 31 || rz < 0 || rz > 31 || regionLength < 8192) return false;
        int loc = location(regionBytes, rx, rz);
        long start = (long) (loc >>> 8) << 12;
        return (loc & 0xFF) != 0 && (loc >>> 8) >= 2 && start + 5 <= regionLength;
    }

    @Override
    public ChunkEntry readChunk(byte[] regionBytes, int rx, int rz) throws IOException {
        return readChunk(regionBytes, regionBytes == null ? 0 : regionBytes.length, rx, rz);
    }

    @Override
    public ChunkEntry readChunk(byte[] regionBytes, int regionLength, int rx, int rz) throws IOException {
        if (rx < 0 || rx > 31 || rz < 0 || rz > 31) {
            throw new IllegalArgumentException("Region-local coordinates out of range: (" + rx + "," + rz + ")");
        }
        if (regionBytes == null || regionLength < 8192 || regionLength > regionBytes.length) {
            throw new CorruptRegionEntryException("Region buffer too short for .mca: " + regionLength);
        }
        if (!isChunkGenerated(regionBytes, regionLength, rx, rz)) return null;
        int loc = location(regionBytes, rx, rz);
        int start = (loc >>> 8) << 12;
        int length = LcaSectionCodec.readIntBE(regionBytes, start);
        if (length < 1 || (long) start + 4 + length > regionLength) {
            throw new CorruptRegionEntryException("Chunk (" + rx + "," + rz + ") length " + length + " out of bounds");
        }
        int type = regionBytes[start + 4] & 0xFF;
        if ((type & 0x80) != 0) {
            throw new UnsupportedAnvilFormatException("Chunk (" + rx + "," + rz + ") is stored in an external .mcc file");
        }
        byte[] nbt = decompress(type, regionBytes, start + 5, length - 1);
        return new ChunkEntry(type, length, Nbt.readRootCompound(nbt));
    }

    private static int location(byte[] b, int rx, int rz) {
        return LcaSectionCodec.readIntBE(b, (rx + (rz << 5)) << 2);
    }

    private static byte[] decompress(int type, byte[] src, int off, int len) throws IOException {
        switch (type) {
            case 1: {
                GZIPInputStream gz;
                try {
                    gz = new GZIPInputStream(new ByteArrayInputStream(src, off, len));
                } catch (java.util.zip.ZipException e) {
                    CorruptRegionEntryException ex = new CorruptRegionEntryException("Bad compressed chunk: " + e.getMessage());
                    ex.initCause(e);
                    throw ex;
                }
                return readAll(gz);
            }
            case 2: return readAll(new InflaterInputStream(new ByteArrayInputStream(src, off, len)));
            case 3: return java.util.Arrays.copyOfRange(src, off, off + len);
            case 4: return decodeLz4BlockStream(src, off, len);
            default:
                throw new UnsupportedAnvilFormatException("Unsupported chunk compression type " + type);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                if (out.size() > MAX_CHUNK_BYTES) throw new CorruptRegionEntryException("Chunk exceeds " + MAX_CHUNK_BYTES + " bytes");
            }
            return out.toByteArray();
        } catch (java.util.zip.ZipException e) {
            CorruptRegionEntryException ex = new CorruptRegionEntryException("Bad compressed chunk: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * LZ4 block stream as written by the vanilla server: blocks of "LZ4Block" magic, a method byte
     * (0x10 stored, 0x20 LZ4), little-endian compressed length, decompressed length and checksum,
     * then the data; a block with decompressed length 0 ends the stream.
     */
    private static byte[] decodeLz4BlockStream(byte[] src, int off, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, len * 3));
        int pos = off;
        int end = off + len;
        while (pos + 21 <= end) {
            if (src[pos] != 'L' || src[pos + 1] != 'Z' || src[pos + 2] != '4' || src[pos + 3] != 'B') {
                throw new CorruptRegionEntryException("Bad LZ4 block magic");
            }
            int method = src[pos + 8] & 0xF0;
            int compLen = readIntLE(src, pos + 9);
            int rawLen = readIntLE(src, pos + 13);
            pos += 21;
            if (rawLen == 0) break;
            if (compLen < 0 || rawLen < 0 || compLen > end - pos || out.size() + rawLen > MAX_CHUNK_BYTES) {
                throw new CorruptRegionEntryException("Bad LZ4 block lengths: " + compLen + "/" + rawLen);
            }
            if (method == 0x10) {
                out.write(src, pos, compLen);
            } else if (method == 0x20) {
                byte[] raw = new byte[rawLen];
                Lz4BlockDecoder.decodeBlock(src, pos, compLen, raw, 0, rawLen);
                out.write(raw, 0, rawLen);
            } else {
                throw new UnsupportedAnvilFormatException("Unsupported LZ4 block method 0x" + Integer.toHexString(method));
            }
            pos += compLen;
        }
        return out.toByteArray();
    }

    private static int readIntLE(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    // ---------------------------------------------------------------------
    // Chunk root helpers
    // ---------------------------------------------------------------------

    /** DataVersion of a chunk root, or 0 when absent. */
    public static int getDataVersion(Map<String, Object> root) {
        return root != null && root.get("DataVersion") instanceof Number n ? n.intValue() : 0;
    }

    /** The section list ("sections", or the older "Sections"), or null. */
    public static Nbt.NbtList getSections(Map<String, Object> root) {
        if (root == null) return null;
        Object s = root.get("sections");
        if (s == null) s = root.get("Sections");
        return s instanceof Nbt.NbtList list ? list : null;
    }

    /** The MOTION_BLOCKING_NO_LEAVES heightmap longs, or null. */
    public static long[] getMotionBlockingNoLeaves(Map<String, Object> root) {
        if (root != null && root.get("Heightmaps") instanceof Map<?, ?> hm
                && hm.get("MOTION_BLOCKING_NO_LEAVES") instanceof long[] longs) {
            return longs;
        }
        return null;
    }

    /**
     * Heightmap value for column (x, z) added to minY. The bit width follows from the array length:
     * 256 entries spread over the longs without spanning, so 37 longs mean 7 entries of 9 bits.
     */
    public static int readHeightmapEntry(long[] heightmap, int x, int z, int minY) {
        int perLong = (256 + heightmap.length - 1) / heightmap.length;
        int bits = 64 / perLong;
        return minY + PaletteSection.unpack(heightmap, bits, ((z & 15) << 4) | (x & 15));
    }

    /** True unless Status names the final ("full") generation stage. */
    public static boolean isIncompleteChunk(Map<String, Object> root) {
        Object status = root == null ? null : root.get("Status");
        if (!(status instanceof String s)) return true;
        return !("full".equals(s) || "minecraft:full".equals(s));
    }

    /**
     * Builds a view of the root: one PaletteSection per section with a block palette (ids without
     * properties) and one BiomePaletteSection per section with a biome palette.
     */
    public static AnvilChunkView toView(Map<String, Object> root) {
        List<PaletteSection> sections = new ArrayList<>();
        List<BiomePaletteSection> biomes = new ArrayList<>();
        Nbt.NbtList list = getSections(root);
        if (list != null) {
            for (Object raw : list.items) {
                if (!(raw instanceof Map<?, ?> sec) || !(sec.get("Y") instanceof Number yNum)) continue;
                int sy = yNum.intValue();
                if (sec.get("block_states") instanceof Map<?, ?> bs && bs.get("palette") instanceof Nbt.NbtList pal) {
                    List<String> names = new ArrayList<>(pal.items.size());
                    for (Object e : pal.items) {
                        names.add(e instanceof Map<?, ?> m && m.get("Name") instanceof String n ? n : "minecraft:air");
                    }
                    sections.add(new PaletteSection(sy, Collections.unmodifiableList(names),
                            bs.get("data") instanceof long[] d ? d : null));
                }
                if (sec.get("biomes") instanceof Map<?, ?> bm && bm.get("palette") instanceof Nbt.NbtList pal) {
                    List<String> names = new ArrayList<>(pal.items.size());
                    for (Object e : pal.items) names.add(String.valueOf(e));
                    biomes.add(new BiomePaletteSection(sy, Collections.unmodifiableList(names),
                            bm.get("data") instanceof long[] d ? d : null));
                }
            }
        }
        return new AnvilChunkView(getDataVersion(root), Collections.unmodifiableList(sections),
                getMotionBlockingNoLeaves(root), Collections.unmodifiableList(biomes));
    }
}
