/*
 * Works out the cooldown and warmup in milliseconds for a command sender. Both public methods
 * delegate to one resolver that checks the bypass permissions first, then a numeric permission,
 * and then the active configuration. A null sender, a bypass permission or a missing configuration
 * all give 0.
 */
package io.github.garmerio.rtp.common.commands;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.ConfigKeys;
import io.github.garmerio.rtp.common.tools.ParsePermissions;

import java.util.concurrent.TimeUnit;

/**
 * Per-sender cooldown and warmup lookup.
 *
 * <p>Both durations follow the same precedence: a {@code rtp.nocooldown} / {@code rtp.nodelay} perm wins;
 * otherwise the numeric perm ({@code rtp.cooldown.<N>} / {@code rtp.delay.<N>}) sets a per-sender override;
 * otherwise the global config key, parsed via {@link ConfigParser#parseSecondsDurationMillis}.
 */
public final class SenderTimings {

    /**
     * Only static lookups are offered, so instances are never created.
     */
    private SenderTimings() {
    }

    /**
     * Effective cooldown for {@code sender}, in millis. Looks up:
     * {@code rtp.nocooldown} → {@code 0};
     * else {@code rtp.noCooldown} → {@code 0};
     * else numeric {@code rtp.cooldown.<N>} → {@code N * 1000};
     * else the {@code teleportCooldown} config key, or {@code 0}.
     */
    public static long cooldownMillis(RTPCommandSender sender) {
        // Both spellings of the bypass permission are checked, so either casing grants a zero
        // cooldown.
        return resolveMillis(sender, "rtp.nocooldown", "rtp.noCooldown",
                "rtp.cooldown.",
                ConfigKeys.teleportCooldown);
    }

    /**
     * Effective warmup for {@code sender}, in millis. Same precedence as {@link #cooldownMillis} but
     * with the {@code rtp.nodelay} / {@code rtp.delay.<N>} / {@code teleportDelay} keys.
     */
    public static long delayMillis(RTPCommandSender sender) {
        return resolveMillis(sender, "rtp.nodelay", "rtp.noDelay",
                "rtp.delay.",
                ConfigKeys.teleportDelay);
    }

    private static long resolveMillis(RTPCommandSender sender,
                                       String bypass,
                                       String bypassAlias,
                                       String permissionPrefix,
                                       ConfigKeys configKey) {
        if (sender == null) return 0L;
        // The bypass is checked before the numeric permission, so it wins even when a cooldown or
        // delay permission is also granted.
        if (sender.hasPermission(bypass) || sender.hasPermission(bypassAlias)) return 0L;

        int permissionOverride = ParsePermissions.getInt(sender, permissionPrefix);
        // A negative result means no numeric permission applies; zero is a real override and
        // yields 0 ms. A parsed value of 30 gives 30000 ms.
        if (permissionOverride >= 0) {
            return TimeUnit.SECONDS.toMillis(permissionOverride);
        }

        Configs configs = ActiveConfigs.get();
        // No active configuration gives 0 rather than an error.
        if (configs == null) return 0L;
        Object value = configs.getConfigValue(configKey, 0);
        // The configured value, or its default 0, is parsed as seconds, and 0 is used when parsing
        // fails.
        return ConfigParser.parseSecondsDurationMillis(value, 0L);
    }
}
