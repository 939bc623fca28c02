/*
 * A player as a command sender on Folia: like the Bukkit sender (permissions, messages, cooldown
 * and delay from SenderTimings), but a command it performs runs on the player's entity scheduler,
 * the only thread allowed to dispatch it.
 */
package io.github.garmerio.rtp.folia.entity;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.bukkitplatform.entity.BukkitRTPCommandSender;
import io.github.garmerio.rtp.bukkitplatform.tools.SendMessage;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.folia.thread.RegionThread;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Folia {@link RTPCommandSender} of a player. */
public final class FoliaRTPCommandSender extends BukkitRTPCommandSender {
    private final Player player;

    @RegionThread
    public FoliaRTPCommandSender(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public void performCommand(RTPPlayer subject, String command) {
        if (command == null || RTP.getInstance() == null) return;
        OfflinePlayer p = subject != null ? Bukkit.getOfflinePlayer(subject.uuid()) : player;
        String line = SendMessage.formatNoColor(p, command);
        String finalLine = line.startsWith("/") ? line.substring(1) : line;
        player.getScheduler().run((Plugin) RTP.getInstance().getPlugin(), t -> player.performCommand(finalLine), null);
    }

    @Override
    public RTPCommandSender clone() {
        return new FoliaRTPCommandSender(player);
    }
}
