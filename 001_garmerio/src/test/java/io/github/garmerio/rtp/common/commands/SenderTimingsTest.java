/*
 * Checks how SenderTimings picks a cooldown and a delay for a sender. A bypass permission wins;
 * otherwise the smallest numeric permission suffix is used; otherwise the config value applies.
 * With no config loaded, the delay comes out as 0.
 */
package io.github.garmerio.rtp.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SenderTimingsTest {
    @TempDir
    Path dir;

    /**
     * Builds the sender as a dynamic proxy that answers only hasPermission and
     * getEffectivePermissions from the given set; every other method returns null.
     */
    private static RTPCommandSender sender(String... permissions) {
        Set<String> granted = Set.of(permissions);
        return (RTPCommandSender) Proxy.newProxyInstance(RTPCommandSender.class.getClassLoader(),
                new Class<?>[] {RTPCommandSender.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "hasPermission" -> granted.contains(args[0]);
                    case "getEffectivePermissions" -> granted;
                    default -> null;
                });
    }

    @AfterEach
    void stop() {
        ActiveConfigs.set(null);
    }

    @Test
    void bypassThenSmallestNumericPermissionThenConfig() {
        ActiveConfigs.set(new Configs(dir.toFile()));
        // With no timing permission, the bundled config's 30-second cooldown applies.
        assertEquals(30_000, SenderTimings.cooldownMillis(sender()));
        // The numeric suffixes 30 and 10 give the smaller value, 10 s = 10,000 ms; the non-numeric
        // "x" is skipped.
        assertEquals(10_000, SenderTimings.cooldownMillis(sender("rtp.cooldown.30", "rtp.cooldown.10", "rtp.cooldown.x")));
        // rtp.noCooldown gives 0 even when a numeric cooldown permission is also held.
        assertEquals(0, SenderTimings.cooldownMillis(sender("rtp.cooldown.10", "rtp.noCooldown")));
        // A cooldown permission does not affect the delay, which stays at the config's 2 s.
        assertEquals(2_000, SenderTimings.delayMillis(sender("rtp.cooldown.5")));
        assertEquals(0, SenderTimings.delayMillis(sender("rtp.delay.0")));
        ActiveConfigs.set(null);
        // With no active config, the delay falls back to 0.
        assertEquals(0, SenderTimings.delayMillis(sender()));
    }
}
