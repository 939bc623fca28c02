/*
 * Describes a paged menu as immutable data: a title, a row count, one or more pages of text lines
 * and slot items, and string style metadata. Each nested record checks its arguments for null in
 * its compact constructor and stores immutable copies, so a built descriptor cannot be changed
 * through lists the caller still holds. Builder collects the same fields mutably and passes them
 * to the canonical constructor on build, which is where the positive-rows and at-least-one-page
 * rules are enforced.
 */
package io.github.garmerio.menu.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public record MenuDescriptor(String title, int rows, List<Page> pages, Map<String, String> styleMetadata) {

    public static final int DEFAULT_ROWS = 6;

    public MenuDescriptor {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(pages, "pages");
        Objects.requireNonNull(styleMetadata, "styleMetadata");
        if (rows < 1) throw new IllegalArgumentException("rows must be >= 1, got " + rows);
        // MenuSession clamps page indexes to pages().size() - 1, which relies on this rule; with
        // no pages that bound would be -1.
        if (pages.isEmpty()) throw new IllegalArgumentException("MenuDescriptor must contain at least one page");
        // The explicit loop names the null element by index, for example "pages[2]", before
        // List.copyOf runs.
        for (int i = 0; i < pages.size(); i++) Objects.requireNonNull(pages.get(i), "pages[" + i + "]");
        pages = List.copyOf(pages);
        // Map.copyOf also rejects null keys and values and keeps no insertion order, so ordered
        // builder entries are iterated in no fixed order afterwards.
        styleMetadata = Map.copyOf(styleMetadata);
    }

    public MenuDescriptor(String title, List<Page> pages) {
        // Uses six rows and no style metadata.
        this(title, DEFAULT_ROWS, pages, Map.of());
    }

    public static Builder builder(String title) { return new Builder(title); }

    public record Fragment(String text, @Nullable String hover, @Nullable MenuAction action) {
        public Fragment { Objects.requireNonNull(text, "text"); }
        /**
         * Text-only fragment with no hover text and no action.
         */
        public static Fragment plain(String text) { return new Fragment(text, null, null); }
    }

    public record Line(List<Fragment> fragments) {
        public Line {
            Objects.requireNonNull(fragments, "fragments");
            for (int i = 0; i < fragments.size(); i++) Objects.requireNonNull(fragments.get(i), "fragments[" + i + "]");
            fragments = List.copyOf(fragments);
        }
        public static Line of(Fragment fragment) { return new Line(List.of(fragment)); }
    }

    public record Item(int slot, String label, List<String> lore, @Nullable String iconKey, @Nullable MenuAction action) {
        public Item {
            if (slot < 0) throw new IllegalArgumentException("slot must be >= 0, got " + slot);
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(lore, "lore");
            for (int i = 0; i < lore.size(); i++) Objects.requireNonNull(lore.get(i), "lore[" + i + "]");
            lore = List.copyOf(lore);
        }
    }

    public record Page(List<Line> lines, List<Item> items) {
        public Page {
            Objects.requireNonNull(lines, "lines");
            Objects.requireNonNull(items, "items");
            for (int i = 0; i < lines.size(); i++) Objects.requireNonNull(lines.get(i), "lines[" + i + "]");
            for (int i = 0; i < items.size(); i++) Objects.requireNonNull(items.get(i), "items[" + i + "]");
            lines = List.copyOf(lines);
            items = List.copyOf(items);
        }

        /**
         * A page of text lines with no slot items; ofItems is the reverse, items with no lines.
         */
        public Page(List<Line> lines) {
            this(lines, List.of());
        }

        public static Page ofItems(List<Item> items) {
            return new Page(List.of(), items);
        }
    }

    public static final class Builder {
        private final String title;
        private int rows = DEFAULT_ROWS;
        private final List<Page> pages = new ArrayList<>();
        private final Map<String, String> styleMetadata = new LinkedHashMap<>();

        private Builder(String title) { this.title = Objects.requireNonNull(title, "title"); }
        public Builder rows(int rows) {
            if (rows < 1) throw new IllegalArgumentException("rows must be >= 1, got " + rows);
            this.rows = rows;
            return this;
        }
        /**
         * Pages are appended in call order, which becomes their page index order.
         */
        public Builder addPage(Page page) { this.pages.add(Objects.requireNonNull(page, "page")); return this; }
        public Builder style(String key, String value) {
            // A repeated key replaces the earlier value.
            this.styleMetadata.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
            return this;
        }
        /**
         * Validation runs here, so a builder with no pages throws IllegalArgumentException on
         * build; the constructor copies the lists, so the builder can keep being used without
         * changing descriptors already built.
         */
        public MenuDescriptor build() { return new MenuDescriptor(this.title, this.rows, this.pages, this.styleMetadata); }
    }
}
