/*
 * Holds one menu line as an ordered, unmodifiable list of fragments. It converts the line piece by
 * piece to and from the descriptor line type, handing each fragment to MenuFragment's own
 * conversions.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.menu.api.MenuDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single rendered line composed of {@link MenuFragment}s.
 */
public record MenuLine(List<MenuFragment> fragments) {
    public MenuLine {
        Objects.requireNonNull(fragments, "fragments");
        // Each element is checked by index so that a null reports its position, such as
        // fragments[2]. List.copyOf would also reject a null, but without naming where it is.
        for (int i = 0; i < fragments.size(); i++) {
            Objects.requireNonNull(fragments.get(i), "fragments[" + i + "]");
        }
        // The copy makes the record immutable, so later changes to the caller's list cannot alter
        // this line.
        fragments = List.copyOf(fragments);
    }

    public static MenuLine of(MenuFragment fragment) {
        return new MenuLine(List.of(fragment));
    }

    public MenuDescriptor.Line toDescriptorLine() {
        List<MenuDescriptor.Fragment> descriptorFragments = new ArrayList<>(fragments.size());
        for (MenuFragment fragment : fragments) {
            descriptorFragments.add(fragment.toDescriptorFragment());
        }
        return new MenuDescriptor.Line(descriptorFragments);
    }

    public static MenuLine fromDescriptorLine(MenuDescriptor.Line line) {
        Objects.requireNonNull(line, "line");
        List<MenuFragment> converted = new ArrayList<>(line.fragments().size());
        for (MenuDescriptor.Fragment fragment : line.fragments()) {
            converted.add(MenuFragment.fromDescriptorFragment(fragment));
        }
        return new MenuLine(converted);
    }
}
