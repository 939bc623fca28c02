/*
 * Sends the player messages of advanced/messages/player.yml, with the words in [brackets] filled
 * in. The file is read through a parser opened on the active configuration's folder (again when
 * the configuration is replaced); a key missing from the file sends nothing.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import io.github.garmerio.rtp.api.configuration.enums.PlayerMessages;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;

import java.io.File;

public final class TeleportMessages {
    private static volatile Configs openedFor;
    private static volatile ConfigParser<PlayerMessages> parser;

    private TeleportMessages() {
    }

    private static ConfigParser<PlayerMessages> parser() {
        Configs configs = ActiveConfigs.get();
        if (configs == null) return null;
        if (openedFor != configs) {
            synchronized (TeleportMessages.class) {
                if (openedFor != configs) {
                    parser = new ConfigParser<>(PlayerMessages.class, "player.yml",
                            new YamlFileCache(new File(configs.pluginDirectory, "advanced/messages")));
                    openedFor = configs;
                }
            }
        }
        return parser;
    }

    /** The message with each [name] of {@code names} replaced by the value after it. */
    public static String format(PlayerMessages key, Object... namesAndValues) {
        ConfigParser<PlayerMessages> messages = parser();
        Object text = messages == null ? null : messages.getConfigValue(key, null);
        if (text == null) return null;
        String out = String.valueOf(text);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            out = out.replace("[" + namesAndValues[i] + "]", String.valueOf(namesAndValues[i + 1]));
        }
        return out;
    }

    public static void send(RTPCommandSender to, PlayerMessages key, Object... namesAndValues) {
        String message = to == null ? null : format(key, namesAndValues);
        if (message != null && !message.isBlank()) to.sendMessage(message);
    }
}
