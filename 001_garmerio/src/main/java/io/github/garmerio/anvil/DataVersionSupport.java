/*
 * Holds data-version numbers for the parsers, including a supported range. The isSupported check
 * takes no argument into account and consults neither MIN_SUPPORTED_DATA_VERSION nor
 * MAX_SUPPORTED_DATA_VERSION.
 */
package io.github.garmerio.anvil;

/**
 * Minecraft data-version constants used by Anvil's parsers.
 */
public final class DataVersionSupport {
    public static final int MC_1_20_DATA_VERSION = 3465;
    public static final int MC_1_21_DATA_VERSION = 4671;
    public static final int MC_26_1_DATA_VERSION = 4788;
    public static final int MC_26_3_DATA_VERSION = 5023;

    public static final int MIN_SUPPORTED_DATA_VERSION = 3454;
    // Upper bound for post-26.3 snapshots.
    public static final int MAX_SUPPORTED_DATA_VERSION = 5100;

    private DataVersionSupport() {
    }

    // Every data version is currently accepted.
    public static boolean isSupported(int dataVersion) {
        return true;
    }
}
