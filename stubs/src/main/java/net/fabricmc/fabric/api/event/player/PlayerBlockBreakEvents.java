// Stand-in for Fabric API's PlayerBlockBreakEvents: after a player has broken a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only AFTER is here; Fabric API also has BEFORE and CANCELED block-break events.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class, callbacks -> (level, player, pos, state, be) -> {
        for (After c : callbacks) c.afterBlockBreak(level, player, pos, state, be);
    });

    private PlayerBlockBreakEvents() { }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
