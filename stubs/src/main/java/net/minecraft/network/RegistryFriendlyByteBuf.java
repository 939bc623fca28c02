// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with read and write positions.
package net.minecraft.network;

import java.util.Arrays;

/**
 * Holds no RegistryAccess, unlike Minecraft's, which wraps a Netty buffer together with registry
 * access; only raw byte arrays move through it here.
 */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public RegistryFriendlyByteBuf() { this(new byte[0]); }

    public RegistryFriendlyByteBuf(byte[] content) {
        this.data = content.clone();
        this.writerIndex = content.length;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes.length));
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public RegistryFriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("readBytes " + into.length + " > " + readableBytes());
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public RegistryFriendlyByteBuf skipBytes(int length) {
        if (length > readableBytes()) throw new IndexOutOfBoundsException("skipBytes " + length + " > " + readableBytes());
        readerIndex += length;
        return this;
    }
}
