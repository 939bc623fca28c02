// Stand-in for NeoForge's CanPlayerSleepEvent: whether a player may sleep in a bed (null problem = yes).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class CanPlayerSleepEvent extends PlayerEvent {
    private final BlockPos pos;
    private Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, Player.BedSleepingProblem problem) {
        super(player);
        this.pos = pos;
        // Keeps no separate vanilla problem, unlike NeoForge, whose getVanillaProblem still
        // reports it after setProblem.
        this.problem = problem;
    }

    @Override public ServerPlayer getEntity() { return (ServerPlayer) super.getEntity(); }
    public BlockPos getPos() { return pos; }
    public Player.BedSleepingProblem getProblem() { return problem; }
    public void setProblem(Player.BedSleepingProblem problem) { this.problem = problem; }
}
