// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), where,
// with which permission level, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.class_2168;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack extends class_2168 {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, displayName, server, entity, true);
    }

    /**
     * broadcastToAdmins is ignored here, so only this source's own output gets the message; the
     * game also relays it to operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { if (!silent) output.accept(message.get()); }

    public void sendFailure(Component message) { if (!silent) output.accept(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED)); }
}
