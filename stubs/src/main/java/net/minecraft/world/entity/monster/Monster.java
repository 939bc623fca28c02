// Stand-in for Minecraft's Monster: hostile mobs (they keep players from sleeping nearby).
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Monster extends LivingEntity {
    public Monster(Level level) { super(level); }

    public boolean isPreventingPlayerRest(ServerLevel level, Player player) { return true; }
}
