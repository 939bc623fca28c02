// Stand-in for Minecraft's BlockStateParser under its intermediary name.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;

public abstract class class_2259 {
    /** parseForBlock; the result's comp_622() is the block state */
    @SuppressWarnings("unchecked")
    public static BlockStateParser.BlockResult method_41957(class_7225<class_2248> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        return BlockStateParser.parseForBlock((HolderLookup<Block>) (Object) lookup, input, allowNbt);
    }
}
