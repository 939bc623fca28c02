/*
 * The action of a menu fragment as the rtp menu model carries it. It holds one of the menu
 * library's action records unchanged, so converting to and from the library form loses nothing.
 */
package io.github.garmerio.rtp.api.menu;

import java.util.Objects;

/** Menu fragment action. */
public final class MenuAction {
    private final io.github.garmerio.menu.api.MenuAction action;

    private MenuAction(io.github.garmerio.menu.api.MenuAction action) {
        this.action = Objects.requireNonNull(action, "action");
    }

    public io.github.garmerio.menu.api.MenuAction toDescriptorAction() {
        return action;
    }

    public static MenuAction fromDescriptorAction(io.github.garmerio.menu.api.MenuAction action) {
        return new MenuAction(action);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MenuAction other && action.equals(other.action);
    }

    @Override
    public int hashCode() {
        return action.hashCode();
    }

    @Override
    public String toString() {
        return action.toString();
    }
}
