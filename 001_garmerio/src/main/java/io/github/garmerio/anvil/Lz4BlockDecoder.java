/*
 * Decoder for one raw LZ4 block (no frame header): a sequence of tokens, each giving a literal
 * run and a match copied from earlier output at a 16-bit little-endian offset. Lengths of 15 in a
 * token nibble continue in following bytes of 255. The last sequence has literals only.
 */
package io.github.garmerio.anvil;

/**
 * Bounds-checked LZ4 block decompression into a caller-sized buffer.
 */
public final class Lz4BlockDecoder {
    private Lz4BlockDecoder() {
    }

    /**
     * Decodes src[srcOff, srcOff + srcLen) into dst[dstOff, dstOff + dstLen); the block must
     * produce exactly dstLen bytes. Returns dstLen.
     */
    public static int decodeBlock(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen)
            throws CorruptRegionEntryException {
        if (srcOff < 0 || srcLen < 0 || srcOff + srcLen > src.length || dstOff < 0 || dstOff + dstLen > dst.length) {
            throw new CorruptRegionEntryException("LZ4 block bounds out of range");
        }
        int sp = srcOff;
        int sEnd = srcOff + srcLen;
        int dp = dstOff;
        int dEnd = dstOff + dstLen;
        while (sp < sEnd) {
            int token = src[sp++] & 0xFF;
            int litLen = token >>> 4;
            if (litLen == 15) {
                int b;
                do {
                    if (sp >= sEnd) throw new CorruptRegionEntryException("LZ4 literal length truncated");
                    b = src[sp++] & 0xFF;
                    litLen += b;
                } while (b == 255);
            }
            if (litLen > sEnd - sp || litLen > dEnd - dp) throw new CorruptRegionEntryException("LZ4 literals overrun");
            System.arraycopy(src, sp, dst, dp, litLen);
            sp += litLen;
            dp += litLen;
            if (sp >= sEnd) break;
            if (sp + 2 > sEnd) throw new CorruptRegionEntryException("LZ4 match offset truncated");
            int offset = (src[sp] & 0xFF) | (src[sp + 1] & 0xFF) << 8;
            sp += 2;
            if (offset == 0 || offset > dp - dstOff) throw new CorruptRegionEntryException("LZ4 match offset " + offset + " invalid");
            int matchLen = (token & 0x0F) + 4;
            if ((token & 0x0F) == 15) {
                int b;
                do {
                    if (sp >= sEnd) throw new CorruptRegionEntryException("LZ4 match length truncated");
                    b = src[sp++] & 0xFF;
                    matchLen += b;
                } while (b == 255);
            }
            if (matchLen > dEnd - dp) throw new CorruptRegionEntryException("LZ4 match overruns output");
            // Byte by byte, because a match may overlap the bytes it is producing.
            for (int i = 0; i < matchLen; i++, dp++) dst[dp] = dst[dp - offset];
        }
        if (dp != dEnd) {
            throw new CorruptRegionEntryException("LZ4 block produced " + (dp - dstOff) + " bytes, expected " + dstLen);
        }
        return dstLen;
    }
}
