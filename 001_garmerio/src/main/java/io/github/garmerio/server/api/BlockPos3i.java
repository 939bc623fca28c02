package io.github.garmerio.server.api;

/** Lightweight x/y/z block coordinate value holder. */
public record BlockPos3i(int x, int y, int z) {
}
