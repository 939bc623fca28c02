/*
 * Keeps process-wide static state: a concurrent map of feeds keyed by trimmed provider id and an
 * atomic reference to the primary feed. register always makes the newest feed primary. unregister
 * picks a new primary only if the removed feed was the primary. activeFeed falls back to any
 * remaining feed when no primary is set. All access is static, so every caller in the JVM shares
 * one registry.
 */
package io.github.garmerio.mapsapi.world3d;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registry for active {@link WorldBlockFeed} implementations.
 *
 * <p>This API contains no Bukkit/Paper/Fabric types.</p>
 */
public final class WorldBlockFeedRegistry {
    private static final Map<String, WorldBlockFeed> FEEDS = new ConcurrentHashMap<>();
    private static final AtomicReference<WorldBlockFeed> PRIMARY = new AtomicReference<>();

    private WorldBlockFeedRegistry() {
    }

    /**
     * Register a feed; {@link WorldBlockFeed#providerId()} must be non-blank. A feed with the same id is replaced,
     * and the registered feed becomes the primary feed.
     */
    public static void register(WorldBlockFeed feed) {
        Objects.requireNonNull(feed, "feed must not be null");
        // Trimming makes " a " and "a" the same key; unregister and find trim too, so lookups
        // match registration.
        String id = Objects.requireNonNull(feed.providerId(), "providerId must not be null").trim();
        if (id.isEmpty()) {
            throw new IllegalArgumentException("providerId must not be blank");
        }
        FEEDS.put(id, feed);
        // The newest registration becomes primary even if another feed was primary and stays
        // registered.
        PRIMARY.set(feed);
    }

    public static void unregister(String providerId) {
        if (providerId == null) {
            return;
        }
        WorldBlockFeed removed = FEEDS.remove(providerId.trim());
        if (removed != null) {
            // compareAndSet changes the primary only if it still is the removed feed; the
            // replacement is whichever feed the map yields first, not the previous primary, or
            // null if the map is empty.
            PRIMARY.compareAndSet(removed, FEEDS.values().stream().findFirst().orElse(null));
        }
    }

    public static void clear() {
        FEEDS.clear();
        PRIMARY.set(null);
    }

    /**
     * Returns the primary feed, or any registered feed if no primary feed is set.
     */
    public static Optional<WorldBlockFeed> activeFeed() {
        WorldBlockFeed p = PRIMARY.get();
        if (p != null) {
            return Optional.of(p);
        }
        return FEEDS.values().stream().findFirst();
    }

    public static Optional<WorldBlockFeed> find(String providerId) {
        if (providerId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(FEEDS.get(providerId.trim()));
    }

    public static Collection<WorldBlockFeed> allFeeds() {
        // Returns an immutable snapshot, so later registrations do not appear in it.
        return List.copyOf(FEEDS.values());
    }
}
