/*
 * Minimal NBT (Named Binary Tag) codec for chunk data, uncompressed and big-endian as stored in
 * region files. A compound becomes a LinkedHashMap in tag order, a list becomes an NbtList that
 * keeps its element tag id, and the scalar and array tags map to Byte, Short, Integer, Long,
 * Float, Double, String, byte[], int[] and long[]. Strings use Java's modified UTF-8, the same
 * encoding NBT uses.
 */
package io.github.garmerio.anvil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a root compound into a map tree and writes a map tree back as a named root compound.
 */
public final class Nbt {
    /** Nesting deeper than this is treated as corrupt rather than risking a stack overflow. */
    private static final int MAX_DEPTH = 512;

    private Nbt() {
    }

    /** An NBT list: the element tag id and the decoded elements in order. */
    public static final class NbtList {
        public final byte type;
        public final List<Object> items;

        @SuppressWarnings("unchecked")
        public NbtList(byte type, List<?> items) {
            this.type = type;
            this.items = (List<Object>) items;
        }
    }

    /**
     * Parses bytes that start with a TAG_Compound root (its name is read and dropped); bytes after
     * the root's end tag are ignored.
     */
    public static LinkedHashMap<String, Object> readRootCompound(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 3) {
            throw new CorruptRegionEntryException("NBT root too short");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int type = in.readUnsignedByte();
            if (type != 10) {
                throw new CorruptRegionEntryException("NBT root is not a compound (tag " + type + ")");
            }
            in.readUTF();
            return readCompound(in, 0);
        } catch (EOFException | IllegalArgumentException e) {
            CorruptRegionEntryException ex = new CorruptRegionEntryException("Truncated or malformed NBT: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    private static LinkedHashMap<String, Object> readCompound(DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new CorruptRegionEntryException("NBT nesting too deep");
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        while (true) {
            int type = in.readUnsignedByte();
            if (type == 0) return map;
            String name = in.readUTF();
            map.put(name, readPayload(in, type, depth + 1));
        }
    }

    private static Object readPayload(DataInput in, int type, int depth) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] a = new byte[checkedLength(in.readInt())];
                in.readFully(a);
                return a;
            }
            case 8: return in.readUTF();
            case 9: {
                if (depth > MAX_DEPTH) throw new CorruptRegionEntryException("NBT nesting too deep");
                byte elementType = in.readByte();
                int n = checkedLength(in.readInt());
                List<Object> items = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) items.add(readPayload(in, elementType, depth + 1));
                return new NbtList(elementType, items);
            }
            case 10: return readCompound(in, depth);
            case 11: {
                int[] a = new int[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default:
                throw new CorruptRegionEntryException("Unknown NBT tag id " + type);
        }
    }

    /** Rejects negative and implausibly large lengths before allocating. */
    private static int checkedLength(int n) throws CorruptRegionEntryException {
        if (n < 0 || n > 64 * 1024 * 1024) throw new CorruptRegionEntryException("Bad NBT array/list length " + n);
        return n;
    }

    /** Serializes map as a named TAG_Compound root. */
    public static byte[] writeNamedRoot(String name, Map<String, ?> root) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        try (DataOutputStream out = new DataOutputStream(bos)) {
            out.writeByte(10);
            out.writeUTF(name == null ? "" : name);
            writeCompound(out, root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    private static void writeCompound(DataOutputStream out, Map<?, ?> map) throws IOException {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            if (v == null) continue;
            out.writeByte(tagOf(v));
            out.writeUTF(String.valueOf(e.getKey()));
            writePayload(out, v);
        }
        out.writeByte(0);
    }

    private static int tagOf(Object v) {
        if (v instanceof Byte || v instanceof Boolean) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return 8;
        if (v instanceof NbtList) return 9;
        if (v instanceof Map) return 10;
        if (v instanceof int[]) return 11;
        if (v instanceof long[]) return 12;
        throw new IllegalArgumentException("Value has no NBT tag: " + v.getClass().getName());
    }

    private static void writePayload(DataOutputStream out, Object v) throws IOException {
        switch (tagOf(v)) {
            case 1 -> out.writeByte(v instanceof Boolean b ? (b ? 1 : 0) : (Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> {
                byte[] a = (byte[]) v;
                out.writeInt(a.length);
                out.write(a);
            }
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                NbtList list = (NbtList) v;
                List<Object> items = list.items == null ? Collections.emptyList() : list.items;
                out.writeByte(list.type);
                out.writeInt(items.size());
                for (Object item : items) {
                    if (tagOf(item) != list.type) {
                        throw new IllegalArgumentException("NBT list of tag " + list.type + " holds " + item.getClass().getName());
                    }
                    writePayload(out, item);
                }
            }
            case 10 -> writeCompound(out, (Map<?, ?>) v);
            case 11 -> {
                int[] a = (int[]) v;
                out.writeInt(a.length);
                for (int x : a) out.writeInt(x);
            }
            default -> {
                long[] a = (long[]) v;
                out.writeInt(a.length);
                for (long x : a) out.writeLong(x);
            }
        }
    }
}
