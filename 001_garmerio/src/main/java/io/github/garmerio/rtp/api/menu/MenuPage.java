/*
 * Holds a menu page as an unmodifiable list of lines and converts it to and from the descriptor
 * page. Each line goes through MenuLine's conversions, which in turn convert their fragments.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.menu.api.MenuDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A page of {@link MenuLine}s.
 *
 * <p>Example:
 * <pre>
 * MenuPage page = new MenuPage(List.of(MenuLine.of(MenuFragment.plain("Hello")), MenuLine.of(MenuFragment.plain("World"))));
 * </pre>
 */
public record MenuPage(List<MenuLine> lines) {
    public MenuPage {
        Objects.requireNonNull(lines, "lines");
        // Nulls are rejected per index so the message names the slot, such as lines[1], before the
        // copy below makes the page immutable.
        for (int i = 0; i < lines.size(); i++) {
            Objects.requireNonNull(lines.get(i), "lines[" + i + "]");
        }
        lines = List.copyOf(lines);
    }

    public MenuDescriptor.Page toDescriptorPage() {
        List<MenuDescriptor.Line> descriptorLines = new ArrayList<>(lines.size());
        for (MenuLine line : lines) {
            descriptorLines.add(line.toDescriptorLine());
        }
        return new MenuDescriptor.Page(descriptorLines);
    }

    public static MenuPage fromDescriptorPage(MenuDescriptor.Page page) {
        Objects.requireNonNull(page, "page");
        // The list is presized to the source line count, and the constructor copies it again.
        List<MenuLine> converted = new ArrayList<>(page.lines().size());
        for (MenuDescriptor.Line line : page.lines()) {
            converted.add(MenuLine.fromDescriptorLine(line));
        }
        return new MenuPage(converted);
    }
}
