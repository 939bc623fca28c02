/*
 * A node of the /rtp tree that only groups sub-commands (test, admin, setup). Given with no
 * sub-command it lists its sub-commands, one "name - description" line each.
 */
package io.github.garmerio.rtp.common.commands.base;

import io.github.garmerio.commandsapi.common.CommandsAPICommand;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only its name, permission and description. Sub-commands attach themselves to it when they
 * are constructed with this group as their parent.
 */
public class GroupCmd extends BaseRTPCmdImpl {
    private final String name;
    private final String permission;
    private final String description;

    /**
     * Passing the parent to super is what places the group in the tree. The permission may be
     * null, as the admin group shows.
     */
    public GroupCmd(@Nullable CommandsAPICommand parent, String name, @Nullable String permission, String description) {
        super(parent);
        this.name = name;
        this.permission = permission;
        this.description = description;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String permission() {
        return permission;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues,
                             @Nullable CommandsAPICommand nextCommand) {
        // When a sub-command follows, this group returns at once and leaves the call to that
        // sub-command.
        if (nextCommand != null) return true;
        message(callerId, "&7" + name + " &f- " + description);
        // One line per entry of the command lookup, in the order that lookup gives.
        getCommandLookup().forEach((subName, sub) -> message(callerId, "&7  " + subName + " &f- " + sub.description()));
        return true;
    }
}
