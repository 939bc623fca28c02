package io.github.garmerio.server.api;

/**
 * Caller's current location on platforms where the origin location isn't exposed
 * by the dispatching command alone.
 *
 * @param worldName the world name
 * @param x block X
 * @param y block Y
 * @param z block Z
 */
public record CallerLocation(String worldName, int x, int y, int z) {
}
