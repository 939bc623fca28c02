/*
 * Carries a block interaction from an adapter to rule handlers: the clicked and target
 * coordinates, hand, creative and liquid flags, item key and tags. The constructor replaces nulls
 * with neutral values, so getters never return null and no delegate call meets null: an empty item
 * key, an empty tag map, allow-all permissions and an item consumer that ignores amounts. Only the
 * cancel flag changes after construction. consumeItem forwards to the adapter only when both its
 * amount check and its creative check pass.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/**
 * Cross-platform context for a player block-interaction event.
 *
 * <p>The {@link #consumeItem(int)} hook lets a rule decrement the held
 * item through the adapter-supplied consumer. A null consumer means
 * "no-op".</p>
 */
public final class PlayerInteractBlockContext {

    private final UUID playerId;
    private final String worldName;
    private final int clickedX;
    private final int clickedY;
    private final int clickedZ;
    private final int targetX;
    private final int targetY;
    private final int targetZ;
    private final boolean mainHand;
    private final boolean creativeMode;
    private final boolean clickedOrTargetLiquid;
    private final String itemKey;
    private final Map<String, String> customTags;
    private final Predicate<String> permissionPredicate;
    private final IntConsumer itemConsumer;
    private boolean cancelled;

    public PlayerInteractBlockContext(
        UUID playerId,
        String worldName,
        int clickedX,
        int clickedY,
        int clickedZ,
        int targetX,
        int targetY,
        int targetZ,
        boolean mainHand,
        boolean creativeMode,
        boolean clickedOrTargetLiquid,
        String itemKey,
        Map<String, String> customTags,
        Predicate<String> permissionPredicate,
        IntConsumer itemConsumer
    ) {
        // Only the player id and world name are required, and a null for either throws
        // NullPointerException.
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.clickedX = clickedX;
        this.clickedY = clickedY;
        this.clickedZ = clickedZ;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.mainHand = mainHand;
        this.creativeMode = creativeMode;
        this.clickedOrTargetLiquid = clickedOrTargetLiquid;
        this.itemKey = itemKey == null ? "" : itemKey;
        // A non-empty map is wrapped in a read-only view, not copied. Handlers cannot change it
        // through customTags(), but later changes the adapter makes to its own map still show
        // through.
        this.customTags = customTags == null || customTags.isEmpty()
            ? Collections.emptyMap()
            : Collections.unmodifiableMap(customTags);
        this.permissionPredicate = permissionPredicate != null ? permissionPredicate : perm -> true;
        // The fallback consumer drops every amount, so consumeItem is harmless when the adapter
        // supplies none.
        this.itemConsumer = itemConsumer != null ? itemConsumer : amt -> { };
    }

    public UUID playerId() {
        return playerId;
    }

    public String worldName() {
        return worldName;
    }

    public int clickedX() {
        return clickedX;
    }

    public int clickedY() {
        return clickedY;
    }

    public int clickedZ() {
        return clickedZ;
    }

    public int targetX() {
        return targetX;
    }

    public int targetY() {
        return targetY;
    }

    public int targetZ() {
        return targetZ;
    }

    public boolean mainHand() {
        return mainHand;
    }

    public boolean creativeMode() {
        return creativeMode;
    }

    public boolean clickedOrTargetLiquid() {
        return clickedOrTargetLiquid;
    }

    /** Item identifier supplied by the adapter; never {@code null}. */
    public String itemKey() {
        return itemKey;
    }

    /** Custom tag map; never {@code null}. */
    public Map<String, String> customTags() {
        return customTags;
    }

    /** Lookup helper for a single tag value (case-sensitive). */
    public String customTag(String key) {
        // Returns null for an absent key, and always null when no tags were supplied.
        return customTags.get(key);
    }

    /**
     * A null or empty node is treated as granted, as in the other contexts.
     */
    public boolean hasPermission(String permission) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        return permissionPredicate.test(permission);
    }

    /**
     * Decrement the held stack. No-op for non-positive amounts or in
     * creative mode.
     */
    public void consumeItem(int amount) {
        // The amount is checked before creative mode. consumeItem(0) or consumeItem(-3) does
        // nothing, while consumeItem(2) in survival passes 2 to the adapter consumer with no upper
        // bound check.
        if (amount <= 0) {
            return;
        }
        if (creativeMode) {
            return;
        }
        itemConsumer.accept(amount);
    }

    public void cancel() {
        // One-way: nothing here clears the flag once set.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
