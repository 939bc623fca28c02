/*
 * The compact constructor requires playerId and fills defaults: an empty name and SURVIVAL for a
 * blank game mode. It stores an immutable copy of the permissions, so later changes to the
 * caller's set never reach the snapshot.
 */
package io.github.garmerio.server.api;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable snapshot of a player's sleep/visibility state.
 */
public record PlayerSleepSnapshot(
    UUID playerId,
    String playerName,
    boolean sleeping,
    int sleepTicks,
    boolean sleepIgnored,
    String gameMode,
    boolean vanishedOrAfk,
    int timeSinceRestTicks,
    Set<String> permissions
) {
    public PlayerSleepSnapshot {
        Objects.requireNonNull(playerId, "playerId");
        playerName = playerName == null ? "" : playerName;
        gameMode = gameMode == null || gameMode.isBlank() ? "SURVIVAL" : gameMode;
        // Set.copyOf throws NullPointerException if the set holds a null element.
        permissions = permissions == null || permissions.isEmpty() ? Set.of() : Set.copyOf(permissions);
    }

    public boolean hasPermission(String permission) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        // The "*" entry grants every node. The earlier null check matters because contains(null)
        // on an immutable set throws.
        return permissions.contains(permission) || permissions.contains("*");
    }
}
