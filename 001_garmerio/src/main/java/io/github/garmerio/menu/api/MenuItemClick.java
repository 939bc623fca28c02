/*
 * Carries one click from a platform into the API as validated, immutable data: who clicked, on
 * which page, in which slot and how. Two factories separate slot clicks, which need a real slot,
 * from fragment clicks, which always use slot -1 and a left click.
 */
package io.github.garmerio.menu.api;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable record of a click event emitted by a platform.
 *
 * <p>{@code slot} is the hit slot index (0-based) or {@code -1} for
 * fragment-bound clicks (embedded-action clicks that do not have a
 * dedicated slot).
 *
 * <p>{@link #action()} is the resolved {@link MenuAction} if the click
 * target is known to be action-bearing, otherwise {@code null}.
 */
public record MenuItemClick(
    UUID viewer,
    int pageIndex,
    int slot,
    ClickType clickType,
    @Nullable MenuAction action
) {
    public MenuItemClick {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(clickType, "clickType");
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must be >= 0, got " + pageIndex);
        }
        // -1 is the only negative value accepted and marks a fragment click; -2 or lower throws.
        if (slot < -1) {
            throw new IllegalArgumentException("slot must be >= -1, got " + slot);
        }
    }

    public static MenuItemClick ofSlot(UUID viewer, int pageIndex, int slot, ClickType clickType, @Nullable MenuAction action) {
        // Stricter than the constructor: -1 would pass there but is rejected here, so a slot click
        // can never look like a fragment click.
        if (slot < 0) {
            throw new IllegalArgumentException("slot must be >= 0 for slot click, got " + slot);
        }
        return new MenuItemClick(viewer, pageIndex, slot, clickType, action);
    }

    public static MenuItemClick ofFragment(UUID viewer, int pageIndex, @Nullable MenuAction action) {
        // A fragment click carries no click type of its own, so LEFT is fixed.
        return new MenuItemClick(viewer, pageIndex, -1, ClickType.LEFT, action);
    }

    public @Nullable MenuAction action() {
        return action;
    }

    public enum ClickType {
        LEFT,
        RIGHT,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        MIDDLE,
        DROP,
        UNKNOWN
    }
}
