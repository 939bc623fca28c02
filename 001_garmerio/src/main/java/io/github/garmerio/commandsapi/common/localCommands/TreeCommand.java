/*
 * A command with sub-commands, looked up by lower-case name. Built with a parent tree command, it
 * adds itself to that parent's sub-commands; others are added with addSubCommand. Names are read
 * at lookup, not when a command is added, since a sub-command is added from its constructor.
 */
package io.github.garmerio.commandsapi.common.localCommands;

import io.github.garmerio.commandsapi.common.CommandsAPICommand;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public abstract class TreeCommand extends CommandsAPICommand {
    private final CopyOnWriteArrayList<CommandsAPICommand> commands = new CopyOnWriteArrayList<>();

    protected TreeCommand(@Nullable CommandsAPICommand parent) {
        if (parent instanceof TreeCommand tree) tree.addSubCommand(this);
    }

    public void addSubCommand(CommandsAPICommand command) {
        commands.addIfAbsent(command);
    }

    /** A later sub-command replaces an earlier one of the same name. */
    @Override
    public Map<String, CommandsAPICommand> getCommandLookup() {
        Map<String, CommandsAPICommand> lookup = new LinkedHashMap<>();
        for (CommandsAPICommand command : commands) {
            lookup.put(command.name().toLowerCase(Locale.ROOT), command);
        }
        return lookup;
    }
}
