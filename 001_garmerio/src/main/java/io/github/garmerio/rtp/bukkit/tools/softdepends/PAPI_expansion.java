/*
 * The %rtp_...% placeholders for PlaceholderAPI. %rtp_cooldown% shows cooldownReady, or
 * cooldownRemaining with [cooldown] the seconds left, from advanced/messages/placeholders.yml;
 * %rtp_queue% shows the network server the player is queued for, or queueEmpty. The expansion
 * stays registered across PlaceholderAPI reloads.
 */
package io.github.garmerio.rtp.bukkit.tools.softdepends;

import io.github.garmerio.rtp.api.configuration.enums.PlaceholderMessages;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.SenderTimings;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;
import io.github.garmerio.rtp.common.network.NetworkModeBootstrap;
import io.github.garmerio.rtp.common.network.NetworkStatusCache;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** PlaceholderAPI expansion "rtp". */
public final class PAPI_expansion extends PlaceholderExpansion {
    /**
     * The owning plug-in, whose description supplies the author list and version reported to
     * PlaceholderAPI.
     */
    private final JavaPlugin plugin;

    public PAPI_expansion(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "rtp";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Returns null for a null player or params and for any name other than cooldown or queue; the
     * name is matched case-insensitively, so %rtp_Cooldown% also works.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null || params == null) return null;
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "cooldown" -> cooldown(player);
            case "queue" -> queue(player);
            default -> null;
        };
    }

    /**
     * Builds a new parser over placeholders.yml in advanced/messages on each call; gives "" while
     * no configuration is active or the key has no value.
     */
    private static String text(PlaceholderMessages key) {
        if (ActiveConfigs.get() == null) return "";
        ConfigParser<PlaceholderMessages> parser = new ConfigParser<>(PlaceholderMessages.class, "placeholders.yml",
                new YamlFileCache(new File(ActiveConfigs.get().pluginDirectory, "advanced/messages")));
        return String.valueOf(parser.getConfigValue(key, ""));
    }

    private static String cooldown(OfflinePlayer player) {
        RTPPlayer online = RTPRuntime.serverAccessor() == null ? null : RTPRuntime.serverAccessor().getPlayer(player.getUniqueId());
        TeleportSessions sessions = TeleportSessions.current();
        // The later of the session's and the shared last-teleport time is used; a source that is
        // absent or has no entry counts as 0.
        long last = Math.max(sessions == null ? 0 : sessions.lastTeleportTime(player.getUniqueId()),
                RTP.sharedLastTeleportTime.getOrDefault(player.getUniqueId(), 0L));
        // A player who is not online, or a missing server accessor, yields 0 here, so such a
        // player always reads as ready.
        long left = online == null ? 0 : last + SenderTimings.cooldownMillis(online) - System.currentTimeMillis();
        if (left <= 0) return text(PlaceholderMessages.cooldownReady);
        // Seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms left shows
        // 1 rather than 0.
        return text(PlaceholderMessages.cooldownRemaining).replace("[cooldown]", String.valueOf((left + 999) / 1000));
    }

    private static String queue(OfflinePlayer player) {
        NetworkModeBootstrap network = NetworkModeBootstrap.LIVE;
        NetworkStatusCache.QueueStatus status = network == null ? null
                : network.statusCache().get(player.getUniqueId()).orElse(null);
        // Without live network mode, a status, a non-terminal status or a target server, the
        // queueEmpty text is shown instead of a server name.
        if (status == null || !status.nonTerminal() || status.targetServer() == null) return text(PlaceholderMessages.queueEmpty);
        return status.targetServer();
    }
}
