/*
 * Turns a command tree into brigadier nodes: one literal per command, shown only to sources with
 * its permission, and a greedy "args" argument under each command that takes parameters. Every
 * node runs the tree's own dispatch with the full argument line (sub-command path plus the typed
 * rest) and then CommandsAPI.execute(); the "args" suggestions come from the tree's tab completion.
 * taken tells a platform that a dispatcher already holds a name.
 */
package io.github.garmerio.commandsapi.brigadier;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public final class BrigadierCommandAdapter {
    private static final String ARGS = "args";

    private BrigadierCommandAdapter() {
    }

    public static <S> LiteralArgumentBuilder<S> toBrigadier(CommandsAPICommand root, BrigadierBridgeContext<S> ctx) {
        return node(root, root, root.name(), List.of(), ctx);
    }

    private static <S> LiteralArgumentBuilder<S> node(CommandsAPICommand root, CommandsAPICommand command,
                                                      String literal, List<String> path,
                                                      BrigadierBridgeContext<S> ctx) {
        LiteralArgumentBuilder<S> builder = LiteralArgumentBuilder.<S>literal(literal)
                .requires(source -> permitted(command.permission(), source, ctx))
                .executes(c -> run(root, path, "", c.getSource(), ctx));
        if (!command.getParameterLookup().isEmpty()) {
            builder.then(RequiredArgumentBuilder.<S, String>argument(ARGS, StringArgumentType.greedyString())
                    .suggests((c, typed) -> suggest(root, path, c.getSource(), typed, ctx))
                    .executes(c -> run(root, path, StringArgumentType.getString(c, ARGS), c.getSource(), ctx)));
        }
        command.getCommandLookup().forEach((name, sub) -> {
            List<String> subPath = new ArrayList<>(path);
            subPath.add(name);
            builder.then(node(root, sub, name, subPath, ctx));
        });
        return builder;
    }

    /** Whether refused is given and the dispatcher already holds the name; a held name is handed to it. */
    public static <S> boolean taken(CommandDispatcher<S> dispatcher, String name, BiConsumer<String, String> refused) {
        if (refused == null || dispatcher.getRoot().getChild(name) == null) return false;
        refused.accept(name, "/" + name + " belongs to another command");
        return true;
    }

    private static <S> int run(CommandsAPICommand root, List<String> path, String typed, S source,
                               BrigadierBridgeContext<S> ctx) {
        List<String> args = new ArrayList<>(path);
        if (!typed.isBlank()) args.addAll(Arrays.asList(typed.trim().split(" +")));
        UUID callerId = ctx.callerId().apply(source);
        root.onCommand(callerId, permissionsOf(source, ctx),
                CommandsAPI.messageMethodFor(callerId, message -> ctx.messageSender().accept(source, message)),
                args.toArray(String[]::new));
        CommandsAPI.execute();
        return Command.SINGLE_SUCCESS;
    }

    private static <S> CompletableFuture<Suggestions> suggest(CommandsAPICommand root, List<String> path, S source,
                                                              SuggestionsBuilder typed, BrigadierBridgeContext<S> ctx) {
        String remaining = typed.getRemaining();
        List<String> args = new ArrayList<>(path);
        // The -1 limit keeps a trailing empty word, so "count=4 " completes a new word.
        args.addAll(Arrays.asList(remaining.split(" ", -1)));
        SuggestionsBuilder lastWord = typed.createOffset(typed.getStart() + remaining.lastIndexOf(' ') + 1);
        root.onTabComplete(ctx.callerId().apply(source), permissionsOf(source, ctx), args.toArray(String[]::new))
                .forEach(lastWord::suggest);
        return lastWord.buildFuture();
    }

    private static <S> Predicate<String> permissionsOf(S source, BrigadierBridgeContext<S> ctx) {
        return permission -> ctx.permissionCheck().test(source, permission);
    }

    private static <S> boolean permitted(String permission, S source, BrigadierBridgeContext<S> ctx) {
        return permission == null || permission.isBlank() || ctx.permissionCheck().test(source, permission);
    }
}
