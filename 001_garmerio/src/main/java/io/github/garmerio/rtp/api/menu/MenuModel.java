/*
 * A text menu: a title and pages of lines. It converts to and from the menu library's descriptor
 * page by page; slot items, the row count and style metadata of a descriptor are not carried, so
 * a model built from a descriptor converts back with the default rows and no items.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.menu.api.MenuDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Paged text menu. */
public record MenuModel(String title, List<MenuPage> pages) {
    public MenuModel {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(pages, "pages");
        pages = List.copyOf(pages);
    }

    public MenuDescriptor toMenuDescriptor() {
        List<MenuDescriptor.Page> converted = new ArrayList<>(pages.size());
        for (MenuPage page : pages) converted.add(page.toDescriptorPage());
        return new MenuDescriptor(title, converted);
    }

    public static MenuModel fromMenuDescriptor(MenuDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        List<MenuPage> converted = new ArrayList<>(descriptor.pages().size());
        for (MenuDescriptor.Page page : descriptor.pages()) converted.add(MenuPage.fromDescriptorPage(page));
        return new MenuModel(descriptor.title(), converted);
    }
}
