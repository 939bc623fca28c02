// Stand-in for Minecraft's StructureTemplateManager: loads <world>/generated/<namespace>/structures/<path>.nbt
// (the game's structure file: gzip NBT with size, palette and blocks).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplateManager {
    private final Path worldDir;

    public StructureTemplateManager(Path worldDir) { this.worldDir = worldDir; }

    @SuppressWarnings("unchecked")
    public Optional<StructureTemplate> get(Identifier id) {
        // Looks only in the world's generated folder and caches nothing, unlike Minecraft, which
        // also searches data packs and keeps loaded templates.
        Path file = worldDir.resolve("generated").resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            DataInputStream data = new DataInputStream(in);
            if (data.readByte() != 10) return Optional.empty();
            data.readUTF();
            Map<String, Object> root = (Map<String, Object>) readPayload(data, 10);
            List<Object> size = (List<Object>) root.get("size");
            List<BlockState> palette = new ArrayList<>();
            // Reads only the single palette key and skips palettes, entities and each block's nbt,
            // all of which Minecraft's templates load.
            for (Object entry : (List<Object>) root.get("palette")) {
                Map<String, Object> p = (Map<String, Object>) entry;
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse((String) p.get("Name")));
                Map<String, String> props = new HashMap<>();
                if (p.get("Properties") instanceof Map<?, ?> m) m.forEach((k, v) -> props.put((String) k, String.valueOf(v)));
                palette.add(block.withProperties(props));
            }
            Map<BlockPos, BlockState> blocks = new HashMap<>();
            for (Object entry : (List<Object>) root.get("blocks")) {
                Map<String, Object> b = (Map<String, Object>) entry;
                List<Object> pos = (List<Object>) b.get("pos");
                blocks.put(new BlockPos((Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2)),
                        palette.get((Integer) b.get("state")));
            }
            return Optional.of(new StructureTemplate(new Vec3i((Integer) size.get(0), (Integer) size.get(1), (Integer) size.get(2)), blocks));
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 8: return in.readUTF();
            case 9: {
                int elem = in.readByte();
                int n = in.readInt();
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readPayload(in, elem));
                return list;
            }
            case 10: {
                Map<String, Object> map = new HashMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) map.put(in.readUTF(), readPayload(in, t));
                return map;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Bad NBT tag type " + type);
        }
    }
}
