/*
 * The byte-level encoding inside .lca chunk frames, shared by LcaRegionWriter (encode) and
 * LcaRegionReader (decode). The container around it (superblock, pointer table, dictionary chain,
 * SEC-DED table, slabs, footer) is laid out by those two classes; this file defines:
 *
 *  - primitives: big-endian reads, unsigned LEB128 varints, the (72,64) Hamming SEC-DED check byte
 *    of a 64-bit word, the superblock checksum (FNV-1a 64 over bytes 0..55), Zstandard compression
 *    through the zstd-jni class DynamicZstdBinding found;
 *  - the section frame. Byte 0 is a header: bits 0-1 sky light and 2-3 block light (0 absent,
 *    1 all zero, 2 all 15, 3 raw 2048 bytes at the end), bits 4-5 block mode (0 palette only,
 *    3 palette then data; 1 and 2 are reserved and would carry an 8-byte word before the palette),
 *    bits 6-7 biome mode (0 none, so the chunk default applies; 1 a template index byte; 2 an
 *    explicit palette and data). Then the palette (varint count, varint ids), the block longs
 *    (varint count, 8 bytes each), the biome part and the raw light arrays. A uniform section with
 *    a biome template below 4 needs no frame: it is stored inline in its directory entry as
 *    0x8000 | light code << 13 | template << 11 | local id;
 *  - the slab-local palette that starts the sections body: the chunk's block states (base name
 *    plus a property code: 0 none, 1..n a STATIC_CORE_PROP_TO_ID suffix, 0xFF a global dictionary
 *    id, 0xFE the suffix spelled out), its biome names and its biome templates;
 *  - the residual tail written by serializeCompactResidualNbt (flag word, heightmaps, optional
 *    patch payload, then residual NBT) and its decoding back into the chunk root;
 *  - patch tails: appended palette states and per-section replacements kept in the residual tail
 *    under flag 0x4000.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * Static codec for .lca chunk frames, sections and their small building blocks.
 */
final class LcaSectionCodec {
    private LcaSectionCodec() {
    }

    // =====================================================================
    // Big-endian reads and varints
    // =====================================================================

    static int readIntBE(byte[] b, int p) {
        return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
    }

    static int readUint16BE(byte[] b, int p) {
        return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
    }

    static long readLongBE(byte[] b, int p) {
        return ((long) readIntBE(b, p) << 32) | (readIntBE(b, p + 4) & 0xFFFFFFFFL);
    }

    /** Unsigned LEB128 of at most 5 bytes, all before limit. */
    static int readVarInt(byte[] b, int pos, int limit) throws CorruptRegionEntryException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (pos >= limit || pos >= b.length) throw new CorruptRegionEntryException("CBIT T5: Truncated varint");
            int x = b[pos++] & 0xFF;
            value |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return value;
        }
        throw new CorruptRegionEntryException("CBIT T5: Varint longer than 5 bytes");
    }

    static int varIntLen(int v) {
        int n = 1;
        while ((v & ~0x7F) != 0) {
            v >>>= 7;
            n++;
        }
        return n;
    }

    /** Writes v at pos and returns the position after it. */
    static int writeVarIntToBuf(byte[] buf, int pos, int v) {
        while ((v & ~0x7F) != 0) {
            buf[pos++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf[pos++] = (byte) v;
        return pos;
    }

    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        byte[] tmp = new byte[5];
        out.write(tmp, 0, writeVarIntToBuf(tmp, 0, v));
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] utf = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, utf.length);
        out.writeBytes(utf);
    }

    private static void writeLongs(ByteArrayOutputStream out, long[] longs) {
        writeVarInt(out, longs.length);
        for (long v : longs) {
            for (int s = 56; s >= 0; s -= 8) out.write((int) (v >>> s));
        }
    }

    /** Sequential reader over buf[pos, limit) that reports overruns as corruption. */
    private static final class Cursor {
        final byte[] b;
        int pos;
        final int limit;

        Cursor(byte[] b, int pos, int limit) {
            this.b = b;
            this.pos = pos;
            this.limit = Math.min(limit, b.length);
        }

        void need(int n) throws CorruptRegionEntryException {
            if (n < 0 || pos + n > limit) throw new CorruptRegionEntryException("CBIT T5: Truncated frame data at " + pos);
        }

        int u8() throws CorruptRegionEntryException {
            need(1);
            return b[pos++] & 0xFF;
        }

        int u16() throws CorruptRegionEntryException {
            need(2);
            int v = readUint16BE(b, pos);
            pos += 2;
            return v;
        }

        int varInt() throws CorruptRegionEntryException {
            int v = readVarInt(b, pos, limit);
            pos += varIntLen(v);
            return v;
        }

        int count(int max) throws CorruptRegionEntryException {
            int n = varInt();
            if (n < 0 || n > max) throw new CorruptRegionEntryException("CBIT T5: Count " + n + " out of range");
            return n;
        }

        String string() throws CorruptRegionEntryException {
            int n = count(1 << 16);
            need(n);
            String s = new String(b, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }

        long[] longs() throws CorruptRegionEntryException {
            return longs(count(1 << 16));
        }

        long[] longs(int n) throws CorruptRegionEntryException {
            need(n * 8);
            long[] out = new long[n];
            for (int i = 0; i < n; i++, pos += 8) out[i] = readLongBE(b, pos);
            return out;
        }

        int[] ids() throws CorruptRegionEntryException {
            int[] out = new int[count(4096)];
            for (int i = 0; i < out.length; i++) out[i] = varInt();
            return out;
        }

        byte[] bytes(int n) throws CorruptRegionEntryException {
            need(n);
            byte[] out = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return out;
        }

        void skip(int n) throws CorruptRegionEntryException {
            need(n);
            pos += n;
        }
    }

    // =====================================================================
    // Error detection and correction
    // =====================================================================

    /** Data-bit masks of the seven Hamming check bits, and each codeword position's data bit. */
    private static final long[] HAMMING_MASKS = new long[7];
    private static final int[] POSITION_TO_BIT = new int[128];

    static {
        Arrays.fill(POSITION_TO_BIT, -1);
        // Data bits take the codeword positions 1..71 that are not powers of two (3, 5, 6, 7, ...).
        for (int bit = 0, pos = 3; bit < 64; pos++) {
            if ((pos & (pos - 1)) == 0) continue;
            POSITION_TO_BIT[pos] = bit;
            for (int k = 0; k < 7; k++) {
                if (((pos >>> k) & 1) != 0) HAMMING_MASKS[k] |= 1L << bit;
            }
            bit++;
        }
    }

    /**
     * Check byte of a 64-bit word: seven Hamming bits in bits 0-6 and the overall parity in bit 7.
     * A zero word has check byte 0.
     */
    static int computeHammingSecDed8(long word) {
        int c = 0;
        for (int k = 0; k < 7; k++) c |= (Long.bitCount(word & HAMMING_MASKS[k]) & 1) << k;
        int parity = (Long.bitCount(word) + Integer.bitCount(c)) & 1;
        return c | parity << 7;
    }

    /**
     * Corrects one flipped bit in word against its stored check byte. Returns the word unchanged
     * when it matches or when the flip lies in the check byte, and Long.MIN_VALUE when two bits
     * are wrong (not correctable).
     */
    static long healSingleBitFlip64(long word, int storedSyn8) {
        int stored = storedSyn8 & 0xFF;
        int actual = computeHammingSecDed8(word);
        if (actual == stored) return word;
        int syndrome = (actual ^ stored) & 0x7F;
        int overall = (Long.bitCount(word) + Integer.bitCount(stored)) & 1;
        if (overall == 0) return Long.MIN_VALUE;
        if ((syndrome & (syndrome - 1)) == 0) return word;
        int bit = POSITION_TO_BIT[syndrome];
        return bit < 0 ? Long.MIN_VALUE : word ^ (1L << bit);
    }

    /**
     * Checks the header buf[off, off + headerLen) in 8-byte words (the last one zero-padded)
     * against one check byte per word at buf[parityOff + w], healing single flips in place.
     * Returns the number of words or check bytes repaired, or -1 when a word is beyond repair.
     */
    static int verifyAndHealChunkHeaderSecDed(byte[] buf, int off, int headerLen, int parityOff) {
        int words = (headerLen + 7) >>> 3;
        if (off < 0 || parityOff < 0 || off + headerLen > buf.length || parityOff + words > buf.length) return -1;
        int healed = 0;
        for (int w = 0; w < words; w++) {
            long word = headerWord(buf, off, headerLen, w);
            int syn = buf[parityOff + w] & 0xFF;
            if (computeHammingSecDed8(word) == syn) continue;
            long fixed = healSingleBitFlip64(word, syn);
            if (fixed == Long.MIN_VALUE) return -1;
            if (fixed != word) {
                for (int i = 0; i < 8 && (w << 3) + i < headerLen; i++) {
                    buf[off + (w << 3) + i] = (byte) (fixed >>> (56 - 8 * i));
                }
            } else {
                buf[parityOff + w] = (byte) computeHammingSecDed8(word);
            }
            healed++;
        }
        return healed;
    }

    private static long headerWord(byte[] buf, int off, int headerLen, int w) {
        long word = 0;
        for (int i = 0; i < 8; i++) {
            int rel = (w << 3) + i;
            word = word << 8 | (rel < headerLen ? buf[off + rel] & 0xFF : 0);
        }
        return word;
    }

    /** FNV-1a 64 over the 56 superblock bytes before the checksum field. */
    static long computeSuperblockChecksum64(byte[] buf, int off) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < 56; i++) {
            h ^= buf[off + i] & 0xFF;
            h *= 0x100000001b3L;
        }
        return h;
    }

    // =====================================================================
    // Zstandard
    // =====================================================================

    private static volatile MethodHandle zstdCompress;
    private static volatile boolean zstdCompressResolved;

    /**
     * Zstd.compress(byte[], int) of the zstd-jni class DynamicZstdBinding loaded, or null. The
     * binding's class initialization runs first, because it is what finds the class.
     */
    private static MethodHandle compressor() {
        if (!zstdCompressResolved) {
            synchronized (LcaSectionCodec.class) {
                if (!zstdCompressResolved) {
                    MethodHandle mh = null;
                    Class<?> zstd = DynamicZstdBinding.isAvailable() ? DynamicZstdBinding.resolvedZstdClass : null;
                    if (zstd != null) {
                        try {
                            mh = MethodHandles.publicLookup().findStatic(zstd, "compress",
                                    MethodType.methodType(byte[].class, byte[].class, int.class));
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // no compressor in this build of the library
                        }
                    }
                    zstdCompress = mh;
                    zstdCompressResolved = true;
                }
            }
        }
        return zstdCompress;
    }

    static boolean isZstdCompressionAvailable() {
        return compressor() != null;
    }

    static byte[] compressZstd1(byte[] raw) throws IOException {
        return compressZstd(raw, 1);
    }

    static byte[] compressZstd(byte[] raw, int level) throws IOException {
        MethodHandle mh = compressor();
        if (mh == null) {
            throw new UnsupportedAnvilFormatException("Zstandard compression requested but no zstd-jni runtime is available");
        }
        try {
            return (byte[]) mh.invokeExact(raw, level);
        } catch (Throwable t) {
            throw new IOException("Zstandard compression failed: " + t.getMessage(), t);
        }
    }

    /**
     * Mode B frame: the first headerLen bytes as they are, one check byte per 8-byte header word,
     * then the rest of the frame as one Zstandard frame (absent when the frame is header only).
     */
    static byte[] encodeModeBChunkFrameWithUncompressedHeader(byte[] frame, int headerLen, int level) throws IOException {
        if (frame.length < headerLen) throw new IOException("Chunk frame shorter than its header: " + frame.length);
        int words = (headerLen + 7) >>> 3;
        byte[] body = frame.length > headerLen
                ? compressZstd(Arrays.copyOfRange(frame, headerLen, frame.length), level) : new byte[0];
        byte[] out = new byte[headerLen + words + body.length];
        System.arraycopy(frame, 0, out, 0, headerLen);
        for (int w = 0; w < words; w++) out[headerLen + w] = (byte) computeHammingSecDed8(headerWord(frame, 0, headerLen, w));
        System.arraycopy(body, 0, out, headerLen + words, body.length);
        return out;
    }

    // =====================================================================
    // Block states, status and heightmap names
    // =====================================================================

    /** Single-property suffixes common enough to be coded in one byte instead of a dictionary id. */
    private static final String[] CORE_PROPS = {
            "[axis=x]", "[axis=y]", "[axis=z]", "[snowy=false]", "[snowy=true]",
            "[waterlogged=false]", "[waterlogged=true]", "[level=0]", "[lit=false]", "[lit=true]",
            "[half=lower]", "[half=upper]", "[age=0]", "[stage=0]", "[moisture=0]", "[moisture=7]"
    };

    /** Property suffix (with brackets) to its one-byte code, 1-based. */
    static final Map<String, Integer> STATIC_CORE_PROP_TO_ID;

    static {
        Map<String, Integer> m = new java.util.HashMap<>();
        for (int i = 0; i < CORE_PROPS.length; i++) m.put(CORE_PROPS[i], i + 1);
        STATIC_CORE_PROP_TO_ID = Collections.unmodifiableMap(m);
    }

    static String stripBlockProperties(String canonicalState) {
        int b = canonicalState.indexOf('[');
        return b < 0 ? canonicalState : canonicalState.substring(0, b);
    }

    /** "name[k=v,...]" back to a palette compound {Name, Properties{k: v}}. */
    static LinkedHashMap<String, Object> parseCanonicalStateToNbtCompound(String canonicalState) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        int b = canonicalState.indexOf('[');
        out.put("Name", b < 0 ? canonicalState : canonicalState.substring(0, b));
        if (b >= 0 && canonicalState.endsWith("]") && canonicalState.length() > b + 2) {
            LinkedHashMap<String, Object> props = new LinkedHashMap<>();
            for (String kv : canonicalState.substring(b + 1, canonicalState.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
            out.put("Properties", props);
        }
        return out;
    }

    private static final String[] STATUS_NAMES = {
            "empty", "structure_starts", "structure_references", "biomes", "noise", "surface",
            "carvers", "features", "initialize_light", "light", "spawn"
    };

    /**
     * Status byte: high nibble 0xF for a "minecraft:" status, 0xE for a bare one; low nibble the
     * stage index, 0xF for full. So "minecraft:full" is 0xFF and "full" 0xEF; 0xFE means no (or
     * an unknown) status.
     */
    static int encodeStatusOrdinal(Object status) {
        if (!(status instanceof String s)) return 0xFE;
        boolean namespaced = s.startsWith("minecraft:");
        String name = namespaced ? s.substring(10) : s;
        int base = namespaced ? 0xF0 : 0xE0;
        if ("full".equals(name)) return base | 0x0F;
        for (int i = 0; i < STATUS_NAMES.length; i++) {
            if (STATUS_NAMES[i].equals(name)) return base | i;
        }
        return 0xFE;
    }

    /** Inverse of encodeStatusOrdinal; null for 0xFE and unknown codes. */
    static String decodeStatusOrdinal(int ordinal) {
        int hi = ordinal & 0xF0;
        int lo = ordinal & 0x0F;
        if (ordinal == 0xFE || (hi != 0xF0 && hi != 0xE0)) return null;
        String name = lo == 0x0F ? "full" : lo < STATUS_NAMES.length ? STATUS_NAMES[lo] : null;
        if (name == null) return null;
        return hi == 0xF0 ? "minecraft:" + name : name;
    }

    static final String[] STANDARD_HEIGHTMAP_NAMES = {
            "MOTION_BLOCKING", "MOTION_BLOCKING_NO_LEAVES", "OCEAN_FLOOR", "OCEAN_FLOOR_WG",
            "WORLD_SURFACE", "WORLD_SURFACE_WG"
    };

    /** Index in STANDARD_HEIGHTMAP_NAMES, or 0xFF for any other name. */
    static int encodeStandardHeightmapCode(String name) {
        for (int i = 0; i < STANDARD_HEIGHTMAP_NAMES.length; i++) {
            if (STANDARD_HEIGHTMAP_NAMES[i].equals(name)) return i;
        }
        return 0xFF;
    }

    /**
     * Packs values at bits per entry, entries never spanning two longs (the chunk NBT packing).
     */
    static long[] packBlockLongs(int[] values, int bits) {
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        long[] out = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) {
            out[i / perLong] |= (values[i] & mask) << ((i % perLong) * bits);
        }
        return out;
    }

    // =====================================================================
    // Heightmaps (9-bit entries, 7 per long, as encoded by LcaRegionWriter)
    // =====================================================================

    private static void putHeight(long[] out, int c, int v) {
        out[c / 7] |= (long) (v & 0x1FF) << ((c % 7) * 9);
    }

    private static int getHeight(long[] in, int c) {
        return (int) ((in[c / 7] >>> ((c % 7) * 9)) & 0x1FF);
    }

    /** Reads one zigzag value: below 0x40 in one byte, else the low 6 bits then a varint. */
    private static int readZigZag(Cursor c, int first) throws CorruptRegionEntryException {
        int zz = first & 0x3F;
        if ((first & 0x40) != 0) zz |= c.varInt() << 6;
        return (zz >>> 1) ^ -(zz & 1);
    }

    /**
     * Decodes the plain delta form: a long count, then per column a zigzag delta to the previous
     * value or a run byte 0x80 | (repeats - 1).
     */
    static long[] decodeDeltaHeightmapLongs(byte[] buf, int pos, int len) throws CorruptRegionEntryException {
        Cursor c = new Cursor(buf, pos, pos + len);
        long[] out = new long[c.u8()];
        int max = Math.min(256, out.length * 7);
        int col = 0;
        int prev = 0;
        while (col < max) {
            int b = c.u8();
            if ((b & 0x80) != 0) {
                for (int r = (b & 0x7F) + 1; r > 0 && col < max; r--) putHeight(out, col++, prev);
            } else {
                prev += readZigZag(c, b);
                putHeight(out, col++, prev);
            }
        }
        return out;
    }

    /** Decodes one per-key heightmap payload: duplicate (0xFE), cross delta (0xFD) or plain delta. */
    private static long[] decodeHeightmapPayload(byte[] buf, int pos, int len, List<long[]> seen) throws CorruptRegionEntryException {
        Cursor c = new Cursor(buf, pos, pos + len);
        int marker = c.u8();
        if (marker == 0xFE || marker == 0xFD) {
            int ref = c.u8();
            if (ref >= seen.size()) throw new CorruptRegionEntryException("CBIT T5: Heightmap reference " + ref + " unknown");
            long[] base = seen.get(ref);
            if (marker == 0xFE) return base.clone();
            long[] out = new long[c.u8()];
            if (base.length * 7 < 256 || out.length * 7 < 256) throw new CorruptRegionEntryException("CBIT T5: Heightmap too short for cross delta");
            int col = 0;
            while (col < 256) {
                int b = c.u8();
                if ((b & 0x80) != 0) {
                    for (int r = (b & 0x7F) + 1; r > 0 && col < 256; r--, col++) putHeight(out, col, getHeight(base, col));
                } else {
                    putHeight(out, col, getHeight(base, col) + readZigZag(c, b));
                    col++;
                }
            }
            return out;
        }
        return decodeDeltaHeightmapLongs(buf, pos, len);
    }

    // =====================================================================
    // Thread-local scratch
    // =====================================================================

    /** Per-thread arrays sized for the largest section count (128). */
    static final class ScratchArena {
        final int[] sectionEntries = new int[128];
        final int[] sectionRelStarts = new int[128];
    }

    private static final ThreadLocal<ScratchArena> SCRATCH = ThreadLocal.withInitial(ScratchArena::new);

    static ScratchArena scratch() {
        return SCRATCH.get();
    }

    static void clearThreadLocalScratch() {
        SCRATCH.remove();
    }

    // =====================================================================
    // Frame layout helpers (offsets relative to the frame start)
    // =====================================================================

    /** Start of the first section body, which bounds the slab-local palette; else residualRelStart. */
    static int findFirstSectionRelStart(int[] relStarts, int sectionCount, int residualRelStart) {
        int min = residualRelStart;
        for (int i = 0; i < sectionCount; i++) {
            if (relStarts[i] >= 0 && relStarts[i] < min) min = relStarts[i];
        }
        return min;
    }

    /** A body ends at the next body start or the residual start above it, else at the frame end. */
    static int findSectionRelEnd(int[] relStarts, int idx, int sectionCount, int residualRelStart, int frameLen) {
        int start = relStarts[idx];
        int end = residualRelStart > start ? residualRelStart : frameLen;
        for (int i = 0; i < sectionCount; i++) {
            if (relStarts[i] > start && relStarts[i] < end) end = relStarts[i];
        }
        return end;
    }

    /** The residual tail ends at the first section body after it, else at the frame end. */
    static int findResidualRelEnd(int[] relStarts, int sectionCount, int residualRelStart, int frameLen) {
        int end = frameLen;
        for (int i = 0; i < sectionCount; i++) {
            if (relStarts[i] > residualRelStart && relStarts[i] < end) end = relStarts[i];
        }
        return end;
    }

    /**
     * Highest absolute section body start above the residual start, from the directory and from
     * offset patches in the patch payload (absolute positions), or -1 when none lies there.
     */
    static int findMaxPostResidualSectionStart(byte[] buf, int frameStart, int sectionCount, int sectionDirEnd,
                                               int unitShift, int residualStart, int patchPayloadStart,
                                               int patchPayloadLen, int limitBytes) {
        int max = -1;
        List<Integer> entries = new ArrayList<>(sectionCount + 4);
        for (int i = 0; i < sectionCount; i++) entries.add(readUint16BE(buf, frameStart + 24 + (i << 1)));
        if (patchPayloadStart >= 0) {
            try {
                for (SectionPatch p : decodePatchPayload(buf, patchPayloadStart, patchPayloadStart + patchPayloadLen).patches) {
                    if (p.kind == SectionPatch.KIND_OFFSET) entries.add(p.value);
                }
            } catch (CorruptRegionEntryException ignored) {
                // an unreadable patch payload adds no candidates
            }
        }
        for (int e : entries) {
            if (e == 0 || (e & 0x8000) != 0) continue;
            int abs = frameStart + sectionDirEnd + ((e - 1) << unitShift);
            if (abs > residualStart && abs < limitBytes && abs > max) max = abs;
        }
        return max;
    }

    // =====================================================================
    // Sections
    // =====================================================================

    /** Result of encoding one section: a frame, or an inline directory entry with no frame bytes. */
    static final class EncodedSection {
        final byte[] frameBytes;
        final int inlineEntry16;

        EncodedSection(byte[] frameBytes, int inlineEntry16) {
            this.frameBytes = frameBytes;
            this.inlineEntry16 = inlineEntry16;
        }
    }

    /** One decoded section; palettes hold canonical states, or base names for view decodes. */
    static final class DecodedSection {
        final int sectionY;
        final List<String> blockStateCanonicalPalette;
        final long[] packedBlockLongs;
        final List<String> biomePalette;
        final long[] packedBiomeLongs;
        final byte[] skyLight2048;
        final byte[] blockLight2048;

        DecodedSection(int sectionY, List<String> blockPalette, long[] blockLongs, List<String> biomePalette,
                       long[] biomeLongs, byte[] skyLight, byte[] blockLight) {
            this.sectionY = sectionY;
            this.blockStateCanonicalPalette = blockPalette;
            this.packedBlockLongs = blockLongs;
            this.biomePalette = biomePalette;
            this.packedBiomeLongs = biomeLongs;
            this.skyLight2048 = skyLight;
            this.blockLight2048 = blockLight;
        }

        PaletteSection toPaletteSection() {
            return new PaletteSection(sectionY, blockStateCanonicalPalette, packedBlockLongs);
        }

        /** Null when the section carries no biome palette of its own. */
        BiomePaletteSection toBiomePaletteSection() {
            return biomePalette.isEmpty() ? null : new BiomePaletteSection(sectionY, biomePalette, packedBiomeLongs);
        }
    }

    /** Biome palette and data shared by several sections of a chunk, referenced by index. */
    static final class BiomeTemplate {
        final int[] biomeIds;
        final long[] biomeData;
        final List<String> palette;
        final long[] packedBiomeLongs;

        BiomeTemplate(int[] biomeIds, long[] biomeData, List<String> palette, long[] packedBiomeLongs) {
            this.biomeIds = biomeIds;
            this.biomeData = biomeData;
            this.palette = palette;
            this.packedBiomeLongs = packedBiomeLongs;
        }

        boolean matches(int[] ids, long[] data) {
            return Arrays.equals(biomeIds, ids) && Arrays.equals(biomeData, data);
        }
    }

    /** 0 absent, 1 all zero, 2 all 0xFF, 3 anything else (stored raw). */
    private static int lightMode(byte[] light) {
        if (light == null) return 0;
        boolean zero = true;
        boolean full = true;
        for (byte v : light) {
            zero &= v == 0;
            full &= v == (byte) 0xFF;
        }
        return zero ? 1 : full ? 2 : 3;
    }

    private static byte[] lightFor(int mode, Cursor c) throws CorruptRegionEntryException {
        switch (mode) {
            case 1: return new byte[2048];
            case 2: {
                byte[] a = new byte[2048];
                Arrays.fill(a, (byte) 0xFF);
                return a;
            }
            case 3: return c.bytes(2048);
            default: return null;
        }
    }

    /**
     * Encodes a section. defaultBiome is the chunk's default biome id (-1 none; -2 forces a frame
     * and disables the default); biomeTemplateIdx is the section's template index or -1.
     */
    static EncodedSection encodeSection(int[] blockIds, long[] blockData, int[] biomeIds, long[] biomeData,
                                        byte[] skyLight, byte[] blockLight, int defaultBiome, int biomeTemplateIdx) {
        int sky = lightMode(skyLight);
        int blk = lightMode(blockLight);
        if (defaultBiome != -2 && blockIds.length == 1 && blockData == null && blockIds[0] < 2048
                && biomeTemplateIdx >= 0 && biomeTemplateIdx < 4 && (sky == 0 || sky == 2) && (blk == 0 || blk == 2)) {
            int lightCode = sky == 2 ? (blk == 2 ? 2 : 1) : (blk == 2 ? 3 : 0);
            return new EncodedSection(new byte[0], 0x8000 | lightCode << 13 | biomeTemplateIdx << 11 | blockIds[0]);
        }
        int biomeMode;
        if (biomeIds == null || biomeIds.length == 0
                || (defaultBiome >= 0 && biomeIds.length == 1 && biomeIds[0] == defaultBiome && biomeData == null)) {
            biomeMode = 0;
        } else {
            biomeMode = biomeTemplateIdx >= 0 ? 1 : 2;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 + (blockData == null ? 0 : blockData.length * 8));
        out.write(sky | blk << 2 | (blockData != null ? 3 : 0) << 4 | biomeMode << 6);
        writeVarInt(out, blockIds.length);
        for (int id : blockIds) writeVarInt(out, id);
        if (blockData != null) writeLongs(out, blockData);
        if (biomeMode == 1) {
            out.write(biomeTemplateIdx);
        } else if (biomeMode == 2) {
            writeVarInt(out, biomeIds.length);
            for (int id : biomeIds) writeVarInt(out, id);
            writeVarInt(out, biomeData == null ? 0 : biomeData.length + 1);
            if (biomeData != null) for (long v : biomeData) for (int s = 56; s >= 0; s -= 8) out.write((int) (v >>> s));
        }
        if (sky == 3) out.writeBytes(skyLight);
        if (blk == 3) out.writeBytes(blockLight);
        return new EncodedSection(out.toByteArray(), 0);
    }

    private static List<String> resolve(int[] ids, List<String> names, String what) throws CorruptRegionEntryException {
        List<String> out = new ArrayList<>(ids.length);
        for (int id : ids) {
            if (id < 0 || id >= names.size()) {
                throw new CorruptRegionEntryException("CBIT T7: " + what + " id " + id + " >= " + names.size());
            }
            out.add(names.get(id));
        }
        return out;
    }

    /**
     * Decodes the section frame in frame[start, end). forView resolves block ids to base names
     * and skips the light arrays; skipBiomes leaves the biome palette empty.
     */
    static DecodedSection decodeSectionFrame(byte[] frame, int start, int end, int sectionY,
                                             List<String> canonicalStates, List<String> baseBlockNames,
                                             List<String> biomes, List<BiomeTemplate> biomeTemplates,
                                             boolean forView, boolean skipBiomes) throws CorruptRegionEntryException {
        Cursor c = new Cursor(frame, start, end);
        int header = c.u8();
        int blockMode = (header >>> 4) & 3;
        int biomeMode = (header >>> 6) & 3;
        if (blockMode == 1 || blockMode == 2 || biomeMode == 3) {
            throw new CorruptRegionEntryException("CBIT T5: Unsupported section frame header 0x" + Integer.toHexString(header));
        }
        List<String> palette = resolve(c.ids(), forView ? baseBlockNames : canonicalStates, "Block state");
        long[] data = blockMode == 3 ? c.longs() : null;
        List<String> biomePalette = Collections.emptyList();
        long[] biomeData = null;
        if (biomeMode == 1) {
            int t = c.u8();
            if (!skipBiomes) {
                if (t >= biomeTemplates.size()) throw new CorruptRegionEntryException("CBIT T7: Biome template " + t + " unknown");
                biomePalette = biomeTemplates.get(t).palette;
                biomeData = biomeTemplates.get(t).packedBiomeLongs;
            }
        } else if (biomeMode == 2) {
            int[] ids = c.ids();
            int n = c.count(1 << 16);
            long[] longs = n == 0 ? null : c.longs(n - 1);
            if (!skipBiomes) {
                biomePalette = resolve(ids, biomes, "Biome");
                biomeData = longs;
            }
        }
        byte[] sky = lightFor(header & 3, c);
        byte[] blk = lightFor((header >>> 2) & 3, c);
        return new DecodedSection(sectionY, palette, data, biomePalette, biomeData, forView ? null : sky, forView ? null : blk);
    }

    /** Returns the position just past the section frame starting at start. */
    static int skipSectionFrame(byte[] buf, int start, int limit) throws CorruptRegionEntryException {
        Cursor c = new Cursor(buf, start, limit);
        int header = c.u8();
        int blockMode = (header >>> 4) & 3;
        int biomeMode = (header >>> 6) & 3;
        if (blockMode == 1 || blockMode == 2 || biomeMode == 3) {
            throw new CorruptRegionEntryException("CBIT T5: Unsupported section frame header 0x" + Integer.toHexString(header));
        }
        c.ids();
        if (blockMode == 3) c.longs();
        if (biomeMode == 1) {
            c.u8();
        } else if (biomeMode == 2) {
            c.ids();
            int n = c.count(1 << 16);
            if (n > 0) c.skip((n - 1) * 8);
        }
        if ((header & 3) == 3) c.skip(2048);
        if (((header >>> 2) & 3) == 3) c.skip(2048);
        return c.pos;
    }

    /**
     * The section a directory entry describes without a frame: air for an empty entry, else the
     * inline state with its light code and biome template.
     */
    static DecodedSection createUniformDecodedSection(int sectionY, int entry16, boolean hasSlabLocalPalette,
                                                      List<String> canonicalStates, List<String> baseBlockNames,
                                                      List<String> biomes, List<BiomeTemplate> biomeTemplates,
                                                      int defaultBiomeDictId, boolean forView, boolean skipBiomes)
            throws CorruptRegionEntryException {
        if ((entry16 & 0x8000) == 0) {
            return new DecodedSection(sectionY, List.of("minecraft:air"), null, Collections.emptyList(), null, null, null);
        }
        int id = hasSlabLocalPalette ? entry16 & 0x7FF : entry16 & 0x1FFF;
        List<String> palette = resolve(new int[]{id}, forView ? baseBlockNames : canonicalStates, "Inline block state");
        int lightCode = (entry16 >>> 13) & 3;
        byte[] sky = !forView && (lightCode == 1 || lightCode == 2) ? lightFor(2, null) : null;
        byte[] blk = !forView && (lightCode == 2 || lightCode == 3) ? lightFor(2, null) : null;
        List<String> biomePalette = Collections.emptyList();
        long[] biomeData = null;
        int t = (entry16 >>> 11) & 3;
        if (!skipBiomes && hasSlabLocalPalette && t < biomeTemplates.size()) {
            biomePalette = biomeTemplates.get(t).palette;
            biomeData = biomeTemplates.get(t).packedBiomeLongs;
        }
        return new DecodedSection(sectionY, palette, null, biomePalette, biomeData, sky, blk);
    }

    /**
     * Applies a block replacement patch: its palette ids (resolved like the section's own) and
     * data replace the blocks, and any light array it carries replaces that light. Offset patches
     * act on the directory instead and leave the section as it is.
     */
    static DecodedSection applySectionPatch(DecodedSection dec, SectionPatch patch, List<String> canonicalStates,
                                            List<String> baseBlockNames, boolean forView) throws CorruptRegionEntryException {
        if (patch == null || patch.kind != SectionPatch.KIND_BLOCKS) return dec;
        List<String> palette = patch.paletteIds == null ? dec.blockStateCanonicalPalette
                : resolve(patch.paletteIds, forView ? baseBlockNames : canonicalStates, "Patched block state");
        long[] data = patch.paletteIds == null ? dec.packedBlockLongs : patch.blockData;
        byte[] sky = forView ? null : patch.skyLight != null ? patch.skyLight : dec.skyLight2048;
        byte[] blk = forView ? null : patch.blockLight != null ? patch.blockLight : dec.blockLight2048;
        return new DecodedSection(dec.sectionY, palette, data, dec.biomePalette, dec.packedBiomeLongs, sky, blk);
    }

    // =====================================================================
    // Slab-local palette
    // =====================================================================

    /** The palette a frame carries for itself; lists are mutable so patch tails can append. */
    static final class SlabLocalPalette {
        final List<String> canonicalStates = new ArrayList<>();
        final List<String> baseBlockNames = new ArrayList<>();
        final List<List<String>> singletonBasePalettes = new ArrayList<>();
        final List<String> biomes = new ArrayList<>();
        final List<List<String>> singletonBiomePalettes = new ArrayList<>();
        final List<BiomeTemplate> biomeTemplates = new ArrayList<>();
    }

    /**
     * Writes the local states (globalIds[i] is the dictionary id of state i, or -1), the local
     * biome names and the biome templates (local biome ids and data).
     */
    static byte[] encodeSlabLocalPalette(List<String> states, int[] globalIds, List<String> biomes,
                                         List<BiomeTemplate> templates) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 + states.size() * 24);
        writeVarInt(out, states.size());
        for (int i = 0; i < states.size(); i++) {
            String s = states.get(i);
            int bracket = s.indexOf('[');
            writeString(out, bracket < 0 ? s : s.substring(0, bracket));
            if (bracket < 0) {
                out.write(0);
                continue;
            }
            String props = s.substring(bracket);
            Integer core = STATIC_CORE_PROP_TO_ID.get(props);
            int gid = globalIds != null && i < globalIds.length ? globalIds[i] : -1;
            if (core != null) {
                out.write(core);
            } else if (gid >= 0) {
                out.write(0xFF);
                writeVarInt(out, gid);
            } else {
                out.write(0xFE);
                writeString(out, props);
            }
        }
        writeVarInt(out, biomes.size());
        for (String b : biomes) writeString(out, b);
        out.write(templates.size());
        for (BiomeTemplate t : templates) {
            writeVarInt(out, t.biomeIds.length);
            for (int id : t.biomeIds) writeVarInt(out, id);
            writeVarInt(out, t.biomeData == null ? 0 : t.biomeData.length + 1);
            if (t.biomeData != null) for (long v : t.biomeData) for (int s = 56; s >= 0; s -= 8) out.write((int) (v >>> s));
        }
        return out.toByteArray();
    }

    /**
     * Reads the slab-local palette between the directory end and paletteLimitRel. Canonical states
     * are rebuilt only when buildCanonical is set (dictionary references then need globalStates);
     * base names are always rebuilt. Templates are read only when decodeBiomes is set.
     */
    static SlabLocalPalette decodeSlabLocalPalette(byte[] frame, int fOff, int sectionDirEnd, int paletteLimitRel,
                                                   boolean buildCanonical, boolean decodeBiomes,
                                                   List<String> globalStates) throws CorruptRegionEntryException {
        Cursor c = new Cursor(frame, fOff + sectionDirEnd, fOff + paletteLimitRel);
        SlabLocalPalette pal = new SlabLocalPalette();
        int n = c.count(1 << 16);
        for (int i = 0; i < n; i++) {
            String base = c.string();
            int code = c.u8();
            String canonical;
            if (code == 0) {
                canonical = base;
            } else if (code == 0xFF) {
                int gid = c.varInt();
                if (buildCanonical && (gid < 0 || gid >= globalStates.size())) {
                    throw new CorruptRegionEntryException("CBIT T7: Slab palette dictionary id " + gid + " >= " + globalStates.size());
                }
                canonical = buildCanonical ? globalStates.get(gid) : null;
            } else if (code == 0xFE) {
                canonical = base + c.string();
            } else if (code <= CORE_PROPS.length) {
                canonical = base + CORE_PROPS[code - 1];
            } else {
                throw new CorruptRegionEntryException("CBIT T5: Unknown property code " + code);
            }
            if (buildCanonical) pal.canonicalStates.add(canonical);
            pal.baseBlockNames.add(base);
            pal.singletonBasePalettes.add(List.of(base));
        }
        int nb = c.count(1 << 16);
        for (int i = 0; i < nb; i++) {
            String b = c.string();
            pal.biomes.add(b);
            pal.singletonBiomePalettes.add(List.of(b));
        }
        if (decodeBiomes) {
            int nt = c.u8();
            for (int t = 0; t < nt; t++) {
                int[] ids = c.ids();
                int dn = c.count(1 << 16);
                long[] data = dn == 0 ? null : c.longs(dn - 1);
                pal.biomeTemplates.add(new BiomeTemplate(ids, data, List.copyOf(resolve(ids, pal.biomes, "Template biome")), data));
            }
        }
        return pal;
    }

    // =====================================================================
    // Residual tail
    // =====================================================================

    /** Decoded residual tail: the root keys it restores and the boundary sections. */
    record ResidualTailDecoded(LinkedHashMap<String, Object> rootMap, List<Object> lowBoundarySections,
                               List<Object> highBoundarySections, boolean nonVoxelRoot) {
    }

    /** Positions of the residual tail's fields, in write order (absolute offsets). */
    private static final class TailLayout {
        int flags;
        int mbnlStart = -1;
        int mbnlLen;
        int ppCount;
        int starlightVersion;
        int lowFlags = -1;
        int highFlags = -1;
        int heightmapsStart = -1;
        int patchFieldStart;
        int patchStart = -1;
        int patchLen;
        int nbtStart;
        int end;
    }

    private static TailLayout parseTail(byte[] b, int start, int end) throws CorruptRegionEntryException {
        TailLayout t = new TailLayout();
        Cursor c = new Cursor(b, start, end);
        t.end = c.limit;
        t.flags = c.u16();
        if ((t.flags & 0x2000) != 0) {
            t.mbnlLen = c.count(1 << 16);
            t.mbnlStart = c.pos;
            c.skip(t.mbnlLen);
        }
        if ((t.flags & 0x0020) != 0) t.ppCount = c.u8();
        if ((t.flags & 0x0040) != 0) t.starlightVersion = c.varInt();
        if ((t.flags & 0x0080) != 0) t.lowFlags = c.u8();
        if ((t.flags & 0x0100) != 0) t.highFlags = c.u8();
        if ((t.flags & 0x0200) != 0) {
            t.heightmapsStart = c.pos;
            int n = c.u8();
            for (int h = 0; h < n; h++) {
                if (c.u8() >= STANDARD_HEIGHTMAP_NAMES.length) c.skip(c.count(1 << 16));
                c.skip(c.count(1 << 16));
            }
        }
        t.patchFieldStart = c.pos;
        if ((t.flags & 0x4000) != 0) {
            t.patchLen = c.count(1 << 24);
            t.patchStart = c.pos;
            c.skip(t.patchLen);
        }
        t.nbtStart = c.pos;
        return t;
    }

    private static LinkedHashMap<String, Object> boundarySection(int y, int lightFlags) throws CorruptRegionEntryException {
        LinkedHashMap<String, Object> sec = new LinkedHashMap<>();
        sec.put("Y", (byte) y);
        byte[] sky = lightFor(lightFlags & 3, null);
        byte[] blk = lightFor((lightFlags >>> 2) & 3, null);
        if (sky != null) sec.put("SkyLight", sky);
        if (blk != null) sec.put("BlockLight", blk);
        return sec;
    }

    private static List<Object> takeBoundary(Map<String, Object> root, String key) {
        return root.remove(key) instanceof Nbt.NbtList list ? new ArrayList<>(list.items) : new ArrayList<>();
    }

    /**
     * Rebuilds what serializeCompactResidualNbt took out of the chunk root: default-valued keys
     * from their flag bits, heightmaps, boundary sections and the residual NBT.
     */
    static ResidualTailDecoded unpackResidualSectionAndNbt(byte[] frame, int fOff, int residualRelStart, int residualRelEnd,
                                                           int minSectionY, int sectionCount) throws IOException {
        TailLayout t = parseTail(frame, fOff + residualRelStart, fOff + residualRelEnd);
        int f = t.flags;
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        if ((f & 0x0400) != 0 && t.nbtStart < t.end) {
            byte[] nbt = Arrays.copyOfRange(frame, t.nbtStart, t.end);
            if ((f & 0x1000) != 0) {
                try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(nbt))) {
                    nbt = in.readAllBytes();
                } catch (java.util.zip.ZipException e) {
                    throw new CorruptRegionEntryException("CBIT T5: Residual NBT does not inflate: " + e.getMessage());
                }
            }
            root.putAll(Nbt.readRootCompound(nbt));
        }
        List<Object> low = takeBoundary(root, "_lca_boundary_low");
        List<Object> high = takeBoundary(root, "_lca_boundary_high");
        if (t.lowFlags >= 0) low.add(boundarySection(minSectionY - 1, t.lowFlags));
        if (t.highFlags >= 0) high.add(boundarySection(minSectionY + sectionCount, t.highFlags));
        if ((f & 0x0001) != 0) root.put("block_entities", new Nbt.NbtList((byte) 0, new ArrayList<>()));
        if ((f & 0x0002) != 0) root.put("block_ticks", new Nbt.NbtList((byte) 0, new ArrayList<>()));
        if ((f & 0x0004) != 0) root.put("fluid_ticks", new Nbt.NbtList((byte) 0, new ArrayList<>()));
        if ((f & 0x0008) != 0) root.put("isLightOn", (byte) 1);
        if ((f & 0x0010) != 0) {
            LinkedHashMap<String, Object> structures = new LinkedHashMap<>();
            structures.put("References", new LinkedHashMap<String, Object>());
            structures.put("Starts", new LinkedHashMap<String, Object>());
            root.put("structures", structures);
        }
        if ((f & 0x0020) != 0) {
            List<Object> lists = new ArrayList<>(t.ppCount);
            for (int i = 0; i < t.ppCount; i++) lists.add(new Nbt.NbtList((byte) 0, new ArrayList<>()));
            root.put("PostProcessing", new Nbt.NbtList((byte) 9, lists));
        }
        if ((f & 0x0040) != 0) root.put("starlight.light_version", t.starlightVersion);
        if ((f & 0x2200) != 0) {
            LinkedHashMap<String, Object> heightmaps = new LinkedHashMap<>();
            List<long[]> seen = new ArrayList<>();
            if (t.mbnlStart >= 0) {
                long[] mbnl = decodeDeltaHeightmapLongs(frame, t.mbnlStart, t.mbnlLen);
                seen.add(mbnl);
                heightmaps.put("MOTION_BLOCKING_NO_LEAVES", mbnl);
            }
            if (t.heightmapsStart >= 0) {
                Cursor c = new Cursor(frame, t.heightmapsStart, t.end);
                int n = c.u8();
                for (int h = 0; h < n; h++) {
                    int code = c.u8();
                    String name = code < STANDARD_HEIGHTMAP_NAMES.length ? STANDARD_HEIGHTMAP_NAMES[code] : c.string();
                    int len = c.count(1 << 16);
                    long[] longs = decodeHeightmapPayload(frame, c.pos, len, seen);
                    c.skip(len);
                    seen.add(longs);
                    heightmaps.put(name, longs);
                }
            }
            root.put("Heightmaps", heightmaps);
        }
        return new ResidualTailDecoded(root, low, high, (f & 0x0800) != 0);
    }

    // =====================================================================
    // Patch tails
    // =====================================================================

    /**
     * A change to one section kept in a patch tail. KIND_BLOCKS replaces the block palette (ids in
     * the frame's palette numbering) and data, and optionally the light arrays; KIND_OFFSET
     * replaces the section's directory entry with value.
     */
    static final class SectionPatch {
        static final int KIND_BLOCKS = 1;
        static final int KIND_OFFSET = 2;

        final int sectionIndex;
        final int kind;
        final int value;
        final int[] paletteIds;
        final long[] blockData;
        final byte[] skyLight;
        final byte[] blockLight;

        SectionPatch(int sectionIndex, int kind, int value, int[] paletteIds, long[] blockData,
                     byte[] skyLight, byte[] blockLight) {
            this.sectionIndex = sectionIndex;
            this.kind = kind;
            this.value = value;
            this.paletteIds = paletteIds;
            this.blockData = blockData;
            this.skyLight = skyLight;
            this.blockLight = blockLight;
        }
    }

    /** A decoded patch tail: palette states appended after baseLocalStateCount, and the patches. */
    static final class ChunkPatchTail {
        final int baseLocalStateCount;
        final List<String> appendedStates;
        final int[] appendedGlobalIds;
        final List<SectionPatch> patches;
        private final Map<Integer, SectionPatch> blockPatches = new java.util.HashMap<>();

        ChunkPatchTail(int baseLocalStateCount, List<String> appendedStates, int[] appendedGlobalIds, List<SectionPatch> patches) {
            this.baseLocalStateCount = baseLocalStateCount;
            this.appendedStates = appendedStates;
            this.appendedGlobalIds = appendedGlobalIds;
            this.patches = patches;
            for (SectionPatch p : patches) {
                if (p.kind == SectionPatch.KIND_BLOCKS) blockPatches.put(p.sectionIndex, p);
            }
        }

        /** The block patch for a directory index, or null. */
        SectionPatch patchForSection(int sectionIndex) {
            return blockPatches.get(sectionIndex);
        }

        boolean hasPatchForSection(int sectionIndex) {
            return blockPatches.containsKey(sectionIndex);
        }
    }

    /**
     * Patch payload: base state count, appended states (dictionary id + 1, then the state text),
     * then patches (section index, kind, a fixed 2-byte value so a placeholder can be replaced
     * in place, a presence mask and the present arrays).
     */
    static byte[] encodeChunkPatchTailBytes(int baseLocalStateCount, List<String> appendedStates, int[] appendedGlobalIds,
                                            List<SectionPatch> patches) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        writeVarInt(out, baseLocalStateCount);
        List<String> states = appendedStates == null ? Collections.emptyList() : appendedStates;
        writeVarInt(out, states.size());
        for (int i = 0; i < states.size(); i++) {
            int gid = appendedGlobalIds != null && i < appendedGlobalIds.length ? appendedGlobalIds[i] : -1;
            writeVarInt(out, gid + 1);
            writeString(out, states.get(i));
        }
        List<SectionPatch> ps = patches == null ? Collections.emptyList() : patches;
        writeVarInt(out, ps.size());
        for (SectionPatch p : ps) {
            writeVarInt(out, p.sectionIndex);
            out.write(p.kind);
            out.write(p.value >>> 8);
            out.write(p.value);
            int mask = (p.paletteIds != null ? 1 : 0) | (p.blockData != null ? 2 : 0)
                    | (p.skyLight != null ? 4 : 0) | (p.blockLight != null ? 8 : 0);
            out.write(mask);
            if (p.paletteIds != null) {
                writeVarInt(out, p.paletteIds.length);
                for (int id : p.paletteIds) writeVarInt(out, id);
            }
            if (p.blockData != null) writeLongs(out, p.blockData);
            if (p.skyLight != null) out.writeBytes(p.skyLight);
            if (p.blockLight != null) out.writeBytes(p.blockLight);
        }
        return out.toByteArray();
    }

    private static ChunkPatchTail decodePatchPayload(byte[] b, int start, int end) throws CorruptRegionEntryException {
        Cursor c = new Cursor(b, start, end);
        int base = c.count(1 << 16);
        int n = c.count(1 << 16);
        List<String> states = new ArrayList<>(n);
        int[] gids = new int[n];
        for (int i = 0; i < n; i++) {
            gids[i] = c.varInt() - 1;
            states.add(c.string());
        }
        int np = c.count(4096);
        List<SectionPatch> patches = new ArrayList<>(np);
        for (int i = 0; i < np; i++) {
            int idx = c.varInt();
            int kind = c.u8();
            int value = c.u16();
            int mask = c.u8();
            int[] ids = (mask & 1) != 0 ? c.ids() : null;
            long[] data = (mask & 2) != 0 ? c.longs() : null;
            byte[] sky = (mask & 4) != 0 ? c.bytes(2048) : null;
            byte[] blk = (mask & 8) != 0 ? c.bytes(2048) : null;
            patches.add(new SectionPatch(idx, kind, value, ids, data, sky, blk));
        }
        return new ChunkPatchTail(base, states, gids, patches);
    }

    /**
     * Finds and decodes the patch tail of a frame, or returns null when it has none. Appended
     * states are added to the slab-local palette (canonical states only when appendCanonical is
     * set), and offset patches are written into the directory entries and body starts.
     */
    static ChunkPatchTail locateAndDecodeChunkPatchTail(byte[] frame, int fOff, int frameLen, int residualRelStart,
                                                        int residualRelEnd, int sectionCount, int sectionDirEnd,
                                                        boolean scale4B, boolean hasSlabLocalPalette,
                                                        SlabLocalPalette localPal, List<String> globalStates,
                                                        boolean appendCanonical, boolean forView,
                                                        int[] sectionEntries, int[] sectionRelStarts)
            throws CorruptRegionEntryException {
        TailLayout t = parseTail(frame, fOff + residualRelStart, fOff + residualRelEnd);
        if ((t.flags & 0x4000) == 0) return null;
        ChunkPatchTail tail = decodePatchPayload(frame, t.patchStart, t.patchStart + t.patchLen);
        if (hasSlabLocalPalette && localPal != null && !tail.appendedStates.isEmpty()) {
            if (tail.baseLocalStateCount != localPal.baseBlockNames.size()) {
                throw new CorruptRegionEntryException("CBIT T5: Patch tail expects " + tail.baseLocalStateCount
                        + " palette states, frame has " + localPal.baseBlockNames.size());
            }
            for (String s : tail.appendedStates) {
                String base = stripBlockProperties(s);
                if (appendCanonical) localPal.canonicalStates.add(s);
                localPal.baseBlockNames.add(base);
                localPal.singletonBasePalettes.add(List.of(base));
            }
        }
        int unitShift = scale4B ? 2 : 0;
        for (SectionPatch p : tail.patches) {
            if (p.kind != SectionPatch.KIND_OFFSET) continue;
            if (p.sectionIndex < 0 || p.sectionIndex >= sectionCount) {
                throw new CorruptRegionEntryException("CBIT T5: Patch for section index " + p.sectionIndex);
            }
            int rel = (p.value == 0 || (p.value & 0x8000) != 0) ? -1 : sectionDirEnd + ((p.value - 1) << unitShift);
            if (rel >= frameLen) throw new CorruptRegionEntryException("CBIT T5: Patched section offset out of bounds: " + rel);
            sectionEntries[p.sectionIndex] = p.value;
            sectionRelStarts[p.sectionIndex] = rel;
        }
        return tail;
    }

    /**
     * Puts a patch payload into the residual tail of an uncompressed frame, replacing any earlier
     * one, and creates the tail when the frame has none. Section bodies behind the insertion point
     * move, so their directory entries are shifted; in 4-byte unit frames the payload is zero
     * padded to keep that shift a whole number of units.
     */
    static byte[] injectChunkPatchTailIntoUncompressedFrame(byte[] frame, int sectionCount, byte[] patchBytes) throws IOException {
        int dirEnd = 24 + (sectionCount << 1);
        int flags = frame[21] & 0xFF;
        int unitShift = (flags & 0x04) != 0 ? 2 : 0;
        int unit = 1 << unitShift;
        if ((flags & 0x01) == 0) {
            int tailStart = (frame.length + unit - 1) & -unit;
            byte[] head = {0x40, 0};
            ByteArrayOutputStream out = new ByteArrayOutputStream(tailStart + patchBytes.length + 8);
            out.write(frame, 0, frame.length);
            out.write(new byte[tailStart - frame.length], 0, tailStart - frame.length);
            out.write(head, 0, 2);
            writeVarInt(out, patchBytes.length);
            out.writeBytes(patchBytes);
            byte[] res = out.toByteArray();
            res[21] = (byte) (flags | 0x01);
            int rel = (tailStart - dirEnd) >>> unitShift;
            res[22] = (byte) (rel >>> 8);
            res[23] = (byte) rel;
            return res;
        }
        int residualRelStart = dirEnd + (readUint16BE(frame, 22) << unitShift);
        int[] relStarts = new int[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            int e = readUint16BE(frame, 24 + (i << 1));
            relStarts[i] = (e == 0 || (e & 0x8000) != 0) ? -1 : dirEnd + ((e - 1) << unitShift);
        }
        TailLayout t = parseTail(frame, residualRelStart, findResidualRelEnd(relStarts, sectionCount, residualRelStart, frame.length));
        int oldStart = t.patchFieldStart;
        int oldEnd = t.nbtStart;
        byte[] payload = patchBytes;
        for (int pad = 0; ; pad++) {
            int newLen = varIntLen(patchBytes.length + pad) + patchBytes.length + pad;
            if (((newLen - (oldEnd - oldStart)) & (unit - 1)) == 0) {
                payload = Arrays.copyOf(patchBytes, patchBytes.length + pad);
                break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + payload.length + 8);
        out.write(frame, 0, oldStart);
        writeVarInt(out, payload.length);
        out.writeBytes(payload);
        out.write(frame, oldEnd, frame.length - oldEnd);
        byte[] res = out.toByteArray();
        int delta = res.length - frame.length;
        int newFlags = t.flags | 0x4000;
        res[residualRelStart] = (byte) (newFlags >>> 8);
        res[residualRelStart + 1] = (byte) newFlags;
        for (int i = 0; i < sectionCount; i++) {
            if (relStarts[i] > oldStart) {
                int e = readUint16BE(frame, 24 + (i << 1)) + (delta >> unitShift);
                res[24 + (i << 1)] = (byte) (e >>> 8);
                res[25 + (i << 1)] = (byte) e;
            }
        }
        return res;
    }

    /**
     * Direct frame-to-NBT encoding. This encoding has no streaming path, so it returns null and the
     * reader falls back to decoding the frame into a map and serializing that.
     */
    static byte[] encodeChunkFrameToNbtBytes(ParsedHeaderAndDict meta, byte[] frame, int fOff, int frameLen,
                                             int chunkDataVersion, long lastUpdateTick, long inhabitedTimeTicks,
                                             int statusOrdinal, int chunkFlags, int residualRelStart, int rx, int rz,
                                             int[] sectionEntries, int[] sectionRelStarts) {
        return null;
    }

    // =====================================================================
    // Parsed superblock and dictionary
    // =====================================================================

    /** Superblock fields and the global dictionary of one region, with per-entry helper lists. */
    static final class ParsedHeaderAndDict {
        final int storageKind;
        final int regionX;
        final int regionZ;
        final int minSectionY;
        final int sectionCount;
        final int defaultDataVersion;
        final int flags;
        final long slabPoolBaseOffset;
        final List<String> canonicalStates;
        final List<String> baseBlockNames;
        final List<List<String>> singletonBasePalettes;
        final List<String> biomes;
        final List<List<String>> singletonBiomePalettes;

        ParsedHeaderAndDict(int storageKind, int regionX, int regionZ, int minSectionY, int sectionCount,
                            int defaultDataVersion, int flags, long slabPoolBaseOffset, List<String> canonicalStates,
                            List<String> baseBlockNames, List<List<String>> singletonBasePalettes, List<String> biomes,
                            List<List<String>> singletonBiomePalettes) {
            this.storageKind = storageKind;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.minSectionY = minSectionY;
            this.sectionCount = sectionCount;
            this.defaultDataVersion = defaultDataVersion;
            this.flags = flags;
            this.slabPoolBaseOffset = slabPoolBaseOffset;
            this.canonicalStates = canonicalStates;
            this.baseBlockNames = baseBlockNames;
            this.singletonBasePalettes = singletonBasePalettes;
            this.biomes = biomes;
            this.singletonBiomePalettes = singletonBiomePalettes;
        }
    }
}
