/*
 * Delivers the test commands' lines on Bukkit: to the online player with the caller's id, to the
 * console for CommandsAPI.serverId; a caller that has left gets nothing. Colour codes are
 * translated (SendMessage).
 */
package io.github.garmerio.rtp.bukkit.commands.test;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.rtp.bukkitplatform.tools.SendMessage;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;

import java.util.UUID;

import org.bukkit.Bukkit;

/** Test-command line sender for Bukkit. */
public final class BukkitTestUmbrellaSender implements TestUmbrellaContext.Sender {
    @Override
    public void send(UUID callerId, String line) {
        if (callerId == null || callerId.equals(CommandsAPI.serverId)) SendMessage.sendMessage(Bukkit.getConsoleSender(), line);
        else SendMessage.sendMessage(Bukkit.getPlayer(callerId), line);
    }
}
