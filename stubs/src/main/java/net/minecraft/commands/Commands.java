// Stand-in for Minecraft's Commands: the server's brigadier dispatcher with the few vanilla commands
// the stand-in has (say, kill); mods add theirs when the host fires command registration.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import net.minecraft.class_2170;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Commands extends class_2170 {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * selection is ignored in this stub, which registers the same two commands for every value;
     * the game registers some commands only for dedicated or only for integrated servers.
     */
    public Commands(CommandSelection selection) {
        dispatcher.register(literal("say").requires(s -> s.hasPermission(2))
                .then(argument("message", StringArgumentType.greedyString()).executes(c -> {
                    CommandSourceStack s = c.getSource();
                    s.getServer().getPlayerList().broadcastSystemMessage(
                            Component.literal("[" + s.getTextName() + "] " + StringArgumentType.getString(c, "message")), false);
                    return 1;
                })));
        // Unlike the game's kill, which takes entity selectors and kills any entity, this one only
        // finds a player by "@s", by name or by UUID text, and with no target the source itself
        // must be a player.
        dispatcher.register(literal("kill").requires(s -> s.hasPermission(2))
                .executes(c -> kill(c.getSource(), c.getSource().getPlayerOrException()))
                .then(argument("target", StringArgumentType.word()).executes(c -> {
                    String target = StringArgumentType.getString(c, "target");
                    CommandSourceStack s = c.getSource();
                    ServerPlayer p = target.equals("@s") ? s.getPlayerOrException() : s.getServer().getPlayerList().getPlayerByName(target);
                    if (p == null) {
                        try {
                            p = s.getServer().getPlayerList().getPlayer(UUID.fromString(target));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (p == null) {
                        s.sendFailure(Component.literal("No entity was found"));
                        return 0;
                    }
                    return kill(s, p);
                })));
    }

    private static int kill(CommandSourceStack source, ServerPlayer player) {
        player.kill(player.level());
        source.sendSuccess(() -> Component.literal("Killed " + player.getScoreboardName()), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, com.mojang.brigadier.arguments.ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); errors go back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException ex) {
            source.sendFailure(Component.literal(ex.getRawMessage().getString()));
            if (ex.getInput() != null && ex.getCursor() >= 0) {
                int at = Math.min(ex.getInput().length(), ex.getCursor());
                source.sendFailure(Component.literal((at > 10 ? "..." : "") + ex.getInput().substring(Math.max(0, at - 10), at)
                        + ex.getInput().substring(at) + "<--[HERE]"));
            }
        } catch (RuntimeException ex) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + ex));
            ex.printStackTrace();
        }
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
