package io.github.garmerio.server.api;

/**
 * The set of server platform kinds, with UNKNOWN standing apart from the three named ones.
 */
public enum PlatformFamily {
    BUKKIT,
    FABRIC,
    NEOFORGE,
    UNKNOWN
}
