/*
 * Builds small region images in memory and checks that the region readers, writers and storage
 * agree on chunk contents. chunk() seeds a Random, so equal arguments give equal trees. mca()
 * packs chunks into a zlib .mca image at the positions in SLOTS. norm() turns NBT trees into
 * values that can be compared, so a chunk read back through any path can be matched against the
 * map it came from. The tests cover conversion between .mca, both .lca modes and a linear file,
 * pointer healing, folder format detection, and a storage that migrates an .mca folder and keeps
 * writes after reopening.
 */
package io.github.garmerio.anvil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionFormatsTest {

    /** Chunk slots used by the test region: (0,0) and (3,2). */
    private static final int[][] SLOTS = {{0, 0}, {3, 2}};

    /**
     * JUnit supplies a fresh temporary directory per test; the detector and storage tests write
     * their region folders under it.
     */
    @TempDir
    Path tmp;

    @Test
    void mcaConvertsToLcaModesAndBackChunkByChunk() throws Exception {
        // The second chunk carries twelve block entities, so both an empty and a non-empty
        // block_entities list go through every conversion.
        List<LinkedHashMap<String, Object>> chunks = List.of(chunk(0, 0, 1, false), chunk(3, 2, 2, true));
        byte[] mca = mca(chunks);

        // The same .mca is transcoded twice, differing only in the last flag; the next assertion
        // expects bit 8 of byte 11 to be set in the second result only.
        byte[] modeA = LcaRegionWriter.transcodeFromMca(mca, 0, 0, false);
        byte[] modeB = LcaRegionWriter.transcodeFromMca(mca, 0, 0, true);
        assertTrue((modeB[11] & 8) != 0 && (modeA[11] & 8) == 0, "Mode B flag");
        // Three images are checked: mode A, mode B, and mode A converted to mode B. Each must
        // decode to the same chunks and convert back to an equivalent .mca.
        List<byte[]> images = List.of(modeA, modeB, LcaRegionWriter.convertModeAToModeB(modeA));
        for (byte[] lca : images) {
            for (int i = 0; i < SLOTS.length; i++) {
                AnvilReader.ChunkEntry e = LcaRegionReader.INSTANCE.readChunk(lca, SLOTS[i][0], SLOTS[i][1]);
                assertEquals(norm(chunks.get(i)), norm(e.root));
            }
            // Slot (5,5) was never written, so the reader gives null rather than an empty entry.
            assertNull(LcaRegionReader.INSTANCE.readChunk(lca, 5, 5));
            byte[] back = LcaRegionWriter.transcodeToMca(lca);
            for (int i = 0; i < SLOTS.length; i++) {
                // The .mca made from the .lca is read with the plain Anvil reader, so this check
                // does not lean on the .lca reader.
                assertEquals(norm(chunks.get(i)), norm(AnvilReader.INSTANCE.readChunk(back, SLOTS[i][0], SLOTS[i][1]).root));
            }
        }
        AnvilChunkView view = LcaRegionReader.readChunkView(modeA, 3, 2);
        AnvilChunkView source = AnvilReader.toView(chunks.get(1));
        // Samples every seventh of 4096 positions: x and z come from the low 8 bits, and y steps
        // by 5 from -64. For example, i = 301 gives x = 13, z = 2, y = -59, which falls in section
        // -4. Positions in sections the chunk lacks (y -32 to -1) are compared too.
        for (int i = 0; i < 4096; i += 7) {
            int x = i & 15, z = (i >> 4) & 15, y = -64 + (i >> 8) * 5;
            assertEquals(source.blockIdAt(x, y, z), view.blockIdAt(x, y, z));
            assertEquals(source.getBiomeAt(x, y, z), view.getBiomeAt(x, y, z));
        }
        // Only the section at Y -3 lists forest in its biome palette; the other sections with
        // biomes list plains alone.
        assertEquals(java.util.Set.of("minecraft:plains", "minecraft:forest"), view.getBiomesPresent());
        // The probe asks for y -64 to -40. That covers section -4 (y -64..-49) and part of -3 (y
        // -48..-33), so exactly those two come back, in ascending order.
        ColumnProbe terrain = LcaRegionReader.readTerrainProbe(modeB, modeB.length, 3, 2, -64, -40);
        assertEquals(List.of(-4, -3), terrain.sections().stream().map(PaletteSection::sectionY).toList());
        // y -55 falls in section -4, whose random 4-bit indices pick among three block states.
        assertEquals(source.blockIdAt(7, -55, 3), terrain.blockIdAt(7, -55, 3));
        // The reader's own built-in check must also report a pass.
        assertTrue(LcaRegionReader.INSTANCE.executePbit().passed());
    }

    @Test
    void healsFlippedPointerBitAndDetectsFolderFormat() throws Exception {
        byte[] lca = LcaRegionWriter.transcodeFromMca(mca(List.of(chunk(0, 0, 1, false), chunk(3, 2, 2, true))), 0, 0, false);
        byte[] damaged = lca.clone();
        // Offset of the 8-byte entry for slot (3,2) as laid out here: index 3 + 2*32 = 67, so 64 +
        // 67*8 = 600.
        int ptr = 64 + ((3 | 2 << 5) << 3);
        // Flips one bit; healing must report one repaired pointer and restore the image byte for
        // byte.
        damaged[ptr + 3] ^= 0x10;
        LcaRegionReader.RecoveryReport report = LcaRegionReader.healRegionBitRot(damaged);
        assertEquals(1, report.secDedHealedPointers());
        assertArrayEquals(lca, damaged);

        // The entry was repaired, so XOR with 0x30 now flips two bits of the same byte, and
        // healing reports no repaired pointer for it.
        damaged[ptr + 3] ^= 0x30;
        assertEquals(0, LcaRegionReader.healRegionBitRot(damaged).secDedHealedPointers());

        Path lcaOnly = Files.createDirectories(tmp.resolve("a"));
        Files.write(lcaOnly.resolve("r.0.0.lca"), lca);
        Path mixed = Files.createDirectories(tmp.resolve("b"));
        // 8192 zero bytes form an .mca of header size only, with no chunk stored.
        Files.write(mixed.resolve("r.0.0.mca"), new byte[8192]);
        Path mcaOnly = Files.createDirectories(tmp.resolve("c"));
        Files.write(mcaOnly.resolve("r.0.0.mca"), new byte[8192]);
        Files.write(mixed.resolve("r.1.0.lca"), lca);
        RegionFormatDetector d = RegionFormatDetector.INSTANCE;
        // A folder holding an .lca is detected as LCA; the second flag is true only where an .mca
        // file sits beside it.
        assertEquals(new RegionFormatDetector.WorldFormatProfile(RegionFormatDetector.PrimaryFormat.LCA, false), d.detectProfile(lcaOnly));
        assertEquals(new RegionFormatDetector.WorldFormatProfile(RegionFormatDetector.PrimaryFormat.LCA, true), d.detectProfile(mixed));
        assertEquals(new RegionFormatDetector.WorldFormatProfile(RegionFormatDetector.PrimaryFormat.MCA, false), d.detectProfile(mcaOnly));
    }

    @Test
    void linearV1FileReadsBackAndConverts() throws Exception {
        List<LinkedHashMap<String, Object>> chunks = List.of(chunk(0, 0, 1, false), chunk(3, 2, 2, true));
        // Payload: 1024 (size, timestamp) pairs, then the chunk NBT bodies in slot order.
        ByteBuffer payload = ByteBuffer.allocate(1 << 20);
        // Slot index is x + z*32, the same layout mca() and the pointer offset use: (3,2) gives
        // 67.
        byte[][] bodies = new byte[1024][];
        for (int i = 0; i < SLOTS.length; i++) bodies[SLOTS[i][0] + (SLOTS[i][1] << 5)] = Nbt.writeNamedRoot("", chunks.get(i));
        // Every one of the 1024 slots gets a pair; empty slots get size 0 and timestamp 0, which
        // the isChunkGenerated check at the end relies on.
        for (byte[] b : bodies) payload.putInt(b == null ? 0 : b.length).putInt(b == null ? 0 : 1700000000);
        for (byte[] b : bodies) if (b != null) payload.put(b);
        // Only the filled part of the 1 MiB buffer is compressed, at level 3, the same level
        // written into the header.
        byte[] compressed = LcaSectionCodec.compressZstd(Arrays.copyOf(payload.array(), payload.position()), 3);
        // Header: signature, version 1, newest timestamp, level, chunk count, compressed length, reserved.
        ByteBuffer linear = ByteBuffer.allocate(32 + compressed.length + 8);
        // The header is 8+1+8+1+2+4+8 = 32 bytes. The compressed payload follows, then the
        // signature again as an 8-byte trailer, hence the buffer size of 32 + length + 8.
        linear.putLong(LinearRegionReader.LINEAR_SIGNATURE).put((byte) 1).putLong(1700000000L).put((byte) 3)
                .putShort((short) 2).putInt(compressed.length).putLong(0L).put(compressed).putLong(LinearRegionReader.LINEAR_SIGNATURE);
        byte[] bytes = linear.array();

        // Converts through the generic reader path rather than transcodeFromMca; both the linear
        // file and the resulting .lca must then yield the original chunks.
        byte[] lca = LcaRegionWriter.transcodeFromReader(LinearRegionReader.INSTANCE, bytes, 0, 0, 0);
        for (int i = 0; i < SLOTS.length; i++) {
            assertEquals(norm(chunks.get(i)), norm(LinearRegionReader.INSTANCE.readChunk(bytes, SLOTS[i][0], SLOTS[i][1]).root));
            assertEquals(norm(chunks.get(i)), norm(LcaRegionReader.INSTANCE.readChunk(lca, SLOTS[i][0], SLOTS[i][1]).root));
        }
        // Slot (1,0) was given size 0 in the payload.
        assertFalse(LinearRegionReader.INSTANCE.isChunkGenerated(bytes, 1, 0));
    }

    @Test
    void storageMigratesMcaAndKeepsWritesAcrossReopen() throws Exception {
        LinkedHashMap<String, Object> c0 = chunk(0, 0, 1, false);
        LinkedHashMap<String, Object> c1 = chunk(3, 2, 3, true);
        Path dir = Files.createDirectories(tmp.resolve("region"));
        // The folder starts with the seed-2 version of chunk (3,2), which the storage later
        // replaces with c1.
        Files.write(dir.resolve("r.0.0.mca"), mca(List.of(c0, chunk(3, 2, 2, true))));
        // Opening the storage over the folder migrates the .mca. The migrated chunk must be
        // visible at once, and the write then replaces it with the seed-3 version.
        try (LcaRegionFileStorage st = new LcaRegionFileStorage(dir, 0, -4, 24, 4671, 1, true, true, 16, 0.35)) {
            assertTrue(st.doesChunkExist(3, 2));
            st.writeChunkCompound(3, 2, c1);
        }
        // After close, the source .mca remains under a .bak suffix.
        assertTrue(Files.exists(dir.resolve("r.0.0.mca.bak")));
        try (LcaRegionFileStorage st = new LcaRegionFileStorage(dir, 0, -4, 24, 4671, 1, true, true, 16, 0.35)) {
            // A second storage over the same folder must see both the migrated chunk and the later
            // write, read as a compound and as raw NBT bytes.
            assertEquals(norm(c0), norm(st.readChunkCompound(0, 0)));
            assertEquals(norm(c1), norm(Nbt.readRootCompound(st.readChunkNbtBytes(3, 2))));
            assertTrue(st.removeChunk(0, 0));
            assertFalse(st.doesChunkExist(0, 0));
        }
        // The removal is persisted: reading slot (0,0) straight from the .lca file now gives null.
        assertNull(LcaRegionReader.readChunkFromFile(dir.resolve("r.0.0.lca"), 0, 0));
    }

    @Test
    void savingTheSameChunkAgainKeepsItsChangedFields() throws Exception {
        LinkedHashMap<String, Object> c = chunk(3, 2, 3, false);
        Path dir = Files.createDirectories(tmp.resolve("region"));
        try (LcaRegionFileStorage st = new LcaRegionFileStorage(dir, 0, -4, 24, 4671, 1, true, true, 16, 0.35)) {
            // The same map is written, changed and written again; the read must show isLightOn 0,
            // not the first saved value.
            st.writeChunkCompound(3, 2, c);
            c.put("isLightOn", (byte) 0);
            st.writeChunkCompound(3, 2, c);
            assertEquals(norm(c), norm(st.readChunkCompound(3, 2)));
        }
    }

    // ---------------------------------------------------------------------

    /** A vanilla-shaped chunk: light-only boundary sections, block and biome palettes, heightmaps. */
    static LinkedHashMap<String, Object> chunk(int cx, int cz, long seed, boolean withBlockEntities) {
        // Seeded, so two calls with equal arguments build equal trees, as the storage test relies
        // on when it rebuilds chunk (3,2) with seed 2.
        Random r = new Random(seed);
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", 4671);
        root.put("xPos", cx);
        root.put("zPos", cz);
        root.put("yPos", -4);
        root.put("Status", "minecraft:full");
        root.put("LastUpdate", 1000L + seed);
        root.put("InhabitedTime", 20L * seed);
        List<Object> sections = new ArrayList<>();
        // Sections -5 and 20 carry only SkyLight, with no block or biome palette.
        sections.add(section(-5, null, null, null, null, new byte[2048]));
        // 4096 block indices at 4 bits each, every one below 3, so all fall within the palette.
        sections.add(section(-4, List.of(state("minecraft:deepslate"), state("minecraft:diamond_ore"), state("minecraft:tuff")),
                packed(r, 3, 4096, 4), List.of("minecraft:plains"), null, null));
        byte[] sky = new byte[2048];
        r.nextBytes(sky);
        // A single-state palette gets no data array. The two-entry biome palette gets 64 indices
        // at 1 bit.
        sections.add(section(-3, List.of(state("minecraft:stone")), null, List.of("minecraft:plains", "minecraft:forest"),
                packed(r, 2, 64, 1), sky));
        sections.add(section(0, List.of(state("minecraft:air"), state("minecraft:oak_log", "axis", "y"),
                state("minecraft:oak_stairs", "facing", "north", "half", "bottom", "shape", "straight", "waterlogged", "false")),
                packed(r, 3, 4096, 4), List.of("minecraft:plains"), null, null));
        byte[] full = new byte[2048];
        // Every sky-light nibble is set to 15.
        Arrays.fill(full, (byte) 0xFF);
        sections.add(section(1, List.of(state("minecraft:air")), null, List.of("minecraft:plains"), null, full));
        sections.add(section(20, null, null, null, null, full));
        root.put("sections", new Nbt.NbtList((byte) 10, sections));
        LinkedHashMap<String, Object> heightmaps = new LinkedHashMap<>();
        // 256 heights at 9 bits, each below 80. MOTION_BLOCKING gets a copy, so both maps hold
        // equal values in separate arrays.
        long[] mbnl = packed(r, 80, 256, 9);
        heightmaps.put("MOTION_BLOCKING_NO_LEAVES", mbnl);
        heightmaps.put("MOTION_BLOCKING", mbnl.clone());
        heightmaps.put("OCEAN_FLOOR", packed(r, 80, 256, 9));
        root.put("Heightmaps", heightmaps);
        List<Object> blockEntities = new ArrayList<>();
        for (int i = 0; withBlockEntities && i < 12; i++) {
            LinkedHashMap<String, Object> be = new LinkedHashMap<>();
            be.put("id", "minecraft:chest");
            be.put("x", i);
            be.put("y", 64);
            be.put("z", -i);
            be.put("Items", new Nbt.NbtList((byte) 0, new ArrayList<>()));
            blockEntities.add(be);
        }
        // An empty list is tagged 0 and a list of compounds 10, so both tag forms pass through the
        // formats.
        root.put("block_entities", new Nbt.NbtList(withBlockEntities ? (byte) 10 : (byte) 0, blockEntities));
        root.put("block_ticks", new Nbt.NbtList((byte) 0, new ArrayList<>()));
        root.put("isLightOn", (byte) 1);
        List<Object> post = new ArrayList<>();
        // 24 empty inner lists are held in a list tagged 9, a list of lists.
        for (int i = 0; i < 24; i++) post.add(new Nbt.NbtList((byte) 0, new ArrayList<>()));
        root.put("PostProcessing", new Nbt.NbtList((byte) 9, post));
        LinkedHashMap<String, Object> blending = new LinkedHashMap<>();
        blending.put("min_section", -4);
        blending.put("max_section", 20);
        root.put("blending_data", blending);
        return root;
    }

    /**
     * Properties come as name/value pairs; a state given none gets no Properties compound.
     */
    private static LinkedHashMap<String, Object> state(String name, String... props) {
        LinkedHashMap<String, Object> s = new LinkedHashMap<>();
        s.put("Name", name);
        if (props.length > 0) {
            LinkedHashMap<String, Object> p = new LinkedHashMap<>();
            for (int i = 0; i < props.length; i += 2) p.put(props[i], props[i + 1]);
            s.put("Properties", p);
        }
        return s;
    }

    /**
     * Builds one section map in which each null argument leaves its key out; Y is stored as a
     * byte.
     */
    private static LinkedHashMap<String, Object> section(int y, List<Object> palette, long[] data, List<Object> biomes,
                                                         long[] biomeData, byte[] sky) {
        LinkedHashMap<String, Object> s = new LinkedHashMap<>();
        s.put("Y", (byte) y);
        if (palette != null) {
            LinkedHashMap<String, Object> bs = new LinkedHashMap<>();
            bs.put("palette", new Nbt.NbtList((byte) 10, palette));
            if (data != null) bs.put("data", data);
            s.put("block_states", bs);
        }
        if (biomes != null) {
            LinkedHashMap<String, Object> b = new LinkedHashMap<>();
            b.put("palette", new Nbt.NbtList((byte) 8, biomes));
            if (biomeData != null) b.put("data", biomeData);
            s.put("biomes", b);
        }
        if (sky != null) s.put("SkyLight", sky);
        return s;
    }

    /**
     * Draws count values below bound and packs them at bits per value with the codec's own packer.
     */
    private static long[] packed(Random r, int bound, int count, int bits) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) v[i] = r.nextInt(bound);
        return LcaSectionCodec.packBlockLongs(v, bits);
    }

    /** An .mca image holding the chunks at SLOTS, zlib-compressed, one after another. */
    static byte[] mca(List<LinkedHashMap<String, Object>> chunks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reserves the two 4096-byte header tables; the location entries are filled in once chunk
        // positions are known.
        out.write(new byte[8192]);
        byte[] image = null;
        List<int[]> locations = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // DeflaterOutputStream writes zlib data, which compression type 2 in the chunk header
            // declares.
            try (DeflaterOutputStream dos = new DeflaterOutputStream(z)) {
                dos.write(Nbt.writeNamedRoot("", chunks.get(i)));
            }
            // The chunk's sector is the current length divided by 4096, so the first chunk lands
            // in sector 2, right after the header.
            int sector = out.size() >>> 12;
            // The length field also counts the compression-type byte, hence z.size() + 1.
            byte[] body = ByteBuffer.allocate(5 + z.size()).putInt(z.size() + 1).put((byte) 2).put(z.toByteArray()).array();
            out.write(body);
            // Pads to the next 4096 boundary; the outer % 4096 makes the padding 0 when the length
            // is already aligned.
            out.write(new byte[(4096 - out.size() % 4096) % 4096]);
            // The entry packs the sector offset above the low 8 bits and the sector count, rounded
            // up, in them.
            locations.add(new int[]{SLOTS[i][0] + (SLOTS[i][1] << 5), sector << 8 | ((body.length + 4095) >>> 12)});
        }
        image = out.toByteArray();
        // Each entry is written big-endian at index*4; slot (3,2) goes to byte 268.
        for (int[] l : locations) ByteBuffer.wrap(image).putInt(l[0] << 2, l[1]);
        return image;
    }

    /** Comparable form of an NBT tree: sorted maps, lists with their tag, arrays as text. */
    static Object norm(Object o) {
        // Maps go into a TreeMap, so key order does not affect comparisons.
        if (o instanceof Map<?, ?> m) {
            TreeMap<String, Object> t = new TreeMap<>();
            m.forEach((k, v) -> t.put((String) k, norm(v)));
            return t;
        }
        if (o instanceof Nbt.NbtList l) {
            // Prefixing the list's tag type makes an empty list tagged 0 differ from an empty one
            // tagged 10.
            List<Object> out = new ArrayList<>(List.of("list:" + l.type));
            for (Object i : l.items) out.add(norm(i));
            return out;
        }
        // Arrays become tagged text because array equals compares identity; the letter keeps a
        // byte[] apart from an int[] with the same numbers.
        if (o instanceof long[] a) return "L" + Arrays.toString(a);
        if (o instanceof byte[] a) return "B" + Arrays.toString(a);
        if (o instanceof int[] a) return "I" + Arrays.toString(a);
        // Other values stay boxed, so a Byte and an Integer with the same number still compare
        // unequal.
        return o;
    }
}
