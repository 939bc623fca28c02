// Stand-in for NeoForge's BlockDropsEvent: a block was broken and drops its items.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockState state;
    private final Entity breaker;

    /**
     * Carries no item list, tool or experience, unlike NeoForge, whose listeners can edit the
     * drops.
     */
    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, Entity breaker) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.breaker = breaker;
    }

    public ServerLevel getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    public Entity getBreaker() { return breaker; }
}
