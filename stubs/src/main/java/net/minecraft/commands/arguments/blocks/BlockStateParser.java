// Stand-in for Minecraft's BlockStateParser: reads "namespace:block[key=value,...]" against a block
// lookup, as the game's /setblock syntax.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateParser extends net.minecraft.class_2259 {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    public static final SimpleCommandExceptionType ERROR_INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_PROPERTIES =
            new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));
    public static final SimpleCommandExceptionType ERROR_NO_TAGS_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Tags aren't allowed here, only actual blocks"));
    public static final SimpleCommandExceptionType ERROR_NBT_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Block data isn't allowed here"));

    public record BlockResult(BlockState blockState, Map<String, String> properties, CompoundTag nbt) {
        /** blockState, under its intermediary record-component name. */
        public BlockState comp_622() { return blockState; }
    }

    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(lookup, new StringReader(input), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> lookup, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '#') throw ERROR_NO_TAGS_ALLOWED.createWithContext(reader);
        while (reader.canRead() && isAllowedInId(reader.peek())) reader.skip();
        String raw = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(raw);
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        Holder<Block> holder = lookup.get(ResourceKey.create(Registries.BLOCK, id)).orElse(null);
        if (holder == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        Map<String, String> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                // Keys and values are kept as raw strings and never checked against the block, and
                // a repeated key just overwrites the earlier one; the game rejects unknown
                // properties, bad values and duplicates.
                properties.put(key, reader.readString());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                else break;
            }
            if (!reader.canRead() || reader.peek() != ']') throw ERROR_EXPECTED_END_OF_PROPERTIES.createWithContext(reader);
            reader.skip();
        }
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw ERROR_NBT_NOT_ALLOWED.createWithContext(reader);
            // Block data here is only skipped by counting braces and never parsed, so the result's
            // nbt is always null; the game parses it into a tag.
            int depth = 0;
            do {
                char c = reader.read();
                if (c == '{') depth++;
                else if (c == '}') depth--;
            } while (depth > 0 && reader.canRead());
        }
        return new BlockResult(holder.value().withProperties(properties), properties, null);
    }

    private static boolean isAllowedInId(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
