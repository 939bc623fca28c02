// Stand-in for Fabric API's EntitySleepEvents: may a player sleep, sleeping stopped, may the night
// be skipped.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Only three of Fabric API's sleep events are here; the real class also has others, such as
 * START_SLEEPING and ALLOW_BED, which this stub leaves out.
 */
public final class EntitySleepEvents {
    public static final Event<AllowSleeping> ALLOW_SLEEPING = EventFactory.createArrayBacked(AllowSleeping.class, callbacks -> (player, pos) -> {
        for (AllowSleeping c : callbacks) {
            Player.BedSleepingProblem problem = c.allowSleep(player, pos);
            if (problem != null) return problem;
        }
        return null;
    });
    public static final Event<StopSleeping> STOP_SLEEPING = EventFactory.createArrayBacked(StopSleeping.class, callbacks -> (entity, pos) -> {
        for (StopSleeping c : callbacks) c.onStopSleeping(entity, pos);
    });
    public static final Event<AllowResettingTime> ALLOW_RESETTING_TIME = EventFactory.createArrayBacked(AllowResettingTime.class, callbacks -> player -> {
        for (AllowResettingTime c : callbacks) if (!c.allowResettingTime(player)) return false;
        return true;
    });

    private EntitySleepEvents() { }

    @FunctionalInterface
    public interface AllowSleeping {
        Player.BedSleepingProblem allowSleep(Player player, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface StopSleeping {
        void onStopSleeping(LivingEntity entity, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface AllowResettingTime {
        boolean allowResettingTime(Player player);
    }
}
