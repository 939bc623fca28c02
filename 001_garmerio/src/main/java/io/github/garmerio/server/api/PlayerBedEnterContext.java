/*
 * Carries one bed-enter attempt from an adapter to its handlers. The constructor requires playerId
 * and worldName, and turns a null name into "", a null or blank result into "OK", and a null
 * predicate into allow-all. After construction only the cancel flag can change, and because
 * handlers share the instance, a cancel is visible to later handlers and to the caller.
 */
package io.github.garmerio.server.api;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Context for a bed-enter hook. The recorded {@code bedEnterResult}
 * defaults to {@code OK} when none is supplied; {@link #isOk()} lets
 * callers gate behaviour on it.
 */
public final class PlayerBedEnterContext {

    private final UUID playerId;
    private final String playerName;
    private final String worldName;
    private final int bedX;
    private final int bedY;
    private final int bedZ;
    private final String bedEnterResult;
    private final Predicate<String> permissionPredicate;
    private boolean cancelled;

    public PlayerBedEnterContext(
        UUID playerId,
        String playerName,
        String worldName,
        int bedX,
        int bedY,
        int bedZ,
        String bedEnterResult,
        Predicate<String> permissionPredicate
    ) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.playerName = playerName == null ? "" : playerName;
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.bedX = bedX;
        this.bedY = bedY;
        this.bedZ = bedZ;
        // Whitespace such as "  " becomes "OK". Any other value is kept exactly as given, and isOk
        // compares ignoring case, so "ok" also passes.
        this.bedEnterResult = bedEnterResult == null || bedEnterResult.isBlank() ? "OK" : bedEnterResult;
        // The fallback predicate grants every permission.
        this.permissionPredicate = permissionPredicate != null ? permissionPredicate : perm -> true;
    }

    public PlayerBedEnterContext(
        UUID playerId,
        String worldName,
        int bedX,
        int bedY,
        int bedZ
    ) {
        // Same as the full constructor with an empty name, result OK and allow-all permissions.
        this(playerId, "", worldName, bedX, bedY, bedZ, "OK", perm -> true);
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public String worldName() {
        return worldName;
    }

    public int bedX() {
        return bedX;
    }

    public int bedY() {
        return bedY;
    }

    public int bedZ() {
        return bedZ;
    }

    /** Platform-supplied bed-enter result name (defaults to {@code OK}). */
    public String bedEnterResult() {
        return bedEnterResult;
    }

    /** True when the bed-enter result is {@code OK}. */
    public boolean isOk() {
        return "OK".equalsIgnoreCase(bedEnterResult);
    }

    public boolean hasPermission(String permission) {
        // A null or empty node counts as granted without asking the predicate.
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        return permissionPredicate.test(permission);
    }

    public void cancel() {
        // One-way: nothing here clears the flag once set.
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
