/*
 * Base of every node of the /rtp command tree. Built with a parent tree command, a node adds itself
 * to that parent's sub-commands, so a command is put in the tree by constructing it. message sends
 * a line to a caller by id: a player through the CommandsAPI message sink, or the server accessor
 * when no sink is installed; the console (and a null id) through the RTP log.
 */
package io.github.garmerio.rtp.common.commands.base;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.UUID;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

public abstract class BaseRTPCmdImpl extends TreeCommand {
    protected BaseRTPCmdImpl(@Nullable CommandsAPICommand parent) {
        super(parent);
    }

    public static void message(@Nullable UUID callerId, String line) {
        if (callerId == null || callerId.equals(CommandsAPI.serverId)) {
            RTPRuntime.log(Level.INFO, line);
            return;
        }
        CommandsAPI.messageMethodFor(callerId, text -> {
            RTPServerAccessor accessor = RTPRuntime.serverAccessor();
            if (accessor != null) accessor.sendMessage(callerId, text);
            else RTPRuntime.log(Level.INFO, text);
        }).accept(line);
    }
}
