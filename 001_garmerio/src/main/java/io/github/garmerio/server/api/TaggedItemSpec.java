/*
 * Carries a read-only description of an item to give or drop: its key, a count of at least one, a
 * display name, lore lines and string tags. The constructor normalises its input so no getter
 * returns null: a missing name becomes empty, and missing or empty lore and tags become empty
 * collections.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Minimal item payload used by platform-neutral item give/drop hooks.
 */
public final class TaggedItemSpec {
    private final String itemKey;
    private final int amount;
    private final String displayName;
    private final List<String> lore;
    private final Map<String, String> customTags;

    public TaggedItemSpec(String itemKey, int amount, String displayName, List<String> lore, Map<String, String> customTags) {
        this.itemKey = Objects.requireNonNull(itemKey, "itemKey");
        // Amounts below 1 are raised to 1: 0 or -5 become 1, while 64 stays 64.
        this.amount = Math.max(1, amount);
        this.displayName = displayName == null ? "" : displayName;
        // Lore is copied, so later changes to the caller's list do not show through; List.copyOf
        // throws NullPointerException on a null element.
        this.lore = lore == null || lore.isEmpty() ? Collections.emptyList() : List.copyOf(lore);
        // Tags are wrapped, not copied. Readers of this object cannot change the map, but later
        // changes to the caller's own map stay visible.
        this.customTags = customTags == null || customTags.isEmpty()
            ? Collections.emptyMap()
            : Collections.unmodifiableMap(customTags);
    }

    public String itemKey() {
        return itemKey;
    }

    public int amount() {
        return amount;
    }

    public String displayName() {
        return displayName;
    }

    public List<String> lore() {
        return lore;
    }

    public Map<String, String> customTags() {
        return customTags;
    }
}
