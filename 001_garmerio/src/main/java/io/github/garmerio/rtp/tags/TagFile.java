/*
 * One block tag file in the data-pack form: the tag id (namespace:path), whether it replaces the
 * tag's earlier values, and its entries (block ids or #tag references).
 */
package io.github.garmerio.rtp.tags;

import java.util.List;

/** A block tag file. */
public record TagFile(String id, boolean replace, List<String> values) {
    public TagFile {
        values = List.copyOf(values);
    }
}
