/*
 * A Bukkit command sender (a player or the console) for the core. Permissions and messages go to
 * the live sender; the cooldown and delay come from SenderTimings (bypass permissions, then
 * rtp.cooldown.<N> / rtp.delay.<N>, then config.yml). performCommand fills the command's
 * placeholders for the given player (this sender when none is given) and runs it as this sender
 * on the server thread. The console's id is CommandsAPI.serverId.
 */
package io.github.garmerio.rtp.bukkitplatform.entity;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.bukkitplatform.tools.SendMessage;
import io.github.garmerio.rtp.common.commands.SenderTimings;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** {@link RTPCommandSender} over a Bukkit sender. */
public class BukkitRTPCommandSender implements RTPCommandSender {
    protected final UUID uuid;
    protected final String name;
    private final CommandSender sender;

    public BukkitRTPCommandSender(CommandSender sender) {
        this.sender = sender;
        this.uuid = sender instanceof Player p ? p.getUniqueId() : CommandsAPI.serverId;
        this.name = sender.getName();
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Object getLiveSender() {
        return sender;
    }

    private CommandSender live() {
        return getLiveSender() instanceof CommandSender s ? s : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        CommandSender s = live();
        return s != null && s.hasPermission(permission);
    }

    @Override
    public Set<String> getEffectivePermissions() {
        CommandSender s = live();
        if (s == null) return Set.of();
        return s.getEffectivePermissions().stream()
                .filter(PermissionAttachmentInfo::getValue)
                .map(i -> i.getPermission().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    @Override
    public void sendMessage(String message) {
        SendMessage.sendMessage(live(), message);
    }

    @Override
    public long cooldown() {
        return SenderTimings.cooldownMillis(this);
    }

    @Override
    public long delay() {
        return SenderTimings.delayMillis(this);
    }

    @Override
    public void performCommand(RTPPlayer player, String command) {
        CommandSender s = live();
        if (s == null || command == null) return;
        OfflinePlayer subject = player != null ? Bukkit.getOfflinePlayer(player.uuid()) : s instanceof OfflinePlayer o ? o : null;
        String line = SendMessage.formatNoColor(subject, command);
        String finalLine = line.startsWith("/") ? line.substring(1) : line;
        Runnable run = () -> Bukkit.dispatchCommand(s, finalLine);
        if (Bukkit.isPrimaryThread() || RTPRuntime.scheduler() == null) run.run();
        else RTPRuntime.scheduler().runTask(run);
    }

    @Override
    public RTPCommandSender clone() {
        return new BukkitRTPCommandSender(sender);
    }
}
