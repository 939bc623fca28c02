/*
 * A command with sub-commands, looked up by lower-case name. Built with a parent tree command, it
 * adds itself to that parent's sub-commands; others are added with addSubCommand.
 */
package io.github.garmerio.commandsapi.common.localCommands;

import io.github.garmerio.commandsapi.common.CommandsAPICommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class TreeCommand extends CommandsAPICommand {
    private final Map<String, CommandsAPICommand> commands = new LinkedHashMap<>();

    /** {@code name()} is read here, so subclasses return it without using their own fields. */
    protected TreeCommand(@Nullable CommandsAPICommand parent) {
        if (parent instanceof TreeCommand tree) tree.addSubCommand(this);
    }

    public void addSubCommand(CommandsAPICommand command) {
        commands.put(command.name().toLowerCase(Locale.ROOT), command);
    }

    @Override
    public Map<String, CommandsAPICommand> getCommandLookup() {
        return Collections.unmodifiableMap(commands);
    }
}
