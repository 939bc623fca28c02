/*
 * Holds the configuration the running plug-in reads: null until the plug-in's start sets it.
 */
package io.github.garmerio.rtp.common.configuration;

public final class ActiveConfigs {
    private static volatile Configs configs;

    private ActiveConfigs() {
    }

    public static Configs get() {
        return configs;
    }

    public static void set(Configs active) {
        configs = active;
    }
}
