// Stand-in for NeoForge's BlockGrowFeatureEvent: a sapling (or similar) is about to grow.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockGrowFeatureEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockPos pos;

    public BlockGrowFeatureEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
}
