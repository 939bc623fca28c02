/*
 * Immutable inline text piece of a menu line that carries an optional hover text and an optional
 * action. It converts to and from the menu library's descriptor fragment, so the two forms can be
 * round-tripped.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.menu.api.MenuDescriptor;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One inline piece of text within a {@link MenuLine}, with optional interaction metadata.
 */
public record MenuFragment(String text, @Nullable String hover, @Nullable MenuAction action) {
    public MenuFragment {
        // Only text is mandatory. Hover and action may be null, and a null action stays null in
        // both conversion directions.
        Objects.requireNonNull(text, "text");
    }

    public static MenuFragment plain(String text) {
        return new MenuFragment(text, null, null);
    }

    public MenuDescriptor.Fragment toDescriptorFragment() {
        return new MenuDescriptor.Fragment(text, hover, action == null ? null : action.toDescriptorAction());
    }

    public static MenuFragment fromDescriptorFragment(MenuDescriptor.Fragment fragment) {
        Objects.requireNonNull(fragment, "fragment");
        return new MenuFragment(fragment.text(), fragment.hover(), fragment.action() == null ? null : MenuAction.fromDescriptorAction(fragment.action()));
    }

    @Nullable
    public String hover() {
        return hover;
    }

    @Nullable
    public MenuAction action() {
        return action;
    }
}
