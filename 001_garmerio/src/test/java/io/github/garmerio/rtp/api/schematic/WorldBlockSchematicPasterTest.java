/*
 * Builds a gzipped Sponge-style schematic NBT file by hand and checks that
 * WorldBlockSchematicPaster reads its size, palette, varint block data and offset. It also checks
 * that a plain text file is rejected both by supports and by load.
 */
package io.github.garmerio.rtp.api.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.garmerio.anvil.Nbt;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldBlockSchematicPasterTest {

    @Test
    void spongeSchematicLoadsWithItsPaletteIndicesAndOffset(@TempDir Path dir) throws Exception {
        // 2 x 1 x 2 blocks, x fastest then z: stone, air / air, dirt; index 130 takes two varint bytes.
        Map<String, Object> palette = new LinkedHashMap<>();
        palette.put("minecraft:air", 0);
        palette.put("minecraft:stone", 1);
        palette.put("minecraft:dirt", 130);
        // The fillers name every id from 2 to 129, so the palette runs without gaps up to 130, the
        // first id that needs two varint bytes.
        for (int i = 2; i < 130; i++) palette.put("minecraft:filler_" + i, i);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Version", 2);
        root.put("Width", (short) 2);
        root.put("Height", (short) 1);
        root.put("Length", (short) 2);
        root.put("Palette", palette);
        // One varint per block: 1, 0 and 0 are single bytes, and 0x82 has its continuation bit
        // set, so its low bits 2 join the next byte's 1 shifted seven places: 2 + 128 = 130.
        root.put("BlockData", new byte[] {1, 0, 0, (byte) 0x82, 0x01});
        root.put("Offset", new int[] {-1, 0, 3});
        Path file = dir.resolve("hut.schem");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(Nbt.writeNamedRoot("Schematic", root));
        }

        LoadedSchematic schematic = new WorldBlockSchematicPaster().load(() -> file).get();
        assertEquals(List.of(2, 1, 2), List.of(schematic.width(), schematic.height(), schematic.length()));
        assertEquals("minecraft:stone", schematic.palette().get(schematic.paletteIndexAt(0, 0, 0)));
        assertEquals("minecraft:air", schematic.palette().get(schematic.paletteIndexAt(1, 0, 0)));
        // Block (1,0,1) sits at x + z*width = 1 + 1*2 = 3, which is the two-byte varint that
        // decodes to dirt.
        assertEquals("minecraft:dirt", schematic.palette().get(schematic.paletteIndexAt(1, 0, 1)));
        // x = 2 lies outside the width of 2, so paletteIndexAt answers -1 instead of throwing.
        assertEquals(-1, schematic.paletteIndexAt(2, 0, 0));
        assertEquals(List.of(-1, 0, 3), List.of(schematic.offsetX(), schematic.offsetY(), schematic.offsetZ()));

        Path other = Files.writeString(dir.resolve("hut.txt"), "not a schematic");
        assertFalse(new WorldBlockSchematicPaster().supports(() -> other));
        // load reports the failure through its future, so get rethrows it wrapped in
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> new WorldBlockSchematicPaster().load(() -> other).get());
    }
}
